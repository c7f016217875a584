/*
 * Drives the example app under Robolectric and checks the events it uploads to app.server. Each
 * step submits work to the SDK and then calls waitForSdk, so later asserts see settled state.
 * flush must run before the server's event list is read. Sampling rules are written straight into
 * the SDK's data registry and apply to events logged after that write. nextSession ends a session
 * by running the session end task by hand instead of waiting for its timer, then resumes the
 * activity to start the next session.
 */
package io.selvedex.sdk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import io.selvedex.example.ExampleActivity;
import io.selvedex.example.ExampleApp;
import io.selvedex.sdk.controller.SdkController.Action;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.session.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules an uploaded event rests on: sampling, order numbers and id chain, deeplink cleaning. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    private ExampleApp app;

    @Before
    public void setUp() throws Exception {
        // A fresh app per test; waiting here lets SDK start-up finish before any test submits
        // work.
        app = new ExampleApp();
        app.waitForSdk();
    }

    @After
    public void tearDown() throws Exception {
        // A pause schedules the session end timer, and cancelling it keeps that timer from running
        // after the app has stopped.
        sessions().cancelSessionEndTimer();
        app.stop();
    }

    /** ADID sampling: exempt names and 100 % pass, 0 % and the resolved basic_open drop; LOG_ID mode drops none. */
    @Test
    public void samplingSparesExemptEventsAndResolvesOpenType() throws Exception {
        // In type 0, first_open and login are still uploaded despite their 0. custom:all at 100
        // passes, custom:none at 0 is dropped, and unlisted, having no entry, passes.
        sampling(0, "{\"abx:first_open\":0,\"abx:basic_open\":0,\"abx:login\":0,\"custom:all\":100,\"custom:none\":0}");
        app.activity.start().resume();
        app.waitForSdk();
        // Logs in as u1, which produces the login event that the map sets to 0.
        app.sdk().submit(Action.LOGIN, "u1");
        log("all");
        log("none");
        log("unlisted");
        // The second start_session resolves to basic_open, which is sampled at 0 and so never
        // reaches the server.
        nextSession();
        flush();
        assertEquals(1, names().stream().filter("start_session"::equals).count());   // first_open only
        assertTrue(names().containsAll(List.of("login", "all", "unlisted")));
        assertTrue(!names().contains("none"));

        // Type 1 with custom:none still at 0 lets the new event through, so the 0 only drops
        // events in type 0.
        sampling(1, "{\"custom:none\":0}");
        log("none");
        flush();
        assertTrue(names().contains("none"));
    }

    /** session_order_no restarts at each start_session; event_order_no and prev_id run on across sessions. */
    @Test
    public void orderNumbersAndPrevIdChainAcrossSessions() throws Exception {
        app.activity.start().resume();
        app.waitForSdk();
        log("a");
        nextSession();
        log("b");
        flush();
        List<JSONObject> evts = new ArrayList<>();
        // Events come in the order the server received them, and each record wraps the event
        // itself under evt.
        for (JSONObject held : app.server.events(ExampleActivity.APP_KEY)) evts.add(held.getJSONObject("evt"));
        List<String> sessionOrder = new ArrayList<>();
        for (int i = 0; i < evts.size(); i++) {
            JSONObject evt = evts.get(i);
            String name = evt.getString("event_name");
            // Values are typed strings such as long:1. Only the two start_session events and the
            // two custom events are kept for the session order check, and any events between them
            // are skipped.
            if (List.of("start_session", "a", "b").contains(name)) sessionOrder.add(name + evt.getJSONObject("param").getString("abx:session_order_no"));
            // The first event has no predecessor to chain to.
            if (i == 0) continue;
            JSONObject prev = evts.get(i - 1);
            // prev_id must equal the log_id of the event just before it, also where a new session
            // begins.
            assertEquals(name, prev.getString("log_id"), evt.getString("prev_id"));
            assertEquals(name, order(prev) + 1, order(evt));
        }
        // session_order_no goes back to 1 at the second start_session, while event_order_no,
        // checked above, keeps counting.
        assertEquals(List.of("start_sessionlong:1", "along:2", "start_sessionlong:1", "blong:2"), sessionOrder);
    }

    /** abx_tid and abx_tracker_id leave the link wherever they stand; a tracking-link host is marked; other links stay. */
    @Test
    public void trackingParamsLeaveTheLinkAndTrackingHostIsMarked() throws Exception {
        app.activity.start().resume();
        app.waitForSdk();
        // The host is the app key in lower case under the tracking-link domain; the link already
        // has a query, so the marker has to be appended with an ampersand.
        String trackLink = "https://" + ExampleActivity.APP_KEY.toLowerCase(Locale.ENGLISH) + ".tracklink.vendor-one.example/c?x=1";
        // abx_tid is removed from the front of the query and abx_tracker_id from the end, and
        // item=7 is kept.
        assertEquals("example://shop?item=7", open("example://shop?abx_tid=M1&item=7&abx_tracker_id=K1"));
        assertEquals(trackLink + "&is_used_abx_applink=true", open(trackLink));
        // A link with no tracking params and no tracking host keeps its intent data unchanged.
        assertEquals("example://plain?item=1", open("example://plain?item=1"));
        flush();
        List<String> payloads = new ArrayList<>();
        for (JSONObject held : app.server.events(ExampleActivity.APP_KEY)) {
            JSONObject evt = held.getJSONObject("evt");
            if (!"deeplink_open".equals(evt.getString("event_name"))) continue;
            JSONObject param = evt.getJSONObject("param");
            // optString yields an empty string for a missing key, so a link without an adkey or
            // tracker id ends in two empty fields.
            payloads.add(param.getString("abx:deeplink_payload") + " " + param.optString("abx:deeplink_adkey") + " " + param.optString("abx:abx_tracker_id"));
        }
        // Only two deeplink_open events arrive, because the plain link uploads none. The payload
        // holds the link as opened, before the params were removed or the marker added, with M1
        // and K1 split out.
        assertEquals(List.of("string:example://shop?abx_tid=M1&item=7&abx_tracker_id=K1 string:M1 string:K1",
                "string:" + trackLink + "  "), payloads);
    }

    /**
     * Sets the link as the activity's VIEW intent and returns the intent's data after the SDK has
     * handled it, so callers see any rewrite.
     */
    private String open(String link) throws Exception {
        app.get().setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        app.sdk().submit(Action.DEEPLINK, app.get());
        app.waitForSdk();
        return app.get().getIntent().getDataString();
    }

    /**
     * Builds JSON of the form type plus eventProbabilities; the keys in the probability map are
     * category:name.
     */
    private void sampling(int type, String probabilities) {
        app.sdk().dataRegistry.put(new ActionItem(PreferenceKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA,
                "{\"type\":" + type + ",\"eventProbabilities\":" + probabilities + "}", 5, "test", true));
    }

    private void log(String name) throws Exception {
        // The category is custom, so the sampling key for each logged event is custom:name.
        app.sdk().logEvent(new Event("custom", name, null, 0L, 0L));
        app.waitForSdk();
    }

    /** Pause, let the 60-s end timer fire, resume: a new session. */
    private void nextSession() throws Exception {
        app.activity.pause();
        app.waitForSdk();
        // Cancelling first keeps the timer from running the task a second time; running the task
        // here ends the session at once.
        sessions().sessionTimer.cancel();
        sessions().sessionTimerTask.run();
        app.waitForSdk();
        Thread.sleep(20);                                  // PushContext drops a call within 10 ms of the last
        // Resuming after the ended session starts a new one with its own start_session.
        app.activity.resume();
        app.waitForSdk();
    }

    private SessionManager sessions() {
        // The cast reaches the session manager through the controller's concrete type.
        return ((AbxControllerImpl) app.sdk().controller).sessionManager;
    }

    private void flush() throws Exception {
        // The completion does nothing; waiting afterwards is what lets the events reach app.server
        // before they are read.
        app.sdk().submit(Action.FLUSH_ALL_EVENTS, (Completion<Object>) result -> { });
        app.waitForSdk();
    }

    private List<String> names() throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject held : app.server.events(ExampleActivity.APP_KEY)) names.add(held.getJSONObject("evt").getString("event_name"));
        return names;
    }

    private static long order(JSONObject evt) throws Exception {
        // substring(5) drops the long: prefix, so long:12 gives 12.
        return Long.parseLong(evt.getJSONObject("param").getString("abx:event_order_no").substring(5));
    }
}
