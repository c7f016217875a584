package io.selvedex.example;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.selvedex.sdk.b.DeferredDeeplinkTask;
import io.selvedex.sdk.controller.SdkController;
import selvedexserver.SelvedexServer;
import selvedexserver.ServerEndpoints;

/**
 * Runs the example activity against the back-end stand-in, as the device would: the activity is
 * created (which builds the SDK), the SDK is pointed at the stand-in, then the activity is resumed
 * and paused through {@link #activity}.
 */
public class ExampleApp {

    public final SelvedexServer server;
    public final ActivityController<ExampleActivity> activity;

    public ExampleApp() throws Exception {
        // Started before the activity is built. Its port is read back with port() and handed to
        // ServerEndpoints below.
        server = new SelvedexServer(0).start();
        activity = Robolectric.buildActivity(ExampleActivity.class).create();
        // Pointed at the server after create and before any resume, so the requests made on resume
        // reach this server.
        ServerEndpoints.pointAt(server.port());
    }

    public ExampleActivity get() {
        return activity.get();
    }

    public SdkController sdk() {
        // The cast throws ClassCastException unless the core is an SdkController.
        return (SdkController) get().selvedex.core;
    }

    /** Waits until the SDK's executor has run what was submitted, and what that submitted. */
    public void waitForSdk() throws Exception {
        // Each round waits for tasks queued before it, so tasks those tasks submit are waited for
        // in the next round. Work nested more than three deep is not waited for. Each round may
        // throw TimeoutException after 30 seconds.
        for (int i = 0; i < 3; i++) {
            sdk().executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        }
    }

    /** The uploaded events of that name, in the order the server received them. */
    public List<JSONObject> uploaded(String eventName) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        // Only events held under the example's app key are searched.
        for (JSONObject held : server.events(ExampleActivity.APP_KEY)) {
            // Throws JSONException if a held event lacks evt or event_name.
            if (eventName.equals(held.getJSONObject("evt").getString("event_name"))) {
                found.add(held.getJSONObject("evt"));
            }
        }
        return found;
    }

    /**
     * Lets the deferred-deeplink lookup that the first open started on a thread of its own reach
     * this server before it stops, so that it can't reach the next app's.
     */
    public void stop() throws InterruptedException {
        // The lookup thread is found by a stack frame of DeferredDeeplinkTask. A thread not inside
        // that class at this moment is not found.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(DeferredDeeplinkTask.class.getName())) {
                    // Waits at most 10 seconds. The server is stopped afterwards even if the
                    // thread is still running.
                    thread.getKey().join(10_000);
                }
            }
        }
        server.stop();
    }
}
