/*
 * Connects the SDK's public calls to local storage and the network. Events such as login, logout,
 * page views and custom events pass two block checks: the config handler first, then the sampling
 * filter. They are then turned into domain event models through the user-property session manager
 * and queued on the event buffer, and an in-app message keyed by "group:name" may then be shown.
 * Action history (stored push notifications and server-synced records) lives in a SQLite table
 * reached through actionHistoryDao. Its reads, writes and remote calls go through the
 * single-thread executor, so they run one at a time in submission order. Delete and restart
 * requests run synchronously and then call resetSdk or applyRestartState to rewrite the stored
 * stop flags.
 */
package io.selvedex.sdk.repository;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;

import beacon.TvAttributionBeacon;
import io.selvedex.sdk.actionhistory.ActionHistoryDbHelper;
import io.selvedex.sdk.actionhistory.ActionHistoryManager;
import io.selvedex.sdk.builder.ActionHistoryBuilder;
import io.selvedex.sdk.builder.CommonDataBuilder;
import io.selvedex.sdk.builder.DeleteRestartModelProvider;
import io.selvedex.sdk.builder.EventModelBuilder;
import io.selvedex.sdk.builder.InAppMessageModelBuilder;
import io.selvedex.sdk.builder.UserActionHistoryBuilder;
import io.selvedex.sdk.util.ByteUtils;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.FlagHolder;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.config2.ActionRelay;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.device.DynamicDeviceInfo;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ActionContent;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionHistoryRequest;
import io.selvedex.sdk.domain.model.CommonData;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.EventRequest;
import io.selvedex.sdk.domain.model.Identity;
import io.selvedex.sdk.domain.model.InAppMessageRequest;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SessionInfo;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.SyncStatus;
import io.selvedex.sdk.domain.model.EventHistoryRequest;
import io.selvedex.sdk.engine.ComponentProvider;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.engine.EventBuffer;
import io.selvedex.sdk.engine.DataStore;
import io.selvedex.sdk.engine.MaybeValue;
import io.selvedex.sdk.engine.SamplingFilter;
import io.selvedex.sdk.engine.SessionManager;
import io.selvedex.sdk.engine.SessionProvider;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.network.ApiRequest;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.engine.LocalStorage;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDao;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.messaging.InAppMessageShower;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepositoryImpl implements ActionRelay {
    public ComponentProvider component;
    public Context context;
    /**
     * Key-value store shared by event building, the in-app message cache timing, the restart
     * bookkeeping and the stop flags. resetSdk empties it and writes back only the app key, the
     * secret key and the two stop flags.
     */
    public PreferenceStore preferences;
    /**
     * Its dbHelper is used directly for the ActionHistory SQLite table. resetSdk drops that table
     * and applyRestartState creates it again after a successful sync.
     */
    public ActionHistoryManager actionHistoryDao;

    /**
     * First block check for every event path here: a name and group pair it rejects is dropped
     * before the sampling filter is consulted.
     */
    public S3ConfigHandler eventFilter;
    /**
     * Every action-history helper checks isShutdown before submitting. resetSdk calls shutdownNow
     * on it, and applyRestartState may assign a new instance, so code must read this field at call
     * time rather than keep a copy.
     */
    public ExecutorService executor; //one thread for READ, WRITE

    /**
     * Only its resumed flag is read, together with the foreground check, to decide whether an
     * end_session event forces a flush.
     */
    public FlagHolder appState;
    public DataStore dataStore;
    public DynamicDeviceInfo dynamicDeviceInfo;
    /**
     * Cache of fetched in-app messages. fetchInAppMessages fills it on success, and it is emptied
     * by logout in user-id fetch mode, by resetSdk, and when a failed fetch finds the cache past
     * its 10-day limit.
     */
    public InAppMessageDao inAppMessageDao;
    public ConnectivityManager connectivityManager;
    /**
     * Only read in resetSdk, which unregisters it when it is non-null; no method in this class
     * assigns it.
     */
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Pulls each collaborator from the controller and creates the in-app message DAO, the action
     * history manager and the single-thread executor. connectivityManager, networkCallback and
     * dataStore are left unset here.
     */
    public RepositoryImpl(ComponentProvider component) {
        this.component = component;
        try {
            // The cast requires a AbxControllerImpl. If any step fails, the remaining fields
            // stay null and are not retried later.
            AbxControllerImpl componentImpl = (AbxControllerImpl) component;
            this.preferences = componentImpl.getKeyValueStore();
            this.context = componentImpl.getContext();
            // The DAO is built after context and preferences are assigned because it takes both,
            // so moving it earlier would hand it nulls.
            this.inAppMessageDao = new InAppMessageDao(context, preferences);
            this.dynamicDeviceInfo = componentImpl.getDynamicDeviceInfo();
            this.actionHistoryDao = new ActionHistoryManager(context, preferences);
            this.executor = Executors.newSingleThreadExecutor();
            this.appState = componentImpl.getFlagHolder();
            this.eventFilter = componentImpl.getS3ConfigHandler();
            // Registering the controller with the InAppMessageManager singleton is the last step,
            // so it happens only if every earlier assignment succeeded.
            InAppMessageManager.getInstance().setComponent(componentImpl);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * Enqueues with a null completion, so the caller learns nothing about the upload result.
     */
    public static void bufferEvent(io.selvedex.sdk.domain.model.Event details, EventBuffer eventBuffer) {
        eventBuffer.enqueue(details, null);
    }

    /**
     * Resolves the event's name through the filter and asks whether that name is sampled out.
     * isBlockedEventCheck and isBlockedEvent run the same two calls, while logPageEvents builds
     * the name itself as group + ":" + eventName.
     */
    public static Boolean logBlockedCheck(Event event, SamplingFilter filter) {
        return filter.shouldBlock(filter.resolveEventName(event));
    }

    public static Boolean isBlockedEventCheck(Event event, SamplingFilter filter) {
        return filter.shouldBlock(filter.resolveEventName(event));
    }

    /**
     * Runs on the executor through clearActionHistoryAsync, so it does not block the caller. The
     * result is only logged: a failure becomes SQLITE_QUERY_ERROR and never reaches any caller.
     */
    private void clearAllActionHistory() {
        Result<Empty> actionHistoryErrorResult;
        try {
            AbxLog.d("clearAllActionHistoryInLocalDB: Deleted row count = "
                    + actionHistoryDao.dbHelper.getWritableDatabase().delete("ActionHistory", "1", null), true);
            actionHistoryErrorResult = Success.empty();
        } catch (Exception e) {
            actionHistoryErrorResult = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        actionHistoryErrorResult.onSuccess(empty -> {
            AbxLog.d("clearAllActionHistoryInLocalDB onSuccess!", true);
        }).onFailure(throwable -> {
            AbxLog.d("clearAllActionHistoryInLocalDB onFailure: " + throwable.getMessage(), true);
        });
    }

    /**
     * Reads user_id from the SDK controller's current user property model, while getUserId reads
     * the user property manager's session. Both sources must agree for login to decide correctly.
     * It returns false when there are no properties or no user_id key.
     */
    public boolean isSameUserId(String userId) {
        SessionInfo userProperties = ((SdkController) ((AbxControllerImpl) component).sdkController).getCurrentUserPropertyModel();
        if (CommonUtils.isNullOrEmpty(userProperties.properties)) {
            return false;
        }

        if (!userProperties.properties.containsKey("user_id")) {
            return false;
        }

        String value;
        // Stored values carry a type prefix, so the input is prefixed before comparing: userId
        // "abc" becomes "string:abc" and matches a stored "string:abc".
        value = "string:" + userId;
        String originValue = (String) userProperties.properties.get("user_id");

        if (value.equals(originValue)) {
            AbxLog.i("userId is matched. input: " + value, true);
            return true;
        }

        AbxLog.i("userId is not matched. userId: " + originValue, true);
        return false;
    }

    /**
     * Returns "" when the session has no properties or no user_id, so callers test with
     * isNullOrEmpty rather than against null.
     */
    public String getUserId() {
        SessionInfo userPropertyModel = ((AbxControllerImpl) component).userPropertyManager.getSession();
        if (CommonUtils.isNullOrEmpty(userPropertyModel.properties)) {
            return "";
        }

        if (!userPropertyModel.properties.containsKey("user_id")) {
            return "";
        }

        // The cast assumes user_id is stored as a String; a value of another type would throw
        // ClassCastException here.
        String userId = (String) userPropertyModel.properties.get("user_id");
        // strips the 7-character "string:" type prefix
        return !CommonUtils.isNullOrEmpty(userId) ? userId.substring(7) : userId;
    }

    /**
     * Logs a logout event and clears the local identity. Both block checks report "event is
     * blocked" through the completion and stop before anything is cleared. The previous user id is
     * captured first, user properties and action history are cleared, the event is queued, and the
     * "abx:logout" in-app message is shown if one is cached.
     */
    public void logout(Completion<Result<Response>> completion) {
        Event event = new Event("abx", "logout", null, 0L, 0L);
        if (eventFilter.isBlockedEvent(event.name, event.group)) {
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("event is blocked"));
            }
            return;
        }
        if (LocalStorage.runSafely(component::getSamplingFilter)
                .map((filter) -> isBlockedEventCheck(event, filter))
                .orElse(Boolean.FALSE)) {
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("event is blocked"));
            }
            return;
        }

        // Must run before clearUserProperties below; afterwards getUserId would return "" and the
        // event would carry no previous id.
        String prevUserId = getUserId();
        // Example: a logged-in user "abc" gives is_user_id_changed true and prev_user_id "abc",
        // and a logout with nobody logged in gives false and "".
        boolean isUserIdChanged = !CommonUtils.isNullOrEmpty(prevUserId);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("abx:is_user_id_changed", isUserIdChanged);
            jsonObject.put("abx:prev_user_id", prevUserId);
        } catch (JSONException e) {
            AbxLog.e("parsing error: ", e, true);
        }
        // The params are rewritten into the SDK's typed form before being copied into the event's
        // map, the same step logPageEvents applies to its page number.
        jsonObject = CommonUtils.parseValueWithDataType(jsonObject, CommonUtils.FixType.PREFIX);
        event.param = CommonUtils.getMapFromJSONObject(jsonObject);

        // User properties are cleared both before and after this logout event is enqueued, so none
        // of the previous user's properties remain around the logout.
        clearUserProperties();
        // Only queues the delete on the executor; rows may still exist when the logout event is
        // queued below, and nothing happens if the executor is shut down.
        clearActionHistoryAsync(); // action history
        // In user-id fetch mode the cache was filled for the departing user, so it is dropped
        // here; in other modes cached messages stay.
        if (isFetchModeUserId()) {
            clearInAppMessages();
        }

        io.selvedex.sdk.domain.model.Event eventModel = toEventModel(event);
        if (eventModel == null) {
            String message = "repositoryImpl::logEvent error!! eventModel is null";
            AbxLog.e(message, true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of(message));
            }
            return;
        }

        // Read straight from the controller field instead of through LocalStorage.runSafely as
        // logEvent does, so a missing buffer is reported to the completion as "eventBuffer is
        // null".
        EventBuffer eventBuffer = ((AbxControllerImpl) component).eventBuffer;
        if (CommonUtils.isNull(eventBuffer)) {
            String message = "eventBuffer is null";
            AbxLog.e(message, true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of(message));
            }
            return;
        }
        // From here on the completion belongs to the buffer; none of the later steps call it, even
        // when context is missing.
        eventBuffer.enqueue(eventModel, completion);
        // Stores this event's id as STRING_PREV_ID, the value logPageEvents reads as the previous
        // id of the next event.
        preferences.put(new ActionItem(PreferenceKey.STRING_PREV_ID, event.eventId, 5, RepositoryImpl.class.getName(), true));

        Context context = ((AbxControllerImpl) component).context;
        // A missing context ends the method here, so the second property clear and the logout
        // message below are skipped.
        if (CommonUtils.isNull(context)) {
            String message = "context is null";
            AbxLog.e(message, true);
            return;
        }

        boolean needFlush = ByteUtils.isAppInForeground(context) == false
                && appState.resumed.get() == false
                && event.name.equals("end_session");

        if (needFlush) {
            flushEventBuffer();
        }

        clearUserProperties();

        String key = toKey("abx", "logout");
        // The message is looked up by the key "abx:logout" after the properties are cleared and
        // shown by campaign id.
        final DfnInAppMessage dfnInAppMessage = InAppMessageManager.SingletonHolder.instance.loadMessage(key);
        if (CommonUtils.notNull(dfnInAppMessage)) {
            InAppMessageShower.showInAppMessage(dfnInAppMessage.getCampaignId(), null);
        }
    }

    /**
     * Reads the stored fetch-mode integer (default -1), converts it with
     * DfnInAppMessageFetchMode.fromInteger and compares it with USER_ID. If the component cannot
     * be reached, the result is false.
     */
    public boolean isFetchModeUserId() {
        return LocalStorage.runSafely(((AbxControllerImpl) component).sdkController::getSdkComponent)
                .map((store) -> store.getInt(PreferenceKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, -1))
                .map(DfnInAppMessageFetchMode::fromInteger)
                .map(DfnInAppMessageFetchMode.USER_ID::equals)
                .orElseGet(() -> Boolean.FALSE);
    }

    /**
     * Flushes only when the component yields a buffer; otherwise nothing happens and nothing is
     * reported.
     */
    public void flushEventBuffer() {
        LocalStorage.runSafely(component::getEventBuffer)
                .ifPresent(EventBuffer::flush);
    }

    public static Boolean isBlockedEvent(Event event, SamplingFilter filter) {
        return filter.shouldBlock(filter.resolveEventName(event));
    }

    public void clearUserProperties() {
        LocalStorage.runSafely(component::getUserPropertyManager)
                .ifPresent(SessionManager::clear);
    }

    /**
     * The callback is always answered once: drain receives it when a buffer exists, and otherwise
     * it gets "EventBuffer Not Exist" here.
     */
    public void drainEventBuffer(Completion<Result<Empty>> callback) {
        MaybeValue<EventBuffer> eventBuffer = LocalStorage.runSafely(component::getEventBuffer)
                .ifPresent((buffer) -> {
                    buffer.drain(callback);
                });
        // The error callback runs only when no event buffer was present; otherwise drain alone reports
        // through the callback.
        if (eventBuffer.value == null) {
            callback.handle(Error.of("EventBuffer Not Exist"));
        }
    }

    /**
     * The model is passed out of the lambda through an AtomicReference because a lambda cannot
     * assign a local variable. The result stays null when the user property manager is
     * unavailable, and every caller checks for that.
     */
    public io.selvedex.sdk.domain.model.Event toEventModel(Event event) {
        final AtomicReference<io.selvedex.sdk.domain.model.Event> eventAtomicReference = new AtomicReference<>();
        LocalStorage.runSafely(component::getUserPropertyManager)
                .ifPresent((repo) -> {
                    this.fillEventModel(event, eventAtomicReference, repo);
                });
        return eventAtomicReference.get();
    }

    /**
     * Drops the event silently if either block check rejects it. Otherwise it builds the model,
     * queues it, records the previous id, flushes on a background end_session and finally tries to
     * show a matching in-app message.
     */
    public void logEvent(Event event) {
        if (eventFilter.isBlockedEvent(event.name, event.group)) {
            return;
        }
        if (LocalStorage.runSafely(component::getSamplingFilter)
                .map((filter) -> isBlockedEvent(event, filter))
                .orElse(Boolean.FALSE)) {
            return;
        }
        io.selvedex.sdk.domain.model.Event eventModel = toEventModel(event);
        if (eventModel == null) {
            AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
            return;
        }
        LocalStorage.runSafely(component::getEventBuffer)
                .ifPresent((eventBuffer) -> {
                    bufferEvent(eventModel, eventBuffer);
                });
        // An adid_changed event is queued but does not become STRING_PREV_ID, so the next event
        // still points back to the event before it.
        if ("adid_changed".equals(eventModel.eventName) == false) {
            preferences.put(new ActionItem(PreferenceKey.STRING_PREV_ID, event.eventId, 5, RepositoryImpl.class.getName(), true));
        }
        LocalStorage.runSafely(component::getContext)
                .ifPresent((context) -> {
                    this.flushIfEndSession(event, context);
                });

        // The params are turned into JSON so the in-app message lookup can match conditions
        // against them.
        JSONObject jsonObjectFromMap = CommonUtils.getJSONObjectFromMap(event.param);

        // handling in app message.
        String key = toKey(event.group, event.name);
        final InAppMessageManager inAppMessageManager = InAppMessageManager.SingletonHolder.instance;
        DfnInAppMessage dfnInAppMessage = null;
        // The lookup runs only when messages are active, an activity is attached and the manager
        // holds a component; a lookup exception is logged and no message is shown.
        if (inAppMessageManager.isInAppMessageActive()) {
            Activity activity = inAppMessageManager.getActivity();
            if (CommonUtils.isNull(activity)) {
                AbxLog.d("activity is null", true);
            } else if (CommonUtils.isNull(inAppMessageManager.component)) {
                AbxLog.d("factory is null", true);
            } else {
                // The current orientation is passed to the lookup along with the key and the
                // params.
                boolean isPortrait = inAppMessageManager.isPortrait(activity);
                InAppMessageDao inAppMessageDAO = inAppMessageManager.createStore(activity);

                try {
                    dfnInAppMessage = inAppMessageDAO.getInAppMessageByEventName(key, jsonObjectFromMap, isPortrait);
                } catch (Exception e) {
                    AbxLog.w(e, true);
                }
            }
        }

        if (CommonUtils.notNull(dfnInAppMessage)) {
            InAppMessageShower.showInAppMessage(dfnInAppMessage.getCampaignId(), null);
        }
    }

    /**
     * Builds the model from the session manager and preferences and stores it in the reference
     * that toEventModel returns.
     */
    private void fillEventModel(Event event, AtomicReference<io.selvedex.sdk.domain.model.Event> eventAtomicReference, SessionManager sessionManager) {
        // Set event source
        EventModelBuilder eventBuilder = new EventModelBuilder(sessionManager, preferences);
        eventBuilder.event = event;
        // Conversion
        eventAtomicReference.getAndSet(eventBuilder.build());
    }

    /**
     * Logs a warning instead of throwing when the constructor failed before the DAO was created.
     */
    public void clearInAppMessages() {
        if (this.inAppMessageDao == null) {
            AbxLog.w("inAppMessageDAO is null", false);
            return;
        }
        this.inAppMessageDao.deleteAll();
    }

    /**
     * Starts the TV attribution beacon only if four conditions hold: context is set, dfnId is
     * non-empty, the stored config flag is exactly 1, and the beacon library class can be found.
     * Each failed condition returns quietly after at most a log line.
     */
    public void startTvAttributionBeacon(final String dfnId) {
        if (this.context == null) {
            AbxLog.w("context is null", true);
            return;
        }
        if (CommonUtils.isNullOrEmpty(dfnId)) {
            AbxLog.d("dfnId is null", true);
            return;
        }
        // The default 0 means a missing config key disables the beacon, as does any stored value
        // other than 1.
        long recentValue = this.preferences.getLong(PreferenceKey.LONG_S3_CONFIG_TV_ATTRIBUTION_WITHOUT_SUPPORT_LIBRARY_ACTIVE, 0L);
        if (recentValue != 1L) {
            AbxLog.d("LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE is " + recentValue, true);
            return;
        }

        if (CommonUtils.hasClass("com.pci.beacon.PCI") == false) {
            return;
        }
        AbxLog.i("startTvAttributionBeacon", true);

        // A fresh one-thread executor is used per call, not the shared one, so beacon startup
        // never waits behind action-history work.
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    final TvAttributionBeacon tvAttributionBeacon = TvAttributionBeacon.create(context);
                    tvAttributionBeacon.start(dfnId, "1004");
                } catch (Exception e) {
                    AbxLog.w(e, true);
                }
            }
        });
        // shutdown lets the submitted task finish and then ends the thread, so no executor is left
        // running after the beacon starts.
        executorService.shutdown();
    }

    /**
     * Even when the delete request fails, resetSdk(false) wipes local data and records that the
     * server was not told. resetSdk skips that wipe when the stored state is already
     * DELETE_NOT_SYNCED.
     */
    private void onDeleteUserDataFailed(Throwable e) {
        // Delete API Server 연동 실패
        AbxLog.w("Delete User Data API connect failed!!", true);
        resetSdk(false); // 딜리트 실패해도 시동 중단하다
    }

    /**
     * applyRestartState(false) still clears the stopped flag, unless the state is
     * INIT_RESTART_NOT_SYNCED, in which case it returns without changes.
     */
    private void onRestartSdkFailed(Throwable e) {
        // Restart API Server 연동 실패
        AbxLog.w("Restart SDK API connect failed!!", true);
        applyRestartState(false);
    }

    /**
     * Returns false when the user property manager cannot be obtained; otherwise it returns what
     * applyUpdates reports. The AtomicBoolean only carries that value out of the lambda.
     */
    public Boolean saveUserProperties(AbxEvent abxEvent) {
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        LocalStorage.runSafely(component::getUserPropertyManager)
                .ifPresent((sessionManager) -> {
                    atomicBoolean.getAndSet(sessionManager.applyUpdates(abxEvent));
                });
        return atomicBoolean.get();
    }

    public void startEventBuffer() {
        LocalStorage.runSafely(component::getEventBuffer)
                .ifPresent(EventBuffer::start);
    }

    private void onRestartSdkSuccess(Response response) {
        // Restart API Server 연동 성공
        AbxLog.d("Restart SDK API connect success!!", true);
        applyRestartState(true);
    }

    /**
     * Turns a push payload into one PUSH_ANDROID row in the action history table. The first alert
     * object that exists is chosen: the device language, then its first two characters, then the
     * top-level "alert". With none of these, an empty object gives empty strings for every field.
     * Any exception is logged and no row is written.
     */
    private void saveNotificationHistory(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject selvedexAlert = jsonObject.optJSONObject("custom_alert");
            if (CommonUtils.isNullOrEmpty(selvedexAlert)) {
                selvedexAlert = new JSONObject();
            }

            JSONObject targetAlert = new JSONObject();

            // Example: for a language value "en-US", the key "en-US" is tried, then "en", then
            // "alert". A language shorter than two characters makes substring throw, which the
            // outer catch logs.
            String language = CommonUtils.getLanguage(actionHistoryDao.context);
            if (selvedexAlert.has(language)) {
                targetAlert = selvedexAlert.optJSONObject(language);
            } else if (selvedexAlert.has(language.substring(0, 2))) {
                targetAlert = selvedexAlert.optJSONObject(language.substring(0, 2));
            } else if (jsonObject.has("alert")) {
                targetAlert = jsonObject.optJSONObject("alert");
            }

            String contentTitle = targetAlert.optString("title");
            String contentBody = targetAlert.optString("body");
            String contentBigImg = targetAlert.optString("img");
            String contentLargeIconUri = targetAlert.optString("large_icon");
            String contentBigTitle = targetAlert.optString("big_text_title");
            String contentBigText = targetAlert.optString("big_text_body");
            String contentSummary = targetAlert.optString("summary_text");

            String campaignId = jsonObject.optString("abx:gf:campaign_id");
            String stepId = jsonObject.optString("abx:gf:step_id");
            String cycleTime = jsonObject.optString("abx:gf:cycle_time");

            // notification_id serves as both the content timestamp and the history id suffix. A
            // missing id gives 0 and the id "PUSH_ANDROID::0". A repeated id gives the same
            // HistoryId, which the table declares UNIQUE.
            long timestamp = jsonObject.optLong("notification_id");
            String historyId = "PUSH_ANDROID" + "::" + timestamp;
            String actionType = "PUSH_ANDROID";
            int campaignRevisionNO = jsonObject.optInt("abx:gf:campaign_revision_no");
            String groupCode = "";

            JSONObject deepLinkJson = jsonObject.optJSONObject("deep_link_json");
            String deepLinkUrl = jsonObject.optString("deep_link_url");

            // The row's stored time is the moment of saving, separate from the notification_id
            // timestamp inside the content.
            long currentTimeMillis = System.currentTimeMillis();
            ActionContent actionContent = new ActionContent(
                    timestamp,
                    contentTitle,
                    null,
                    contentBody,
                    contentBigTitle,
                    contentBigText,
                    contentSummary,
                    contentLargeIconUri,
                    contentBigImg,
                    deepLinkJson,
                    deepLinkUrl,
                    false,
                    null,
                    new ArrayList<>());

            // The row is written with an empty group code, and the content is stored as the JSON
            // text of the ActionContent.
            actionHistoryDao.dbHelper.insertActionHistory(historyId, actionType, actionContent.getJson().toString(), currentTimeMillis, campaignId, campaignRevisionNO, stepId, cycleTime, groupCode, false, false);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * Passes the result of clearing synced rows straight to the completion;
     * clearSyncedActionHistoryAsync runs this on the executor.
     */
    private void clearSyncedActionHistory(Completion completion) {
        completion.handle(actionHistoryDao.clearSyncedActionHistory());
    }

    /**
     * When the executor is missing or shut down, the notification is dropped without any log.
     */
    public void saveNotificationAsync(String data) {
        if ((executor != null) && (executor.isShutdown() == false)) {
            executor.submit(() -> {
                saveNotificationHistory(data);
            });
        }
    }

    /**
     * Logs one event per page object, with every page sharing a single event id, previous id,
     * timestamp and session and event order numbers. Events are queued in batches of the buffer's
     * maximum size. The first page whose params match an in-app message decides which message is
     * shown.
     */
    public void logPageEvents(final String eventName, final String group, final List<JSONObject> pageOrParams) {

        if (eventFilter.isBlockedEvent(eventName, group)) {
            return;
        }
        // Unlike logEvent, the sampled name is built here as group + ":" + eventName instead of
        // asking the filter to resolve it.
        if (LocalStorage.runSafely(component::getSamplingFilter)
                .map((filter) -> filter.shouldBlock(group + ":" + eventName))
                .orElse(Boolean.FALSE)) {
            return;
        }

        final long now = System.currentTimeMillis();
        final String currentEventId = CommonUtils.randomUUIDWithCurrentTime(now);
        final String currentTimestamp = CommonUtils.getCurrentUTCInDBFormat(now);

        String prevId = preferences.getString(PreferenceKey.STRING_PREV_ID, null);
        // Both counters advance once per call, not once per page, which is why all pages carry the
        // same order numbers.
        long sessionOrderNo = preferences.increment(PreferenceKey.LONG_SESSION_ORDER_NO);
        long eventOrderNo = preferences.increment(PreferenceKey.LONG_EVENT_ORDER_NO);
        // event.page 를 추가한다.
        final List<io.selvedex.sdk.domain.model.Event> events = new ArrayList<>();
        int count = 1;
        for (JSONObject jsonObject : pageOrParams) {
            try {
                JSONObject tempJson = new JSONObject();
                // The page number starts at 1 and is typed with parseValueWithDataType, then read
                // back as a string, so it is stored in the same typed form as other params.
                tempJson.put("abx:page", count);
                tempJson = CommonUtils.parseValueWithDataType(tempJson, CommonUtils.FixType.PREFIX);
                String autoPage = tempJson.getString("abx:page");
                // The caller's JSONObject is changed in place, so the same objects later used for
                // in-app matching already carry their abx:page value.
                jsonObject.put("abx:page", autoPage); // Overwrite page value
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
            Event newEvent = new Event(currentEventId, prevId, group, eventName, CommonUtils.getMapFromJSONObject(jsonObject), 0L, 0L, sessionOrderNo, eventOrderNo, currentTimestamp);

            // If any page cannot be converted, the method returns before any page is queued or
            // STRING_PREV_ID is updated, so earlier pages are dropped too.
            io.selvedex.sdk.domain.model.Event eventModel = toEventModel(newEvent);
            if (eventModel == null) {
                AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
                return;
            }
            events.add(eventModel);
            count++;
        }

        // NOTE: 제한개수 별로 전송한다.
        LocalStorage.runSafely(component::getEventBuffer)
                .ifPresent((eventBuffer) -> {
                    flushEventsInBatches(events, eventBuffer);
                });

        // The shared event id becomes STRING_PREV_ID, so the next event links to the whole group
        // of pages.
        preferences.put(new ActionItem(PreferenceKey.STRING_PREV_ID, currentEventId, 5, RepositoryImpl.class.getName(), true));

        final String key = toKey(group, eventName);
        final InAppMessageManager inAppMessageManager = InAppMessageManager.SingletonHolder.instance;
        DfnInAppMessage dfnInAppMessage = null;
        if (inAppMessageManager.isInAppMessageActive()) {
            Activity activity = inAppMessageManager.getActivity();
            if (CommonUtils.isNull(activity)) {
                AbxLog.d("activity is null", true);
            } else if (CommonUtils.isNull(inAppMessageManager.component)) {
                AbxLog.d("factory is null", true);
            } else {
                boolean isPortrait = inAppMessageManager.isPortrait(activity);
                InAppMessageDao inAppMessageDAO = inAppMessageManager.createStore(activity);

                // Pages are tried in order, and the loop stops at the first page that yields a
                // message; a page whose lookup throws is logged and skipped.
                for (JSONObject params : pageOrParams) {
                    try {
                        dfnInAppMessage = inAppMessageDAO.getInAppMessageByEventName(key, params, isPortrait);
                    } catch (Exception e) {
                        AbxLog.w(e, true);
                    }
                    if (CommonUtils.notNull(dfnInAppMessage)) {
                        break;
                    }
                }
            }
        }

        if (CommonUtils.notNull(dfnInAppMessage)) {
            InAppMessageShower.showInAppMessage(dfnInAppMessage.getCampaignId(), null);
        }
    }

    /**
     * Gets in-app messages from the server into inAppMessageDao unless the cache is still fresh.
     * The request is refused when the active flag is not exactly 1, or in user-id mode when nobody
     * is logged in. Success is reported without any request while the expiry window has not
     * passed. Otherwise the request runs through ApiConnection and the listener answers the
     * completion.
     */
    public void fetchInAppMessages(final Completion<Result<Empty>> completion) {
        final long s3ConfigInAppMessageActive = preferences.getLong(PreferenceKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L);
        if (s3ConfigInAppMessageActive != 1L) {
            completion.handle(Error.of("InAppMessage is not active!"));
            return;
        }

        // user_id fetchMode
        if (isFetchModeUserId()) {
            if (CommonUtils.isNullOrEmpty(getUserId())) {
                completion.handle(Error.of("user_id is null or empty"));
                return;
            }
        }

        // 이미 인앱메세지 데이터가 캐시에 저장된 상태인지 확인한다.
        final int minutesToExpiry = preferences.getInt(PreferenceKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
        final long lastResponseTime = preferences.getLong(PreferenceKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1L);
        // When both keys are missing, -1 + -60000 is never in the future, so the fetch goes ahead.
        if (lastResponseTime + minutesToExpiry * 60 * 1000L >= System.currentTimeMillis()) {
            AbxLog.d("inAppMessage Data is already cached", true);
            completion.handle(Success.empty());
            return;
        }

        AbxLog.d("inAppMessageApiConnection start ::: ", true);
        // inAppMessageApiConnection Request
        try {
            // On failure the cached rows are kept unless isInAppMessageExpired reports the 10-day
            // limit passed, in which case they are deleted before the error is reported.
            final ApiConnection<InAppMessageDao> inAppMessageApiConnection = new ApiConnection<>(new ApiConnection.Listener<InAppMessageDao>() {
                @Override
                public void onFailure(int httpStatusCode, InAppMessageDao dao) {
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection connectFail !! ", true);

                    // handling expired data.
                    // 만료시간 넘어갔으면 데이터를 초기화한다. -> 캐시처럼 사용한다. 만료시간이 넘어가지 않았으면 데이터를 유지한다.
                    if (isInAppMessageExpired()) {
                        AbxLog.d("fetchInAppMessage is expired. All inAppMessage contents is deleted.", true);
                        dao.deleteAll();

                        if (completion == null) {
                            AbxLog.d("completion is null", true);
                            return;
                        }

                        completion.handle(Error.of("inAppMessageApiConnection connectFail !! fetchInAppMessage is expired. All inAppMessage contents is deleted."));
                        return;
                    }

                    if (completion == null) {
                        AbxLog.d("completion is null", true);
                        return;
                    }

                    completion.handle(Error.of("inAppMessageApiConnection connectFail !!"));
                }

                @Override
                public void onSuccess(String apiResponse, int httpStatusCode, InAppMessageDao dao) {
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection connectSuccess !! ", true);

                    // 삽입
                    if (completion == null) {
                        AbxLog.d("completion is null", true);
                        return;
                    }

                    try {
                        // The response is stored before success is reported, so a caller that
                        // reloads messages in the completion, as login does, sees the new data; an
                        // insert exception is reported as an Error.
                        dao.insertApiResponse(apiResponse);
                        completion.handle(Success.empty());
                    } catch (Exception e) {
                        AbxLog.d("inserApiResponse2Table jsonerror : " + e, true);
                        completion.handle(Error.of(e));
                    }
                }
            }, inAppMessageDao);

            // The request body is built from preferences, context, device info and the component,
            // with an empty JSON array as the last argument.
            InAppMessageRequest inAppMessageRequest = new InAppMessageModelBuilder(
                    preferences,
                    context,
                    dynamicDeviceInfo,
                    component, new JSONArray()).build();
            // The stored token is sent as the Authorization header only when present; without one
            // the request goes out with no auth header.
            String token = this.preferences.getString(PreferenceKey.STRING_IN_APP_MESSAGE_TOKEN, null);
            HashMap<String, String> headers = new HashMap<>();
            if (token != null) {
                headers.put("Authorization", token);
            }
            inAppMessageApiConnection.execute(((AbxControllerImpl) component).getRequestFactory()
                    .withHeaders(headers)
                    .withBody(inAppMessageRequest), false);
        } catch (Exception e) {
            AbxLog.e("inAppMessageApiConnection Request Error: ", e, true);
            completion.handle(Error.of(e));
        }
    }

    /**
     * Measures 10 calendar days from the stored last response time. Example: a response at time T
     * counts as expired once the clock passes T plus 10 days, with Calendar rolling into the next
     * month when needed. A missing timestamp (-1) counts as not expired.
     */
    public final boolean isInAppMessageExpired() {
        long lastResponseTime = preferences.getLong(PreferenceKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1L);

        if (lastResponseTime == -1L) {
            return false;
        }

        Date preDate = new Date(lastResponseTime);
        Calendar limitDate = Calendar.getInstance();
        limitDate.setTime(preDate);
        // api 응답받은 시점에서 10일까지 보여준다.
        int showInAppMessageDay = 10;
        limitDate.add(Calendar.DAY_OF_MONTH, showInAppMessageDay);
        Date currentDate = new Date();
        return currentDate.after(limitDate.getTime());
    }

    /**
     * A confirmed delete leads to resetSdk(true), which wipes local data and marks the server as
     * synced.
     */
    private void onDeleteUserDataSuccess(Response response) {
        // Delete API Server 연동 성공
        AbxLog.d("Delete User Data API connect success!!", true);
        resetSdk(true);
    }

    /**
     * Sends the restart request synchronously on the calling thread. onSuccess or onFailure
     * applies the restart state before the Result is returned. A thrown exception is logged and
     * returned as an Error without touching the stored state.
     */
    public Result<Empty> restartSdk(final String userId) {
        try {
            EventRequest request = buildRestartRequest(userId);
            ApiRequest apiRequest = ((AbxControllerImpl) component).getRequestFactory().withBody(request);
            return new ApiConnection<>()
                    .executeSync(apiRequest)
                    .onSuccess(response -> onRestartSdkSuccess(response))
                    .onFailure(throwable -> onRestartSdkFailed(throwable))
                    .isSucceeded()
                    ? Success.empty() : Error.of("Restart API Request Error");
        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: ", e, true);
            return Error.of(e);
        }
    }

    /**
     * Chooses the request from the stored sync state. NORMAL gives a plain RESTART request.
     * INIT_RESTART_NOT_SYNCED gives a hand-built INITIALIZE request made from stored identity and
     * event values. Any other state gives the provider's own INITIALIZE request.
     */
    public EventRequest buildRestartRequest(String userId) {
        if (ByteUtils.getDrState(preferences) != SyncStatus.NORMAL) {
            // build Ini eventRequest from old data. then send initialize event with old values.
            DeleteRestartModelProvider provider = new DeleteRestartModelProvider(component, userId, EventRequest.RequestType.INITIALIZE);
            if (ByteUtils.getDrState(preferences) == SyncStatus.INIT_RESTART_NOT_SYNCED) {
                // Static and dynamic device info are collected before CommonDataBuilder reads
                // provider.deviceInfo below.
                provider.staticDeviceInfo.collectStaticInfo();
                provider.deviceInfo.collectDynamicInfoSync();
                // Each identity field comes from storage with null or false as its default, so a
                // missing key is sent as null rather than failing the request.
                Identity identity = new Identity(
                        provider.storage.getString(PreferenceKey.STRING_ADID, null),
                        provider.storage.getString(PreferenceKey.STRING_GAID, null),
                        provider.storage.getString(PreferenceKey.STRING_UUID, null),
                        provider.storage.getString(PreferenceKey.STRING_IDFA, null),
                        provider.storage.getString(PreferenceKey.STRING_IDFV, null),
                        provider.storage.getString(PreferenceKey.STRING_IGAW_ID, null),
                        provider.storage.getString(PreferenceKey.STRING_DFN_ID, null),
                        provider.storage.getBoolean(PreferenceKey.BOOLEAN_AD_ID_OPT_OUT, false),
                        provider.storage.getString(PreferenceKey.STRING_DEVICE_ID, null),
                        provider.storage.getString(PreferenceKey.STRING_REGISTRATION_ID, null),
                        provider.storage.getBoolean(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE, false), false);
                final long now = System.currentTimeMillis();
                // The first attempt's datetime is stored and reused, so every retry of a failed
                // initialize restart carries the same event time.
                String eventDatetime = provider.storage.getString(PreferenceKey.STRING_INIT_RESTART_EVENT_DATETIME, null);
                if (CommonUtils.isNullOrEmpty(eventDatetime)) {
                    AbxLog.w("getNotSyncedInitRestartDatetime is null", true);
                    eventDatetime = CommonUtils.getCurrentUTCInDBFormat(now);
                    provider.storage.put(new ActionItem(PreferenceKey.STRING_INIT_RESTART_EVENT_DATETIME, eventDatetime, 5, DeleteRestartModelProvider.class.getName(), true));
                }
                // The open id is kept the same way: it is generated once and saved through
                // provider.saveRestartIds, so later retries reuse it as the event id.
                String lastOpenId = provider.storage.getString(PreferenceKey.STRING_LAST_OPEN_ID, null);
                if (CommonUtils.isNullOrEmpty(lastOpenId)) {
                    AbxLog.w("getNotSyncedInitRestartLastFirstOpenId is null", true);
                    lastOpenId = CommonUtils.randomUUIDWithCurrentTime(now);
                    provider.saveRestartIds(lastOpenId);
                }
                final String appKey = provider.storage.getString(PreferenceKey.STRING_APPKEY, null);

                // NOTE: remove prevId value first!!
                provider.storage.put(new ActionItem(PreferenceKey.STRING_PREV_ID, null, 5, DeleteRestartModelProvider.class.getName(), true));
                JSONObject requestJson = new JSONObject();
                try {
                    // The event uses lastOpenId as its id, group "abx" and an empty name, and is
                    // built with a DefaultSessionProvider rather than the user property manager.
                    Event event = new Event(
                            lastOpenId,
                            null,
                            "abx",
                            "",
                            null, 0L, 0L, eventDatetime);
                    CommonData commonData = new CommonDataBuilder(provider.storage, provider.context,
                            provider.deviceInfo
                    ).build();
                    EventModelBuilder eventBuilder = new EventModelBuilder(new SessionProvider.DefaultSessionProvider(),
                            provider.storage);
                    eventBuilder.event = event;
                    io.selvedex.sdk.domain.model.Event evtData = eventBuilder.build();
                    requestJson.put("common", commonData.getJson());
                    requestJson.put("evt", evtData.getJson());
                    // Recover prev_id
                    provider.storage.put(new ActionItem(PreferenceKey.STRING_PREV_ID, lastOpenId, 5, DeleteRestartModelProvider.class.getName(), true));
                } catch (JSONException e) {
                    AbxLog.e(e, true);
                }
                // The request is assembled here rather than by provider.build, so it carries the
                // stored identity, datetime and app key.
                return new EventRequest(identity,
                        provider.userId,
                        provider.requestType,
                        eventDatetime,
                        requestJson,
                        appKey);
            }
            return provider.build();
        }
        return new DeleteRestartModelProvider(component, userId, EventRequest.RequestType.RESTART).build();
    }

    /**
     * Splits events into batches of the buffer's maxBatch and enqueues each batch with no
     * completion. Every event is tracked before its batch is pushed.
     */
    public static void flushEventsInBatches(List<io.selvedex.sdk.domain.model.Event> events, EventBuffer eventBuffer) {
        // packedEvents is cleared after each full batch is pushed, so each enqueueAll call
        // receives only its own batch: with batchSize 10 the second call carries 10 events.
        final LinkedList<io.selvedex.sdk.domain.model.Event> packedEvents = new LinkedList<>();

        int batchSize = eventBuffer.uploadTimer.maxBatch;
        // Example: 23 events with batchSize 10 give batchCount 3 and lastBatchSize 3, so
        // enqueueAll is called with 10, then 10, then 3 events.
        int batchCount = events.size() / batchSize + 1;
        int lastBatchSize = events.size() % batchSize;
        for (int i = 0; i < batchCount; i++) {
            if (i == batchCount - 1) {
                // The remainder pass starts at batchSize * i, the index just past the last full
                // batch, and reads lastBatchSize events from there.
                for (int lastPackedEventNo = 0; lastPackedEventNo < lastBatchSize; lastPackedEventNo++) {
                    io.selvedex.sdk.domain.model.Event last = events.get((batchSize * i) + lastPackedEventNo);
                    packedEvents.add(last); // Build Packed Event
                    eventBuffer.track(last);  // Track Event History,
                }
                // Push
                eventBuffer.enqueueAll(packedEvents, null);
            } else {
                for (int singlePackedEventNo = 0; singlePackedEventNo < batchSize; singlePackedEventNo++) {
                    io.selvedex.sdk.domain.model.Event singleEvent = events.get((batchSize * i) + singlePackedEventNo);
                    packedEvents.add(singleEvent); // Build Packed Event
                    eventBuffer.track(singleEvent);  // Track Event History,
                }
                // Push
                eventBuffer.enqueueAll(packedEvents, null);
                packedEvents.clear();
            }
        }
    }

    /**
     * Forces a flush only for an end_session event logged while the app is in the background and
     * not resumed, so those events are sent at once rather than left waiting in the buffer.
     */
    private void flushIfEndSession(Event event, Context context) {
        boolean needFlush = ByteUtils.isAppInForeground(context) == false
                && appState.resumed.get() == false
                && event.name.equals("end_session");
        if (needFlush) {
            flushEventBuffer();
        }
    }

    /**
     * Logs a login and records the user id as a user property. Both block checks report "event is
     * blocked" and stop before anything changes. Properties are cleared only when one logged-in
     * user replaces another. The login message is shown (after a re-fetch in user-id mode for a
     * new user), the event is queued, and for a new user a user_property_changed event follows.
     */
    public void login(final String userId, Completion<Result<Response>> completion) {
        Event event = new Event(
                "abx",
                "login",
                null, 0L, 0L);
        if (eventFilter.isBlockedEvent(event.name, event.group)) {
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("event is blocked"));
            }
            return;
        }
        if (LocalStorage.runSafely(component::getSamplingFilter)
                .map((filter) -> logBlockedCheck(event, filter))
                .orElse(Boolean.FALSE)) {
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("event is blocked"));
            }
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        // Both values are taken before saveUserProperties stores the new id; computed afterwards,
        // they would compare the id with itself.
        boolean isSameUserId = isSameUserId(userId);
        boolean isLoginUserIdNullOrEmpty = CommonUtils.isNullOrEmpty(getUserId());
        // User properties are cleared only when switching from one logged-in user to another, not on a
        // first login.
        if (!isLoginUserIdNullOrEmpty && !isSameUserId) {
            clearUserProperties();
        }
        // Example: on a first login getUserId is "" so nothing is cleared, isSameUserId is false
        // and is_user_id_changed is true; logging in again as the same user gives false.
        params.put("abx:is_user_id_changed", CommonUtils.getParseValueWithDataType(!isSameUserId, CommonUtils.FixType.PREFIX));
        event.param = params;
        // NOTE: set user property
        io.selvedex.sdk.data2.JsonBuilder userPropertyBuilder = new io.selvedex.sdk.data2.JsonBuilder();
        try {
            userPropertyBuilder.put("user_id", userId);
        } catch (JSONException e) {
            AbxLog.e("parsing error: ", e, true);
        }
        AbxEvent userPropertyModel = new AbxEvent();
        SessionInfo currentUserProperty = ((SdkController) ((AbxControllerImpl) component).sdkController).getCurrentUserPropertyModel();
        // The user_id value is truncated to propertyMaxSize and typed with PREFIX before storing;
        // isSameUserId and getUserId read it back expecting a "string:" prefix.
        JSONObject parsedJson = CommonUtils.parseValueWithDataType(CommonUtils.truncate(userPropertyBuilder, ((AbxControllerImpl) component).config.propertyMaxSize), CommonUtils.FixType.PREFIX);

        Iterator<String> iter = parsedJson.keys();
        int localPropertyCount = currentUserProperty.properties.size();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                // The limit counts keys already stored locally, so with properties full a new
                // user_id key is not saved at all; a stored one is still replaced.
                if (localPropertyCount < ((AbxControllerImpl) component).config.propertyMaxSize
                        || currentUserProperty.properties.containsKey(key)) {
                    userPropertyModel.set(key, parsedJson.get(key));
                    localPropertyCount++;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + ((AbxControllerImpl) component).config.propertyMaxSize, true);
                    break;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: ", e, true);
            }
        }
        saveUserProperties(userPropertyModel);

        final String key = toKey("abx", "login");
        final InAppMessageManager inAppMessageManager = InAppMessageManager.SingletonHolder.instance;
        // The login message is loaded before any re-fetch; the user-id branch reloads it in the
        // callback, after fetchInAppMessages has stored fresh data.
        final DfnInAppMessage dfnInAppMessage = inAppMessageManager.loadMessage(key);

        if (isSameUserId == false) {
            // NOTE: have to fetch inApp Contents by userId for login event.
            if (isFetchModeUserId()) {
                // The callback runs whatever the fetch result, including errors and the cached
                // case, and shows whichever message the cache then holds.
                fetchInAppMessages(new Completion<Result<Empty>>() {
                    @Override
                    public void handle(Result<Empty> result) {
                        AbxLog.i("login->fetchInAppMessage: " + result.toString(), true);
                        final DfnInAppMessage dfnInAppMessage = InAppMessageManager.SingletonHolder.instance.loadMessage(key);
                        if (CommonUtils.notNull(dfnInAppMessage)) {
                            InAppMessageShower.showInAppMessage(dfnInAppMessage.getCampaignId(), null);
                        }
                    }
                });
            } else {
                if (CommonUtils.notNull(dfnInAppMessage)) {
                    InAppMessageShower.showInAppMessage(dfnInAppMessage.getCampaignId(), null);
                }
            }
        } else {
            if (CommonUtils.notNull(dfnInAppMessage)) {
                InAppMessageShower.showInAppMessage(dfnInAppMessage.getCampaignId(), null);
            }
        }

        // The event model is built after the new user_id is saved.
        io.selvedex.sdk.domain.model.Event eventModel = toEventModel(event);
        if (eventModel == null) {
            String message = "repositoryImpl::logEvent error!! eventModel is null";
            AbxLog.e(message, true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of(message));
            }
            return;
        }
        EventBuffer eventBuffer = ((AbxControllerImpl) component).eventBuffer;
        if (CommonUtils.isNull(eventBuffer)) {
            String message = "eventBuffer is null";
            AbxLog.e(message, true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of(message));
            }
            return;
        }
        // The completion is handed to the buffer here; none of the later steps call it.
        eventBuffer.enqueue(eventModel, completion);
        preferences.put(new ActionItem(PreferenceKey.STRING_PREV_ID, event.eventId, 5, RepositoryImpl.class.getName(), true));

        final Context context = ((AbxControllerImpl) component).context;
        if (CommonUtils.isNull(context)) {
            String message = "context is null";
            AbxLog.e(message, true);
            return;
        }

        boolean needFlush = ByteUtils.isAppInForeground(context) == false
                && appState.resumed.get() == false
                && event.name.equals("end_session");
        if (needFlush) {
            flushEventBuffer();
        }

        // For a new user the user_property_changed message is shown, and logEvent then queues that
        // event, which passes through its own block checks and message lookup.
        if (isSameUserId == false) {
            // treat user property changed
            final String userPropertyChangedKey = toKey("abx", "user_property_changed");
            final DfnInAppMessage userPropertyMessage = inAppMessageManager.loadMessage(userPropertyChangedKey);
            if (CommonUtils.notNull(userPropertyMessage)) {
                InAppMessageShower.showInAppMessage(userPropertyMessage.getCampaignId(), null);
            }

            logEvent(new Event("abx", "user_property_changed", null, 0L, 0L));
        }
    }

    /**
     * Records the outcome of a restart request. A repeated failure in INIT_RESTART_NOT_SYNCED
     * returns with nothing changed. Otherwise the stopped flag is cleared, and the server-sync
     * flag becomes the inverse of the outcome. A success also drops the stored restart datetime
     * and, outside the NORMAL state, rebuilds what resetSdk removed.
     */
    public void applyRestartState(boolean isSyncSuccess) {
        // NOTE. EventBuffer 는 여기서 관여 안함.
        SyncStatus syncStatus = ByteUtils.getDrState(preferences);
        if ((syncStatus == SyncStatus.INIT_RESTART_NOT_SYNCED) && (isSyncSuccess == false)) {
            AbxLog.e("Initialize restart failed again!", true);
            return;
        }
        if (isSyncSuccess) {
            preferences.put(new ActionItem(PreferenceKey.STRING_INIT_RESTART_EVENT_DATETIME, null, 5, RepositoryImpl.class.getName(), true));
            // getDrState reads preferences, so it is called again after the datetime key is
            // cleared instead of reusing syncStatus.
            if (ByteUtils.getDrState(preferences) != SyncStatus.NORMAL) {
                try {
                    ActionHistoryDbHelper dbHelper = actionHistoryDao.dbHelper;
                    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
                    // The table is created again because resetSdk dropped it; without this, later
                    // history queries and inserts would have no table to use.
                    writableDatabase.execSQL("CREATE TABLE IF NOT EXISTS ActionHistory (HistoryId TEXT UNIQUE, ActionType TEXT ,TimeStamp INT, StepId TEXT, CycleTime TEXT, Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT, GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)");
                    AbxLog.d("ActionHistory Database is created", true);
                } catch (Exception e) {
                    AbxLog.e(e, true);
                }
                // A new executor replaces the one resetSdk shut down, so the action-history calls
                // accept work again.
                executor = Executors.newSingleThreadExecutor();
            }
        }
        preferences.put(new ActionItem(PreferenceKey.BOOLEAN_IS_SDK_STOPPED, Boolean.FALSE, 5, RepositoryImpl.class.getName(), true));
        // Example: a successful restart stores false and a failed one stores true; resetSdk stores
        // the outcome itself, without inverting it.
        preferences.put(new ActionItem(PreferenceKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, Boolean.valueOf(!isSyncSuccess), 5, RepositoryImpl.class.getName(), true));
    }

    /**
     * Joins group and tag with a colon, with the builder sized exactly for the result: ("abx",
     * "login") gives "abx:login". A null group or tag throws NullPointerException.
     */
    public final String toKey(final String group, final String eventTag) {
        final StringBuilder buffer = new StringBuilder(group.length() + eventTag.length() + 1);
        return buffer.append(group)
                .append(":")
                .append(eventTag).toString();
    }

    /**
     * Sends the delete request synchronously. Either outcome leads to resetSdk, which wipes local
     * data and records whether the server confirmed the delete. An exception before or during the
     * send is returned as an Error.
     */
    public Result<Empty> deleteUser(String userId) {
        try {
            EventRequest request = new DeleteRestartModelProvider(component, userId, EventRequest.RequestType.DELETE).build();
            ApiRequest apiRequest = ((AbxControllerImpl) component).getRequestFactory().withBody(request);
            return new ApiConnection<>().executeSync(apiRequest)
                    .onSuccess(response -> onDeleteUserDataSuccess(response))
                    .onFailure(throwable -> onDeleteUserDataFailed(throwable))
                    .isSucceeded()
                    ? Success.empty() : Error.of("Delete API Request Error");
        } catch (Exception e) {
            AbxLog.e("Delete API Request Error: ", e, true);
            return Error.of(e);
        }
    }

    /**
     * Wipes local SDK state after a delete request. A repeated failure in DELETE_NOT_SYNCED
     * returns early. The app key and secret are read before the preferences are cleared because
     * they are written back at the end. The cache, the history table, the executor and the network
     * callback go in between.
     */
    public void resetSdk(boolean isSyncSuccess) {
        SyncStatus syncStatus = ByteUtils.getDrState(preferences);
        if (syncStatus == SyncStatus.DELETE_NOT_SYNCED && (!isSyncSuccess)) {
            AbxLog.e("Delete API failed again!", true);
            return;
        }
        // 키를 유지한다. (appKey, secretKey)
        String backupAppKey = this.preferences.getString(PreferenceKey.STRING_APPKEY, null);
        String backupAppSecret = preferences.getString(PreferenceKey.STRING_SECRETKEY, null);

        // 인앱메시지
        clearInAppMessages();
        // actionHistory delete table
        try {
            ActionHistoryDbHelper dbHelper = actionHistoryDao.dbHelper;
            SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
            writableDatabase.execSQL("DROP TABLE IF EXISTS ActionHistory");
            AbxLog.d("ActionHistory Database is deleted", true);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
        // executor shutdown
        if (executor != null) {
            // shutdownNow stops the queue, so pending action-history work is discarded; later
            // calls report "actionHistoryExecutor is not available now!" until applyRestartState
            // assigns a new executor.
            executor.shutdownNow();
        }
        // preferences delete all
        // The cached values are replaced as well as the stored file, so no value cached earlier
        // survives the wipe. The data listeners stay, since nothing adds them again.
        preferences.entries = new ConcurrentHashMap<>();
        ((io.selvedex.sdk.common.SharedPreferenceStorage) preferences.storage).sharedPreferences.edit().clear().apply();
        // call unregisterNetworkCallback for API 21 later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // API 21
            // The manager is looked up again on each reset, and a callback is unregistered only if
            // one was stored in networkCallback.
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        }
        // 동기화 여부 마킹 및 보존키 유지
        preferences.put(new ActionItem(PreferenceKey.BOOLEAN_IS_SDK_STOPPED, Boolean.TRUE, 5, RepositoryImpl.class.getName(), true));
        preferences.put(new ActionItem(PreferenceKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, Boolean.valueOf(isSyncSuccess), 5, RepositoryImpl.class.getName(), true));
        preferences.put(new ActionItem(PreferenceKey.STRING_APPKEY, backupAppKey, 5, RepositoryImpl.class.getName(), true));
        preferences.put(new ActionItem(PreferenceKey.STRING_SECRETKEY, backupAppSecret, 5, RepositoryImpl.class.getName(), true));
    }

    /**
     * Queues the server sync on the executor. The completion is answered by the network listener,
     * or at once with an error when the executor is unavailable.
     */
    public void syncActionHistories(final String authCode, final ActionHistoryIdType historyIdType, final List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        if ((executor != null) && (executor.isShutdown() == false)) {
            executor.submit(() -> {
                fetchActionHistoriesFromServer(historyIdType, actionTypes, authCode, completion);
            });
        } else {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
        }
    }

    private void fetchActionHistoriesFromServer(
            ActionHistoryIdType actionHistoryIdType, List<String> actionTypes, final String authCode,
            Completion<Result<List<ActionHistory>>> completion) {
        /**
         * 1. actionHistory 보내기
         * 2. 인자로 받은 콜백 실행하다.
         */
        HashMap<String, String> headerMap = new HashMap<>();
        // Built with zero for the three numeric arguments, unlike the paged local query.
        EventHistoryRequest actionHistoryRequest = new UserActionHistoryBuilder(preferences, context, dynamicDeviceInfo, component, actionHistoryIdType, actionTypes, 0, 0, 0L).build();
        if (authCode != null) {
            headerMap.put("Authorization", authCode);
        }
        ApiRequest apiRequest = ((AbxControllerImpl) component).getRequestFactory().withHeaders(headerMap).withBody(actionHistoryRequest);
        // The listener receives actionHistoryDao, so returned histories are inserted into the
        // local table before the completion gets them.
        new ApiConnection<>(new ApiConnection.Listener<ActionHistoryManager>() {

            @Override
            public void onFailure(int status, ActionHistoryManager actionHistoryDao) {
                if (completion == null) {
                    AbxLog.d("completion is null", true);
                    return;
                }

                // ActionHistory API Server 연동 실패
                completion.handle(ActionHistoryError.SYNC_SERVER_ERROR.getError());
            }

            @Override
            public void onSuccess(String response, int status, ActionHistoryManager actionHistoryDao) {
                // ActionHistory API Server 연동 성공
                if (completion == null) {
                    AbxLog.d("completion is null", true);
                    return;
                }

                // A null or empty body is reported as NULL_RESPONSE_ERROR and nothing is inserted.
                if (CommonUtils.isNullOrEmpty(response)) {
                    completion.handle(ActionHistoryError.NULL_RESPONSE_ERROR.getError());
                    return;
                }

                JSONArray actionHistoryArray;

                try {
                    // A reply without "histories" is read as an empty list, as is one that fails
                    // to parse.
                    actionHistoryArray = new JSONObject(response).getJSONArray("histories");
                } catch (JSONException e) {
                    AbxLog.e(e, true);
                    actionHistoryArray = new JSONArray();
                }

                AbxLog.d(actionHistoryArray.toString(), true);
                // Rows are stored before the response list is built, so a caller reading the local
                // table from the completion sees them.
                actionHistoryDao.insertActionHistories(actionHistoryArray);

                List<ActionHistory> responseList = new ArrayList<>();
                for (int index = 0; index < actionHistoryArray.length(); index++) {
                    responseList.add(ActionHistory.fromJSONObject(actionHistoryArray.optJSONObject(index), true));
                }

                completion.handle(Success.of(responseList));
            }
        }, actionHistoryDao).enqueue(apiRequest);

        // This runs on the executor thread right after enqueue returns, not inside the listener,
        // so it may read the timestamp before this sync's rows are inserted.
        Result<Long> lastServerTimeStampResult;
        try {
            lastServerTimeStampResult = Success.of(actionHistoryDao.dbHelper.getLastServerTimeStamp());
        } catch (Exception e) {
            lastServerTimeStampResult = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        lastServerTimeStampResult.onSuccess(this::deleteOutdatedPushData)
                .onFailure(throwable -> AbxLog.d("getLastServerTimeStamp failed!", true));
    }

    /**
     * Passes the last server timestamp to the helper that removes outdated push rows; a database
     * exception is caught so it cannot escape to the sync path.
     */
    private void deleteOutdatedPushData(Long timeStamp) {
        AbxLog.d("getLastServerTimeStamp : " + timeStamp, true);
        long lastServerTimeStamp = timeStamp;
        try {
            actionHistoryDao.dbHelper.deleteOutdatedPushData(lastServerTimeStamp);
            Success.empty();
        } catch (Exception e) {
            ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    /**
     * action history 관련 method
     */
    public void queryActionHistoryPage(int offset, int limit, final List<String> actionTypes,
                                       Completion<Result<List<ActionHistory>>> completion) {
        if ((executor != null) && (executor.isShutdown() == false)) {
            executor.submit(() -> {
                queryActionHistoryPageLocal(completion, offset, limit, actionTypes);
            });
        } else {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
        }
    }

    /**
     * Any database exception becomes SQLITE_QUERY_ERROR, so the callback is always called exactly
     * once.
     */
    private void queryActionHistoryPageLocal(Completion callback, int offset, int limit, List actionTypes) {
        Result<List<ActionHistory>> result;
        try {
            result = Success.of(actionHistoryDao.dbHelper.getActionHistoriesWithPaging(offset, limit, actionTypes));
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        callback.handle(result);
    }

    /**
     * Same executor pattern as the paged query, filtering only by action types.
     */
    public void queryActionHistoryByTypes(List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        if ((executor != null) && (executor.isShutdown() == false)) {
            executor.submit(() -> {
                queryActionHistoryByTypesLocal(completion, actionTypes);
            });
        } else {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
        }
    }

    private void queryActionHistoryByTypesLocal(Completion callback, List actionTypes) {
        Result<List<ActionHistory>> result;
        try {
            result = Success.of(actionHistoryDao.dbHelper.getActionHistoriesByTypes(actionTypes));
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        callback.handle(result);
    }

    /**
     * Deletes one history locally and then on the server, in that order on the executor thread.
     */
    public void deleteActionHistory(final String authCode, final String historyId, final long actionTimestamp, Completion<Result<Empty>> completion) {
        if ((executor != null) && (executor.isShutdown() == false)) {
            executor.submit(() -> {
                deleteActionHistoryLocal(historyId, actionTimestamp, completion, authCode);
            });
        } else {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
        }
    }

    private void deleteActionHistoryLocal(final String historyId, final long actionTime, Completion completion, final String authCode) {
        Result<Empty> deleteActionHistoryResult;
        try {
            actionHistoryDao.dbHelper.deleteActionHistory(historyId, actionTime);
            deleteActionHistoryResult = Success.empty();
        } catch (Exception e) {
            deleteActionHistoryResult = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        // A local failure ends the call before any request is sent, so the server copy is left
        // untouched.
        if (deleteActionHistoryResult.isSucceeded() == false) {
            completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }

        ActionHistoryRequest actionHistoryRequest;
        try {
            // The request names the single history by id and time, with a null id type; a builder
            // exception is reported as an Error.
            actionHistoryRequest = new ActionHistoryBuilder(preferences, context, dynamicDeviceInfo, component, null, historyId, actionTime).build();
        } catch (Exception e) {
            AbxLog.e(e, true);
            completion.handle(Error.of(e));
            actionHistoryRequest = null;
            return;
        }

        if (actionHistoryRequest == null) {
            completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }
        HashMap<String, String> headerMap = new HashMap<>();
        if (authCode != null) {
            headerMap.put("Authorization", authCode);
        }
        final ApiRequest apiRequest = ((AbxControllerImpl) component).getRequestFactory().withHeaders(headerMap).withActionHistoryBody(actionHistoryRequest);
        // The completion reports only the remote outcome; the local row is already gone even if
        // the server call fails.
        new ApiConnection<Void>(new ApiConnection.Listener<Void>() {
            @Override
            public void onFailure(int status, Void unused) {
                AbxLog.w("deleteActionHistory connect failed!!", true);
                // Delete API 연동 실패
                if (completion == null) {
                    AbxLog.d("completion is null", true);
                    return;
                }
                completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
            }

            @Override
            public void onSuccess(String response, int status, Void unused) {
                AbxLog.d("deleteActionHistory connect success!!", true);
                // Delete API Server 연동 성공
                if (completion == null) {
                    AbxLog.d("completion is null", true);
                    return;
                }

                completion.handle(Success.empty());
            }
        }, null).enqueue(apiRequest);
    }

    /**
     * Clears synced local rows and then asks the server to delete all histories for the id type,
     * on the executor.
     */
    public void deleteAllActionHistory(final String authCode, final ActionHistoryIdType actionHistoryIdType, Completion<Result<Empty>> completion) {
        if ((executor != null) && (executor.isShutdown() == false)) {
            executor.submit(() -> {
                deleteAllActionHistoryRemote(completion, actionHistoryIdType, authCode);
            });
        } else {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
        }
    }

    private void deleteAllActionHistoryRemote(Completion completion, ActionHistoryIdType actionHistoryIdType, final String authCode) {
        // Only rows marked as synced are removed locally before the remote call; a failure there
        // stops the call before any request.
        if (actionHistoryDao.clearSyncedActionHistory().isSucceeded() == false) {
            completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }

        ActionHistoryRequest actionHistoryRequest = null;
        try { // JSON exception 처리까지 포함해서 진행하다.
            actionHistoryRequest = new ActionHistoryBuilder(preferences, context, dynamicDeviceInfo, component, actionHistoryIdType, null, 0L).build();
        } catch (Exception e) {
            AbxLog.e(e, true);
            completion.handle(Error.of(e));
            return;
        }

        if (actionHistoryRequest == null) {
            completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }
        HashMap<String, String> headerMap = new HashMap<>();
        if (authCode != null) {
            headerMap.put("Authorization", authCode);
        }
        final ApiRequest apiRequest = ((AbxControllerImpl) component).getRequestFactory().withHeaders(headerMap).withActionHistoryBody(actionHistoryRequest);

        // The request is synchronous, so the executor thread waits for the server and other queued
        // history work waits behind it.
        final Result<Response> callbackResult = new ApiConnection<>().executeSync(apiRequest)
                .onSuccess(response -> AbxLog.d("deleteAllActionHistory connect success!!", true))
                .onFailure(throwable -> AbxLog.d("deleteAllActionHistory connect failed!!", true));

        if (callbackResult.isSucceeded()) {
            completion.handle(Success.empty());
        } else {
            completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
        }
    }

    /**
     * Runs clearSyncedActionHistory on the executor so the database work leaves the caller's
     * thread; an unavailable executor is reported at once.
     */
    public void clearSyncedActionHistoryAsync(Completion<Result<Empty>> completion) {
        if ((executor != null) && (executor.isShutdown() == false)) {
            executor.submit(() -> {
                clearSyncedActionHistory(completion);
            });
        } else {
            completion.handle(Error.of("actionHistoryExecutor is not available now!"));
        }
    }

    /**
     * Gives no feedback: when the executor is unavailable nothing happens, and the result of
     * clearAllActionHistory is only logged.
     */
    public void clearActionHistoryAsync() {
        if ((executor != null) && (executor.isShutdown() == false)) {
            executor.submit(this::clearAllActionHistory);
        }
    }
}
