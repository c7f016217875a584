/*
 * Collects CommonData, the caller's action types and paging values, and the session user id, then
 * wraps them in an EventHistoryRequest. The user id is looked up only for the USER_ID type, with
 * no ADID fallback. Any other type, including null, sends a null user id.
 */
package io.selvedex.sdk.builder;

import android.content.Context;

import io.selvedex.sdk.device.DynamicDeviceInfo;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.EventHistoryRequest;
import io.selvedex.sdk.engine.ComponentProvider;
import io.selvedex.sdk.engine.LocalStorage;
import io.selvedex.sdk.engine.SessionManager;
import io.selvedex.sdk.repository.PreferenceStore;

import java.util.List;

/**
 * Builds an event history request for the given action types, paged by limit and skip and starting
 * at from.
 */
public class UserActionHistoryBuilder {

    public final PreferenceStore storage;
    public final Context context;
    public final DynamicDeviceInfo deviceInfo;
    public final ComponentProvider provider;
    public final ActionHistoryIdType idType;
    public final List<String> actionTypes;
    public final int limit;
    public final int skip;
    public final long from;

    public UserActionHistoryBuilder(PreferenceStore storage,
                                Context context,
                                DynamicDeviceInfo deviceInfo,
                                ComponentProvider provider,
                                ActionHistoryIdType idType,
                                List<String> actionTypes,
                                int limit,
                                int skip,
                                long from) {

        this.storage = storage;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.provider = provider;
        this.idType = idType;
        this.actionTypes = actionTypes;
        this.limit = limit;
        this.skip = skip;
        this.from = from;
    }

    public EventHistoryRequest build() {
        // Only constructed here. Its build() runs inside the request constructor call, so device
        // collection happens after the user id lookup.
        CommonDataBuilder common = new CommonDataBuilder(storage, context, deviceInfo);

        String userId = null;
        // Unlike ActionHistoryBuilder, a null idType is not resolved to a default, so it leaves
        // userId null.
        if (idType == ActionHistoryIdType.USER_ID) {
            userId = LocalStorage.runSafely(provider::getUserPropertyManager)
                    .map(UserActionHistoryBuilder::extractUserId)
                    .map((storedId) -> storedId.replace("string:", ""))
                    .orElse(null);
        }

        // The request takes skip before limit, the reverse of this constructor's order. The
        // trailing 0 and false are fixed for every request.
        return new EventHistoryRequest(common.build(),actionTypes, skip, limit, from,0, false, userId);

    }

    /**
     * Casts the "user_id" property to String, so a non-String value there throws
     * ClassCastException.
     */
    public static String extractUserId(SessionManager userManager) {
        return (String) userManager.properties.get("user_id");
    }
}
