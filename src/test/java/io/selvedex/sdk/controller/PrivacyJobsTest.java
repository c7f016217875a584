/*
 * Drives the SDK's privacy and stop paths end to end: each test builds an ExampleApp, acts through
 * forgetMe, submit and logEvent, and then checks the HTTP requests that app.server recorded. The
 * ok and fail counters collect the success and failure callbacks of submitted actions across one
 * test. Writing keys with put stands in for stored state and remote configuration, and
 * app.waitForSdk after each step lets queued SDK work finish before anything is asserted.
 * logAndFlush logs, flushes and counts uploads by name, so it answers whether an event got
 * through.
 */
package io.selvedex.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.example.ExampleActivity;
import io.selvedex.example.ExampleApp;
import io.selvedex.sdk.common.SharedPreferenceStorage;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.engine.LogWriter;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selvedexserver.SelvedexServer;

/** Privacy and SDK state: end to end through the example app and the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyJobsTest {

    /**
     * Path substring of both the delete and the initialize requests; the body's "type" field tells
     * them apart.
     */
    private static final String DRWORKS = "/api/v6/drworks/";
    private ExampleApp app;
    /**
     * JUnit makes a new instance for each test, so both counters start at zero in every test.
     */
    private final AtomicInteger ok = new AtomicInteger();
    private final AtomicInteger fail = new AtomicInteger();

    @After
    public void tearDown() throws Exception {
        // app stays null when a test fails before start, so teardown must not call stop then.
        if (app != null) app.stop();
    }

    @Test
    public void forgetMeSendsErasureAndDisablesTheSdk() throws Exception {
        start();
        // Push is enabled in the SDK here and in the stored OS flag on the next line, so
        // canShowPush reads true before forgetMe.
        app.get().selvedex.setPushEnabled(true);
        put(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE_OS, true);                   // the OS allows notifications
        app.waitForSdk();
        assertTrue(app.get().selvedex.canShowPush());

        // One forgetMe must post exactly one erasure request, swap in the disabled context, turn
        // push off and drop later events.
        app.sdk().forgetMe();
        app.waitForSdk();
        List<SelvedexServer.Recorded> gdpr = received("/api/opengdpr_requests");
        assertEquals(1, gdpr.size());
        assertEquals("erasure", new JSONObject(gdpr.get(0).body).getString("subject_request_type"));
        assertTrue(app.sdk().abxContext instanceof DisabledSelvedexApi);
        assertFalse(app.get().selvedex.canShowPush());
        assertFalse(logAndFlush("after_forget_me"));

        // A repeated forgetMe must send nothing new: the count of GDPR requests stays at 1.
        app.sdk().forgetMe();
        app.waitForSdk();
        assertEquals(1, received("/api/opengdpr_requests").size());
    }

    @Test
    public void deleteUserDataStopsTheSdkOnceAndFailsWhilePaused() throws Exception {
        start();
        // The first delete sends one drworks "delete" request, fires the success callback once and
        // stores the stopped flag.
        deleteAndStop();
        assertEquals(1, received(DRWORKS).size());
        assertEquals("delete", new JSONObject(received(DRWORKS).get(0).body).getString("type"));
        assertEquals(1, ok.get());
        assertTrue(app.sdk().dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_SDK_STOPPED, false));
        assertTrue(app.sdk().abxContext instanceof DisabledSelvedexApi);

        // Once stopped, a second delete still reports success (ok goes from 1 to 2) but sends no
        // second request.
        deleteAndStop();
        assertEquals(2, ok.get());
        assertEquals(1, received(DRWORKS).size());

        // With the pause config set, the same action takes the failure path: fail becomes 1 and ok
        // stays at 2.
        put(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 1L);
        deleteAndStop();
        assertEquals(1, fail.get());
        assertEquals(2, ok.get());
    }

    @Test
    public void restartAfterStopInitializesAndStartsASession() throws Exception {
        start();
        // Flushing first uploads the start_session of this run, so the baseline counted below
        // includes it.
        flush();
        deleteAndStop();
        int sessionsBefore = uploads("start_session");

        // Restart must send "initialize" as the newest drworks request and bring ok to 2: one from
        // the delete, one from the restart.
        app.sdk().submit(SdkController.Action.RESTART_SDK, null, (Runnable) ok::incrementAndGet,
                (Runnable) fail::incrementAndGet);
        app.waitForSdk();
        List<SelvedexServer.Recorded> drworks = received(DRWORKS);
        assertEquals("initialize", new JSONObject(drworks.get(drworks.size() - 1).body).getString("type"));
        assertEquals(2, ok.get());
        assertTrue(app.sdk().abxContext instanceof AbxController);
        // Flush so the session that the restart began is uploaded and the count can rise above the
        // baseline.
        flush();
        assertTrue(uploads("start_session") > sessionsBefore);
    }

    @Test
    public void remoteConfigStillDisablesAfterDeleteAndRestart() throws Exception {
        start();
        deleteAndStop();
        app.sdk().submit(SdkController.Action.RESTART_SDK, null, (Runnable) ok::incrementAndGet,
                (Runnable) fail::incrementAndGet);
        app.waitForSdk();
        // A pause set after a restart still disables the SDK; the restart does not shield it from
        // remote config.
        put(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 1L);
        app.waitForSdk();
        assertTrue(app.sdk().abxContext instanceof DisabledSelvedexApi);
        assertFalse(logAndFlush("while_paused"));
    }

    @Test
    public void remoteConfigBlocksAndSamplesEventsAndPauseOrAllStopDisables() throws Exception {
        start();
        // Events listed under "white" are blocked, a sampling probability of 0 drops sampled_out,
        // and the unknown "red" and "blue" values must leave pause and all-stop unset.
        app.server.setConfig(ExampleActivity.APP_KEY, new JSONObject()
                .put("white", new JSONArray().put("custom:blocked_one"))
                .put("eventSamplings", new JSONObject().put("type", 0)
                        .put("eventProbabilities", new JSONObject().put("custom:sampled_out", 0)))
                .put("red", "not a known code").put("blue", "nor this"));
        put(PreferenceKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, "20000101");   // yesterday, as far as the SDK knows
        // Running the timer task directly, with the stored previous date differing from today,
        // makes the SDK fetch config once.
        controllerImpl().eventCache.task.run();                               // the daily timer's tick
        app.waitForSdk();

        assertEquals(1, received("/sdk.config/" + ExampleActivity.APP_KEY + "/config.json").size());
        // Both keys are read with a default of -1, so -1 proves the unknown codes stored nothing.
        assertEquals(-1L, app.sdk().dataRegistry.getLong(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, -1L));
        assertEquals(-1L, app.sdk().dataRegistry.getLong(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, -1L));
        assertTrue(app.sdk().abxContext instanceof AbxController);
        assertFalse(logAndFlush("blocked_one"));
        assertFalse(logAndFlush("sampled_out"));
        assertTrue(logAndFlush("kept"));

        put(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 1L);
        app.waitForSdk();
        assertTrue(app.sdk().abxContext instanceof DisabledSelvedexApi);
        assertFalse(logAndFlush("while_paused"));

        put(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0L);             // a new app start, not paused
        // A fresh start reads pause 0 and comes up enabled, so all-stop can then be checked on its
        // own.
        app.stop();
        start();
        assertTrue(app.sdk().abxContext instanceof AbxController);
        put(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 1L);
        app.waitForSdk();
        assertTrue(app.sdk().abxContext instanceof DisabledSelvedexApi);
        assertFalse(logAndFlush("while_all_stopped"));
    }

    @Test
    public void userOfAMigrationVersionWithForgetMeIsRestored() throws Exception {
        // Writes into the same shared preferences file the SDK reads, before any app exists, so
        // the first start sees an older install that had forget-me set and synced.
        PreferenceStore stored = new PreferenceStore(new SharedPreferenceStorage(RuntimeEnvironment.getApplication()
                .getSharedPreferences("abx_data_registry", 0)), new LogWriter());
        stored.put(new ActionItem(PreferenceKey.STRING_SDK_VERSION, "2.3.1.7", 5, "test", true));
        stored.put(new ActionItem(PreferenceKey.LONG_GDPR_FORGETME, 1L, 5, "test", true));
        stored.put(new ActionItem(PreferenceKey.LONG_GDPR_FORGETME_SERVER_SYNC, 1L, 5, "test", true));

        start();
        assertTrue(app.sdk().abxContext instanceof AbxController);
        // Read with a default of 1, so only a stored 0, not a missing key, passes: the start
        // resets forget-me.
        assertEquals(0L, app.sdk().dataRegistry.getLong(PreferenceKey.LONG_GDPR_FORGETME, 1L));
        assertTrue(logAndFlush("after_restore"));
    }

    private void start() throws Exception {
        app = new ExampleApp();
        app.activity.start().resume();
        app.waitForSdk();
    }

    private AbxControllerImpl controllerImpl() {
        // The cast assumes the live controller is AbxControllerImpl; tests use it to reach
        // eventCache.
        return (AbxControllerImpl) app.sdk().controller;
    }

    private void put(PreferenceKey key, Object value) {
        // Writes go through the live registry, so the SDK sees them as it would a stored change.
        app.sdk().dataRegistry.put(new ActionItem(key, value, 5, "test", true));
    }

    private void deleteAndStop() throws Exception {
        // The callbacks only bump the shared counters; tests read them after waitForSdk.
        app.sdk().submit(SdkController.Action.DELETE_USER_DATA_AND_STOP_SDK, null, (Runnable) ok::incrementAndGet,
                (Runnable) fail::incrementAndGet);
        app.waitForSdk();
    }

    private void flush() throws Exception {
        // The completion ignores its result; waitForSdk is what waits for the upload.
        app.sdk().submit(SdkController.Action.FLUSH_ALL_EVENTS, (Completion<Object>) result -> { });
        app.waitForSdk();
    }

    /** Logs a custom event, flushes, and tells whether the server got it. */
    private boolean logAndFlush(String name) throws Exception {
        app.sdk().logEvent(new Event("custom", name, null, 0L, 0L));
        app.waitForSdk();
        flush();
        // Each test uses names of its own, so any upload with this name counts as this call
        // reaching the server.
        return uploads(name) > 0;
    }

    private int uploads(String eventName) throws Exception {
        int n = 0;
        for (SelvedexServer.Recorded r : received("/api/v6/event/bulk/")) {
            // Each bulk request carries its events in an "evts" array; optString yields an empty
            // string when event_name is absent, which never equals a real name.
            JSONArray evts = new JSONObject(r.body).getJSONArray("evts");
            for (int i = 0; i < evts.length(); i++) {
                if (eventName.equals(evts.getJSONObject(i).optString("event_name"))) n++;
            }
        }
        return n;
    }

    private List<SelvedexServer.Recorded> received(String pathPart) {
        List<SelvedexServer.Recorded> out = new ArrayList<>();
        for (SelvedexServer.Recorded r : app.server.requests()) {
            // Plain substring match in recorded order, so the last element is the newest matching
            // request.
            if (r.path.contains(pathPart)) out.add(r);
        }
        return out;
    }
}
