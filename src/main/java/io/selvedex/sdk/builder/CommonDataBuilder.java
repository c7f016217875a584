/*
 * Produces the CommonData snapshot shared by the other request builders. build() first refreshes
 * dynamic device info and computes the live notification state. It then reads identity, device and
 * app fields from the PreferenceStore, with strings defaulting to null, ints to 0 and booleans to
 * false. Along the way it pushes the computed notification state to every observer in the
 * BooleanObservers singleton. The GAID can be overridden by application manifest meta-data read
 * through the PackageManager.
 */
package io.selvedex.sdk.builder;

import static io.selvedex.sdk.keys.PreferenceKey.*;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.device.DynamicDeviceInfo;
import io.selvedex.sdk.domain.model.CommonData;
import io.selvedex.sdk.domain.model.DeviceInfo;
import io.selvedex.sdk.domain.model.Identity;
import io.selvedex.sdk.engine.BooleanObservers;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.List;

public class CommonDataBuilder {

    public PreferenceStore storage;
    public Context context;
    public DynamicDeviceInfo deviceInfo;

    public CommonDataBuilder(PreferenceStore storage, Context context, DynamicDeviceInfo deviceInfo) {
        this.storage = storage;
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    public CommonData build() {
        // Runs synchronously before any store read in this method.
        deviceInfo.collectDynamicInfoSync();
        // Computed once per build. The same value becomes the last Identity argument and is sent
        // to the observers, while the stored BOOLEAN_IS_PUSH_ENABLE flag is passed separately
        // alongside it.
        boolean isPushEnable = isNotificationEnabled(context);

        // A GAID from the "SelvedexQaGaid" manifest entry takes precedence over the stored one. It
        // is read twice when present.
        Identity identity = new Identity(
                storage.getString(STRING_ADID, null),
                getQaGaid(context) != null ? getQaGaid(context) : storage.getString(STRING_GAID, null),
                storage.getString(STRING_UUID, null),
                storage.getString(STRING_IDFA, null),
                storage.getString(STRING_IDFV, null),
                storage.getString(STRING_IGAW_ID, null),
                storage.getString(STRING_DFN_ID, null),
                storage.getBoolean(BOOLEAN_AD_ID_OPT_OUT, false),
                storage.getString(STRING_DEVICE_ID, null),
                storage.getString(STRING_REGISTRATION_ID, null),
                storage.getBoolean(BOOLEAN_IS_PUSH_ENABLE, false),
                isPushEnable
        );

        // Each build notifies all registered observers, whether or not the state changed since the
        // last build.
        BooleanObservers observers = BooleanObservers.Holder.INSTANCE;
        for (IObserver<Boolean> observer : observers.observers) {
            observer.update(isPushEnable);
        }

        DeviceInfo device = new DeviceInfo(
                storage.getString(STRING_OS, null),
                storage.getString(STRING_MODEL, null),
                storage.getString(STRING_VENDOR, null),
                storage.getString(STRING_RESOLUTION, null),
                storage.getString(STRING_PLATFORM, null),
                storage.getString(STRING_CARRIER, null),
                storage.getInt(INT_TIME_ZONE_OFFSET, 0),
                storage.getInt(INT_DEVICE_TIME_TYPE, 0),
                storage.getBoolean(BOOLEAN_IS_WIFI_ONLY, false),
                storage.getBoolean(BOOLEAN_IS_PORTRAIT, false),
                storage.getString(STRING_NETWORK, null),
                storage.getString(STRING_LANGUAGE, null),
                storage.getString(STRING_COUNTRY, null),
                storage.getInt(INT_BATT_L, 0),
                storage.getBoolean(BOOLEAN_BATT_C, false)
        );

        // The timestamp is taken here, after device collection and the store reads, not when
        // build() starts.
        return new CommonData(
                CommonUtils.getCurrentUTCInDBFormat(),
                identity,
                device,
                storage.getString(STRING_PACKAGE_NAME, null),
                storage.getString(STRING_APPKEY, null),
                storage.getString(STRING_API_VERSION, null),
                storage.getString(STRING_SDK_VERSION, null),
                storage.getString(STRING_INSTALLER, null),
                storage.getString(STRING_APP_VERSION, null),
                storage.getString(STRING_BUILD_ID, null)
        );
    }

    /**
     * Reads the "SelvedexQaGaid" string from the app's manifest meta-data. Any exception is logged
     * and turned into null, and the caller then falls back to the stored GAID. That includes a
     * NullPointerException when the app declares no meta-data at all, which leaves metaData null.
     */
    public final String getQaGaid(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getString("SelvedexQaGaid");
        } catch (Exception e) {
            AbxLog.e(e, true);
            return null;
        }
    }

    /**
     * Works in three tiers by API level. Below API 24 it always returns true. On API 24–25 the
     * result is just areNotificationsEnabled(). From API 26 on, the app must also have at least
     * one notification channel. For example, on API 26 with notifications allowed but no channels
     * created, the result is false. Any exception yields false.
     */
    public final boolean isNotificationEnabled(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (!notificationManager.areNotificationsEnabled()) return false;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;

                List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
                if (channelList.size() == 0) return false;

                return true;
            } else {
                return true;
            }

        } catch (Exception e) {
            AbxLog.e(e, true);
            return false;
        }
    }
}
