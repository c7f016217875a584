package io.selvedex.example;

import android.app.Activity;
import android.os.Bundle;

import io.selvedex.sdk.controller.PushContext;
import io.selvedex.sdk.engine.ComponentProvider;

/**
 * The app's part of the SDK and no more: creates it with the app's keys and forwards the
 * activity's resume and pause.
 */
public class ExampleActivity extends Activity {

    public static final String APP_KEY = "exampleAppKey000000001";    // 22 characters
    public static final String SECRET_KEY = "exampleSecretKey000001"; // 22 characters

    public PushContext selvedex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The SDK is built with the application context. A lookup failure stops the activity
            // rather than leaving selvedex null for onResume and onPause to dereference.
            selvedex = new PushContext(getApplicationContext(), APP_KEY, SECRET_KEY, null);
        } catch (ComponentProvider.ComponentLookupException e) {
            throw new IllegalStateException("Selvedex SDK could not start", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both lifecycle forwards read the field set in onCreate, so they need a successful create
        // first.
        selvedex.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        selvedex.onPause(this);
    }
}
