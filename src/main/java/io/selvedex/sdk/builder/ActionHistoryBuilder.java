/*
 * Assembles an ActionHistoryRequest for one history id and timestamp. It combines a freshly built
 * CommonData with the stored appkey and with either the stored ADID or the session user id.
 * build() first gathers every candidate value, then settles the id type, then checks that the
 * appkey and the chosen id are present. It throws a RuntimeException carrying an
 * ActionHistoryError message when either is missing.
 */
package io.selvedex.sdk.builder;

import android.content.Context;

import io.selvedex.sdk.device.DynamicDeviceInfo;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionHistoryRequest;
import io.selvedex.sdk.domain.model.CommonData;
import io.selvedex.sdk.engine.ComponentProvider;
import io.selvedex.sdk.engine.LocalStorage;
import io.selvedex.sdk.engine.MaybeValue;
import io.selvedex.sdk.engine.SessionManager;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;

/**
 * Builds the request for one action-history entry at one timestamp, picking the identifier (user id or
 * ADID) the request is keyed by.
 */
public class ActionHistoryBuilder {


    public final PreferenceStore storage;
    public final Context context;
    public final DynamicDeviceInfo deviceInfo;
    public final ComponentProvider provider;
    /**
     * Not final, because build() fills it in when it arrives as null. A second build() on the same
     * instance therefore reuses the type picked the first time.
     */
    public ActionHistoryIdType idType;
    public final String historyId;
    public final long timestamp;

    public ActionHistoryBuilder(PreferenceStore storage,
                                Context context,
                                DynamicDeviceInfo deviceInfo,
                                ComponentProvider provider,
                                ActionHistoryIdType idType,
                                String historyId,
                                long timestamp) {

        this.storage = storage;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.provider = provider;
        this.idType = idType;
        this.historyId = historyId;
        this.timestamp = timestamp;
    }

    public ActionHistoryRequest build() {
        // CommonData is built before the appkey and id checks, so device info is collected even
        // when build() goes on to throw.
        CommonData common = new CommonDataBuilder(storage, context, deviceInfo).build();
        String appkey = storage.getString(PreferenceKey.STRING_APPKEY, null);
        String adId = storage.getString(PreferenceKey.STRING_ADID, null);

        // The user id comes through a MaybeValue chain that falls back to null via orElse. Every
        // "string:" occurrence is removed from it, so a stored "string:abc" becomes "abc".
        MaybeValue<SessionManager> sessionManager = LocalStorage.runSafely(provider::getUserPropertyManager);
        String userId = sessionManager
                .map(ActionHistoryBuilder::extractUserId)
                .map((storedId) -> storedId.replace("string:", ""))
                .orElse(null);

        // With no explicit type, the user id is preferred whenever one was found, and the ADID is
        // the fallback.
        if (idType == null) {
            idType = userId != null ? ActionHistoryIdType.USER_ID : ActionHistoryIdType.ADID;
        }

        String id = idType == ActionHistoryIdType.ADID ? adId : userId;

        // The appkey check runs first, so a request missing both the appkey and the id reports
        // NO_APPKEY_ERROR.
        if (appkey == null) throw new RuntimeException(ActionHistoryError.NO_APPKEY_ERROR.getErrorMessage());
        if (id == null) throw new RuntimeException(ActionHistoryError.NULL_ID_ERROR.getErrorMessage());

        return new ActionHistoryRequest(idType, appkey, id, historyId, timestamp, common);

    }

    /**
     * Casts the "user_id" property to String, so a non-String value there throws
     * ClassCastException.
     */
    public static String extractUserId(SessionManager userManager) {
        return (String) userManager.properties.get("user_id");
    }
}
