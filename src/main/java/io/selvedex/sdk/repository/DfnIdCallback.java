/*
 * Handles the DFN-ID API response. It reads data.dfn_id from the JSON body and stores it in the
 * PreferenceStore passed as the request contents. It then asks the owning repository to start the
 * TV attribution beacon with that id. Failures, a missing id and bad JSON are only logged.
 */
package io.selvedex.sdk.repository;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DFN-ID API Callback 클래스
 *
 */
public class DfnIdCallback implements ApiConnection.Listener {
    public final RepositoryImpl owner;

    public DfnIdCallback(RepositoryImpl repository) {
        owner = repository;
    }

    @Override
    public void onFailure(int responseCode, Object contents) {
        AbxLog.d("DFN-ID API connect failed!! responseCode : " + responseCode, true);
    }

    @Override
    public void onSuccess(String response, int responseCode, Object contents) {
        // The cast sits outside the try, and only JSONException is caught below. Contents that are
        // not a PreferenceStore therefore throw out of this method.
        PreferenceStore preferences = (PreferenceStore) contents;
        AbxLog.d("DFN-ID API connect success!! " + response, true);
        try {
            JSONObject rootJson = new JSONObject(response);
            JSONObject data = rootJson.optJSONObject("data");
            // optString gives an empty string, not null, when dfn_id is missing, and a missing
            // data object gives null. The check below sees both cases.
            String dfnId = data != null ? data.optString("dfn_id") : null;

            if (CommonUtils.isNullOrEmpty(dfnId)) {
                AbxLog.w("DFN-ID is null or empty", true);
            } else {
                // Stored at priority 5 and persistent, so put writes it to shared preferences
                // unless an existing entry has a higher priority.
                preferences.put(new ActionItem(PreferenceKey.STRING_DFN_ID, dfnId, 5,
                        DfnIdCallback.class.getName(), true));
                // The beacon is started only when a non-empty id was found.
                owner.startTvAttributionBeacon(dfnId);
            }
        } catch (JSONException ex) {
            AbxLog.w(ex, true);
        }

    }
}
