/*
 * Turns the outcome of an ApiConnection request into an AttributionResult for an in-app message
 * action callback. The repository argument is not kept.
 */
package io.selvedex.sdk.repository;

import io.selvedex.sdk.messaging.InAppMessageShower.ActionCallback;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.attribution.AttributionResult;
import io.selvedex.sdk.attribution.AttributionResult.ErrorCode;

public class AttributionCallbackAdapter implements ApiConnection.Listener {
	public final ActionCallback callback;

	public AttributionCallbackAdapter(RepositoryImpl repository, ActionCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onFailure(int responseCode, Object contents) {
		if (CommonUtils.notNull(callback)) {
			callback.onResult(new AttributionResult(responseCode, ErrorCode.UNKNOWN_ERROR.getMessage()));
		}
	}

	@Override
	public void onSuccess(String response, int responseCode, Object contents) {
		if (CommonUtils.notNull(callback)) {
			callback.onResult(new AttributionResult(responseCode, response));
		}
	}
}
