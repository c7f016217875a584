/*
 * Gives access to the engine's shared parts: the event buffer and cache, app lifecycle, context,
 * key-value store and sampling filter. Two different SessionManager types appear: the
 * session-package one, and this package's one, which is returned as the user property manager.
 */
package io.selvedex.sdk.engine;

import android.content.Context;

import io.selvedex.sdk.b.AppLifecycle;
import io.selvedex.sdk.b.EventCache;
import io.selvedex.sdk.repository.PreferenceStore;

public interface ComponentProvider  {

    public static class ComponentLookupException extends Exception {
    }

    public EventBuffer getEventBuffer();
    public AppLifecycle getAppLifecycle();
    public Context getContext();
    public EventCache getEventCache();
    public io.selvedex.sdk.session.SessionManager getSessionManager();
    public SessionManager getUserPropertyManager();
    public PreferenceStore getKeyValueStore();
    public SamplingFilter getSamplingFilter();

}
