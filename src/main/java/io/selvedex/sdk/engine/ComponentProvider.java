package io.selvedex.sdk.engine;

import android.content.Context;

import io.selvedex.sdk.b.AppLifecycle;
import io.selvedex.sdk.b.EventCache;
import io.selvedex.sdk.repository.PreferenceStore;

/**
 * Gives access to shared SDK components. Failed lookups use ComponentLookupException.
 */
public interface ComponentProvider  {

    public static class ComponentLookupException extends Exception {
    }

    public ComponentRegistry getReferrerState();
    public AppLifecycle getDeviceInfo();
    public Context getContext();
    public EventCache getPreferences();
    public io.selvedex.sdk.session.SessionManager getRegistry();
    public SessionManager getSessionManager();
    public PreferenceStore getKeyValueStore();
    public SamplingFilter getSamplingFilter();

}
