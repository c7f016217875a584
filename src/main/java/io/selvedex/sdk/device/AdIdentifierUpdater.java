/*
 * Applies a newly read advertising-id result to the identifiers kept in the DynamicDeviceInfo
 * store. An adid_changed event is logged through the SDK controller when the id differs from the
 * stored GAID. ADID is filled once, with a UUID fallback, while GAID and the opt-out flag are
 * overwritten on every call. An IGAW id is then derived from the ad id, the DFN id or the UUID, in
 * that order of preference. The callback must be a StartupListener, because it is cast to one for
 * the closing log line.
 */
package io.selvedex.sdk.device;

import android.text.TextUtils;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.controller.StartupListener;
import io.selvedex.sdk.util.ByteUtils;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;

public class AdIdentifierUpdater {
    public final DynamicDeviceInfo dataManager;
    public final AdvertisingIdCallback callback;

    public AdIdentifierUpdater(final DynamicDeviceInfo dataManager, final AdvertisingIdCallback callback) {
        this.dataManager = dataManager;
        this.callback = callback;
    }

    public void updateAdIdentifiers(AdvertisingIdSource.AdvertisingIdInfo advertisingIdInfo) {
        PreferenceKey gaidKey = PreferenceKey.STRING_GAID;
        // A missing previous GAID is read as "", so a first non-empty, non-zeroed id counts as a
        // change and fires the event with abx:prev_gaid set to "".
        String prevGAIDString = dataManager.store.getString(gaidKey, null);
        String newAdId = advertisingIdInfo.adId;
        if (CommonUtils.isNullOrEmpty(prevGAIDString)) {
            prevGAIDString = "";
        }
        // Report a changed advertising id, ignoring the zeroed one
        if (CommonUtils.isNullOrEmpty(newAdId)) {
            AbxLog.d("adid is null or Empty", true);
        } else if (!prevGAIDString.equals(newAdId) && !"00000000-0000-0000-0000-000000000000".equals(newAdId)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("abx:prev_gaid", prevGAIDString);
            Event event = new Event("abx", "adid_changed",
                    CommonUtils.parseValueWithDataType(map, CommonUtils.FixType.PREFIX), 0L, 0L);
            ((SdkController) dataManager.sdkController).logEvent(event);
        }

        PreferenceKey adidKey = PreferenceKey.STRING_ADID;
        // ADID is written only while it is empty, so once it is set, later calls keep the first
        // value. Without a valid ad id it becomes "uuid:" plus the stored UUID, or null if there
        // is no UUID.
        if (TextUtils.isEmpty(dataManager.store.getString(adidKey, null))) {
            String adid;
            if (dataManager.hasValidAdId(advertisingIdInfo)) {
                adid = advertisingIdInfo.adId;
            } else {
                String uuid = dataManager.store.getString(PreferenceKey.STRING_UUID, null);
                adid = uuid != null ? "uuid:" + uuid : null;
            }
            dataManager.store.put(new ActionItem(adidKey, adid, 5, DynamicDeviceInfo.class.getName(), true));
        }

        String gaid = advertisingIdInfo.adId;
        // A null or all-zero id is stored as "", so GAID always holds either a real id or an empty
        // string.
        String gaidValue = gaid != null && !gaid.equals("00000000-0000-0000-0000-000000000000") ? gaid : "";
        dataManager.store.put(new ActionItem(gaidKey, gaidValue, 5, DynamicDeviceInfo.class.getName(), true));
        dataManager.logBooleanProperty(PreferenceKey.BOOLEAN_AD_ID_OPT_OUT, Boolean.valueOf(advertisingIdInfo.isOptOut), 5, true);

        String igawId;
        if (dataManager.hasValidAdId(advertisingIdInfo)) {
            // With a valid ad id, the IGAW id is "iga:" plus the MD5 hex of the id with a fixed
            // suffix. Otherwise a stored DFN id is used as is, and failing that the UUID is hashed
            // the same way. A missing UUID is concatenated as the text "null".
            igawId = "iga:" + ByteUtils.md5Hex(advertisingIdInfo.adId + "!gaWrk");
        } else {
            String dfnId = dataManager.store.getString(PreferenceKey.STRING_DFN_ID, null);
            if (!TextUtils.isEmpty(dfnId)) {
                igawId = "iga:" + dfnId;
            } else {
                igawId = "iga:" + ByteUtils.md5Hex(dataManager.store.getString(PreferenceKey.STRING_UUID, null) + "!gaWrk");
            }
        }
        dataManager.store.put(new ActionItem(PreferenceKey.STRING_IGAW_ID, igawId, 5, DynamicDeviceInfo.class.getName(), true));

        // ClassCastException if the callback is not a StartupListener.
        StartupListener startupListener = (StartupListener) callback;
        AbxLog.d("\ud504\ub85c\ubc14\uc774\ub354 \ucd08\uae30\ud654\uc5d0 \uc131\uacf5\ud588\uc2b5\ub2c8\ub2e4.-"
                + startupListener.dynamicDeviceInfo.getClass().getName(), true);
    }
}
