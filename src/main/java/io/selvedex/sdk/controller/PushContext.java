/*
 * Connects an Android SDK's push, in-app message, lifecycle and user-property features to a
 * controller and an SdkController core, and exposes them through one object. The constructor runs
 * in a fixed order: it sets server endpoints, picks the controller, fills the core's fields,
 * builds NotificationSettings from the controller's data registry, registers with the
 * PushController singleton, and finally initializes the core and requests the install referrer.
 * Most public methods read or write preferences through the controller's data registry, and many
 * first check isSdkPaused. Events and deferred work go to the core through logEvent or submit. FCM
 * messages are rebroadcast to AbxPushReceiver, while local pushes are stored in the push database
 * and scheduled with AlarmManager to ClientPushReceiver.
 */
package io.selvedex.sdk.controller;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;

import com.google.firebase.messaging.RemoteMessage;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.CompatConstants;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.InAppCloseReason;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SessionInfo;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.engine.ComponentProvider.ComponentLookupException;
import io.selvedex.sdk.engine.EventMarker;
import io.selvedex.sdk.engine.LocalStorage;
import io.selvedex.sdk.engine.LogWriter;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.push.NotificationSettings;
import io.selvedex.sdk.push.PushController;
import io.selvedex.sdk.push.PushDatabase;
import io.selvedex.sdk.push.data.PushEvent;
import io.selvedex.sdk.util.ByteUtils;

import io.selvedex.sdk.messaging.InAppMessageShower;
import io.selvedex.sdk.push.AbxPushReceiver;
import io.selvedex.sdk.push.ClientPushReceiver;
import io.selvedex.sdk.push2.PushPayloadUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object is built once per controller. Later calls reach the core, controller and registry
 * only through the fields below, and many of those calls cast them to their concrete types.
 */
public class PushContext {

    /**
     * The application context most recently seen. It is replaced by onMessageReceived2, onResume
     * and onPause (when an activity is given).
     */
    public Context context = null;
    /**
     * Cast to AbxControllerImpl wherever it is used, so any controller stored here must be of that
     * type.
     */
    public io.selvedex.sdk.engine.ComponentProvider controller = null;
    /**
     * Always created as an SdkController, which is why the code can cast it to SdkController
     * throughout.
     */
    public SdkComponentProvider core = new SdkController();
    public PushController registry = null;
    public NotificationSettings notificationSettings = null;

    /**
     * A non-null controllerApi is still cast to AbxControllerImpl on the next line, so callers
     * must pass that type or null. Endpoints are written to the ApiEndpoints statics first, so the
     * controller and core start with the selected server mode's URLs.
     */
    public PushContext(Context context, String abxKey, String appKey, io.selvedex.sdk.engine.ComponentProvider controllerApi) throws ComponentLookupException {
        this.context = context;
        configureServerEndpoints(this.context);
        this.controller = (controllerApi == null) ? new AbxControllerImpl() : controllerApi;
        ((AbxControllerImpl)controller).initialize(context, this, core);

        initialize(this.controller);
        this.registry = PushController.getInstance();
        // NotificationSettings needs the controller's data registry, so it is built only after
        // the controller is initialized.
        this.notificationSettings = new NotificationSettings(this, getDataRegistry());
        this.registry.setPushContext(this);

        ((SdkController) core).initialize(context, abxKey, appKey);
        ((SdkController) core).requestInstallReferrer();
    }

    /**
     * Wires the core to the controller. It takes the controller's logger or falls back to a
     * LogWriter, and creates a fresh single-thread executor and three empty queues. Calling it
     * again replaces the executor and queues, and any work still in the old ones is left behind.
     * It then copies the data registry and action relay and sets the core's state to
     * InitializingState.
     */
    public final void initialize(io.selvedex.sdk.engine.ComponentProvider controller) {
        SdkController module = (SdkController) core;
        module.controller = controller;

        EventMarker logger;
        try {
            logger = ((AbxControllerImpl) controller).logger;
        } catch (Exception e) {
            // Reached when the controller is not an AbxControllerImpl or is null, so the core
            // still gets a usable logger.
            logger = new LogWriter();
        }
        module.logger = logger;
        module.executor = Executors.newSingleThreadExecutor();
        module.onResumeQueue = new ConcurrentLinkedQueue<>();
        module.etcQueue = new ConcurrentLinkedQueue<>();
        module.retryQueue = new ConcurrentLinkedQueue<>();

        try {
            // If any step in this block throws, the steps after it are skipped and the SDK is
            // disabled. For example, a failed cast here leaves actionRelay and abxContext unset.
            module.dataRegistry = ((AbxControllerImpl) module.controller).dataRegistry;
            module.registerDataListeners();
            module.actionRelay = ((AbxControllerImpl) controller).actionRelay;
            module.abxContext = new InitializingState(module.controller, module.actionRelay);
        } catch (Exception e) {
            AbxLog.d(e.toString(), true);
            module.disableSdk("Cannot start controller.");
        }
    }

    /**
     * Nothing is displayed here. The FCM data map is copied into Bundle extras and sent as an
     * explicit broadcast to AbxPushReceiver with the FCM receive action, so the receiver handles
     * display.
     */
    public void onMessageReceived2(Context context, RemoteMessage remoteMessage) {
        this.context = context;
        AbxLog.i("onMessageReceived() from: " + remoteMessage.getFrom() + " priority: " + remoteMessage.getPriority()
                + " original_priority: " + remoteMessage.getOriginalPriority(), true);
        Intent intent = new Intent(context, AbxPushReceiver.class);
        intent.setAction("com.google.android.fcm.intent.RECEIVE");
        intent.putExtras(CommonUtils.convertToBundle(remoteMessage.getData()));
        context.sendBroadcast(intent);
    }

    /**
     * Starts at 0, so the first onResume is never treated as a recent call.
     */
    public long lastResumeTime;
    /**
     * Runs the duplicate check, attaches the activity to the in-app message manager, and shows
     * again a message that was on screen when the app paused. It then forwards the resume to the
     * core.
     */
    public void onResume(Activity activity) {
        this.context = activity.getApplicationContext();

        // prevent duplicate call
        // ignore calls within 10ms of the previous onResume
        if(isRecentCall(lastResumeTime)) {
            AbxLog.w("duplicate call prevented: onResume", true);
            return;
        }
        // The timestamp is stored only for calls that are accepted, so the 10 ms window is
        // anchored at the last accepted call. For example, an accept at 1000 means a call at 1005
        // is rejected and a call at 1012 is accepted.
        lastResumeTime = System.currentTimeMillis();

        InAppMessageManager.SingletonHolder.instance.setActivity(activity);
        final DfnInAppMessage shownMessage = CommonUtils.isNull(InAppMessageManager.SingletonHolder.instance.shownMessage)
                ? null : InAppMessageManager.SingletonHolder.instance.shownMessage.get();
        // The held message is shown once and then the reference is cleared and nulled, so a later
        // resume does not show it again.
        if (CommonUtils.notNull(shownMessage)) {
            InAppMessageManager.SingletonHolder.instance.show(shownMessage, null, true);
            // Checked again before clearing so that a field that is now null is never
            // dereferenced.
            if (CommonUtils.notNull(InAppMessageManager.SingletonHolder.instance.shownMessage)) {
                InAppMessageManager.SingletonHolder.instance.shownMessage.clear();
                InAppMessageManager.SingletonHolder.instance.shownMessage = null;
            }
        }

        ((SdkController) core).onResume(activity);
    }

    /**
     * Retrieve current push alarm is enabled.
     *
     * @return boolean true if push enable, false otherwise
     */
    public boolean isPushEnabled() {
        // Returns false rather than throwing when the core or its registry is missing. A key that
        // was never stored also reads as disabled.
        if (core == null) {
            return false;
        }

        try {
            return ((SdkController) core).dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE, false);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
        }
        return false;
    }

    /**
     * Whether its is first visit of app
     *
     * @return boolean true if first visit, false opposite
     */
    public boolean isFirstOpen() {
        if (core == null) {
            return false;
        }

        try {
            // First open means no last-first-open id has been stored. On a registry error the
            // method returns false, so a broken registry reports that this is not the first open.
            return ((SdkController) core).dataRegistry.getString(PreferenceKey.STRING_LAST_FIRSTOPEN_ID, null) == null;
        } catch (Exception e) {
            AbxLog.w("getDataRegistry is called before controller.startcontroller.", e, true);
        }
        return false;
    }

    /**
     * 현재 푸시를 보여줘도 되는지 조건 확인 (SDK 상태, 데이터 레지스트리 푸시 설정, OS 푸시, DND 설정)
     */
    public boolean canShowPush() {

        //SDK 상태 확인 (일시정지, 중지, GDPR)
        if (isSdkPaused()) {
            AbxLog.w("Push service is not available : due to SDK status (pause / stop / gdpr)", true);
            return false;
        }

        //ABX 푸시 설정
        if (!isPushEnabled()) {
            AbxLog.w("Push service is not available : push enable = false", true);
            return false;
        }

        //OS 푸시 설정
        if (!isPushEnabledOs()) {
            AbxLog.w("Push service is not available : os push enable = false", true);
            return false;
        }

        //DND 시간 설정
        if (isDoNotDisturbNow()) {
            AbxLog.w("it's DoNotDisturb time. push won't be shown.", true);
            return false;
        }

        return true;
    }

    /**
     * Returns true only when DND is enabled and the current time falls inside the stored range.
     * The range is an 8-character HHmmHHmm string: for example, "22000700" means 22:00 to 07:00. A
     * shorter or non-numeric string throws while parsing, is logged, and is treated as not DND.
     */
    public boolean isDoNotDisturbNow() {
        if (core == null) {
            return false;
        }

        if (((SdkController) core).dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_DO_NOT_DISTURB_ENABLE, false) == false) {
            return false;
        } else {

            String dndTime = ((SdkController) core).dataRegistry.getString(PreferenceKey.STRING_DO_NOT_DISTURB_TIME_RANGE, null);
            if (CommonUtils.isNullOrEmpty(dndTime)) {
                return false;
            }

            try {
                int dndStartHour = Integer.parseInt(dndTime.substring(0, 2));
                int dndStartMin = Integer.parseInt(dndTime.substring(2, 4));
                // Only the hour and minute are set, so the day, seconds and milliseconds of both
                // bounds come from the current moment.
                Date dndStartTime = new Date();
                dndStartTime.setHours(dndStartHour);
                dndStartTime.setMinutes(dndStartMin);

                int dndEndHour = Integer.parseInt(dndTime.substring(4, 6));
                int dndEndMin = Integer.parseInt(dndTime.substring(6, 8));
                Date dndEndTime = new Date();
                dndEndTime.setHours(dndEndHour);
                dndEndTime.setMinutes(dndEndMin);


                // The bounds are fresh Date objects, so the way isWithinTimeRange changes its
                // arguments does not reach stored state.
                return isWithinTimeRange(new Date(), dndStartTime, dndEndTime);
            } catch (Exception e) {
                AbxLog.w(e, true);
            }
        }

        return false;
    }

    /**
     * Whether the SDK is paused, stopped or disabled by GDPR.
     */
    public boolean isSdkPaused() {
        // Passes the registry to ByteUtils.handleSdkDisabled with an empty callback. If that
        // throws, the error is logged and false is returned, so callers proceed as if the SDK were
        // active.
        try {
            final PreferenceStore dataStore = ((SdkController)core).dataRegistry;
            return ByteUtils.handleSdkDisabled(dataStore, () -> {});
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
        return false;
    }

    /**
     * Stores priority and visibility as Long values under the push DB keys. A failure is only
     * logged, and nothing is reported back to the caller.
     */
    public void setPushDbProperties(int priority, int visibility) {
        try {

            getDataRegistry().put(new ActionItem(PreferenceKey.LONG_PUSH_DB_PRIORITY, Long.valueOf(priority), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            getDataRegistry().put(new ActionItem(PreferenceKey.LONG_PUSH_DB_VISIBILITY, Long.valueOf(visibility), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }

    /**
     * 현재 Push 스케줄 리스트 return
     */
    public List<PushEvent> getScheduledNotifications() {

        // Converts each queued entry into a PushEvent. An entry that lacks eventId or
        // notification_time is skipped without any log. The list is empty when the SDK is paused
        // or the queue cannot be read.
        List<PushEvent> pushEventList = new ArrayList<PushEvent>();

        JSONArray jsonArray = getNotificationQueue();

        for (int i = 0; i < jsonArray.length(); i++) {

            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int eventId = 0;
                long scheduledAt = 0L;

                eventId = jsonObject.getInt("eventId");
                scheduledAt = jsonObject.getLong("notification_time");

                pushEventList.add(new PushEvent(eventId, scheduledAt));


            } catch (JSONException ignored) {
            }
        }

        return pushEventList;
    }

    /**
     * Returns an empty array while the SDK is paused or when reading from the push database
     * throws, so callers can iterate over the result without a null check.
     */
    public JSONArray getNotificationQueue() {

        JSONArray jsonArray = null;

        try {
            if (isSdkPaused()) {
                jsonArray = new JSONArray();
            } else {
                jsonArray = ((PushDatabase) notificationSettings.dao).getPushEvents();
            }


        } catch (Exception e) {
            AbxLog.e(e, true);
            jsonArray = new JSONArray();
        }

        return jsonArray;

    }

    /**
     * Does nothing while paused or when the value is unchanged. For example, with false stored,
     * passing true writes true and logs one set_push event, and passing true again does nothing.
     * The event is logged only after the write succeeds.
     */
    public void setPushEnabled(boolean pushEnable) {

        if (isSdkPaused()) {
            return;
        }

        if (isPushEnabled() != pushEnable) {

            try {
                getDataRegistry().put(new ActionItem(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE, pushEnable, 5
                        , PUSH_CONTROLLER_PACKAGE, true));
            } catch (Exception e) {
                AbxLog.w("getDataRegistry is called before controller.startcontroller", e, true);
                return;
            }

            ((SdkController) core).logEvent(new Event("abx", "set_push", null, 0L, 0L));

        }
    }

    /**
     * Retrieve current OS push alarm is enabled.
     *
     * @return boolean true if push enable, false otherwise
     */
    public boolean isPushEnabledOs() {
        if (core == null) {
            return false;
        }

        try {
            return ((SdkController) core).dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE_OS, false);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
        }
        return false;
    }

    /**
     * Changes end and current in place, by whole days. Both bounds are exclusive because after and
     * before are strict.
     */
    public boolean isWithinTimeRange(final Date current, final Date start, final Date end) {
        // Add 1 day to end date to account for the time period from the start time until midnight
        if (end.before(start)) {
            end.setDate(end.getDate() + 1);
        }

        // Add 1 day to current date to account for the present time until midnight
        if (current.before(start)) {
            if (end.getDate() != start.getDate()) {
                current.setDate(current.getDate() + 1);
            }
        }

        // check if the current time is between start and end
        return current.after(start) && current.before(end);
    }

    /*
     * check whether push message is duplicate or not.
     */
    public boolean checkDuplicateNotification(int abxNotificationId) {
        // Keeps every id it has seen as a JSON array string and appends the new id on each call,
        // duplicates included. For example, with "[5,7]" stored, id 7 returns true and stores
        // "[5,7,7]". An id of 0 never counts as a duplicate. Stored JSON that cannot be parsed
        // returns false and saves nothing.
        if (core == null) {
            return false;
        }

        boolean isDuplicated = false;
        JSONArray jNotificationIds = new JSONArray();
        String strNotificationIds = null;

        try {
            strNotificationIds = ((SdkController) core).dataRegistry.getString(PreferenceKey.STRING_ABX_NOTIFICATION_ID, null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
        }

        if (CommonUtils.isNullOrEmpty(strNotificationIds)) {
            // With nothing stored, the first id is saved as a one-element array and is never a
            // duplicate.
            saveNotificationId(jNotificationIds, abxNotificationId);
            return false;
        }

        try {
            jNotificationIds = new JSONArray(strNotificationIds);
            for (int i = 0; i < jNotificationIds.length(); i++) {
                int notificationId = jNotificationIds.getInt(i);
                // The loop does not stop at the first match, so each matching entry logs its own
                // warning.
                if (notificationId != 0 && notificationId == abxNotificationId) {
                    isDuplicated = true;
                    AbxLog.w("duplicate notification: " + abxNotificationId, true);
                }
            }
        } catch (JSONException e) {
            AbxLog.w("Invalid json array", e, true);
            return isDuplicated;
        }

        saveNotificationId(jNotificationIds, abxNotificationId);
        return isDuplicated;
    }

    /**
     * Appends to the array the caller passed in and then writes the whole array back as a single
     * string, replacing the previous value.
     */
    public final void saveNotificationId(JSONArray jNotificationIds, int abxNotificationId) {
        jNotificationIds.put(abxNotificationId);
        getDataRegistry().put(new ActionItem(PreferenceKey.STRING_ABX_NOTIFICATION_ID, jNotificationIds.toString()
                , 5, PUSH_CONTROLLER_PACKAGE, true));
    }

    /**
     * Each call stores a new random id along with the coordinates, using three separate writes.
     */
    public void setLocation(double latitude, double longitude) {

        getDataRegistry().put(new ActionItem(PreferenceKey.STRING_LOCATION_LWID, UUID.randomUUID().toString(), 5,
                "com.igaworks.v2.core.SelveDexRm", true));

        getDataRegistry().put(new ActionItem(PreferenceKey.DOUBLE_LOCATION_LAT, latitude, 5,
                "com.igaworks.v2.core.SelveDexRm", true));

        getDataRegistry().put(new ActionItem(PreferenceKey.DOUBLE_LOCATION_LNG, longitude, 5,
                "com.igaworks.v2.core.SelveDexRm", true));

    }

    /**
     * Returns without scheduling while paused or when properties are null. Otherwise it reserves a
     * push tagged BIG_TEXT_STYLE and puts the properties JSON in the bigPushProperties extra.
     */
    public void applyBigTextStyle(Context context, io.selvedex.sdk.push.data.BigTextNotification bigTextPushProperties, boolean bUseSoundVibrate) {

        if (isSdkPaused()) {
            return;
        }

        if (bigTextPushProperties == null) {
            AbxLog.d("bigTextPushProperties are null!", false);
            return;
        }
        reservePush(context, "BIG_TEXT_STYLE", "bigPushProperties", bigTextPushProperties.toJSONObject(),
                bigTextPushProperties.getEventId(), bigTextPushProperties.getSecond(),
                bigTextPushProperties.getTitle(), bigTextPushProperties.getContentText());

    }

    /**
     * Same flow as the big-text variant, but with the BIG_PICTURE_STYLE tag and the
     * bigPictureProperties extra key.
     */
    public void applyBigPictureStyle(Context context, io.selvedex.sdk.push.data.BigPictureProperties bigPicturePushProperties, boolean bUseSoundVibrate) {

        if (isSdkPaused()) {
            return;
        }

        if (bigPicturePushProperties == null) {
            AbxLog.d("bigPicturePushProperties are null!", false);
            return;
        }
        reservePush(context, "BIG_PICTURE_STYLE", "bigPictureProperties", bigPicturePushProperties.toJSONObject(),
                bigPicturePushProperties.getEventId(), bigPicturePushProperties.getSecond(),
                bigPicturePushProperties.getTitle(), bigPicturePushProperties.getContentText());
    }

    /**
     * Reserves a local push second seconds from now: stores it in push_store (replacing a push of
     * the same event id) and sets its alarm to ClientPushReceiver, under the PendingIntent
     * ReservedPushCanceller cancels (request code = eventId).
     */
    public final void reservePush(Context context, String style, String propertiesKey, JSONObject properties,
                                  int eventId, long second, String title, String content) {
        // The delay is in seconds: second = 60 gives a trigger time of now + 60000 ms.
        long triggerAtMillis = System.currentTimeMillis() + second * 1000L;
        Intent intent = new Intent(CompatConstants.PUSH_LOCAL_MESSAGE_RECEIVE);
        intent.setClass(context, ClientPushReceiver.class);
        intent.putExtra("style", style);
        intent.putExtra(propertiesKey, properties.toString());
        // Extras are not part of a PendingIntent's identity, but the request code is. So two
        // different event ids give separate alarms, while reserving the same event id again refers
        // to the same PendingIntent.
        PendingIntent operation = PendingIntent.getBroadcast(context, eventId, intent, PushPayloadUtils.getPendingIntentFlags(context));

        notificationSettings.deletePushEvent(eventId);
        ((PushDatabase) notificationSettings.dao).insertPushEvent(eventId, triggerAtMillis, title, content);
        PushPayloadUtils.setAlarm(context, AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }

    /**
     * Maps the enum to a Color constant, with white as the default. A null color makes the switch
     * throw; that is logged, and setLight is not called.
     */
    public void setNotificationLight(String channelId, String channelName, InAppMessageShower.NotificationLightColor notificationLightColor) {
        try {
            int color = Color.WHITE;
            switch (notificationLightColor) {
                case WHITE:
                    color = Color.WHITE;
                    break;
                case RED:
                    color = Color.RED;
                    break;
                case BLACK:
                    color = Color.BLACK;
                    break;
                case BLUE:
                    color = Color.BLUE;
                    break;
                case GREEN:
                    color = Color.GREEN;
                    break;
                case YELLOW:
                    color = Color.YELLOW;
                    break;
            }

            notificationSettings.setLight(channelId, channelName, color);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * Payload values go through parseValueWithDataType with PREFIX before becoming the event's
     * parameter map. The resumed flag it reads is cleared synchronously in onPause.
     */
    public void trackOpenPush(JSONObject pushPayload) {
        // The open_push event is sent only while the app is resumed; otherwise the payload is
        // dropped.
        if (((AbxControllerImpl) controller).appState.resumed.get()) {
            ((SdkController) core).logEvent(new Event("abx", "open_push",
                    CommonUtils.getMapFromJSONObject(CommonUtils.parseValueWithDataType(pushPayload, CommonUtils.FixType.PREFIX)),
                    0L, 0L));
        }
    }

    /**
     * The window is 10 ms. For example, last = 1000 and now = 1009 counts as recent, and now =
     * 1010 does not. A clock set backwards gives a negative difference, which also counts as
     * recent.
     */
    public final boolean isRecentCall(long anyTimeMillis) {
        long MINIMUM_CALL_INTERVAL_MILLISECOND = 10L;
        return System.currentTimeMillis() - anyTimeMillis < MINIMUM_CALL_INTERVAL_MILLISECOND;
    }

    /**
     * Starts at 0, so the first onPause is never rejected.
     */
    public long lastPauseTime;
    /**
     * A null activity is accepted; the stored context is then left as it was, and null is passed
     * to the core.
     */
    public void onPause(Activity activity) {
        if (activity != null) {
            this.context = activity.getApplicationContext();
        }

        // prevent duplicate call
        // ignore calls within 10ms of the previous onPause
        if(isRecentCall(lastPauseTime)) {
            AbxLog.w("duplicate call prevented: onPause", true);
            return;
        }
        lastPauseTime = System.currentTimeMillis();

        // Closes the in-app message with ON_PAUSE and detaches the activity before the core is
        // notified.
        InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.ON_PAUSE);
        InAppMessageManager.SingletonHolder.instance.setActivity(null);

        SdkController sdk = (SdkController) core;
        ((AbxControllerImpl)sdk.controller).appState.resumed.set(false);
        sdk.submit(SdkController.Action.ON_PAUSE, activity);
    }

    /**
     * Stores the token and logs a set_push event only when the token is non-empty and differs from
     * the stored one. If the stored value cannot be read, fcmRegId stays empty and the token is
     * treated as new.
     */
    public void setRegistrationId(String registrationId) {

        if (isSdkPaused()) {
            return;
        }

        if (CommonUtils.isNullOrEmpty(registrationId)) {
            AbxLog.w("RegistrationId is null", true);
            return;
        } else {

            // An empty string here and a null from the registry both mean that no token is stored.
            String fcmRegId = "";

            if (core != null) {
                try {
                    fcmRegId = ((SdkController) core).dataRegistry.getString(PreferenceKey.STRING_REGISTRATION_ID, null);
                } catch (Exception e) {
                    AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
                }
            }

            if (!CommonUtils.isNullOrEmpty(fcmRegId) && fcmRegId.equals(registrationId)) {
                return;
            }

            try {
                getDataRegistry().put(new ActionItem(PreferenceKey.STRING_REGISTRATION_ID, registrationId, 5, PUSH_CONTROLLER_PACKAGE, true));


            } catch (Exception e) {
                AbxLog.w("getDataRegistry is called before controller.startcontroller", e, true);
                return;
            }

            ((SdkController) core).logEvent(new Event("abx", "set_push", null, 0L, 0L));
        }
    }

    /**
     * Truncates the input to the property limit, converts the values, and queues the result on the
     * core with SAVE_USER_PROPERTY, so the save happens later on the executor. The count used for
     * the limit is local to this call, and the session model is not updated here.
     */
    public void updateUserProperties(JSONObject userprops) {

        io.selvedex.sdk.domain.model.AbxEvent localProperties = new io.selvedex.sdk.domain.model.AbxEvent();
        SessionInfo sessionInfo = ((SdkController) core).getCurrentUserPropertyModel();
        JSONObject processed = CommonUtils.parseValueWithDataType(CommonUtils.truncate(userprops, getMaxPropertyKeys()), CommonUtils.FixType.PREFIX);

        Iterator<String> keys = processed.keys();
        int currentPropertySize = sessionInfo.properties.size();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // The limit counts properties already held by the current user model, and only
                // new keys count toward it. Example: limit 100, 98 stored, 5 new incoming keys
                // gives 2 saved and the rest dropped; a stored key is always replaced.
                if (!sessionInfo.properties.containsKey("abxwalterci_" + key)) {
                    if (currentPropertySize >= ((AbxControllerImpl)controller).config.propertyMaxSize) {
                        AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + ((AbxControllerImpl)controller).config.propertyMaxSize, true);
                        continue;
                    }
                    currentPropertySize++;
                }
                // local user properties are stored with a key prefix
                localProperties.set("abxwalterci_" + key, processed.get(key));
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: ", e, true);
            }
        }
        ((SdkController) core).submit(SdkController.Action.SAVE_USER_PROPERTY, localProperties);
    }

    /**
     * Applies the same limit rule as updateUserProperties, but keys are checked and set without a
     * prefix. The result is returned rather than queued, and the session model is left unchanged.
     */
    public final io.selvedex.sdk.domain.model.AbxEvent buildUserProperties(JSONObject userprops) {

        io.selvedex.sdk.domain.model.AbxEvent present = new io.selvedex.sdk.domain.model.AbxEvent();
        SessionInfo sessionInfo = ((SdkController) core).getCurrentUserPropertyModel();
        JSONObject processed = CommonUtils.parseValueWithDataType(CommonUtils.truncate(userprops, getMaxPropertyKeys()), CommonUtils.FixType.PREFIX);

        Iterator<String> keys = processed.keys();
        int currentPropertySize = sessionInfo.properties.size();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (!sessionInfo.properties.containsKey(key)) {
                    if (currentPropertySize >= ((AbxControllerImpl)controller).config.propertyMaxSize) {
                        AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + ((AbxControllerImpl)controller).config.propertyMaxSize, true);
                        continue;
                    }
                    currentPropertySize++;
                }
                present.set(key, processed.get(key));
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: ", e, true);
            }
        }
        return present;
    }

    /**
     * The same value is used both to truncate incoming properties and as the cap on the number of
     * stored keys.
     */
    public int getMaxPropertyKeys() {
        return ((AbxControllerImpl)controller).config.propertyMaxSize;
    }

    /**
     * Queued on the core, so the result reaches the caller only through the callback.
     */
    public void fetchActionHistory(String authCode, ActionHistoryIdType idType, List<String> actionTypes, Completion<Result<List<ActionHistory>>> callback) {
        ((SdkController) core).submit(SdkController.Action.FETCH_ACTION_HISTORY_FROM_SERVER, authCode, idType, actionTypes, callback);
    }

    /**
     * Queued like the fetch above, and its result is delivered through the callback.
     */
    public void deleteAllActionHistory(String authCode, ActionHistoryIdType idType, Completion<Result<Empty>> callback) {
        ((SdkController) core).submit(SdkController.Action.DELETE_ALL_ACTION_HISTORY, authCode, idType, callback);
    }

    /**
     * Reads the SelvedexServerMode and DfnRegion manifest meta-data. A read that fails (for
     * example, because meta-data is missing) is logged and keeps the defaults 0 and "", which
     * select LIVE with the non-ap1 URLs. Only the region "ap1" selects the first URL of each pair.
     */
    public void configureServerEndpoints(Context context) {
        int serverMode = 0;
        String region = "";
        try {

            serverMode = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("SelvedexServerMode");

        } catch (Exception e) {
            AbxLog.e(e, true);
        }

        try {
            region = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("DfnRegion");
        } catch (Exception e) {
            AbxLog.e(e, true);
        }

        List<String> userPropertyKeys = ApiEndpoints.userPropertyKeys;
        boolean isSeoul = "ap1".equals(region);

        // 1 = DEV(QA) , 2 = STAGE, otherwise LIVE
        if (serverMode == 1) { // DEV(QA)
            ApiEndpoints.eventBaseUrl = isSeoul ? "https://ap1.event-qa.tracker.example" : "https://ap2.event-qa.tracker.example";
            ApiEndpoints.inAppCampaignUrl = isSeoul ? "https://iam-api-dev.ap1.gf.tracker.example/api/v6/inappmessage/campaigns/get"
                    : "https://iam-api-dev.gf.analytics.example/api/v6/inappmessage/campaigns/get";
            ApiEndpoints.gdprBaseUrl = isSeoul ? "https://gdpr-qa.tracker.example" : "https://gdpr-qa.analytics.example";
            ApiEndpoints.webApiBaseUrl = isSeoul ? "https://web-api-dev.ap1.gf.tracker.example" : "https://web-api-dev.ap2.gf.tracker.example";
            ApiEndpoints.idsUrl = ApiEndpoints.eventBaseUrl + ApiEndpoints.idsPath;
            ApiEndpoints.configUrlFormat = "https://static.analytics.example/dev/sdk.config/%s/config.json";
            AbxLog.d( "END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER"
                            + (isSeoul ? "_SEOUL" : ""),
                    true);
        } else if (serverMode == 2) { // STAGE
            ApiEndpoints.eventBaseUrl = isSeoul ? "https://ap1.event-stage.tracker.example" : "https://ap2.event-stage.tracker.example";
            ApiEndpoints.inAppCampaignUrl = isSeoul ? "https://iam-api.ap1.gf.tracker.example/api/v6/inappmessage/campaigns/get"
                    : "https://iam-api.gf.analytics.example/api/v6/inappmessage/campaigns/get";
            ApiEndpoints.gdprBaseUrl = isSeoul ? "https://gdpr.tracker.example" : "https://gdpr.analytics.example";
            ApiEndpoints.webApiBaseUrl = isSeoul ? "https://web-api.ap1.gf.tracker.example" : "https://web-api.ap2.gf.tracker.example";
            ApiEndpoints.configUrlFormat = "https://static.analytics.example/prod/sdk.config/%s/config.json";
            AbxLog.d( "END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER" + (isSeoul ? "_SEOUL" : ""), true);
        } else { // LIVE
            ApiEndpoints.eventBaseUrl = isSeoul ? "https://ap1.event.tracker.example" : "https://ap2.event.tracker.example";
            ApiEndpoints.inAppCampaignUrl = isSeoul ? "https://iam-api.ap1.gf.tracker.example/api/v6/inappmessage/campaigns/get"
                    : "https://iam-api.gf.analytics.example/api/v6/inappmessage/campaigns/get";
            ApiEndpoints.gdprBaseUrl = isSeoul ? "https://gdpr.tracker.example" : "https://gdpr.analytics.example";
            ApiEndpoints.webApiBaseUrl = isSeoul ? "https://web-api.ap1.gf.tracker.example" : "https://web-api.ap2.gf.tracker.example";
            ApiEndpoints.configUrlFormat = "https://static.analytics.example/prod/sdk.config/%s/config.json";
            if (isSeoul)
                AbxLog.d( "END POINT is changed from ABX_LIVE_SERVER to ABX_LIVE_SERVER_SEOUL", true);
        }

        // The derived URLs are built after the branch, so every mode composes them from the base
        // URLs it chose. The %s placeholders are left for callers to fill.
        ApiEndpoints.gdprRequestUrl = ApiEndpoints.gdprBaseUrl + "/api/opengdpr_requests";
        ApiEndpoints.eventBulkUrlFormat = ApiEndpoints.eventBaseUrl + "/api/v6/event/bulk/%s";
        ApiEndpoints.deferredDeeplinkUrlFormat = ApiEndpoints.eventBaseUrl + "/api/v6/deferred-deeplink2/%s";
        ApiEndpoints.drWorksUrlFormat = ApiEndpoints.eventBaseUrl + "/api/v6/drworks/%s";
        ApiEndpoints.actionHistoryListUrl = ApiEndpoints.webApiBaseUrl + "/api/v6/ActionHistory/List";
        ApiEndpoints.actionHistoryDeviceUrlFormat = ApiEndpoints.webApiBaseUrl + "/api/v6/actionhistory/%s/device/%s";
        ApiEndpoints.actionHistoryUserUrlFormat = ApiEndpoints.webApiBaseUrl + "/api/v6/actionhistory/%s/user/%s";
        ApiEndpoints.idsUrl = ApiEndpoints.eventBaseUrl + ApiEndpoints.idsPath;
        ApiEndpoints.attributionUrlFormat = ApiEndpoints.eventBaseUrl + "/api/v1/attribution/%s";
    }

    /**
     * The token is stored only when runSafely returns a component. Otherwise the call does nothing
     * and raises no error.
     */
    public void setInAppMessageToken(String token) {
        LocalStorage.runSafely(core::getSdkComponent)
                .ifPresent(moduleDataRegistry -> {
                    moduleDataRegistry.put(new ActionItem(
                            PreferenceKey.STRING_IN_APP_MESSAGE_TOKEN,
                            token,
                            5,
                            "com.igaworks.v2.core.SelveDexRm",
                            true
                    ));
                });
    }

    /**
     * Casts the controller on every call and throws if it is not an AbxControllerImpl. Some
     * callers catch that error and others do not.
     */
    public final PreferenceStore getDataRegistry() {
        return ((AbxControllerImpl) controller).dataRegistry;
    }

    /**
     * Passed as the string argument of ActionItem for the push-enable, registration-id and
     * notification-id writes.
     */
    private static final String PUSH_CONTROLLER_PACKAGE = "com.igaworks.v2.core.push.PushController";
}
