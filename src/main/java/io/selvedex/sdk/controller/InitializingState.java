/*
 * Implements the SDK API for the phase before startup has finished. initialize attaches the
 * context, validates and stores the two keys, commits the data registry and checks the disabled
 * flag. It then collects static and dynamic device info and starts an advertising-id request whose
 * callback is a StartupListener. checkInstallReferrer fetches the install referrer when it is
 * missing, then has the SDK controller process its queues. The other operations reject the call:
 * some return or pass an Error to the completion, many throw AbxRetryException (several after
 * reporting the Error), and a few do nothing.
 */
package io.selvedex.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.attribution.AttributionResult;
import io.selvedex.sdk.messaging.InAppMessageShower;
import io.selvedex.sdk.device.DynamicDeviceInfo;
import io.selvedex.sdk.device.StaticDeviceInfo;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.engine.ComponentProvider;
import io.selvedex.sdk.engine.InstallReferrerTracker;
import io.selvedex.sdk.engine.LocalStorage;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.config2.ActionRelay;
import io.selvedex.sdk.exception.AbxRetryException;
import io.selvedex.sdk.jobs.ActionRequest;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.util.ByteUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * State used while the SDK is still starting up: initialize does the startup work, and almost
 * every other call is refused here, either by returning or reporting an Error or by throwing
 * AbxRetryException so the caller can retry later.
 */
public class InitializingState implements SelvedexApi {
    /**
     * Every method that uses it casts it to AbxControllerImpl and reads context, dataRegistry,
     * sdkController and the device info objects from it; only initialize checks it for null.
     */
    public ComponentProvider controller;
    /**
     * Used only in initialize, where a new ActionRequest is built on it when no user restore is
     * needed.
     */
    public ActionRelay dispatcher;

    public InitializingState(ComponentProvider componentProvider, ActionRelay actionRelay) {
        controller = componentProvider;
        dispatcher = actionRelay;
    }

    /**
     * The steps run in a fixed order and stop at the first failure: a missing controller, invalid
     * keys and then a disabled SDK each return an Error, and past that point the call always
     * returns Success.
     */
    @Override
    public Result<String> initialize(Context context, String appKey, String secretKey) {
        AbxLog.d("Trying to initialize Selvedex Remastered SDK", true);
        AbxLog.d("SDK Version :: 2.4.0.3", true);

        // Without a controller nothing can be read or stored, so the call returns before the
        // context is attached.
        if (controller == null) {
            return Error.of("InitializngABXContext.initialize is called before startcontroller");
        } else {
            ((AbxControllerImpl) controller).context = context;
        }

        // Key validation runs before dataRegistry.saveIfNeeded and the disabled check, so a bad key returns
        // early and nothing is committed.
        if (!validateKeys(appKey, secretKey)) {
            return Error.of("Error occurred while processing appKey / secretKey.");
        }

        ((AbxControllerImpl) controller).dataRegistry.saveIfNeeded();

        // The same dataRegistry that was just committed is the one the disabled check reads.
        PreferenceStore preferenceStore = ((AbxControllerImpl) controller).dataRegistry;

        boolean isDisabled;
        // When the SDK controller reports that a user restore is needed, the disabled check gets a
        // no-op callback; otherwise it gets run of a new ActionRequest built on the dispatcher.
        // The returned flag decides whether initialization continues.
        if (((SdkController) ((AbxControllerImpl) controller).sdkController).needsUserRestore()) {
            isDisabled = ByteUtils.handleSdkDisabled(preferenceStore, () -> {});
        } else {
            ActionRequest request = new ActionRequest(dispatcher);
            isDisabled = ByteUtils.handleSdkDisabled(preferenceStore, request::run);
        }

        // A disabled SDK stops here, so no device information is collected and no advertising id
        // is requested.
        if (isDisabled) {
            return Error.of("Selvedex Disabled");
        }

        // Any exception while collecting device info is only logged, and initialize still reports
        // Success below.
        try {
            StaticDeviceInfo staticDeviceInfo = ((AbxControllerImpl) controller).staticDeviceInfo;

            DynamicDeviceInfo dynamicDeviceInfo = ((AbxControllerImpl) controller).dynamicDeviceInfo;
            // Static info is collected before dynamic info, and both before the advertising-id
            // request.
            staticDeviceInfo.collectStaticInfo();
            AbxLog.d("프로바이더 초기화에 성공했습니다.-" + StaticDeviceInfo.class.getName(), true);

            dynamicDeviceInfo.collectDynamicInfo();
            // The callback is a StartupListener holding this same DynamicDeviceInfo.
            dynamicDeviceInfo.requestAdvertisingId(
                    new StartupListener(InitializingState.this, dynamicDeviceInfo));

        } catch (Exception e) {
            AbxLog.e("컴포넌트를 만들지 못했습니다.", e, true);
        }

        // Also reached when device info collection threw and was caught above.
        return Success.of("Result of initializing Selvedex SDK : Success");
    }

    @Override
    public void login(String userId, Completion<Result<Response>> completion) {
        throw new AbxRetryException();
    }

    @Override
    public void logout(Completion<Result<Response>> completion) {
        throw new AbxRetryException();
    }

    /**
     * The completion, if given, receives the Error first and the AbxRetryException is thrown
     * afterwards, so a caller sees both the error result and the exception; the methods below that
     * format the same message follow this order too.
     */
    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        String resultString = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";
        if (CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format(resultString, "InitializingABXContext", "clearSyncedActionHistoryInLocalDB")));
        }
        throw new AbxRetryException();
    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        String resultString = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";
        if (CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format(resultString, "InitializingABXContext", "flushAllEvents")));
        }
        throw new AbxRetryException();
    }

    /**
     * Unlike most operations here, this one does its full work in the initializing state.
     */
    @Override
    public void checkInstallReferrer() {

        InstallReferrerTracker tracker = new InstallReferrerTracker(((AbxControllerImpl) controller).context, controller);

        // Proceeds only when the tracker reports the referrer as missing; otherwise nothing is
        // marked or fetched.
        if (!tracker.isReferrerMissing()) return;

        // Install completion is marked false before the fetch starts, not after the result
        // arrives.
        tracker.markInstallCompleted(false);

        tracker.fetchReferrer(new InstallReferrerTracker.ReferrerCallback() {
            @Override
            public void onReferrerResult(HashMap<String, Object> referrerInfo, InstallReferrerTracker tracker) {
                AbxLog.d("getInstallReferrer success: " + referrerInfo.toString(), true);
                // The tracker is disconnected before the SDK controller processes its queues.
                tracker.disconnect();
                ((SdkController) ((AbxControllerImpl) controller).sdkController).processQueues();
            }
        });
    }

    /**
     * clearUserProperty and flush are accepted and do nothing here: no Error and no exception.
     */
    @Override
    public void clearUserProperty() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void deeplink(Activity activity) {
        throw new AbxRetryException();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        throw new AbxRetryException();
    }

    @Override
    public void deeplinkWithIntent(Intent intent) {
        throw new AbxRetryException();
    }

    @Override
    public void onPause() {
        throw new AbxRetryException();
    }

    /**
     * Returns the Error to the caller instead of throwing.
     */
    @Override
    public Result<Empty> deleteUserData(String userId) {
        String resultString = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";
        return Error.of(String.format(resultString, "InitializingABXContext", "deleteUserData"));
    }

    @Override
    public void putDataRegistry(ActionItem actionItem) {
        throw new AbxRetryException();
    }

    /**
     * Like deleteUserData, this returns the Error and does not throw.
     */
    @Override
    public Result<Empty> restartSdk(String userId) {
        String resultString = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";
        return Error.of(String.format(resultString, "InitializingABXContext", "restartSDK"));
    }

    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        String resultString = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";
        if (CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format(resultString, "InitializingABXContext", "fetchInAppMessage")));
        }
        throw new AbxRetryException();
    }

    @Override
    public void deleteAllInAppMessageDbContents() {
        throw new AbxRetryException();
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        throw new AbxRetryException();
    }

    @Override
    public void insertPushData(String pushData) {
        throw new AbxRetryException();
    }

    /**
     * Among the completion-based operations here, this one only reports the Error and does not
     * throw afterwards.
     */
    @Override
    public void getUserId(Completion<Result<String>> completion) {
        String resultString = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";
        if (CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format(resultString, "InitializingABXContext", "getUserId")));
        }
    }

    /**
     * saveUserProperty, logEvent and logSameEventWithPaging also do nothing in this state, so data
     * passed now is not recorded by it.
     */
    @Override
    public void saveUserProperty(AbxEvent userProperties) {
    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(AbxEvent userProperties) {
        // Returns null, neither true nor false.
        return null;
    }

    @Override
    public void logEvent(Event event) {
    }

    @Override
    public void logSameEventWithPaging(String eventName, String group, List<JSONObject> pages) {
    }

    @Override
    public void deleteActionHistory(String authCode, String historyId, long timestamp, Completion<Result<Empty>> completion) {
        String resultString = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";

        if (CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format(resultString, "InitializingABXContext", "deleteActionHistory")));
        }

        throw new AbxRetryException();
    }

    @Override
    public void fetchActionHistoryFromServer(String authCode, ActionHistoryIdType idType, List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        String resultString = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";
        if (CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format(resultString, "InitializingABXContext", "fetchActionHistoryFromServer")));
        }
        throw new AbxRetryException();
    }

    @Override
    public void getActionHistory(int offset, int limit, List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        String resultString = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";
        if (CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format(resultString, "InitializingABXContext", "getActionHistory")));
        }
        throw new AbxRetryException();
    }

    @Override
    public void getAllActionHistory(List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        String resultString = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";
        if (CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format(resultString, "InitializingABXContext", "getAllActionHistory")));
        }
        throw new AbxRetryException();
    }

    @Override
    public void deleteAllActionHistory(String authCode, ActionHistoryIdType type, Completion<Result<Empty>> completion) {
        String resultString = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";

        if (CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format(resultString, "InitializingABXContext", "deleteAllActionHistory")));
        }

        throw new AbxRetryException();
    }

    @Override
    public void getInAppMessages(Completion<Result<List<DfnInAppMessage>>> completion) {
        String resultString = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";
        if (CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format(resultString, "InitializingABXContext", "getAllInAppMessage")));
        }
        throw new AbxRetryException();
    }

    @Override
    public void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        String resultString = "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.";
        if (CommonUtils.notNull(completion)) {
            completion.handle(Error.of(String.format(resultString, "InitializingABXContext", "openInAppMessage")));
        }
        throw new AbxRetryException();
    }

    @Override
    public void getAttributionData(String logId, InAppMessageShower.ActionCallback callback, PreferenceStore preferenceStore) {
        // The callback, if given, gets an AttributionResult with code -1 and the UNKNOWN_ERROR
        // message before the exception is thrown.
        if (CommonUtils.notNull(callback)) {
            callback.onResult(new AttributionResult(-1, AttributionResult.ErrorCode.UNKNOWN_ERROR.getMessage()));
        }
        throw new AbxRetryException();
    }

    // Both keys must be 22 characters long; valid keys are stored in the key-value store.
    public final boolean validateKeys(String appKey, String secretKey) {
        // isNullOrEmpty is checked first, so length() is only reached when it returns false; a 21-
        // or 23-character key fails and only exactly 22 characters pass.
        boolean validAppKey = !CommonUtils.isNullOrEmpty(appKey) && (appKey.length() == 22);
        boolean validSecretKey = !CommonUtils.isNullOrEmpty(secretKey) && (secretKey.length() == 22);

        // The app key is checked first, so when both keys are invalid only the app key error is
        // logged.
        if (!validAppKey) {
            AbxLog.e("AppKey가 길이 22의 문자열이 아닙니다.", true);
            return false;
        }

        if (!validSecretKey) {
            AbxLog.e("SecretKey가 길이 22의 문자열이 아닙니다.", true);
            return false;
        }
        AbxLog.d("Both AppKey and SecretKey are valid", true);

        // Both keys are written one after the other, and this happens only after both have passed
        // validation.
        LocalStorage.runSafely(controller::getKeyValueStore).ifPresent(handler -> {
            // Both entries pass the same 5, "Initializing" and false arguments and differ only in
            // key and value.
            handler.put(new ActionItem(PreferenceKey.STRING_APPKEY, appKey, 5, "Initializing", false));
            handler.put(new ActionItem(PreferenceKey.STRING_SECRETKEY, secretKey, 5, "Initializing", false));
        });
        return true;
    }

}
