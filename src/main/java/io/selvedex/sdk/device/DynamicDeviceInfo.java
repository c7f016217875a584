package io.selvedex.sdk.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.SdkComponentProvider;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Values that can change while the app runs (orientation, network, carrier, locale, time zone,
 * battery), re-read before each request, and the advertising id. They are not persisted on their
 * own, since they are read again every time.
 */
public class DynamicDeviceInfo extends BaseStatLogger {
    public final Context context;
    /**
     * Holds the SdkController; AdIdentifierUpdater logs adid_changed through it.
     */
    public final SdkComponentProvider sdkController;

    public DynamicDeviceInfo(Context context, PreferenceStore store, SdkComponentProvider sdkController) {
        super(store);
        this.context = context;
        this.sdkController = sdkController;
    }

    /**
     * Same as collectDynamicInfoSync: the values are in the store when this returns.
     */
    public void collectDynamicInfo() {
        collectDynamicInfoSync();
    }

    /**
     * Writes the values into the store before returning. A failure is only logged; the values
     * written before it stay.
     */
    public void collectDynamicInfoSync() {
        try {
            Configuration configuration = context.getResources().getConfiguration();
            // Every dynamic value is logged with 5 and false; StaticDeviceInfo passes true
            // instead.
            logBooleanProperty(PreferenceKey.BOOLEAN_IS_PORTRAIT,
                    configuration.orientation == Configuration.ORIENTATION_PORTRAIT, 5, false);

            // From Android N on, the configuration holds a locale list whose first entry is the
            // primary locale. Earlier versions have only the single locale field.
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? configuration.getLocales().get(0) : configuration.locale;
            // Falls back to the default locale when the configuration gives none.
            if (locale == null) {
                locale = Locale.getDefault();
            }
            // For example "en" and "US"; the country is empty for a language-only locale.
            logStringProperty(PreferenceKey.STRING_LANGUAGE, locale.getLanguage(), 5, false);
            logStringProperty(PreferenceKey.STRING_COUNTRY, locale.getCountry(), 5, false);

            // Offset from UTC in milliseconds, daylight saving included.
            logIntegerProperty(PreferenceKey.INT_TIME_ZONE_OFFSET,
                    TimeZone.getDefault().getOffset(System.currentTimeMillis()), 5, false);
            // 24 or 12: the clock format the user has chosen.
            logIntegerProperty(PreferenceKey.INT_DEVICE_TIME_TYPE,
                    DateFormat.is24HourFormat(context) ? 24 : 12, 5, false);

            // The telephony service can be missing, in which case the carrier is stored as null.
            // The operator name can also be empty when no network is registered.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            logStringProperty(PreferenceKey.STRING_CARRIER,
                    telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null, 5, false);

            logStringProperty(PreferenceKey.STRING_NETWORK, getNetworkType(), 5, false);

            // The battery broadcast is sticky, so no receiver is needed to read the last one.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Null when no battery broadcast has been sent; the battery values already in the
            // store are then left as they are.
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Percent from level and scale, with integer division: level 37 on scale 50 gives
                // 74. A missing or zero scale stores the raw level, which is -1 when that extra is
                // missing too.
                logIntegerProperty(PreferenceKey.INT_BATT_L, scale > 0 ? level * 100 / scale : level, 5, false);
                // A full battery counts as charging as well.
                logBooleanProperty(PreferenceKey.BOOLEAN_BATT_C, status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL, 5, false);
            }
        } catch (Exception e) {
            // Logged with true, so it is printed whatever the log level.
            AbxLog.e("dynamic device info is incomplete", e, true);
        }
    }

    /**
     * "wifi", "mobile", or "unknown" for no network or another transport.
     */
    private String getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return "unknown";
        }
        // From Android M on, the active network's transports are checked. Wifi is tested first, so
        // a network reporting both transports is "wifi".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            // No active network, or no capabilities for it, ends in "unknown".
            NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "mobile";
            }
            return "unknown";
        }
        // Before M, only the legacy type of a connected network is read; a network still
        // connecting gives "unknown".
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        return "unknown";
    }

    /**
     * Runs on its own thread, since the advertising-id service blocks; the callback reaches
     * AdIdentifierUpdater after this method has returned.
     */
    public void requestAdvertisingId(final AdvertisingIdCallback callback) {
        // Built on the calling thread; only the blocking query runs on the new thread.
        final AdvertisingIdSource source = new AdvertisingIdSource(context);
        // A new thread per call, so two calls run two queries side by side with no order between
        // their updates.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdSource.AdvertisingIdInfo info = source.getAdvertisingIdInfo();
                    new AdIdentifierUpdater(DynamicDeviceInfo.this, callback).updateAdIdentifiers(info);
                } catch (Exception e) {
                    AbxLog.e("advertising id update failed", e, true);
                }
            }
        }, "abx-advertising-id");
        // The caller does not wait for this thread.
        thread.start();
    }

    /**
     * False for a missing or empty id and for the all-zero id of a device without one.
     */
    public boolean hasValidAdId(AdvertisingIdSource.AdvertisingIdInfo info) {
        return info != null && info.adId != null && !info.adId.isEmpty()
                && !"00000000-0000-0000-0000-000000000000".equals(info.adId);
    }
}
