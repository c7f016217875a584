package io.selvedex.sdk.repository;

import Noneio.selvedex.sdk.messaging.InAppMessageShower.ActionCallback;
import Noneio.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.utils.CommonUtils;
import Noneio.selvedex.sdk.attribution.AttributionResult;
import Noneio.selvedex.sdk.attribution.AttributionResult.ErrorCode;

/**
 * Forwards the API result to the caller's callback; a null callback is ignored.
 */
public class AttributionCallbackAdapter implements ApiCallback {
	public final ActionCallback callback;

	public AttributionCallbackAdapter(RepositoryImpl repository, ActionCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onError(int responseCode, Object contents) {
		if (CommonUtils.notNull(callback)) {
			// The error body is not passed on; only the response code and the UNKNOWN_ERROR
			// message are.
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
