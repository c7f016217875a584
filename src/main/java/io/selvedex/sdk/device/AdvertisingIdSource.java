package io.selvedex.sdk.device;

import android.content.Context;

import adid.AdvertisingIdService;

/**
 * Asks the device's advertising-id service for the id. The call blocks, so it must run off the
 * main thread. When the service gives no id, the info holds a null adId.
 */
public class AdvertisingIdSource {

    public static final class AdvertisingIdInfo {
        public final String adId;
        /**
         * Copied from the service's limitAdTracking flag.
         */
        public final boolean isOptOut;

        public AdvertisingIdInfo(String adId, boolean isOptOut) {
            this.adId = adId;
            this.isOptOut = isOptOut;
        }
    }

    public final Context context;

    public AdvertisingIdSource(Context context) {
        this.context = context;
    }

    public AdvertisingIdInfo getAdvertisingIdInfo() {
        // Blocks until the service answers; null means it gave nothing.
        AdvertisingIdService.Answer answer = AdvertisingIdService.query(context);
        if (answer == null) {
            // No answer counts as not opted out, with a null id that hasValidAdId rejects.
            return new AdvertisingIdInfo(null, false);
        }
        return new AdvertisingIdInfo(answer.id, answer.limitAdTracking);
    }
}
