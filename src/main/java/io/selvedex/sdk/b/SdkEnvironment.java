/*
 * Bundles final references to preferences, the Android context and the core component provider for
 * tasks such as DeferredDeeplinkTask.
 */
package io.selvedex.sdk.b;

import android.content.Context;

import io.selvedex.sdk.engine.ComponentProvider;
import io.selvedex.sdk.repository.PreferenceStore;

public class SdkEnvironment {
    public final Context context;
    public final PreferenceStore prefs;
    public final ComponentProvider core;

    public SdkEnvironment(PreferenceStore prefs, Context context, ComponentProvider core) {
        this.prefs = prefs;
        this.context = context;
        this.core = core;
    }
}
