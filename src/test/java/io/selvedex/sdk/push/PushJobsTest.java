/*
 * Tests drive the example app through Robolectric and check two things: the events its server
 * received, and the notifications and alarms Android holds. Each test starts an ExampleApp and
 * resumes its activity, then acts through the app's PushContext. A loopback HttpServer serves a
 * small PNG for big-picture pushes. The helpers build FCM-shaped payloads, fire scheduled alarms
 * by hand and poll for notifications posted from a worker thread. A restart calls start again,
 * which replaces app and push. Every started app is kept so that tearDown can stop them all.
 */
package io.selvedex.sdk.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Color;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import io.selvedex.example.ExampleActivity;
import io.selvedex.example.ExampleApp;
import io.selvedex.sdk.controller.PushContext;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.CompatConstants;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.messaging.InAppMessageShower;
import io.selvedex.sdk.push.data.*;
import io.selvedex.sdk.push2.ReservedPushCanceller;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

/** Push jobs from the example app's start: what the server received and what Android shows. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * This action is both asserted on posted remote pushes and used to fake a click on one.
     */
    private static final String REMOTE_CLICK = CompatConstants.REMOTE_PUSH_OPEN_CLICKED;
    /**
     * Holds every app started in a test, including restarts, because only the current one stays in
     * app.
     */
    private final List<ExampleApp> apps = new ArrayList<>();
    private HttpServer images;                           // the image host of big pictures
    private ExampleApp app;
    /**
     * Reassigned by each start, so after a restart it points at the new app's context.
     */
    private PushContext push;

    @Before
    public void setUp() throws Exception {
        app = start();
        // Binding to loopback on port 0 gives a free local port; imageUrl reads it back.
        images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/p.png", ex -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 4x4 RGB image is encoded to PNG, and the response length is the exact number of
            // encoded bytes.
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        images.start();
    }

    @After
    public void tearDown() throws Exception {
        images.stop(0);
        for (ExampleApp a : apps) a.stop();
    }

    @Test
    public void pushSwitchAndRegistrationIdReachTheServer() throws Exception {
        resume();
        push.setPushEnabled(true);
        push.setRegistrationId("t1");
        push.setRegistrationId("t1");                    // the same id again sends nothing
        app.activity.pause();
        app.waitForSdk();
        List<JSONObject> setPush = events("set_push");
        // Three calls, the last repeating the same id, are expected to yield exactly two set_push
        // events. The later one carries both the id and the enabled flag.
        assertEquals(2, setPush.size());
        JSONObject identity = setPush.get(1).getJSONObject("common").getJSONObject("identity");
        assertEquals("t1", identity.getString("registration_id"));
        assertTrue(identity.getBoolean("is_push_enable"));
        // The registration id is also kept in the data registry, not only sent.
        assertEquals("t1", push.getDataRegistry().getString(PreferenceKey.STRING_REGISTRATION_ID, null));
    }

    @Test
    public void remotePushIsShownInItsStyleUnlessOffDisturbedOrRepeated() throws Exception {
        resume();
        push.setPushEnabled(true);
        // The three payloads exercise three styles: plain title and body, big_text_body for big
        // text, and img for a big picture loaded from the local image host.
        receive(1, new JSONObject().put("title", "Hello").put("body", "World"));
        receive(2, new JSONObject().put("title", "T2").put("big_text_body", "A long text"));
        receive(3, new JSONObject().put("title", "T3").put("img", imageUrl()));
        Notification plain = posted(1);
        assertEquals("Hello", text(plain, Notification.EXTRA_TITLE));
        assertEquals("World", text(plain, Notification.EXTRA_TEXT));
        assertNull(plain.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(CompatConstants.PUSH_NOTIFICATION_CHANNEL_ID, plain.getChannelId());
        assertEquals(REMOTE_CLICK, shadowOf(plain.contentIntent).getSavedIntent().getAction());
        assertEquals(Notification.COLOR_DEFAULT, plain.color);   // no brand colour was set
        assertEquals("A long text", text(posted(2), Notification.EXTRA_BIG_TEXT));
        assertEquals(Notification.BigPictureStyle.class.getName(), posted(3).extras.getString(Notification.EXTRA_TEMPLATE));

        // Id 3 is sent again with a new title. The final check that id 3 still shows "T3" proves
        // the repeat was not shown.
        receive(3, new JSONObject().put("title", "again"));
        SimpleDateFormat hhmm = new SimpleDateFormat("HHmm", Locale.US);
        long now = System.currentTimeMillis();
        putData(PreferenceKey.BOOLEAN_IS_DO_NOT_DISTURB_ENABLE, true);
        // The range is two HHmm strings joined, from an hour ago to an hour ahead. For example, at
        // 14:30 it is "13301530", so now lies inside it. Near midnight it wraps, as in "22300030",
        // which relies on overnight ranges working.
        putData(PreferenceKey.STRING_DO_NOT_DISTURB_TIME_RANGE,
                hhmm.format(new Date(now - 3600_000)) + hhmm.format(new Date(now + 3600_000)));
        // Dropped because do-not-disturb covers the current time; likewise id 5 is dropped while
        // push is switched off.
        receive(4, new JSONObject().put("title", "during do-not-disturb"));
        putData(PreferenceKey.BOOLEAN_IS_DO_NOT_DISTURB_ENABLE, false);
        push.setPushEnabled(false);
        receive(5, new JSONObject().put("title", "while off"));
        push.setPushEnabled(true);
        receive(6, new JSONObject().put("title", "shown"));
        // Waiting for id 6, the last one sent, gives the worker time to post. The count of 4 means
        // ids 1, 2, 3 and 6, with 4 and 5 suppressed.
        posted(6);
        assertEquals(4, notifications().size());
        assertEquals("T3", text(posted(3), Notification.EXTRA_TITLE));
    }

    @Test
    public void clickedPushesOpenTheAppAndReachItsCallback() throws Exception {
        resume();                                        // first open; later the app is opened from a push
        app.activity.pause();
        app.waitForSdk();
        // Polls up to 200 times at 50 ms, about 10 s, until a deferred-deeplink request reaches
        // the server. Only then is the second instance started.
        for (int i = 0; i < 200 && !app.server.requests().toString().contains("deferred-deeplink"); i++) Thread.sleep(50);
        app = start();
        // The click intent carries the same JSON under "abx:gf:fcm" that an FCM message carries as
        // data, as receive builds it.
        app.get().setIntent(new Intent(REMOTE_CLICK).putExtra("abx:gf:fcm", payload(11, new JSONObject()).toString()));
        resume();
        app.activity.pause();
        app.waitForSdk();
        JSONObject pushOpen = null;
        for (JSONObject e : events("start_session")) {
            JSONObject param = e.getJSONObject("evt").getJSONObject("param");
            // Event parameters are sent with type prefixes, so the open type reads
            // "string:push_open" and the campaign id reads "string:c1".
            if ("string:push_open".equals(param.getString("abx:open_type"))) pushOpen = param;
        }
        assertEquals("string:c1", pushOpen.getString("abx:gf:campaign_id"));

        List<String> deeplinks = new ArrayList<>();
        // Collects the deep link of each local-push click, so the final check proves the callback
        // ran exactly once.
        PushController.getInstance().localCallback = event -> deeplinks.add(event.deepLink);
        push.setPushEnabled(true);
        push.applyBigTextStyle(app.get(), new BigTextNotification().setEventId(12).setSecond(60).setTitle("L")
                .setDeepLinkUri("example://offer"), true);
        // Fires the single scheduled alarm by hand instead of waiting 60 s for it.
        fire(alarms().getScheduledAlarms().get(0));
        // Setting the posted notification's saved content intent on the activity and resuming it
        // stands in for a tap.
        app.get().setIntent(shadowOf(posted(12).contentIntent).getSavedIntent());
        app.activity.resume();
        app.waitForSdk();
        idle();
        assertEquals(Collections.singletonList("example://offer"), deeplinks);
    }

    @Test
    public void localPushIsReservedListedCancelledAndShown() throws Exception {
        resume();
        push.setPushEnabled(true);
        long before = System.currentTimeMillis();
        // Reserves three local pushes, at 3600 s, 7200 s and 60 s, so each gets its own alarm.
        push.applyBigTextStyle(app.get(), new BigTextNotification().setEventId(31).setSecond(3600).setTitle("Sale")
                .setBigText("Everything half price"), true);
        push.applyBigPictureStyle(app.get(), new BigPictureProperties().setEventId(32).setSecond(7200).setTitle("Pic")
                .setBigPictureUrl(imageUrl()), true);
        push.applyBigTextStyle(app.get(), new BigTextNotification().setEventId(33).setSecond(60), true);
        assertEquals(3, alarms().getScheduledAlarms().size());
        // The next alarm is the earliest, event 33's. Its time must lie between before + 60 000 ms
        // and now + 60 000 ms, so a scheduling delay does not fail the check.
        long at = alarms().peekNextScheduledAlarm().triggerAtTime;          // event 33's, a minute on
        assertTrue(at >= before + 60_000 && at <= System.currentTimeMillis() + 60_000);
        // Cancelling event 33 removes its alarm and leaves 31 and 32.
        ReservedPushCanceller.cancelReservedPush(app.get(), 33, push.notificationSettings);
        assertEquals(2, alarms().getScheduledAlarms().size());

        app = start();                                   // a restart opens the legacy database too
        resume();
        // Read on the restarted app, the list comes back in order 31 then 32, the order of their
        // trigger times.
        List<PushEvent> scheduled = push.getScheduledNotifications();
        assertEquals(2, scheduled.size());
        assertEquals(31, scheduled.get(0).eventId);
        assertEquals(32, scheduled.get(1).eventId);
        assertTrue(scheduled.get(1).notificationTime.getTime() >= before + 7200_000);

        // Firing both remaining alarms shows both pushes, each in its own style.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) fire(alarm);
        assertEquals("Everything half price", text(posted(31), Notification.EXTRA_BIG_TEXT));
        assertEquals(Notification.BigPictureStyle.class.getName(), posted(32).extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(2, notifications().size());
        // Polls up to 100 times at 50 ms, about 5 s, because shown pushes leave the scheduled list
        // only after the worker has run.
        for (int i = 0; i < 100 && !push.getScheduledNotifications().isEmpty(); i++) Thread.sleep(50);
        assertTrue(push.getScheduledNotifications().isEmpty());
    }

    @Test
    public void localBigPictureShowsItsSummary() throws Exception {
        resume();
        push.setPushEnabled(true);
        push.applyBigPictureStyle(app.get(), new BigPictureProperties().setEventId(34).setSecond(60).setTitle("Pic")
                .setBigPictureUrl(imageUrl()).setSummaryText("Half price today"), true);
        fire(alarms().getScheduledAlarms().get(0));
        // The summary given to the big-picture properties becomes the notification's summary text
        // extra.
        assertEquals("Half price today", text(posted(34), Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void appearanceSettingsReachTheNotificationAndItsChannel() throws Exception {
        resume();
        push.setPushEnabled(true);
        // Priority and visibility are stored first, so the next remote push is built with them.
        push.setPushDbProperties(Notification.PRIORITY_HIGH, Notification.VISIBILITY_SECRET);
        // The light setting goes to the channel, so it is checked on the NotificationChannel
        // looked up by the notification's channel id. The Notification itself is not checked for
        // it.
        push.setNotificationLight(CompatConstants.PUSH_NOTIFICATION_CHANNEL_ID, "Offers", InAppMessageShower.NotificationLightColor.RED);
        receive(41, new JSONObject().put("title", "Lit"));
        Notification n = posted(41);
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertEquals(Notification.VISIBILITY_SECRET, n.visibility);
        NotificationChannel channel = ((NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(n.getChannelId());
        assertTrue(channel.shouldShowLights());
        assertEquals(Color.RED, channel.getLightColor());
        assertEquals("Offers", channel.getName().toString());
    }

    @Test
    public void insertedPushDataLandsInActionHistory() throws Exception {
        resume();
        // Submits the same payload JSON a push would carry, with notification id 51, straight to
        // the SDK queue.
        app.sdk().submit(SdkController.Action.INSERT_PUSH_DATA, payload(51, new JSONObject().put("title", "Kept")).toString());
        app.waitForSdk();
        CompletableFuture<Result<List<ActionHistory>>> got = new CompletableFuture<>();
        app.sdk().submit(SdkController.Action.GET_ACTION_HISTORY, 0, 10, Collections.singletonList("PUSH_ANDROID"),
                (Completion<Result<List<ActionHistory>>>) got::complete);
        // Waits up to 30 s for the completion. The cast to Success throws if the result is a
        // failure.
        List<ActionHistory> histories = ((Success<List<ActionHistory>>) got.get(30, TimeUnit.SECONDS)).value;
        assertEquals(1, histories.size());
        // The history id is the type and the notification id joined by "::". For id 51 that gives
        // "PUSH_ANDROID::51".
        assertEquals("PUSH_ANDROID::51", histories.get(0).historyId);
    }

    // ---- the app's side ----

    private ExampleApp start() throws Exception {
        ExampleApp started = new ExampleApp();
        apps.add(started);
        // Registers ExampleActivity as the MAIN/LAUNCHER activity, so a lookup of the package's
        // launch intent resolves to it.
        ShadowPackageManager pm = shadowOf(started.get().getPackageManager());   // the app's launcher activity
        ComponentName launcher = new ComponentName(started.get(), ExampleActivity.class);
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        // Point push at the new app so that later calls act on the running instance.
        push = started.get().selvedex;
        return started;
    }

    private void resume() throws Exception {
        // After the activity starts and resumes, the SDK queue is drained and the main looper is
        // idled, so queued main-thread work has run before the test continues.
        app.activity.start().resume();
        app.waitForSdk();
        idle();
    }

    private void putData(PreferenceKey key, Object value) throws Exception {
        // Writes through the SDK queue and waits for it, so the value is in place before the next
        // push arrives.
        app.sdk().submit(SdkController.Action.PUT_DATA_REGISTRY, new ActionItem(key, value, 5, "app", true));
        app.waitForSdk();
    }

    private String imageUrl() {
        return "http://127.0.0.1:" + images.getAddress().getPort() + "/p.png";
    }

    private static JSONObject payload(int id, JSONObject alert) throws Exception {
        // notification_id becomes the Android notification id that posted looks up. The alert is
        // repeated under custom_alert keyed by "en".
        return new JSONObject().put("abx:gf:campaign_id", "c1").put("abx:gf:campaign_revision_no", 1)
                .put("abx:gf:step_id", "s1").put("abx:gf:cycle_time", "ct1").put("notification_id", id)
                .put("alert", alert).put("custom_alert", new JSONObject().put("en", alert));
    }

    private void receive(int id, JSONObject alert) throws Exception {
        // Wraps the payload as the single data entry "abx:gf:fcm" of a RemoteMessage, then idles
        // so main-looper work runs.
        push.onMessageReceived2(app.get(), new RemoteMessage(Collections.singletonMap("abx:gf:fcm", payload(id, alert).toString())));
        idle();
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the alarm's PendingIntent does what AlarmManager would do at the trigger time.
        alarm.operation.send();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the receiver's worker thread to post the notification with this id. */
    private Notification posted(int id) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, and then fails with the id in the message.
        for (int i = 0; i < 200 && notifications().getNotification(id) == null; i++) Thread.sleep(50);
        assertNotNull("no notification " + id, notifications().getNotification(id));
        return notifications().getNotification(id);
    }

    private static String text(Notification n, String key) {
        // A missing key gives a null CharSequence, so toString throws NullPointerException rather
        // than returning null.
        return n.extras.getCharSequence(key).toString();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.get().getSystemService(Context.ALARM_SERVICE));
    }

    private List<JSONObject> events(String name) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Reads every event the app's server received for the example app key and keeps those
        // whose evt.event_name matches.
        for (JSONObject e : app.server.events(ExampleActivity.APP_KEY)) {
            if (name.equals(e.getJSONObject("evt").getString("event_name"))) out.add(e);
        }
        return out;
    }
}
