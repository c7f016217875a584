/*
 * Implements SelvedexApi for when the SDK is disabled, so callers can keep calling it without
 * crashing. Most methods only call errorDisabled, which hands an Error result to any completion
 * and logs a warning. Three methods still do real work. checkInstallReferrer fetches a missing
 * install referrer and then processes the controller's queues. deleteUserData and restartSdk
 * delegate to the repository held in store. The constructor logs the disabling reason once and
 * keeps environment and store for those working paths.
 */
package io.selvedex.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.attribution.AttributionResult;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config2.ActionRelay;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.engine.ComponentProvider;
import io.selvedex.sdk.engine.InstallReferrerTracker;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.repository.RepositoryImpl;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.messaging.InAppMessageShower;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DisabledSelvedexApi implements SelvedexApi {
    /**
     * Used only by deleteUserData and restartSdk, which cast it to RepositoryImpl; any other
     * runtime type makes those casts throw ClassCastException.
     */
    public final ActionRelay store;
    /**
     * Read only by checkInstallReferrer, which needs it to be an AbxControllerImpl for both its
     * context and its sdkController.
     */
    public ComponentProvider environment;

    public DisabledSelvedexApi(String reason, ComponentProvider environment, ActionRelay store) {
        AbxLog.d("ABX SDK가 Disabled 되었습니다. 이유는 = " + reason, true);
        this.environment = environment;
        this.store = store;
    }


    /**
     * The type parameter T lets one helper serve completions of every result type in this class. A
     * null completion is skipped, but the warning is always logged, with logFlag passed straight
     * to AbxLog.w.
     */
    private static <T> void errorDisabled(Completion<Result<T>> completion, boolean logFlag) {
        if (CommonUtils.notNull(completion)) {
            completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        }
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", logFlag);
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) { errorDisabled(completion, false); }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        errorDisabled(completion, true);
    }

    @Override
    public void checkInstallReferrer() {
        // The provider is cast to AbxControllerImpl to reach its context; the tracker built from
        // it is used for this call only.
        ComponentProvider provider = this.environment;
        Context context = ((AbxControllerImpl )provider).context;

        InstallReferrerTracker referrerTracker = new InstallReferrerTracker(context, provider);

        // The referrer is fetched only when the tracker reports it missing, and
        // markInstallCompleted(false) is recorded before the fetch starts.
        if (referrerTracker.isReferrerMissing()) {
            referrerTracker.markInstallCompleted(false);

            referrerTracker.fetchReferrer(new InstallReferrerTracker.ReferrerCallback() {
                @Override
                public void onReferrerResult(HashMap<String, Object> referrerDataMap, InstallReferrerTracker referrerTracker) {
                        AbxLog.d("getInstallReferrer success: " + referrerDataMap.toString(), true);
                        // The tracker is disconnected first, then the controller's queues are
                        // processed through sdkController cast to SdkController, so queued work is
                        // not left waiting on the referrer.
                        referrerTracker.disconnect();

                        ((SdkController)((AbxControllerImpl) environment).sdkController).processQueues();
                }
            });
        }
        // Runs whether or not a fetch was started, so every call is still reported as a
        // disabled-SDK call.
        errorDisabled(null, true);
    }
    @Override
    public void clearUserProperty() {
        errorDisabled(null, true);
    }
    @Override
    public void onPause() {
        errorDisabled(null, false);
    }

    @Override
    public void deleteAllInAppMessageDbContents() {
        errorDisabled(null, false);
    }
    @Override
    public void clearAllActionHistoryInLocalDB() {
        errorDisabled(null, false);
    }

    @Override
    public void flush() {
        errorDisabled(null, false);
    }

    @Override
    public void saveUserProperty(AbxEvent userProperties) {
        errorDisabled(null, true);
    }

    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        errorDisabled(completion, false);
    }

    @Override
    public Result<Empty> deleteUserData(String userId) {
        AbxLog.d("Delete user data api called!", true);
        // Still performed while disabled; the result comes straight from the repository, so
        // success or failure is whatever deleteUser returns.
        return ((RepositoryImpl)store).deleteUser(userId);
    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(AbxEvent userProperties) {
        errorDisabled(null, true);
        // Returns null rather than true or false, so a caller that unboxes the Boolean must check
        // for null first.
        return null;
    }

    @Override
    public Result<String> initialize(Context context, String appKey, String secretKey) {
        errorDisabled(null, true);
        // The same message as errorDisabled is also returned as the Result, because this method
        // reports through its return value rather than a completion.
        return Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다.");
    }

    @Override
    public void login(String userId, Completion<Result<Response>> completion) {
        errorDisabled(completion, true);
    }

    @Override
    public void logSameEventWithPaging(String eventName, String group, List<JSONObject> pages) {
        errorDisabled(null, true);
    }

    @Override
    public void getUserId(Completion<Result<String>> completion) {
        errorDisabled(completion, true);
    }

    @Override
    public void logout(Completion<Result<Response>> completion) {
        errorDisabled(completion, true);
    }

    @Override
    public void insertPushData(String pushData) {
        errorDisabled(null, false);
    }

    @Override
    public void deleteActionHistory(String authCode, String historyId,
        long timestamp, Completion<Result<Empty>> completion) {
        errorDisabled(completion, false);
    }

    @Override
    public void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        errorDisabled(completion, false);
    }

    @Override
    public void getActionHistory(int offset, int limit, List<String> actionTypes,
        Completion<Result<List<ActionHistory>>> completion) {
        errorDisabled(completion, false);
    }


    @Override
    public void getAllActionHistory(List<String> actionTypes,
        Completion<Result<List<ActionHistory>>> completion) {
        errorDisabled(completion, false);
    }

    @Override
    public void deleteAllActionHistory(String authCode, ActionHistoryIdType actionHistoryIdType,
        Completion<Result<Empty>> completion) {
        errorDisabled(completion, false);
    }

    @Override
    public void fetchActionHistoryFromServer(String authCode, ActionHistoryIdType actionHistoryIdType,
        List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        errorDisabled(completion, false);
    }

    @Override
    public void getInAppMessages(Completion<Result<List<DfnInAppMessage>>> completion) {
        errorDisabled(completion, false);
    }

    @Override
    public Result<Empty> restartSdk(String userId) {
        AbxLog.d("Restart SDK api called!", true);
        // Like deleteUserData, this bypasses errorDisabled and returns the repository's own
        // Result.
        return ((RepositoryImpl) store).restartSdk(userId);
    }

    @Override
    public void logEvent(Event event) {
        errorDisabled(null, true);
    }

    @Override
    public void putDataRegistry(ActionItem item) {
        errorDisabled(null, false);
    }

    @Override
    public void getAttributionData(String logId, InAppMessageShower.ActionCallback callback, PreferenceStore preferenceStore) {
        // The callback here is not a Completion, so errorDisabled cannot be used. The failure is
        // sent as an AttributionResult with code -1 and the UNKNOWN_ERROR message, and logId and
        // preferenceStore are ignored.
        if(CommonUtils.notNull(callback)) {
            callback.onResult(new AttributionResult( -1, AttributionResult.ErrorCode.UNKNOWN_ERROR.getMessage()));
        }
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        errorDisabled(null, false);
    }


    @Override
    public void deeplink(Activity activity) {
        errorDisabled(null, false);
    }

    @Override
    public void deeplinkWithIntent(Intent intent) {
        errorDisabled(null, false);
    }
}
