/*
 * Assembles an InAppMessageRequest from CommonData, the stored message-set checksum, the caller's
 * required campaign ids and a fixed table of supported layouts. The session user id is attached
 * only when the stored fetch mode is USER_ID, and null is sent otherwise. The user id is extracted
 * from the session property manager the same way ActionHistoryBuilder does it.
 */
package io.selvedex.sdk.builder;

import static io.selvedex.sdk.keys.PreferenceKey.*;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.device.DynamicDeviceInfo;
import io.selvedex.sdk.domain.model.CommonData;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.InAppMessageRequest;
import io.selvedex.sdk.engine.ComponentProvider;
import io.selvedex.sdk.engine.LocalStorage;
import io.selvedex.sdk.engine.SessionManager;
import io.selvedex.sdk.repository.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppMessageModelBuilder {

    public final PreferenceStore storage;
    public final Context context;
    public final DynamicDeviceInfo deviceInfo;
    public final ComponentProvider provider;
    public final JSONArray requiredCampaignIds;

    public InAppMessageModelBuilder(PreferenceStore storage,
                                    Context context,
                                    DynamicDeviceInfo deviceInfo,
                                    ComponentProvider provider,
                                    JSONArray requiredCampaignIds) {

        this.storage = storage;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.provider = provider;
        this.requiredCampaignIds = requiredCampaignIds;
    }

    public InAppMessageRequest build() {
        // An unset fetch mode is read as -1 and converted by DfnInAppMessageFetchMode.fromInteger.
        DfnInAppMessageFetchMode fetchMode = DfnInAppMessageFetchMode.fromInteger(storage.getInt(INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, -1));
        String userId = null;
        if (fetchMode == DfnInAppMessageFetchMode.USER_ID) {
            // The same lookup as ActionHistoryBuilder, with every "string:" occurrence removed and
            // null as the fallback.
            userId = LocalStorage.runSafely(provider::getUserPropertyManager)
                    .map(InAppMessageModelBuilder::extractUserId)
                    .map((storedId) -> storedId.replace("string:", ""))
                    .orElse(null);
        }

        CommonData common = new CommonDataBuilder(storage, context, deviceInfo).build();
        // A missing checksum is sent as an empty string rather than null.
        String messageSetChecksum = storage.getString(STRING_IN_APP_MESSAGE_CHECKSUM, "");
        // The layout table is constant: three full_screen layouts, three modal layouts and one
        // sticky_banner layout.
        JSONObject supportedLayout = new JSONObject();
        JSONArray fullScreenLayouts = new JSONArray();
        JSONArray modalLayouts = new JSONArray();
        JSONArray stickyBannerLayouts = new JSONArray();
        fullScreenLayouts.put("image");
        fullScreenLayouts.put("image_and_text");
        fullScreenLayouts.put("scrollable_image");
        modalLayouts.put("image");
        modalLayouts.put("image_and_text");
        modalLayouts.put("text");
        stickyBannerLayouts.put("image_and_text");

        try {
            supportedLayout.put("full_screen", fullScreenLayouts);
            supportedLayout.put("modal", modalLayouts);
            supportedLayout.put("sticky_banner", stickyBannerLayouts);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
        return new InAppMessageRequest(common, messageSetChecksum, userId, requiredCampaignIds, supportedLayout);
    }

    public static String extractUserId(SessionManager userManager) {
        return (String) userManager.properties.get("user_id");
    }
}
