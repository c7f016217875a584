/*
 * Gathers values that do not change while the app runs and writes each into the shared
 * PreferenceStore through the inherited log*Property helpers. collectStaticInfo first writes the
 * UUID, if none is stored, and the values read from SDK and Build constants. It then reads the
 * values that need the Context's resources and PackageManager inside one guarded block. Because of
 * this order, a PackageManager failure cannot stop the constant-based values from being stored.
 */
package io.selvedex.sdk.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.SdkVersion;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;

import java.util.UUID;

/**
 * Values that stay the same while the app runs: app, OS and device model, SDK versions and the
 * install UUID. They are persisted.
 */
public class StaticDeviceInfo extends BaseStatLogger {
    public final Context context;

    public StaticDeviceInfo(Context context, PreferenceStore store) {
        super(store);
        this.context = context;
    }

    /**
     * The UUID is generated only when none is stored, so it lasts until the app data is cleared.
     */
    public void collectStaticInfo() {
        // The store field is the PreferenceStore handed to super. A null result here means the key
        // was never written, so a later call keeps the first UUID instead of replacing it.
        if (store.getString(PreferenceKey.STRING_UUID, null) == null) {
            logStringProperty(PreferenceKey.STRING_UUID, UUID.randomUUID().toString(), 5, true);
        }
        logStringProperty(PreferenceKey.STRING_SDK_VERSION, SdkVersion.SDK_VERSION, 5, true);
        logStringProperty(PreferenceKey.STRING_API_VERSION, SdkVersion.API_VERSION, 5, true);
        logStringProperty(PreferenceKey.STRING_OS, Build.VERSION.RELEASE, 5, true);
        logStringProperty(PreferenceKey.STRING_MODEL, Build.MODEL, 5, true);
        logStringProperty(PreferenceKey.STRING_VENDOR, Build.MANUFACTURER, 5, true);
        // Same platform code as the "platform" of event requests.
        logStringProperty(PreferenceKey.STRING_PLATFORM, "and", 5, true);

        // Every value after this point depends on Context services. If one lookup throws, the
        // values after it are skipped, the ones already written stay, and the failure is only
        // logged.
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Width comes first and height second, in pixels, as DisplayMetrics reports them; for
            // example "1080x2400".
            logStringProperty(PreferenceKey.STRING_RESOLUTION, metrics.widthPixels + "x" + metrics.heightPixels, 5, true);

            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            logStringProperty(PreferenceKey.STRING_PACKAGE_NAME, packageName, 5, true);
            // The device counts as wifi-only when it lacks the telephony feature, so a tablet
            // without a modem stores true.
            logBooleanProperty(PreferenceKey.BOOLEAN_IS_WIFI_ONLY,
                    !packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY), 5, true);

            // For an unknown package this throws NameNotFoundException, which ends in the catch
            // below.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // API 28 and later give the full long code; older levels give the int versionCode,
            // widened to long. The build id is stored as decimal text, so 42 becomes "42".
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            logStringProperty(PreferenceKey.STRING_APP_VERSION, packageInfo.versionName, 5, true);
            logStringProperty(PreferenceKey.STRING_BUILD_ID, String.valueOf(versionCode), 5, true);

            // API 30 and later use InstallSourceInfo; older levels use the earlier PackageManager
            // call. Either can give null when no installer is recorded.
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? packageManager.getInstallSourceInfo(packageName).getInstallingPackageName()
                    : packageManager.getInstallerPackageName(packageName);
            logStringProperty(PreferenceKey.STRING_INSTALLER, installer, 5, true);
        } catch (Exception e) {
            AbxLog.e("static device info is incomplete", e, true);
        }
    }
}
