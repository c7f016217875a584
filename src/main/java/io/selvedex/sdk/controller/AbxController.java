/*
 * Acts as the SDK's active-state API: it registers itself as an observer, forwards most public
 * calls to the repository and handles activity resume and pause. Almost every public method casts
 * core to RepositoryImpl and passes its arguments through, so the real work and the completion
 * threading are decided there. The constructor subscribes the controller to the session manager,
 * app lifecycle and event cache, whose notifications reach update as Event objects that are logged
 * through the repository. On each resume, handleLaunchIntent reads push extras, cancels a pending
 * session end or picks the kind of session to start (first_open with V1 data migration,
 * deeplink_open, push_open or basic_open), and then the daily-first-open timer is started. On
 * pause the session end is scheduled, and pending events are sent when the network is up and then
 * flushed from the buffer.
 */
package io.selvedex.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;

import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.engine.ComponentProvider;
import io.selvedex.sdk.engine.DeeplinkTracker;
import io.selvedex.sdk.engine.UnsentEventFlusher;
import io.selvedex.sdk.engine.InstallReferrerTracker;
import io.selvedex.sdk.engine.LocalStorage;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.AttributionModel;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.SessionInfo;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.b.AppLifecycle;
import io.selvedex.sdk.b.DeferredDeeplinkTask;
import io.selvedex.sdk.b.EventCache;
import io.selvedex.sdk.b.SdkEnvironment;
import io.selvedex.sdk.session.SessionManager;
import io.selvedex.sdk.b.SessionTimerTask;
import io.selvedex.sdk.data.DatabaseHelper;
import io.selvedex.sdk.data.UserPropertyManager;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.network.ApiRequest;
import io.selvedex.sdk.config2.ActionRelay;
import io.selvedex.sdk.jobs.PauseHandler;
import io.selvedex.sdk.jobs.StartupTask;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.event.EventPackage;
import io.selvedex.sdk.repository.AttributionCallbackAdapter;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.repository.RepositoryImpl;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDao;
import io.selvedex.sdk.util.ByteUtils;

import io.selvedex.sdk.messaging.InAppMessageShower;
import io.selvedex.sdk.push.AbxPushReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the public API and IObserver. The observer side lets the three components
 * registered in the constructor feed events back through update.
 */
public class AbxController implements SelvedexApi, IObserver {
    /**
     * Registry of runtime components. Several methods cast it to AbxControllerImpl to reach fields
     * directly, so it must be that type for deeplink, deeplinkWithIntent and checkInstallReferrer
     * to work.
     */
    public ComponentProvider component;
    /**
     * Must be a RepositoryImpl: nearly every delegating method casts it, and a different
     * ActionRelay would fail with ClassCastException on the first such call.
     */
    public ActionRelay core;

    /**
     * Each component lookup goes through LocalStorage.runSafely, and ifPresent only acts on a
     * found value, so a missing component skips its registration without stopping the others.
     */
    public AbxController(ComponentProvider component, ActionRelay core) {
        this.component = component;
        this.core = core;
        LocalStorage.runSafely(component::getSessionManager).ifPresent(sessionManager -> {
            registerLaunchObserver(sessionManager);
        });
        LocalStorage.runSafely(() -> component.getAppLifecycle()).ifPresent(appLifecycle -> {
            registerDeeplinkObserver(appLifecycle);
        });
        LocalStorage.runSafely(() -> component.getEventCache()).ifPresent(eventCache -> {
            registerDailyFirstOpenObserver(eventCache);
        });
        LocalStorage.runSafely(() -> component.getContext()).ifPresent(context -> {
            // The pause-time send also runs at construction, but only with a live connection;
            // offline, events stay where they are until a later pause or flush.
            if (ByteUtils.isNetworkConnected(context)) {
                new PauseHandler(core).run();
            }
        });
        // Runs last and unconditionally, after the observers are attached, whether or not any of
        // the lookups above produced a value.
        new StartupTask(core).run();
    }

    /**
     * Adds this controller to the lifecycle's observer list; update casts anything it receives to
     * Event.
     */
    private void registerDeeplinkObserver(AppLifecycle appLifecycle) {
        appLifecycle.observers.add(this);
    }

    /**
     * Starts the repeating daily-first-open timer for the event cache if one is not already running.
     */
    public static void startDailyFirstOpenTimer(EventCache eventCache) {
        // A null reference or a cleared one both count as "no timer", so a resume while the timer
        // is alive leaves it untouched instead of starting a second one.
        WeakReference<Timer> timerRef = eventCache.timerRef;
        if (timerRef == null || timerRef.get() == null) {
            // The Timer is only weakly held through timerRef, so it is also stored strongly in
            // eventCache.timer. Without that, the garbage collector could clear the weak reference
            // and drop the running timer.
            Timer timer = (eventCache.timerRef = new WeakReference<>(new Timer())).get();
            eventCache.timer = timer;
            // The lock is the freshly created timer, so it only orders threads that reach this
            // block with the same Timer instance.
            synchronized (timer) {
                // The task is stored the same way as the timer: strongly in eventCache.task and
                // weakly in eventCache.taskRef, so the weak reference stays valid while the cache
                // lives.
                TimerTask task = eventCache.task =
                        (eventCache.taskRef = new WeakReference<>(new SessionTimerTask(eventCache))).get();
                Timer scheduledTimer = eventCache.timer;
                if (scheduledTimer != null) {
                    try {
                        // First run after 60000 ms, then every 60000 ms, so the task fires once a
                        // minute while the timer lives.
                        scheduledTimer.schedule(task, 60000L, 60000L);
                    } catch (Exception e) {
                        AbxLog.w(e, true);
                        eventCache.cancel();
                    }
                }
            }
        }
    }

    /**
     * Like most API methods below, this only casts core to RepositoryImpl and forwards the
     * arguments; when and on which thread the completion runs is decided by the repository.
     */
    @Override
    public void logout(Completion<Result<Response>> completion) {
        ((RepositoryImpl) core).logout(completion);
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        ((RepositoryImpl) core).clearSyncedActionHistoryAsync(completion);
    }

    /**
     * Drains the event buffer and reports through the completion, unlike flush, which only calls
     * startEventBuffer and has no callback.
     */
    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        ((RepositoryImpl) core).drainEventBuffer(completion);
    }

    @Override
    public void checkInstallReferrer() {
        // A new tracker is built on every call from the impl's context, so no referrer connection
        // state is kept between calls.
        ComponentProvider provider = component;
        Context context = ((AbxControllerImpl) provider).context;
        InstallReferrerTracker tracker = new InstallReferrerTracker(context, provider);
        // The completed flag is cleared before the fetch, and the lookup runs only while the
        // referrer is missing.
        if (tracker.isReferrerMissing()) {
            // Resets the stored install-completed flag to false before the asynchronous fetch
            // starts, so a fetch that never reports leaves it false.
            tracker.markInstallCompleted(false);
            // The callback disconnects the tracker before anything else, then has the
            // SdkController (reached through the component) process its queues.
            tracker.fetchReferrer(new InstallReferrerTracker.ReferrerCallback() {
                @Override
                public void onReferrerResult(HashMap<String, Object> hashMap, InstallReferrerTracker referrerTracker) {
                    AbxLog.d("getInstallReferrer success: " + hashMap.toString(), true);
                    referrerTracker.disconnect();
                    ((SdkController) ((AbxControllerImpl) AbxController.this.component).sdkController).processQueues();
                }
            });
        }
    }

    @Override
    public void update(Object o) {
        // Any notification that is not an Event throws ClassCastException here. Events take the
        // same repository path as logEvent.
        Event event = (Event) o;
        ((RepositoryImpl) core).logEvent(event);
    }

    /**
     * Subscribes to the event cache, whose timer task is started by startDailyFirstOpenTimer.
     */
    private void registerDailyFirstOpenObserver(EventCache eventCache) {
        eventCache.observers.add(this);
    }

    @Override
    public void onPause() {
        // The session end is scheduled before pending events are flushed.
        LocalStorage.runSafely(component::getSessionManager).ifPresent(SessionManager::scheduleSessionEnd);
        // The network-gated send happens before the buffer flush on the next step, which runs
        // whether or not a connection is present.
        LocalStorage.runSafely(component::getContext).ifPresent(context -> {
            flushEventsIfConnected(context);
        });
        ((RepositoryImpl) core).flushEventBuffer();
    }

    @Override
    public void clearUserProperty() {
        ((RepositoryImpl) core).clearUserProperties();
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        ((RepositoryImpl) core).clearActionHistoryAsync();
    }

    /**
     * In this state initialization is refused: the context and both keys are ignored, and the
     * result is always an Error.
     */
    @Override
    public Result<String> initialize(Context context, String appKey, String secretKey) {
        // The warning and the returned Error use the same format string with the arguments
        // "Active" and "initialize", so the log and the caller see the same message.
        AbxLog.w(String.format("\ud604\uc7ac\uc0c1\ud0dc : %s \uc5d0\uc11c\ub294 %s \uba85\ub839\uc744 \uc218\ud589\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ud638\ucd9c\uc740 \ubb34\uc2dc\ub429\ub2c8\ub2e4.",
                "Active", "initialize"), true);
        return io.selvedex.sdk.domain.model.Error.of(String.format("\ud604\uc7ac\uc0c1\ud0dc : %s \uc5d0\uc11c\ub294 %s \uba85\ub839\uc744 \uc218\ud589\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ud638\ucd9c\uc740 \ubb34\uc2dc\ub429\ub2c8\ub2e4.",
                "Active", "initialize"));
    }

    /**
     * Lets the session manager report session events, such as the start and end events created
     * below, back through update.
     */
    private void registerLaunchObserver(SessionManager sessionManager) {
        sessionManager.observers.add(this);
    }

    /**
     * Returns user id
     *
     * @param completion A completion handler
     */
    @Override
    public void getUserId(Completion<Result<String>> completion) {
        // Reads the SdkController's current user-property model through the repository's
        // component. The completion is called synchronously on the caller's thread in every
        // branch.
        SessionInfo userProperties = ((SdkController) ((AbxControllerImpl) ((RepositoryImpl) core).component).sdkController)
                .getCurrentUserPropertyModel();
        // Missing properties and a missing user_id key both resolve to Success with an empty
        // string, not an error.
        if (CommonUtils.isNullOrEmpty(userProperties.properties)) {
            AbxLog.d("userProperty is empty or null", false);
            completion.handle(Success.of(""));
        } else if (!userProperties.properties.containsKey("user_id")) {
            AbxLog.d("userProperty doesn't has user_id", false);
            completion.handle(Success.of(""));
        } else {
            // Worked example: a stored "string:user42" becomes "user42" after substring(7); a null
            // or empty value is passed on unchanged.
            String userId = (String) userProperties.properties.get("user_id");
            if (CommonUtils.isNullOrEmpty(userId)) {
                AbxLog.d("user_id is null or empty", false);
                completion.handle(Success.of(userId));
            } else {
                // stored value carries the 7-character "string:" type prefix
                completion.handle(Success.of(userId.substring(7)));
            }
        }
    }

    /**
     * Called on every resume, before the daily timer starts. Within a running session it only
     * cancels the pending end. Otherwise it ends any unfinished previous session and starts a new
     * one, choosing the first match of: first launch (with V1 migration), deeplink, push open,
     * plain open.
     */
    public static void handleLaunchIntent(Activity activity, SessionManager sessionManager) {
        // Push and intent parsing happens only when isPushOpenIntent reports a push-open intent.
        // Other resumes get an empty push map and pushOpened=false.
        boolean isPushOpenIntent = sessionManager.isPushOpenIntent(activity);
        Map pushData;
        boolean pushOpened;
        if (isPushOpenIntent) {
            Intent intent = activity.getIntent();
            // pushData starts empty, so a missing intent, missing extras or bad JSON still hands
            // isRemotePushOpenWithData a non-null map.
            pushData = new HashMap<>();
            if (intent == null) {
                AbxLog.i("intent is null", true);
            } else if (intent.getExtras() == null) {
                AbxLog.i("intent extras is null", true);
            } else {
                // The push payload arrives as a JSON string under the abx:gf:fcm extra. Only four
                // of its fields are used.
                String push = intent.getExtras().getString("abx:gf:fcm");
                if (CommonUtils.isNullOrEmpty(push)) {
                    AbxLog.i("PUSH_REMOTE_DATA is null or empty", true);
                } else {
                    try {
                        JSONObject received = new JSONObject(push);
                        // Missing fields default to "" and the revision to -1. For example,
                        // {"abx:gf:campaign_id":"c1"} gives step_id "", cycle_time "" and
                        // campaign_revision_no -1.
                        String campaignId = received.has("abx:gf:campaign_id") ? received.getString("abx:gf:campaign_id") : "";
                        String cycleTime = received.has("abx:gf:cycle_time") ? received.getString("abx:gf:cycle_time") : "";
                        String stepId = received.has("abx:gf:step_id") ? received.getString("abx:gf:step_id") : "";
                        int revision = received.has("abx:gf:campaign_revision_no")
                                ? received.getInt("abx:gf:campaign_revision_no") : -1;
                        // The map is rebuilt from exactly these four keys, so any other fields in
                        // the payload are dropped.
                        JSONObject json = new JSONObject();
                        json.put("abx:gf:campaign_id", campaignId).put("abx:gf:step_id", stepId)
                                .put("abx:gf:campaign_revision_no", revision).put("abx:gf:cycle_time", cycleTime);
                        pushData = CommonUtils.getMapFromJSONObject(json);
                    } catch (JSONException e) {
                        AbxLog.e(e, true);
                    }
                }
            }

            // A copy: the activity keeps its own intent, and the extras stripped below still go out.
            Intent launchIntent = new Intent(activity.getIntent());
            String action = launchIntent.getAction();
            // setClass turns the copied intent into an explicit broadcast aimed at AbxPushReceiver
            // within this application's context.
            launchIntent.setClass(activity.getApplicationContext(), AbxPushReceiver.class);
            launchIntent.setAction(action);
            activity.sendBroadcast(launchIntent);
            AbxLog.i("broadcast to AbxPushReceiver", true);

            // isRemotePushOpenWithData must run before the extras are removed, because it relies on the push
            // data. Removing them afterwards stops later resumes from counting the push again.
            pushOpened = sessionManager.isRemotePushOpenWithData(activity, pushData);
            // Removes the push payload and the two big-push extras from the activity's live
            // intent, not from the copy broadcast above.
            Intent cleanedIntent = activity.getIntent();
            cleanedIntent.removeExtra("abx:gf:fcm");
            cleanedIntent.removeExtra("bigPushProperties");
            cleanedIntent.removeExtra("bigPictureProperties");
            activity.setIntent(cleanedIntent);
        } else {
            pushData = new HashMap<>();
            pushOpened = false;
        }

        // A non-null session timer means an end is pending from an earlier pause. Cancelling it
        // keeps the current session going, and no new session starts on this path.
        if (sessionManager.sessionTimer != null) {
            sessionManager.cancelSessionEndTimer();

            if (isPushOpenIntent) {
                Intent intent = activity.getIntent();
                intent.removeExtra("abx:gf:fcm");
                intent.removeExtra("bigPushProperties");
                intent.removeExtra("bigPictureProperties");
                activity.setIntent(intent);
            }
        } else if (!sessionManager.flags.sessionStarted.get()) {
            // A previous session that was created but never ended (its id differs from the last
            // ended id) is closed first. Example: created at 1000 and ended at 61000 gives an
            // end_session duration of 60000.
            if (!CommonUtils.isNullOrEmpty(sessionManager.lastCreatedSessionId)
                    && !sessionManager.lastCreatedSessionId.equals(sessionManager.lastEndSessionId)) {
                long duration = sessionManager.lastSessionEndTime - sessionManager.lastSessionCreatedTime;
                sessionManager.endSession(new Event("abx", "end_session", null, 0L, duration));
            }

            PreferenceStore environmentStore = sessionManager.environment.prefs;
            PreferenceKey lastFirstOpenKey = PreferenceKey.STRING_LAST_FIRSTOPEN_ID;
            // Having no stored last first-open id marks the first launch: either old V1 data is
            // migrated or a first_open session is started.
            if (environmentStore.getString(lastFirstOpenKey, null) == null) {
                UserPropertyManager userPropertyManager = sessionManager.userPropertyManager;
                boolean migrated;
                // Without V1 tables, migrated stays false, which leads to the first_open branch
                // below.
                if (!((DatabaseHelper) userPropertyManager.dbHelper).hasTables()) {
                    migrated = false;
                } else {
                    DatabaseHelper legacy = (DatabaseHelper) userPropertyManager.dbHelper;
                    // The key-value migration is guarded by BOOLEAN_IS_MIGRATED, which is set at
                    // the end of this block. The event merge and table drop that follow run
                    // whenever V1 tables still exist.
                    if (!userPropertyManager.config.getBoolean(PreferenceKey.BOOLEAN_IS_MIGRATED, false)) {
                        AbxLog.d("Migration V1 to V2 is available. Start migrating!", true);
                        String adId = legacy.getValue("abx_generated_device_id");
                        String uuid = legacy.getValue("uuid");
                        String lastFirstOpenId = legacy.getValue("last_firstopen_id");
                        String lastDeeplinkId = legacy.getValue("last_deeplink_id");
                        String lastOpenId = legacy.getValue("last_open_id");
                        String dailyFirstOpenPrevDate = legacy.getValue("daily_first_open_prev_date");
                        String registrationId = legacy.getValue("registration_id");
                        // Boolean.parseBoolean gives true only for "true" (any case); a missing or
                        // null legacy value becomes false.
                        boolean pushEnable = Boolean.parseBoolean(legacy.getValue("push_enable"));
                        boolean pushEnableOs = Boolean.parseBoolean(legacy.getValue("push_enable_os"));
                        String userProfile = legacy.getValue("abx:userProfile");

                        PreferenceStore store = userPropertyManager.config;
                        PreferenceKey uuidKey = PreferenceKey.STRING_UUID;
                        store.getString(uuidKey, null);
                        // Current V2 values are read before any write, so a value already present
                        // in the new store is kept and only null entries are filled from V1.
                        String currentFirstOpenId = store.getString(lastFirstOpenKey, null);
                        PreferenceKey lastDeeplinkKey = PreferenceKey.STRING_LAST_DEEPLINK_ID;
                        String currentDeeplinkId = store.getString(lastDeeplinkKey, null);
                        PreferenceKey lastOpenKey = PreferenceKey.STRING_LAST_OPEN_ID;
                        String currentOpenId = store.getString(lastOpenKey, null);
                        PreferenceKey dailyFirstOpenKey = PreferenceKey.STRING_DAILY_FIRST_OPEN_PREV_DATE;
                        String currentDailyFirstOpen = store.getString(dailyFirstOpenKey, null);
                        PreferenceKey registrationKey = PreferenceKey.STRING_REGISTRATION_ID;
                        String currentRegistrationId = store.getString(registrationKey, null);
                        PreferenceKey pushEnableKey = PreferenceKey.BOOLEAN_IS_PUSH_ENABLE;
                        Boolean currentPushEnable = store.getBooleanOrNull(pushEnableKey);
                        PreferenceKey pushEnableOsKey = PreferenceKey.BOOLEAN_IS_PUSH_ENABLE_OS;
                        Boolean currentPushEnableOs = store.getBooleanOrNull(pushEnableOsKey);

                        // The ad id is copied only when non-empty, while the uuid is written
                        // unconditionally, even over an existing V2 uuid.
                        if (!CommonUtils.isNullOrEmpty(adId)) {
                            store.put(new ActionItem(PreferenceKey.STRING_ADID, adId, 5,
                                    UserPropertyManager.class.getName(), true));
                            AbxLog.d("Migrated adId = " + adId, true);
                        }
                        store.put(new ActionItem(uuidKey, uuid, 5, UserPropertyManager.class.getName(), true));
                        AbxLog.d("Migrated uuid = " + uuid, true);
                        if (currentFirstOpenId == null) {
                            store.put(new ActionItem(lastFirstOpenKey, lastFirstOpenId, 5,
                                    UserPropertyManager.class.getName(), true));
                            AbxLog.d("Migrated last_firstopen_id = " + lastFirstOpenId, true);
                        }
                        if (currentDeeplinkId == null) {
                            store.put(new ActionItem(lastDeeplinkKey, lastDeeplinkId, 5,
                                    UserPropertyManager.class.getName(), true));
                            AbxLog.d("Migrated last_deeplink_id = " + lastDeeplinkId, true);
                        }
                        if (currentOpenId == null) {
                            store.put(new ActionItem(lastOpenKey, lastOpenId, 5,
                                    UserPropertyManager.class.getName(), true));
                            AbxLog.d("Migrated last_open_id = " + lastOpenId, true);
                        }
                        if (currentDailyFirstOpen == null) {
                            store.put(new ActionItem(dailyFirstOpenKey, dailyFirstOpenPrevDate, 5,
                                    UserPropertyManager.class.getName(), true));
                            AbxLog.d("Migrated daily_first_open_prev_date = " + dailyFirstOpenPrevDate, true);
                        }
                        if (currentRegistrationId == null) {
                            store.put(new ActionItem(registrationKey, registrationId, 5,
                                    UserPropertyManager.class.getName(), true));
                            AbxLog.d("Migrated registration_id = " + registrationId, true);
                        }
                        if (currentPushEnable == null) {
                            store.put(new ActionItem(pushEnableKey, pushEnable, 5,
                                    UserPropertyManager.class.getName(), true));
                            AbxLog.d("Migrated is_push_enable = " + pushEnable, true);
                        }
                        if (currentPushEnableOs == null) {
                            store.put(new ActionItem(pushEnableOsKey, pushEnableOs, 5,
                                    UserPropertyManager.class.getName(), true));
                            AbxLog.d("Migrated is_push_enable_os = " + pushEnableOs, true);
                        }
                        // Profile migration is skipped for a null or empty legacy string.
                        if (userProfile != null && !userProfile.equals("")) {
                            try {
                                SessionInfo current = userPropertyManager.propertyStore.getSession();
                                JSONObject legacyProfile = new JSONObject(userProfile);
                                // With no current properties, the legacy profile becomes the
                                // property set and its snapshot id is copied. Otherwise legacy
                                // properties are only added when both profiles name the same user.
                                if (current.properties.isEmpty()) {
                                    userPropertyManager.setUserProperties(legacyProfile);
                                    String snapshotId = legacy.getValue("user_snapshot_id");
                                    store.put(new ActionItem(PreferenceKey.STRING_USER_SNAPSHOT_ID, snapshotId, 5,
                                            UserPropertyManager.class.getName(), true));
                                } else {
                                    String currentUserId;
                                    if (current.properties.containsKey("user_id")) {
                                        currentUserId = (String) current.properties.get("user_id");
                                    } else {
                                        currentUserId = null;
                                    }
                                    if (currentUserId != null) {
                                        // replace strips every "string:" occurrence. Example:
                                        // "string:u1" becomes "u1", which then matches a legacy
                                        // user_id of "u1".
                                        currentUserId = currentUserId.replace("string:", "");
                                    }
                                    String legacyUserId = legacyProfile.has("user_id") ? legacyProfile.getString("user_id") : null;
                                    if (currentUserId != null && currentUserId.equals(legacyUserId)) {
                                        userPropertyManager.addNewUserProperties(legacyProfile);
                                    }
                                }
                            } catch (JSONException e) {
                                AbxLog.e(e, true);
                            }
                            SessionInfo migratedProperties = userPropertyManager.propertyStore.getSession();
                            try {
                                AbxLog.d("UserProperties after migration = " + migratedProperties.getJson().toString(4), true);
                            } catch (JSONException e) {
                                AbxLog.e(e, true);
                            }
                        }
                        store.put(new ActionItem(PreferenceKey.BOOLEAN_IS_MIGRATED, Boolean.TRUE, 5,
                                UserPropertyManager.class.getName(), true));
                    }

                    AbxLog.d("V1 event migration is available. Start migrating!", true);
                    // Legacy events are read in ascending id order, so the queue keeps their
                    // original order.
                    ConcurrentLinkedQueue<io.selvedex.sdk.domain.model.Event> queue = new ConcurrentLinkedQueue<>();
                    SQLiteDatabase legacyDb = legacy.database;
                    EventPackage legacyPackage;
                    // With no open legacy database, an empty package still takes part in the merge
                    // below.
                    if (legacyDb == null) {
                        legacyPackage = new EventPackage(queue);
                    } else {
                        Cursor cursor = null;
                        try {
                            cursor = legacyDb.query("events", new String[]{"id", "data"}, null, null,
                                    null, null, "id ASC", null);
                            while (cursor.moveToNext()) {
                                String data = cursor.getString(1);
                                // Rows with null or empty data are skipped, not parsed.
                                if (CommonUtils.isNullOrEmpty(data)) {
                                    continue;
                                }
                                queue.offer(io.selvedex.sdk.domain.model.Event.fromJson(legacy.convertJsonTypes(new JSONObject(data))));
                            }
                        } catch (JSONException e) {
                            AbxLog.e(e, true);
                        } catch (SQLiteException e) {
                            AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);
                        } catch (StackOverflowError e) {
                            AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);
                        } catch (RuntimeException e) {
                            AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);
                        } finally {
                            CommonUtils.close(cursor);
                        }
                        legacyPackage = new EventPackage(queue);
                    }

                    UnsentEventFlusher eventStore = userPropertyManager.dataSource;
                    try {
                        LinkedList<EventPackage> packages = new LinkedList<>();
                        Queue<io.selvedex.sdk.domain.model.Event> storedEvents = eventStore.flattenEvents(eventStore.loadEventPackages());
                        EventPackage storedPackage = new EventPackage(storedEvents);
                        // The legacy package is offered before the stored V2 package, so V1 events
                        // are queued ahead of existing V2 events in the saved result.
                        packages.offer(legacyPackage);
                        packages.offer(storedPackage);
                        Queue<io.selvedex.sdk.domain.model.Event> mergedEvents = eventStore.flattenEvents(packages);
                        EventPackage mergedPackage = new EventPackage(mergedEvents);
                        eventStore.saveEventPackages(mergedPackage);
                        AbxLog.d("Merging v1 events and v2 events is finished. EventQueue Size : " + mergedPackage.toString(),
                                true);
                    } catch (Exception e) {
                        AbxLog.e(e, true);
                    }

                    SQLiteDatabase legacyDatabase = legacy.database;
                    if (legacyDatabase != null) {
                        // Dropping both V1 tables is what makes hasTables() false on later launches.
                        // That ends the migration path for good.
                        legacyDatabase.execSQL("DROP TABLE IF EXISTS string_store");
                        legacy.database.execSQL("DROP TABLE IF EXISTS events");
                        if (!legacy.hasTables()) {
                            AbxLog.d("V1 Database is deleted!", true);
                        } else {
                            AbxLog.e("V1 Database is not deleted!", true);
                        }
                    }
                    migrated = true;
                }

                // A migrated install starts a basic_open session instead of first_open, and no
                // deferred deeplink lookup is made.
                if (migrated) {
                    sessionManager.startSession("basic_open", null);
                } else {
                    SdkEnvironment environment = sessionManager.environment;
                    ComponentProvider provider = environment.core;
                    HashMap<String, Object> firstOpenData = new HashMap<>();
                    PreferenceStore installStore = ((AbxControllerImpl) provider).dataRegistry;
                    // Install-tracking values come from the data registry with defaults of -1 for
                    // the two times, 0 for the two counters and null for the strings. A fresh
                    // install with nothing recorded sends -1, -1, 0, null, 0, null.
                    long marketInstallBtnClicked = installStore.getLong(PreferenceKey.LONG_MARKET_INSTALL_BTN_CLICKED, -1L);
                    long appInstallStart = installStore.getLong(PreferenceKey.LONG_APP_INSTALL_START, -1L);
                    int appInstallCompleted = installStore.getInt(PreferenceKey.INT_APP_INSTALL_COMPLETED, 0);
                    String referrer = installStore.getString(PreferenceKey.STRING_REFERRER, null);
                    int appFirstOpen = installStore.getInt(PreferenceKey.INT_APP_FIRST_OPEN, 0);
                    String clickAdkey = installStore.getString(PreferenceKey.STRING_CLICK_ADKEY, null);
                    firstOpenData.put("abx:market_install_btn_clicked", marketInstallBtnClicked);
                    firstOpenData.put("abx:app_install_start", appInstallStart);
                    firstOpenData.put("abx:app_install_completed", appInstallCompleted);
                    firstOpenData.put("abx:referrer", referrer);
                    firstOpenData.put("abx:app_first_open", appFirstOpen);
                    firstOpenData.put("abx:click_adkey", clickAdkey);
                    AbxLog.d("FirstOpen start", true);
                    // startSession returns the created event, which the deferred deeplink lookup
                    // below needs.
                    Event firstOpenEvent = sessionManager.startSession("first_open", firstOpenData);
                    AbxLog.d("FirstOpen finished successfully", true);
                    SdkEnvironment deeplinkEnvironment = sessionManager.environment;
                    String adId = deeplinkEnvironment.prefs.getString(PreferenceKey.STRING_ADID, null);
                    AbxLog.d("getDeferredDeeplink start ::: ", true);
                    // The deferred deeplink request needs both a stored advertising id and the
                    // first_open event. It runs on a new thread so the resume is not blocked by
                    // the request.
                    if (adId == null) {
                        AbxLog.w("AdvertisingId null, so cannot get DeferredDeeplink data", true);
                    } else if (firstOpenEvent == null) {
                        AbxLog.w("logEventParameter null, so cannot get DeferredDeeplink data", true);
                    } else {
                        DeferredDeeplinkTask deferredDeeplinkTask = new DeferredDeeplinkTask(deeplinkEnvironment, firstOpenEvent);
                        new Thread(deferredDeeplinkTask).start();
                    }
                    // Runs after every first_open, whether or not the deferred deeplink request
                    // was started.
                    ByteUtils.cleanDeeplinkActivity(activity,
                            sessionManager.preferences.getString(PreferenceKey.STRING_APPKEY, null));
                }
            } else if (ByteUtils.hasDeeplinkInActivity(activity, sessionManager.preferences)) {
                Uri uri = ByteUtils.getActivityUri(activity, true);
                if (uri == null) {
                    AbxLog.d("deeplink uri is null", true);
                    sessionManager.startSession("basic_open", null);
                } else {
                    Map<String, Object> value = ByteUtils.parseDeeplinkParams(uri.toString());
                    // A link the validator reports as already handled starts a basic_open session,
                    // so the same deeplink does not produce a second deeplink_open.
                    if (sessionManager.deeplinkValidator.isAlreadyHandled(value)) {
                        sessionManager.startSession("basic_open", null);
                    } else {
                        sessionManager.startSession("deeplink_open", value);
                        // The URI is fetched again with the flag set to false, and that form is
                        // the one stored as the most recent deeplink.
                        Uri fullUri = ByteUtils.getActivityUri(activity, false);
                        DeeplinkTracker.Holder.INSTANCE.storeRecentDeeplink(fullUri.toString());
                        ByteUtils.cleanDeeplinkActivity(activity,
                                sessionManager.preferences.getString(PreferenceKey.STRING_APPKEY, null));
                    }
                }
            } else if (pushOpened) {
                sessionManager.startSession("push_open", pushData);
            } else {
                sessionManager.startSession("basic_open", null);
            }
        }
    }

    /**
     * Returns the repository's result directly instead of through a completion, like
     * deleteUserData.
     */
    @Override
    public Result<Empty> restartSdk(String userId) {
        AbxLog.d("Restart SDK api called!", true);
        return ((RepositoryImpl) core).restartSdk(userId);
    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(AbxEvent userProperties) {
        return ((RepositoryImpl) core).saveUserProperties(userProperties);
    }

    @Override
    public void deleteAllInAppMessageDbContents() {
        ((RepositoryImpl) core).clearInAppMessages();
    }

    @Override
    public void login(String userId, Completion<Result<Response>> completion) {
        ((RepositoryImpl) core).login(userId, completion);
    }

    /**
     * A deeplink that arrives before any session has started is ignored here, because
     * handleLaunchIntent's not-yet-started branch turns the same link into a deeplink_open
     * session. Exceptions are logged, not rethrown.
     */
    @Override
    public void deeplink(Activity activity) {
        try {
            ComponentProvider provider = component;
            SessionManager sessionManager = ((AbxControllerImpl) provider).sessionManager;
            AppLifecycle appLifecycle = ((AbxControllerImpl) provider).appLifecycle;
            if (ByteUtils.hasDeeplinkInActivity(activity, sessionManager.preferences)
                    && !sessionManager.flags.sessionStarted.get()) {
                return;
            }
            appLifecycle.handleActivity(activity);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    @Override
    public Result<Empty> deleteUserData(String userId) {
        AbxLog.d("Delete user data api called!", true);
        return ((RepositoryImpl) core).deleteUser(userId);
    }

    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        ((RepositoryImpl) core).fetchInAppMessages(completion);
    }

    @Override
    public void saveUserProperty(AbxEvent userProperties) {
        // user_property_changed is logged only when the properties actually differ from the stored
        // one.
        if (((RepositoryImpl) core).saveUserProperties(userProperties)) {
            // The change event has no parameters and zero for both numeric fields, and goes
            // through the same repository logging as logEvent.
            Event complete = new Event("abx", "user_property_changed", null, 0L, 0L);
            ((RepositoryImpl) core).logEvent(complete);
        }
    }

    @Override
    public void logEvent(Event event) {
        ((RepositoryImpl) core).logEvent(event);
    }

    /**
     * Every page is logged under the same event name and group by the repository.
     */
    @Override
    public void logSameEventWithPaging(String eventName, String group, List<JSONObject> pages) {
        ((RepositoryImpl) core).logPageEvents(eventName, group, pages);
    }

    /**
     * Starts the event buffer without a callback; flushAllEvents is the variant that reports
     * completion.
     */
    @Override
    public void flush() {
        ((RepositoryImpl) core).startEventBuffer();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The launch intent is processed before the daily-first-open timer is started, so a timer left over
        // from the previous pause is cancelled by handleLaunchIntent first.
        LocalStorage.runSafely(component::getSessionManager).ifPresent(sessionManager -> {
            handleLaunchIntent(activity, sessionManager);
        });
        // Does nothing if the cache's timer is still alive, so repeated resumes share one timer.
        LocalStorage.runSafely(component::getEventCache).ifPresent(AbxController::startDailyFirstOpenTimer);
    }

    /**
     * The connectivity check keeps PauseHandler from running offline; the buffer flush in onPause
     * does not depend on it.
     */
    private void flushEventsIfConnected(Context context) {
        if (ByteUtils.isNetworkConnected(context)) {
            new PauseHandler(core).run();
        }
    }

    /**
     * Handles an intent delivered directly, without an activity, via the lifecycle's handleIntent.
     */
    @Override
    public void deeplinkWithIntent(Intent intent) {
        try {
            ComponentProvider provider = component;
            SessionManager sessionManager = ((AbxControllerImpl) provider).sessionManager;
            AppLifecycle appLifecycle = ((AbxControllerImpl) provider).appLifecycle;
            // Same rule as deeplink, applied to an intent delivered to an activity that is
            // already running.
            if (ByteUtils.hasDeeplinkInIntent(intent, sessionManager.preferences)
                    && !sessionManager.flags.sessionStarted.get()) {
                return;
            }
            appLifecycle.handleIntent(intent);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * If no key-value store can be obtained, the item is dropped without error.
     */
    @Override
    public void putDataRegistry(ActionItem actionItem) {
        LocalStorage.runSafely(component::getKeyValueStore).ifPresent(store -> {
            store.put(actionItem);
        });
    }

    @Override
    public void fetchActionHistoryFromServer(String authCode, ActionHistoryIdType actionHistoryIdType, List<String> actionTypes,
            Completion<Result<List<ActionHistory>>> completion) {
        ((RepositoryImpl) core).syncActionHistories(authCode, actionHistoryIdType, actionTypes, completion);
    }

    @Override
    public void insertPushData(String pushData) {
        ((RepositoryImpl) core).saveNotificationAsync(pushData);
    }

    @Override
    public void getActionHistory(int offset, int limit, List<String> actionTypes,
            Completion<Result<List<ActionHistory>>> completion) {
        ((RepositoryImpl) core).queryActionHistoryPage(offset, limit, actionTypes, completion);
    }

    @Override
    public void getAllActionHistory(List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        ((RepositoryImpl) core).queryActionHistoryByTypes(actionTypes, completion);
    }

    @Override
    public void deleteActionHistory(String authCode, String historyId, long timestamp, Completion<Result<Empty>> completion) {
        ((RepositoryImpl) core).deleteActionHistory(authCode, historyId, timestamp, completion);
    }

    @Override
    public void deleteAllActionHistory(String authCode, ActionHistoryIdType actionHistoryIdType,
            Completion<Result<Empty>> completion) {
        ((RepositoryImpl) core).deleteAllActionHistory(authCode, actionHistoryIdType, completion);
    }

    /**
     * Reads synchronously on the caller's thread and calls the completion exactly once. A null DAO
     * gives an Error; otherwise the result is either the full list or the exception.
     */
    @Override
    public void getInAppMessages(Completion<Result<List<DfnInAppMessage>>> completion) {
        InAppMessageDao store = ((RepositoryImpl) core).inAppMessageDao;
        if (store == null) {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("InAppMessageDAO is null!"));
        } else {
            ArrayList result = new ArrayList<>();
            Object handled;
            Cursor cursor = null;
            try {
                // Queries every row with no filter or ordering, so the list order is whatever
                // SQLite returns.
                cursor = store.dbHelper.getReadableDatabase()
                        .query("InAppMessage",
                        new String[]{"CampaignId", "PortraitAvailable", "LandscapeAvailable", "TimezoneOffset",
                        "TimezoneType", "Type", "Layout", "html", "BgStyleBgColor", "BgStyleOverlayColor",
                        "ContentsText", "ContentsButtons", "DefaultCloseButtonColor", "DefaultCloseButtonBgColor",
                        "StickyBannerOption", "ScrollableImageOption", "StartDateTime", "EndDateTime", "ExternalAttr",
                        "ExtConfig"}, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
                    // Image data is looked up per campaign for both orientations. A missing map
                    // makes its bitmap, URL and downloaded flag null.
                    HashMap portraitData = store.getImageInfo(campaignId, "portrait");
                    HashMap landscapeData = store.getImageInfo(campaignId, "landscape");
                    // The click action comes only from the portrait image and is null when no
                    // portrait data exists.
                    String clickAction = portraitData != null ? (String) portraitData.get("clickAction") : null;
                    DfnInAppMessage message = new DfnInAppMessage(campaignId,
                            cursor.getString(cursor.getColumnIndex("Type")),
                            cursor.getString(cursor.getColumnIndex("Layout")),
                            portraitData == null ? null : (Bitmap) portraitData.get("imageBitmap"),
                            portraitData == null ? null : (String) portraitData.get("imageURL"),
                            portraitData == null ? null : (Boolean) portraitData.get("isDownLoaded"),
                            landscapeData == null ? null : (Bitmap) landscapeData.get("imageBitmap"),
                            landscapeData == null ? null : (String) landscapeData.get("imageURL"),
                            landscapeData == null ? null : (Boolean) landscapeData.get("isDownLoaded"), clickAction,
                            cursor.getString(cursor.getColumnIndex("BgStyleBgColor")),
                            cursor.getString(cursor.getColumnIndex("BgStyleOverlayColor")),
                            cursor.getString(cursor.getColumnIndex("ContentsText")),
                            cursor.getString(cursor.getColumnIndex("ContentsButtons")),
                            cursor.getString(cursor.getColumnIndex("DefaultCloseButtonColor")),
                            cursor.getString(cursor.getColumnIndex("DefaultCloseButtonBgColor")),
                            cursor.getString(cursor.getColumnIndex("StickyBannerOption")),
                            cursor.getString(cursor.getColumnIndex("ScrollableImageOption")),
                            cursor.getLong(cursor.getColumnIndex("StartDateTime")),
                            cursor.getLong(cursor.getColumnIndex("EndDateTime")),
                            CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("ExternalAttr"))),
                            CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("ExtConfig"))),
                            store.getTriggers(campaignId));
                    result.add(message);
                }
                // The cursor is closed on both the success and the failure path before the
                // completion is called.
                CommonUtils.close(cursor);
                handled = Success.of(result);
            } catch (Exception e) {
                CommonUtils.close(cursor);
                handled = io.selvedex.sdk.domain.model.Error.of(e);
            }
            ((Completion) completion).handle(handled);
        }
    }

    @Override
    public void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        try {
            // The message stays null when no in-app message is active, there is no activity or
            // component, or the DAO lookup throws. show is still called with that null and the
            // completion.
            InAppMessageManager manager = InAppMessageManager.SingletonHolder.instance;
            boolean available = manager.isInAppMessageActive();
            DfnInAppMessage message = null;
            if (available) {
                Activity activity = manager.getActivity();
                if (CommonUtils.isNull(activity)) {
                    AbxLog.d("activity is null", true);
                } else if (CommonUtils.isNull(manager.component)) {
                    AbxLog.d("factory is null", true);
                } else {
                    boolean portrait = manager.isPortrait(activity);
                    InAppMessageDao dao = manager.createStore(activity);
                    try {
                        message = dao.getInAppMessage(campaignId, portrait);
                    } catch (Exception e) {
                        AbxLog.w(e, true);
                    }
                }
            }
            // Only exceptions escaping the outer block reach the completion here as an Error;
            // otherwise show alone handles the completion.
            manager.show(message, completion, false);
        } catch (Exception e) {
            AbxLog.e("openInAppMessage() ", e, true);
            completion.handle(io.selvedex.sdk.domain.model.Error.of(e));
        }
    }

    /**
     * Builds an attribution request from the log id and the given preferences, and sends it
     * through a new ApiConnection. The AttributionCallbackAdapter wraps the repository and the
     * caller's callback to receive the response.
     */
    @Override
    public void getAttributionData(String logId, InAppMessageShower.ActionCallback callback,
            PreferenceStore preferences) {
        RepositoryImpl repository = (RepositoryImpl) core;
        ApiConnection apiCall = new ApiConnection<>(new AttributionCallbackAdapter(repository, callback), null);
        AttributionModel model = new AttributionModel(logId, preferences);
        // The request factory comes from the repository's component, so that component must be an
        // AbxControllerImpl.
        ApiRequest request = ((AbxControllerImpl) repository.component).getRequestFactory().withBody(model);
        apiCall.execute(request, true);
    }
}
