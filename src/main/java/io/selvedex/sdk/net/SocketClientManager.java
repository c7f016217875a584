package io.selvedex.sdk.net;

import io.selvedex.sdk.repository.PreferenceStore;

/**
 * Owner of the Wi-Fi ping's settings: carries the store whose pause state the ping checks. The
 * listener for socket events is taken as given; no socket event is reported to it.
 */
public class SocketClientManager {

    /**
     * It has no methods, so any implementation satisfies the constructor.
     */
    public interface SocketEventListener {
    }

    public final PreferenceStore preferenceStore;

    /**
     * Only the store is kept; everything the ping needs is read through it.
     */
    public SocketClientManager(PreferenceStore preferenceStore, SocketEventListener listener) {
        this.preferenceStore = preferenceStore;
    }
}
