/*
 * Checks the four start-up jobs (initialize, session start, session end and install referrer) by
 * running the example app's activity through Robolectric and reading what the server received.
 * Timers are not awaited: passSessionInterval checks the end timer's schedule, cancels it and runs
 * its task by hand. The install referrer is stubbed through the static ReferrerClient.setDetails,
 * and a latch in the stub holds its answer so the test can see what the SDK keeps queued
 * meanwhile. Teardown clears that stub and the session end timer so nothing leaks into the next
 * test.
 */
package io.selvedex.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;

import io.selvedex.example.ExampleActivity;
import io.selvedex.example.ExampleApp;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.session.SessionManager;

import installreferrer.ReferrerClient;
import installreferrer.ReferrerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import selvedexserver.SelvedexServer;
import selvedexserver.ServerEndpoints;

/** The four jobs of the start: initialize, session start, session end and install referrer, each through the example app as it joins the SDK. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private ExampleApp app;

    @After
    public void tearDown() throws Exception {
        // The referrer stub is static state, so it is cleared even when no app was built.
        ReferrerClient.setDetails(null);
        if (app == null) return;
        sessions().cancelSessionEndTimer();                // no end_session of this app in the next test
        app.stop();
    }

    /** The example's activity with a 21-character app key. */
    public static class ShortKeyActivity extends Activity {
        /**
         * Package-private so the test can read the PushContext from the built activity.
         */
        PushContext selvedex;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // A key one character shorter than the example's; the test expects initialize to
                // reject it and disable the SDK.
                selvedex = new PushContext(getApplicationContext(), "exampleAppKey00000001", ExampleActivity.SECRET_KEY, null);
            } catch (Exception e) {
                // onCreate cannot throw checked exceptions, so the constructor's is wrapped.
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Forwarding resume is what queues the SDK's ON_RESUME work.
            selvedex.onResume(this);
        }
    }

    @Test
    public void initializeStoresGoodKeysAndDisablesOnShortKey() throws Exception {
        app = new ExampleApp();
        app.waitForSdk();
        assertTrue(app.sdk().abxContext instanceof AbxController);
        assertEquals(ExampleActivity.APP_KEY, app.get().selvedex.getDataRegistry().getString(PreferenceKey.STRING_APPKEY, null));
        assertEquals(ExampleActivity.SECRET_KEY, app.get().selvedex.getDataRegistry().getString(PreferenceKey.STRING_SECRETKEY, null));

        SelvedexServer server = new SelvedexServer(0).start();
        try {
            // Endpoints are pointed at the new server after onCreate has built the PushContext and
            // before resume, so requests from the resume on would be recorded there.
            ActivityController<ShortKeyActivity> shortKey = Robolectric.buildActivity(ShortKeyActivity.class).create();
            ServerEndpoints.pointAt(server.port());
            shortKey.start().resume();
            SdkController sdk = (SdkController) shortKey.get().selvedex.core;
            // Three empty tasks on the executor, each awaited, let earlier work and work it queued
            // in turn finish.
            for (int i = 0; i < 3; i++) sdk.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            assertTrue(sdk.abxContext instanceof DisabledSelvedexApi);
            // No request at all, not even initialize, reaches the server with the short key.
            assertTrue(server.requests().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void firstResumeSendsFirstOpenThenALaterStartIsBasicOpen() throws Exception {
        app = new ExampleApp();
        app.waitForSdk();
        // Before any resume, first_open is still to come.
        assertTrue(app.get().selvedex.isFirstOpen());
        app.activity.start();
        resumeAndPause();
        assertFalse(app.get().selvedex.isFirstOpen());
        // Ending the session lets the next resume start a second session, reported as basic_open.
        passSessionInterval();
        resumeAndPause();

        List<JSONObject> starts = params("start_session");
        assertEquals(2, starts.size());
        assertEquals("string:first_open", starts.get(0).getString("abx:open_type"));
        assertEquals("long:-1", starts.get(0).getString("abx:app_install_start"));   // no referrer: FEATURE_NOT_SUPPORTED
        assertEquals("string:basic_open", starts.get(1).getString("abx:open_type"));
    }

    @Test
    public void pauseEndsSessionAfterIntervalUnlessResumedWithin() throws Exception {
        app = new ExampleApp();
        app.activity.start();
        resumeAndPause();
        resumeAndPause();                                  // resumed within the interval
        assertEquals(1, params("start_session").size());
        assertEquals(0, params("end_session").size());

        // Reporting the process as cached makes the SDK treat the app as gone from the screen when
        // the end timer runs.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.get().getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;   // the app left the screen
        shadowOf(app.get().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        passSessionInterval();
        List<JSONObject> ends = app.uploaded("end_session");
        assertEquals(1, ends.size());
        SessionManager sessions = sessions();
        // session_length must equal end minus creation time as kept in SessionManager, and be
        // positive.
        assertEquals(sessions.lastSessionEndTime - sessions.lastSessionCreatedTime, ends.get(0).getLong("session_length"));
        assertTrue(ends.get(0).getLong("session_length") > 0);
        assertTrue(app.get().selvedex.getDataRegistry().getBoolean(PreferenceKey.BOOLEAN_IS_END_SESSION_SENT_LAST, false));
    }

    @Test
    public void installReferrerIsStoredAndSentAndHoldsQueuedActions() throws Exception {
        // The stub waits on this latch, so the referrer answers only after the app's action and
        // resume are queued.
        CountDownLatch appReady = new CountDownLatch(1);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        ReferrerClient.setDetails(new ReferrerInfo("utm_source=x&abx_tid=T", 1700000000L, 1700000100L) {
            @Override
            public String getReferrer() {
                try {
                    appReady.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // what the SDK still holds when the referrer answers: the app's action and its resume
                seen.add("held " + app.sdk().etcQueue.size() + " " + app.sdk().onResumeQueue.size());
                return super.getReferrer();
            }
        });
        app = new ExampleApp();
        // Submitted before resume; it must wait for the referrer, so it reads the click ad key "T"
        // taken from abx_tid.
        app.sdk().submit(SdkController.Action.RUN_IN_BACKGROUND_IN_ORDER, (Runnable) () ->
                seen.add("ran " + app.get().selvedex.getDataRegistry().getString(PreferenceKey.STRING_CLICK_ADKEY, null)));
        app.activity.start().resume();
        appReady.countDown();
        app.waitForSdk();
        app.activity.pause();
        app.waitForSdk();

        // "held 1 1" means one queued action and one ON_RESUME waited for the referrer; the action
        // then ran and saw "T".
        assertEquals("[held 1 1, ran T]", seen.toString());
        assertEquals("T", app.get().selvedex.getDataRegistry().getString(PreferenceKey.STRING_CLICK_ADKEY, null));
        JSONObject firstOpen = params("start_session").get(0);
        assertEquals("string:first_open", firstOpen.getString("abx:open_type"));
        assertEquals("string:T", firstOpen.getString("abx:click_adkey"));
        assertEquals("string:utm_source=x&abx_tid=T", firstOpen.getString("abx:referrer"));
        // The first timestamp given to the stub is sent as the install button click time.
        assertEquals("long:1700000000", firstOpen.getString("abx:market_install_btn_clicked"));
    }

    private void resumeAndPause() throws Exception {
        Thread.sleep(20);                                  // PushContext drops a call within 10 ms of the last
        app.activity.resume();
        app.waitForSdk();
        app.activity.pause();
        app.waitForSdk();
    }

    private SessionManager sessions() {
        return ((AbxControllerImpl) app.sdk().controller).sessionManager;
    }

    /** The SDK's end timer is set for its 60-s interval after the pause; runs what it holds then. */
    private void passSessionInterval() throws Exception {
        SessionManager sessions = sessions();
        TimerTask end = sessions.sessionTimerTask;
        // Due is the schedule minus the pause time; paused at t and set for t + 60000 gives 60000,
        // inside the allowed 60000 to 64999.
        long due = end.scheduledExecutionTime() - sessions.lastSessionEndTime;
        assertTrue("end timer due after " + due + " ms", due >= 60000L && due < 65000L);
        // Cancelling the real timer keeps the task from running twice; it is run here at once.
        sessions.sessionTimer.cancel();
        end.run();
        app.waitForSdk();
    }

    private List<JSONObject> params(String name) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Only the "param" object of each uploaded event is kept.
        for (JSONObject evt : app.uploaded(name)) out.add(evt.getJSONObject("param"));
        return out;
    }
}
