/*
 * Drives the session lifecycle by building start_session and end_session events and handing each
 * to every registered observer. startSession refuses to run while flags.sessionStarted is set and
 * only endSession clears it, so starts and ends alternate. scheduleSessionEnd builds the end event
 * at once but delivers it through endSession after a 60-second timer, which cancelSessionEndTimer
 * or a later schedule call cancels. Session ids, times and the end-sent flag are written to
 * preferences when they change and read back in the constructor, so a new instance starts from the
 * last stored values. Starting also resets per-session in-app message caps and may request a
 * device identifier.
 */
package io.selvedex.sdk.session;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.FlagHolder;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.b.SdkEnvironment;
import io.selvedex.sdk.builder.CommonDataBuilder;
import io.selvedex.sdk.data.UserPropertyManager;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.CommonData;
import io.selvedex.sdk.domain.model.DeviceInfoRequest;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.engine.DeeplinkValidator;
import io.selvedex.sdk.engine.ResultNotifier;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.messaging.InAppMessageShower;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.config2.ActionRelay;
import io.selvedex.sdk.repository.DfnIdCallback;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.repository.RepositoryImpl;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDao;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SessionManager {
    public PreferenceStore preferences;
    public SdkEnvironment environment;
    public ActionRelay repository;
    public DeeplinkValidator deeplinkValidator;
    public UserPropertyManager userPropertyManager;
    public FlagHolder flags;
    /**
     * Starts empty; events reach only observers added to this list from outside.
     */
    public List<IObserver<Event>> observers;
    /**
     * Null when no end_session is pending: cleared on cancel and when the timer fires.
     */
    public Timer sessionTimer;
    public TimerTask sessionTimerTask;


    public String lastCreatedSessionId;
    public String lastEndSessionId;
    public long lastSessionCreatedTime;
    public long lastSessionEndTime;
    public boolean isEndSessionSentLast;

    public SessionManager(final PreferenceStore preferences, SdkEnvironment environment,
                          ActionRelay repository,
                          DeeplinkValidator deeplinkValidator,
                          UserPropertyManager userPropertyManager,
                          FlagHolder flags,
                          S3ConfigHandler settings) {
        this.preferences = preferences;
        this.environment = environment;
        this.repository = repository;
        this.deeplinkValidator = deeplinkValidator;
        this.userPropertyManager = userPropertyManager;
        this.flags = flags;
        observers = new ArrayList<>();

        this.lastCreatedSessionId = preferences.getString(PreferenceKey.STRING_LAST_CREATED_SESSION_ID, null);
        this.lastEndSessionId = preferences.getString(PreferenceKey.STRING_LAST_END_SESSION_ID, null);
        this.lastSessionCreatedTime = preferences.getLong(PreferenceKey.LONG_LAST_SESSION_CREATED_TIME, 0L);
        this.lastSessionEndTime = preferences.getLong(PreferenceKey.LONG_LAST_SESSION_END_TIME, 0L);
        this.isEndSessionSentLast = preferences.getBoolean(PreferenceKey.BOOLEAN_IS_END_SESSION_SENT_LAST, false);
    }
	
    public final Event startSession(String openType, Map<String, Object> properties) {
        // Only one session can be open at a time. The call returns null instead of an event while
        // flags.sessionStarted is set.
        if (flags.sessionStarted.get())
            return null;
        // A fresh id per session; endSession later copies it into lastEndSessionId, linking the
        // end to this start.
        setLastCreatedSessionId(CommonUtils.randomUUIDWithCurrentTime());
        // scheduleSessionEnd subtracts this from the end time to get the session length.
        lastSessionCreatedTime = System.currentTimeMillis();
        preferences.put(new ActionItem(PreferenceKey.LONG_LAST_SESSION_CREATED_TIME, Long.valueOf(lastSessionCreatedTime), 5,
                SessionManager.class.getName(), true));

        // Clears the per-session in-app message counters before fetchInAppMessage below runs.
        resetFrequencyCapPerSessionQuery();

        InAppMessageShower.fetchInAppMessage(new Completion() {
            @Override
            public void handle(Object value) {
                Result result = (Result) value;
                AbxLog.d("SessionAutoEventGenerator fetchInAppMessage completed: " + result, true);
                // The fetch result is only logged and forwarded to ResultNotifier; it does not
                // change the returned event.
                ResultNotifier.Holder.INSTANCE.dispatch(result);
            }
        });

        String dfnId = preferences.getString(PreferenceKey.STRING_DFN_ID, null);
        // With no stored dfn id, a device-info request is sent whose response goes to
        // DfnIdCallback. The casts require repository to be a RepositoryImpl and its component an
        // AbxControllerImpl, otherwise they throw ClassCastException.
        if (CommonUtils.isNullOrEmpty(dfnId)) {
            RepositoryImpl repositoryImpl = (RepositoryImpl) this.repository;
            ApiConnection callback = new ApiConnection<>(new DfnIdCallback(repositoryImpl), repositoryImpl.preferences);
            CommonData commonData = new CommonDataBuilder(repositoryImpl.preferences, repositoryImpl.context, repositoryImpl.dynamicDeviceInfo).build();
            DeviceInfoRequest request = new DeviceInfoRequest(commonData.identity, commonData.deviceInfo,
                    CommonUtils.getCurrentUTCInDBFormat());
            callback.execute(((AbxControllerImpl) repositoryImpl.component).getRequestFactory().withBody(request), false);
        }
        ((RepositoryImpl) this.repository).startTvAttributionBeacon(dfnId);


        // A non-null caller map is changed in place: abx:open_type is added to it.
        if(null == properties)
            properties = new HashMap<String, Object>();
        properties.put("abx:open_type", openType);
        // The duration argument is the gap since the previous end in milliseconds, or 0 if no end
        // was ever recorded. Example: last end at 1,000,000, now 1,030,000, gives 30,000.
        Event event = new Event("abx", "start_session",
            CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX),
            lastSessionEndTime == 0L ? 0L : System.currentTimeMillis() - lastSessionEndTime, 0L);

        // openType must be non-null here. first_open and deeplink_open each record this event id
        // under their own key and as the last open id; other open types record neither.
        if(openType.equals("first_open")) {
            preferences.put(new ActionItem(PreferenceKey.STRING_LAST_FIRSTOPEN_ID, event.eventId, 5,
                    SessionManager.class.getName(), true));
            preferences.put(new ActionItem(PreferenceKey.STRING_LAST_OPEN_ID, event.eventId, 5,
                    SessionManager.class.getName(), true));
        } else if(openType.equals("deeplink_open")) {
            preferences.put(new ActionItem(PreferenceKey.STRING_LAST_DEEPLINK_ID, event.eventId, 5,
                    SessionManager.class.getName(), true));
            preferences.put(new ActionItem(PreferenceKey.STRING_LAST_OPEN_ID, event.eventId, 5,
                    SessionManager.class.getName(), true));
        }
        // The per-session order counter restarts at 0 for every new session.
        preferences.put(new ActionItem(PreferenceKey.LONG_SESSION_ORDER_NO, Long.valueOf(0L), 5,
                SessionManager.class.getName(), true));

        // Observers run before the flag is set, so if one throws, sessionStarted stays false and
        // the next startSession is not blocked.
        for (IObserver<Event> observer : observers) {
            observer.update(event);
        }

        flags.sessionStarted.set(true);
        // Clearing the end-sent flag lets the next endSession go through.
        isEndSessionSentLast = false;
        preferences.put(new ActionItem(PreferenceKey.BOOLEAN_IS_END_SESSION_SENT_LAST, Boolean.FALSE, 5,
                SessionManager.class.getName(), true));
        return event;
    }


    /**
     * The end event's id, timestamp and duration are fixed at this call, not when the timer fires.
     * Example: created at 10,000, scheduled at 70,000, gives a duration of 60,000 even though
     * delivery comes a minute later.
     */
    public void scheduleSessionEnd() {
        // Drops any end already pending, so at most one end_session waits at a time.
        cancelSessionEndTimer();

        long endTime = System.currentTimeMillis();
        // Stored at once, so the next startSession measures its gap from this moment even if the
        // timer is later cancelled.
        setLastSessionEndTime(endTime);
        String eventId = CommonUtils.randomUUIDWithCurrentTime(endTime);
        String timestamp = CommonUtils.getCurrentUTCInDBFormat(endTime);
        final Event event = new Event(eventId, null, "abx", "end_session", null, 0L, lastSessionEndTime - lastSessionCreatedTime, timestamp);

        sessionTimer = new Timer();
        synchronized (sessionTimer) {
            sessionTimerTask = new TimerTask() {
                @Override
                public void run() {
                    AbxLog.w("SessionAutoEventTimer is completed", true);
                    sessionTimer = null;
                    endSession(event);
                }
            };
            // 60000 ms, that is 60 seconds, before the end is delivered.
            sessionTimer.schedule(sessionTimerTask, 60000L);
        }
    }


    /**
     * Discards the end event built by scheduleSessionEnd; endSession is not called, so
     * sessionStarted stays set.
     */
    public void cancelSessionEndTimer() {
        AbxLog.w("SessionAutoEventTimer is cancelled", true);
        CommonUtils.cancelTimerTask(sessionTimerTask);
        sessionTimerTask = null;
        CommonUtils.cancelTimer(sessionTimer);
        sessionTimer = null;
    }

    /**
     * Each setter updates the field and its stored copy together, so the constructor restores the
     * latest value.
     */
    public final void setLastCreatedSessionId(String lastCreatedSessionId) {
        this.lastCreatedSessionId = lastCreatedSessionId;
        preferences.put(new ActionItem(PreferenceKey.STRING_LAST_CREATED_SESSION_ID, lastCreatedSessionId, 5,
                SessionManager.class.getName(), true));
    }

    public final void setLastSessionEndTime(long lastSessionEndTime) {
        this.lastSessionEndTime = lastSessionEndTime;
        preferences.put(new ActionItem(PreferenceKey.LONG_LAST_SESSION_END_TIME, Long.valueOf(lastSessionEndTime), 5,
                SessionManager.class.getName(), true));
    }


    public final void setLastEndSessionId(String lastEndSessionId) {
        this.lastEndSessionId = lastEndSessionId;
        preferences.put(new ActionItem(PreferenceKey.STRING_LAST_END_SESSION_ID, lastEndSessionId, 5,
                SessionManager.class.getName(), true));
    }


    /**
     * Sends the end event at most once per started session: isEndSessionSentLast blocks repeats
     * until startSession clears it. Clearing sessionStarted afterwards is what lets the next
     * startSession proceed.
     */
    public final void endSession(Event event) {
        if (isEndSessionSentLast) {
            return;
        }
        setLastEndSessionId(lastCreatedSessionId);

        for (IObserver<Event> observer : observers) {
            observer.update(event);
        }

        flags.sessionStarted.set(false);
        isEndSessionSentLast = true;
        preferences.put(new ActionItem(PreferenceKey.BOOLEAN_IS_END_SESSION_SENT_LAST, Boolean.TRUE, 5,
                SessionManager.class.getName(), true));
    }


    /**
     * True only for the remote or local push-open action; a null activity, null intent or empty
     * action gives false.
     */
    public final boolean isPushOpenIntent(Activity activity) {
        if (null == activity) {
            AbxLog.i("activity is null", true);
            return false;
        }

        Intent pushIntent = activity.getIntent();
        if (null == pushIntent) {
            AbxLog.i("intent is null", true);
            return false;
        }

        String intentAction = pushIntent.getAction();
        if (CommonUtils.isNullOrEmpty(intentAction)) {
            AbxLog.i("intent action is null", true);
            return false;
        }

        if ("com.igaworks.v2.core.pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED".equals(intentAction)) {
            return true;
        } else if ("com.igaworks.v2.core.pushServiceImplement.LOCAL_PUSH_OPEN_CLICKED".equals(intentAction)) {
            return true;
        }

        return false;
    }

    /**
     * Unlike isPushOpenIntent this does no null checks, so activity and its intent must be
     * non-null. Only the remote push action counts, and params must be non-empty.
     */
    public final boolean isRemotePushOpenWithData(Activity activity, Map<String, Object> params) {
        Intent pushIntent = activity.getIntent();
        String intentAction = pushIntent.getAction();
        return "com.igaworks.v2.core.pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED".equals(intentAction)
                && !CommonUtils.isNullOrEmpty(params);
    }

    /**
     * Sets CurrentFrequencyCapPerSession to 0 on every row of CurrentFrequency, since no where
     * clause is given. Exceptions are logged and swallowed so startSession continues.
     */
    private void resetFrequencyCapPerSessionQuery() {
        InAppMessageDao inAppMessageDAO;
        inAppMessageDAO = ((RepositoryImpl) this.repository).inAppMessageDao;

        if (inAppMessageDAO == null) {
            AbxLog.w("inAppMessageDAO is null", false);
            return;
        }
        try {
            SQLiteDatabase database = inAppMessageDAO.dbHelper.getWritableDatabase();
            ContentValues messageContentValues = new ContentValues();
            // 0: reset
            messageContentValues.put("CurrentFrequencyCapPerSession", 0);

            int ret = database.update("CurrentFrequency", messageContentValues, null, null);
            if (ret == -1) {
                AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession Fail!", true);
            } else {
                AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession SUCCESS", true);
            }
        } catch (Exception ex) {
            AbxLog.w(ex, true);
        }
    }
}
