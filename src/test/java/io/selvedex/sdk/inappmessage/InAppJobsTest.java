/*
 * Runs each in-app message job end to end. The example app is resumed, app.server is loaded with
 * campaign JSON built by campaign, the in-app switch is written to the data registry, and a fetch
 * stores the campaigns in the SDK's in-app database. Tests then log custom events or submit
 * actions and call settle, which lets the SDK, the in-app executor and the main looper finish in
 * turn. Only then are views, database rows or recorded requests checked. InAppMessageManager is
 * reached through getInstance; tests read its isShown flag and wait on or replace its executor.
 */
package io.selvedex.sdk.inappmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.selvedex.example.ExampleActivity;
import io.selvedex.example.ExampleApp;
import io.selvedex.sdk.R;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.controller.SdkController.Action;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.engine.ActionBroadcaster;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.messaging.InAppMessageShower;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDatabase;
import selvedexserver.SelvedexServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-app message jobs: fetch, trigger and show, clicks, list and open by id, delete all; each through the example app against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppJobsTest {

    private static final String KEY = ExampleActivity.APP_KEY;
    private ExampleApp app;

    @Before
    public void setUp() throws Exception {
        // setUp does not wait for the SDK, since each test starts and resumes the activity itself
        // before waiting.
        app = new ExampleApp();
    }

    @After
    public void tearDown() throws Exception {
        InAppMessageManager.getInstance().shownMessage = null; // a weblink close keeps its message for the next resume
        app.stop();
    }

    /** Job 1: fetched at session start and on call, with the token; none within expiry or while off. */
    @Test
    public void fetchStoresCampaignsWithTokenOnlyWhenActive() throws Exception {
        // The expiry is 0 here, unlike the 60 used later, where a repeated fetch sends no request.
        app.server.setInAppCampaigns(KEY, new JSONArray().put(campaign("c1", "modal", "text", "close", null)), 0);
        // The switch and token are set before the activity starts, so the fetch made at session
        // start is already allowed and carries the token.
        app.get().selvedex.getDataRegistry().put(new ActionItem(PreferenceKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, 1L, 5, "test", true));
        app.get().selvedex.setInAppMessageToken("token-1");
        app.activity.start().resume().visible();
        app.waitForSdk();
        List<SelvedexServer.Recorded> sent = campaignRequests();
        assertEquals(1, sent.size());
        assertEquals("token-1", sent.get(0).headers.get("authorization"));
        // Nothing is cached yet, so the request's checksum is empty.
        assertEquals("", new JSONObject(sent.get(0).body).getJSONObject("in_app_message").getString("checksum"));
        assertEquals(1, rows("InAppMessage"));

        switchTo(0L);
        // With the switch off, the fetch answers with a not active message, and the request count
        // stays at 1, so no request was sent.
        assertTrue(fetch().contains("not active"));
        assertEquals(1, campaignRequests().size());

        switchTo(1L);
        app.server.setInAppCampaigns(KEY, new JSONArray().put(campaign("c1", "modal", "text", "close", null))
                .put(campaign("c2", "modal", "text", "close", null)), 60);
        // There are two campaigns now, with an expiry of 60, and the first fetch stores both.
        assertTrue(fetch().startsWith("Success"));
        assertEquals(2, rows("InAppMessage"));
        // A second fetch inside the expiry still reports success but sends nothing, so the count
        // stays at 2.
        assertTrue(fetch().startsWith("Success"));
        assertEquals(2, campaignRequests().size());

        // The last response time is set eleven days back, so the cached campaigns count as
        // expired.
        app.sdk().submit(Action.PUT_DATA_REGISTRY, new ActionItem(PreferenceKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME,
                System.currentTimeMillis() - Duration.ofDays(11).toMillis(), 5, "test", true));
        ApiEndpoints.inAppCampaignUrl += "/missing";                  // the stand-in answers 404
        List<Object> answers = new ArrayList<>();
        // Collects every answer rather than only the last one, so the test can show that exactly
        // one arrives for the failed request.
        InAppMessageShower.fetchInAppMessage(answers::add);
        app.waitForSdk();
        assertEquals(1, answers.size());                               // one error, the expired cache cleared
        assertEquals(0, rows("InAppMessage"));
    }

    /** Job 2: an event matching the trigger shows modal, full screen and sticky banner, and counts the cap. */
    @Test
    public void matchingEventShowsEachTypeAndCountsCap() throws Exception {
        // putImage returns the URL at which app.server serves the PNG.
        String img = app.server.putImage("/img/a.png", png());
        String[] types = {"modal", "full_screen", "sticky_banner"};
        JSONArray campaigns = new JSONArray();
        // Each campaign's id is its type, so logging custom plus a type triggers that campaign.
        for (String t : types) campaigns.put(campaign(t, t, "image_and_text", "close", img));
        startWith(campaigns);
        // Image and close button ids per type, in the same order as types; the sticky banner uses
        // the slideup views.
        int[][] views = {{R.id.com_selvedex_inappmessage_modal_imageview, R.id.com_selvedex_inappmessage_modal_close_button},
                {R.id.com_selvedex_inappmessage_fullscreen_imageview, R.id.com_selvedex_inappmessage_fullscreen_close_button},
                {R.id.com_selvedex_inappmessage_slideup_imageview, R.id.com_selvedex_inappmessage_slideup_close_button}};
        for (int i = 0; i < 3; i++) {
            // The CurrentFrequency row exists from the fetch on and is 0 before the first show.
            assertEquals(0, cap(types[i]));
            app.sdk().logEvent(new Event("custom", types[i], null, 0L, 0L));
            settle();
            ImageView image = app.get().findViewById(views[i][0]);
            assertTrue(types[i], image.isShown());
            // A set drawable shows that the downloaded image reached the view, not only the
            // layout.
            assertNotNull(image.getDrawable());
            assertEquals(1, cap(types[i]));
            // Closing removes the view, so the next type starts with nothing shown.
            app.get().findViewById(views[i][1]).performClick();
            settle();
            assertNull(app.get().findViewById(views[i][0]));
        }
    }

    /** Job 2: a screen turned while the images load, with no image for the new side, shows nothing. */
    @Test
    public void turnWithoutImageForNewSideShowsNothing() throws Exception {
        String img = app.server.putImage("/img/a.png", png());
        String[] types = {"modal", "full_screen", "sticky_banner"};
        JSONArray campaigns = new JSONArray();
        for (String t : types) {
            JSONObject c = campaign(t, t, "image", "close", img);
            // Portrait keeps a served image, while landscape points at a path for which app.server
            // has no image.
            c.getJSONObject("contents").getJSONObject("image").getJSONObject("url").put("landscape", img + ".missing");
            campaigns.put(c);
        }
        startWith(campaigns);
        ViewGroup content = app.get().findViewById(android.R.id.content);
        Configuration screen = app.get().getResources().getConfiguration();
        for (String t : types) {
            app.sdk().logEvent(new Event("custom", t, null, 0L, 0L));
            app.waitForSdk();
            // Blocks until an empty task, submitted after the work the event queued on the in-app
            // executor, has run.
            InAppMessageManager.getInstance().executor.submit(() -> { }).get();
            screen.orientation = Configuration.ORIENTATION_LANDSCAPE; // turned before the message is built
            settle();
            // Restoring portrait keeps the next type's run from starting turned.
            screen.orientation = Configuration.ORIENTATION_PORTRAIT;
            // Nothing was added to the content view, and the manager does not report a message as
            // shown.
            assertEquals(t, 0, content.getChildCount());
            assertFalse(t, InAppMessageManager.getInstance().isShown.get());
        }
    }

    /** Job 2: a period cap of two a month allows two displays, not a third. */
    @Test
    public void monthlyPeriodCapHolds() throws Exception {
        JSONObject c = campaign("m", "modal", "text", "close", null);
        // 43200 minutes is 30 days, and per_period 2 allows two displays in that span. per_session
        // and per_user are 0 from campaign, yet displays still happen, so only this cap can stop
        // the third.
        c.getJSONObject("frequency_cap").put("per_period", new JSONObject().put("period_in_minutes", 43200).put("per_period", 2));
        startWith(new JSONArray().put(c));
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            app.sdk().logEvent(new Event("custom", "m", null, 0L, 0L));
            settle();
            shown.add(app.get().findViewById(R.id.com_selvedex_inappmessage_modal) != null);
            // Closing each shown message frees the screen, so a missing third display can only
            // come from the cap.
            if (shown.get(i)) app.get().findViewById(R.id.com_selvedex_inappmessage_modal_close_button).performClick();
            settle();
        }
        assertEquals(List.of(true, true, false), shown);
    }

    /** Job 2: a pause while the image of a show downloads answers the show with an error. */
    @Test
    public void pauseDuringImageDownloadAnswersShow() throws Exception {
        startWith(new JSONArray().put(campaign("p", "modal", "image", "close", app.server.putImage("/img/p.png", png()))));
        CountDownLatch gate = new CountDownLatch(1);
        InAppMessageManager manager = InAppMessageManager.getInstance();
        // A new single-thread executor replaces the manager's, so the task below occupies its only
        // thread.
        manager.executor = Executors.newSingleThreadExecutor();
        // Holds that thread on the gate, so the show's image download waits behind it until after
        // the pause.
        manager.executor.submit(() -> { gate.await(); return null; });
        AtomicReference<Object> out = new AtomicReference<>();
        // Shows campaign p by id; the answer, whether success or error, lands in out.
        InAppMessageShower.showInAppMessage("p", out::set);
        app.waitForSdk();
        app.activity.pause();
        gate.countDown();
        // On a single thread, this empty task runs only after the download work has finished and
        // answered.
        manager.executor.submit(() -> { }).get();
        assertTrue(String.valueOf(out.get()), String.valueOf(out.get()).contains("download failed"));
    }

    /** Job 3: each button action closes the message, uploads in_app_message_action, reaches an observer. */
    @Test
    public void buttonActionsCloseUploadAndBroadcast() throws Exception {
        // Each action name also serves as a campaign id, so every click can be matched to its
        // upload.
        String[] actions = {"close", "deeplink_and_close", "dont_show_me_today_and_close", "weblink"};
        JSONArray campaigns = new JSONArray();
        for (String a : actions) campaigns.put(campaign(a, "modal", "text", a, null));
        startWith(campaigns);
        List<HashMap<String, Object>> got = new ArrayList<>();
        // Each broadcast map lands in got, and the last entry belongs to the latest click.
        ActionBroadcaster.Holder.INSTANCE.observers.add(got::add);
        List<String> clicked = new ArrayList<>();
        for (String a : actions) {
            // Opens the campaign by id, so no event and no trigger is involved.
            app.sdk().submit(Action.OPEN_IN_APP_MESSAGE, a, null);
            settle();
            app.get().findViewById(R.id.com_selvedex_inappmessage_modal_button_single).performClick();
            settle();
            assertNull(a, app.get().findViewById(R.id.com_selvedex_inappmessage_modal));
            assertEquals(a, got.get(got.size() - 1).get("actionType"));
            // Only deeplink_and_close and weblink contain link, and each starts an activity for
            // the action's argument URI.
            if (a.contains("link")) {
                assertEquals(Uri.parse("selvedex://example/" + a), shadowOf(app.get()).getNextStartedActivity().getData());
            }
            // The upload carries the action id as a typed string, built by action as id- plus the
            // action type.
            clicked.add("string:id-" + a);
        }
        // No flush is submitted; the pause is what brings the click events to app.server here.
        app.activity.pause();
        app.waitForSdk();
        List<String> uploaded = new ArrayList<>();
        for (JSONObject e : app.server.events(KEY)) {
            JSONObject param = e.getJSONObject("evt").getJSONObject("param");
            // Only click events count, taken in upload order, which must match the order of the
            // clicks.
            if ("string:click".equals(param.optString("abx:gf:event_type"))) uploaded.add(param.getString("abx:gf:action_id"));
        }
        assertEquals(clicked, uploaded);
    }

    /** Job 4: GET_ALL_IN_APP_MESSAGE lists the stored campaigns; OPEN_IN_APP_MESSAGE shows one by id. */
    @Test
    public void listAndOpenById() throws Exception {
        startWith(new JSONArray().put(campaign("a", "modal", "text", "close", null)).put(campaign("b", "modal", "text", "close", null)));
        List<String> ids = new ArrayList<>();
        // The completion receives a Result, and onSuccess hands over the stored list, from which
        // the campaign ids are taken in order.
        app.sdk().submit(Action.GET_ALL_IN_APP_MESSAGE, (Completion<Result<List<DfnInAppMessage>>>) r -> r.onSuccess(
                list -> list.forEach(m -> ids.add(m.getCampaignId()))));
        // Opens only b, so the header title tells which campaign was shown.
        app.sdk().submit(Action.OPEN_IN_APP_MESSAGE, "b", null);
        settle();
        assertEquals(List.of("a", "b"), ids);
        TextView title = app.get().findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
        assertEquals("Title b", title.getText().toString());
    }

    /** Job 5: DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS empties the tables. */
    @Test
    public void deleteAllEmptiesTables() throws Exception {
        // An image layout, so the Image table gets a row as well.
        startWith(new JSONArray().put(campaign("d", "modal", "image", "close", "http://127.0.0.1/d.png")));
        String[] tables = {"InAppMessage", "Triggers", "AvailableTime", "CurrentFrequency", "Image"};
        // Every table must hold a row first, or the check after the delete would prove nothing.
        for (String t : tables) assertTrue(t, rows(t) > 0);
        app.sdk().submit(Action.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
        app.waitForSdk();
        for (String t : tables) assertEquals(t, 0, rows(t));
    }

    /** The example app resumed, the in-app switch on, the campaigns fetched. */
    private void startWith(JSONArray campaigns) throws Exception {
        // The activity is resumed before the campaigns and the switch are set; the explicit fetch
        // must then succeed before the test goes on.
        app.activity.start().resume().visible();
        app.waitForSdk();
        app.server.setInAppCampaigns(KEY, campaigns, 60);
        switchTo(1L);
        assertTrue(fetch().startsWith("Success"));
    }

    private void switchTo(long active) throws Exception {
        // Submits the switch and waits, so the new value is in place before the next call.
        app.sdk().submit(Action.PUT_DATA_REGISTRY, new ActionItem(PreferenceKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, active, 5, "test", true));
        app.waitForSdk();
    }

    private String fetch() throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        InAppMessageShower.fetchInAppMessage(out::set);
        app.waitForSdk();
        // String.valueOf turns a missing answer into null and lets callers test the text of
        // success and error answers alike.
        return String.valueOf(out.get());
    }

    /** Lets the SDK, the in-app executor and the main looper (posts, 500 ms slide-in) run out. */
    private void settle() throws Exception {
        // Three rounds are run because work finished by one stage can leave more work for another.
        for (int i = 0; i < 3; i++) {
            app.waitForSdk();
            InAppMessageManager.getInstance().executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private List<SelvedexServer.Recorded> campaignRequests() {
        // Only requests whose path ends in /campaigns/get are counted.
        return app.server.requests().stream().filter(r -> r.path.endsWith("/campaigns/get")).collect(Collectors.toList());
    }

    private long rows(String table) {
        // A new database helper on each call reads what the SDK has written by then.
        return DatabaseUtils.queryNumEntries(new InAppMessageDatabase(app.get()).getReadableDatabase(), table);
    }

    private long cap(String campaignId) {
        // longForQuery fails when the query returns no row; the fetch creates one row per
        // campaign, starting at 0.
        return DatabaseUtils.longForQuery(new InAppMessageDatabase(app.get()).getReadableDatabase(),
                "SELECT CurrentFrequencyCapPerSession FROM CurrentFrequency WHERE CampaignId = ?", new String[]{campaignId});
    }

    private static JSONObject action(String type) throws Exception {
        // The action id is id- plus the type, and the argument is a selvedex URI ending in the
        // type, which the button test compares against.
        return new JSONObject().put("action_id", "id-" + type).put("action_type", type).put("action_arg", "selvedex://example/" + type);
    }

    /** A campaign the SDK accepts, triggered by custom:{id}, with one button. */
    private static JSONObject campaign(String id, String type, String layout, String buttonAction, String imageUrl) throws Exception {
        // Colours, text, one button, the default close button and the sticky banner options are
        // all filled in, so every layout the tests use finds its fields.
        JSONObject contents = new JSONObject()
                .put("bg_style", new JSONObject().put("bg_color", "#FFFFFF").put("overlay_color", "#80000000"))
                .put("text", new JSONObject().put("title", "Title " + id).put("title_color", "#000000")
                        .put("body", "Body").put("body_color", "#333333").put("align", "center"))
                .put("buttons", new JSONArray().put(new JSONObject().put("text", "OK").put("text_color", "#FFFFFF")
                        .put("bg_color", "#0000FF").put("border_color", "#0000FF").put("button_id", "b1")
                        .put("click_action", action(buttonAction))))
                .put("default_close_button", new JSONObject().put("color", "#FFFFFF").put("bg_color", "#000000"))
                .put("sticky_banner_option", new JSONObject().put("align", "top").put("click_action", action("close")));
        // With an image, both orientations start on the same URL, and a test can overwrite
        // landscape afterwards.
        if (imageUrl != null) {
            contents.put("image", new JSONObject().put("url", new JSONObject().put("portrait", imageUrl).put("landscape", imageUrl)));
        }
        // Both orientations, Global time at offset 0, a start in the past and no end keep the
        // campaign available. Caps are 0, and the trigger is custom plus the id, at priority 1.
        return new JSONObject().put("campaign_id", id).put("type", type).put("layout", layout).put("contents", contents)
                .put("page_orientation", new JSONArray().put("portrait").put("landscape"))
                .put("timezone_type", "Global").put("timezone_offset", 0)
                .put("start_datetime", "2020-01-01T00:00:00.000").put("end_datetime", JSONObject.NULL)
                .put("last_updated_datetime", "2024-01-02T03:04:05.0000000Z")
                .put("frequency_cap", new JSONObject().put("per_session", 0).put("per_user", 0))
                .put("triggers", new JSONArray().put(new JSONObject().put("evt", "custom:" + id).put("type", "inappevent").put("priority", 1)));
    }

    private static byte[] png() throws Exception {
        // A 40 by 20 RGB image, encoded as PNG with ImageIO.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0x3366CC); // not all white, which is downloaded twice
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
