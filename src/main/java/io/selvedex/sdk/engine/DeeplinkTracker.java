package io.selvedex.sdk.engine;

import io.selvedex.sdk.component.AbxLog;

/**
 * Remembers the full URI of the most recent deeplink that was turned into a deeplink_open.
 */
public class DeeplinkTracker {
    public static class Holder {
        public static final DeeplinkTracker INSTANCE = new DeeplinkTracker();
    }

    /**
     * Volatile, so a deeplink stored on one thread is seen by readers on others. It is null until
     * the first store.
     */
    public volatile String recentDeeplink;

    public void storeRecentDeeplink(String deeplink) {
        this.recentDeeplink = deeplink;
        AbxLog.d("recent deeplink stored: " + deeplink, true);
    }
}
