package io.selvedex.sdk.net;

import io.selvedex.sdk.repository.PreferenceStore;

/**
 * Owner of the Wi-Fi ping's settings: carries the store whose pause state the ping checks, and the
 * listener given for socket events.
 */
public class SocketClientManager {

    public interface SocketEventListener {
    }

    public final PreferenceStore preferenceStore;
    public final SocketEventListener listener;

    public SocketClientManager(PreferenceStore preferenceStore, SocketEventListener listener) {
        this.preferenceStore = preferenceStore;
        this.listener = listener;
    }
}
