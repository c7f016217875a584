/*
 * Records the outcome of a GDPR forget-me request in the PreferenceStore passed as the request
 * contents. Both outcomes set LONG_GDPR_FORGETME to 1. The server-sync flag is 1 only on success
 * and 0 on failure. The repository argument is not kept.
 */
package io.selvedex.sdk.repository;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.network.ApiConnection;

public class GdprRequest implements ApiConnection.Listener {

	public GdprRequest(RepositoryImpl repository) {

	}

	@Override
	public void onFailure(int responseCode, Object contents) {
		PreferenceStore preferences = (PreferenceStore) contents;
		AbxLog.d("GDPR connect failed!! responseCode : " + responseCode, true);
		preferences.put(new ActionItem(PreferenceKey.LONG_GDPR_FORGETME, 1L, 5,
				GdprRequest.class.getName(), true));
		// Sync is 0 here, which is the only difference from the success path.
		preferences.put(new ActionItem(PreferenceKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0L, 5,
				GdprRequest.class.getName(), true));
	}

	@Override
	public void onSuccess(String response, int responseCode, Object contents) {
		PreferenceStore preferences = (PreferenceStore) contents;
		AbxLog.d("GDPR connect success!!", true);
		preferences.put(new ActionItem(PreferenceKey.LONG_GDPR_FORGETME, 1L, 5,
				GdprRequest.class.getName(), true));
		preferences.put(new ActionItem(PreferenceKey.LONG_GDPR_FORGETME_SERVER_SYNC, 1L, 5,
				GdprRequest.class.getName(), true));
	}
}
