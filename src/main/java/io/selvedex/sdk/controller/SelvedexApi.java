/*
 * Declares the SDK's callable operations: initialization, user login and properties, events, push
 * and in-app messages, action history, deep links and activity lifecycle hooks. Most asynchronous
 * operations report through a Completion carrying a Result, and a few return a Result directly.
 * DisabledSelvedexApi is one implementation, in which most methods only report an error.
 */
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

public interface SelvedexApi {

    /**
     * Returns its outcome directly rather than through a completion, so success or failure is
     * known when the call returns.
     */
    Result<String> initialize(Context context, String appKey, String secretKey);

    void getUserId(Completion<Result<String>> completion);
    void insertPushData(String pushData);
    void openInAppMessage(String campaignId, Completion<Result<Empty>> completion);
    void fetchInAppMessage(Completion<Result<Empty>> completion);

    void saveUserProperty(AbxEvent userProperties);

    void flushAllEvents(Completion<Result<Empty>> completion);
    void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion);

    /**
     * Returns a Boolean object, so implementations may return null, as the disabled one does.
     */
    Boolean saveUserPropertyWithoutEvent(AbxEvent userProperties);

    void logout(Completion<Result<Response>> completion);
    void fetchActionHistoryFromServer(String authCode, ActionHistoryIdType type, List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion);
    /**
     * offset and limit are passed through unchecked; implementations decide how a zero or negative
     * value is handled.
     */
    void getActionHistory(int offset, int limit, List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion);
    void getAllActionHistory(List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion);
    void deleteAllActionHistory(String authCode, ActionHistoryIdType type, Completion<Result<Empty>> completion);

    /**
     * Synchronous; the disabled implementation still carries this out through its repository.
     */
    Result<Empty> deleteUserData(String userId);

    void deeplinkWithIntent(Intent intent);

    void logEvent(Event event);
    /**
     * Synchronous like deleteUserData, and also still performed by the disabled implementation.
     */
    Result<Empty> restartSdk(String userId);
    /**
     * Answers through an ActionCallback rather than a Completion, and takes its PreferenceStore
     * from the caller.
     */
    void getAttributionData(String logId, InAppMessageShower.ActionCallback callback, PreferenceStore preferenceStore);
    void putDataRegistry(ActionItem item);

    void clearUserProperty();
    void clearAllActionHistoryInLocalDB();
    void onPause();
    void deleteAllInAppMessageDbContents();

    void deeplink(Activity activity);
    void onActivityResumed(Activity activity);

    void login(String userId, Completion<Result<Response>> completion);

    void flush();
    void getInAppMessages(Completion<Result<List<DfnInAppMessage>>> completion);

    void logSameEventWithPaging(String eventName, String group, List<JSONObject> pages);
    void deleteActionHistory(String authCode, String historyId, long timestamp, Completion<Result<Empty>> completion);

    /**
     * Takes no completion, so callers get no result; the disabled implementation may still fetch a
     * missing referrer.
     */
    void checkInstallReferrer();
}
