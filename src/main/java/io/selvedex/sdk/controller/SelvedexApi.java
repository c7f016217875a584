package io.selvedex.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.messaging.InAppMessageShower;

import java.util.List;

import org.json.JSONObject;

/**
 * Public entry point of the SDK. Every method has an active and a disabled implementation, so any
 * change to this interface must be made in both.
 */
public interface SelvedexApi {

    /**
     * The disabled implementation returns an error Result here instead of throwing.
     */
    Result<String> getInstanceId(Context context, String appKey, String secretKey);

    void getUserId(Completion<Result<String>> cptnString);
    void setUserId(String ccuid);
    void login(String ccuid, Completion<Result<Empty>> completion);
    void logout(Completion<Result<Empty>> completion);

    void setConfig(AbxEvent abxEvent);

    /**
     * The parameter is named ccuid, but it is the completion that receives the result.
     */
    void initialize(Completion<Result<Empty>>ccuid);
    void reset(Completion<Result<Empty>> completion);

    Boolean validateConfig(AbxEvent event);

    void sendPendingEvents(Completion<Result<Response>> completion);
    void getActionHistory(String ccuid, ActionHistoryIdType type, List<String> actionNames, Completion<Result<List<ActionHistory>>> completion);
    /**
     * limit and page are passed through unchecked; implementations decide how a zero or negative
     * value is handled.
     */
    void getActionHistoryPage(int limit, int page, List<String> actionNames, Completion<Result<List<ActionHistory>>> completion);
    void getActionHistoryByIds(List<String> actionHistoryIds, Completion<Result<List<ActionHistory>>> completion);
    void deleteActionHistory(String ccuid, ActionHistoryIdType type, Completion<Result<Empty>> completion);

    /**
     * Runs synchronously and returns its result directly, even when the SDK is disabled.
     */
    Result<Empty> deleteUserData(String ccuid);

    void onNewIntent(Intent intent);

    void setAttributionListener(Event attributionListener);
    /**
     * Synchronous like deleteUserData, and must keep working in the disabled state.
     */
    Result<Empty> restartSdk(String endsWith);
    void requestWithCallback(String url, InAppMessageShower.ActionCallback callback, PreferenceStore preferenceStore);
    void setPushListener(ActionItem pushListener);

    // Lifecycle
    void onPause();
    void onStop();
    void onResume();
    void onStart();

    void onActivityPaused(Activity activity);
    void onActivityResumed(Activity activity);

    void postEvent(String eventName, Completion<Result<Response>> completion);

    void flush();
    void getInAppMessages(Completion<Result<List<DfnInAppMessage>>> completion);

    void trackEvent(String name, String parameterName, List<JSONObject> parameterValue);
    void trackEventWithValue(String eventName, String parameterName, long parameterValue, Completion<Result<Empty>> completion);

    /**
     * Fetches the install referrer only while it has not yet been recorded.
     */
    void checkInstallReferrer();
}
