// Stand-in for the device's advertising-id service (Google Play services, not served here).
// It answers with an advertising id only when a test or the example has set one with
// setAdvertisingId(); otherwise it answers none (null). Asked by device.AdvertisingIdSource.
package adid;

import android.content.Context;

public final class AdvertisingIdService {

    /** The id and the user's "limit ad tracking" (opt-out) choice. */
    public static final class Answer {
        public final String id;
        public final boolean limitAdTracking;

        Answer(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }
    }

    private static volatile Answer current;

    private AdvertisingIdService() {
    }

    /** Sets the id the service answers with from now on; a null id means none. */
    public static void setAdvertisingId(String id, boolean limitAdTracking) {
        current = id == null ? null : new Answer(id, limitAdTracking);
    }

    /** Blocking query, as on a device; null when no id is available. */
    public static Answer query(Context context) {
        return current;
    }
}
