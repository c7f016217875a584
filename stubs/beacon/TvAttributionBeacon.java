// Stand-in for the optional TV-attribution beacon library (not served here). The SDK starts it
// from RepositoryImpl.startTvAttributionBeacon only when that library is present; this stand-in
// emits no beacon and does nothing.
package beacon;

import android.content.Context;

public class TvAttributionBeacon {

    public static TvAttributionBeacon create(Context context) {
        return new TvAttributionBeacon();
    }

    public void start(String id, String code) {
    }
}
