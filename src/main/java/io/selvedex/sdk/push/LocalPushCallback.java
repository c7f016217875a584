package io.selvedex.sdk.push;

import io.selvedex.sdk.event.LocalPushClickEvent;

/**
 * Set by the app to be told when the user opens a local push.
 */
public interface LocalPushCallback {
    /**
     * Receives the event for the local push the user opened.
     */
    void onLocalPushClick(LocalPushClickEvent event);
}
