/*
 * Tests InAppMessageDao over a PreferenceStore. A server response JSON is stored with
 * insertApiResponse, then queried by trigger event. The query must return the campaign only while
 * its frequency cap, its available-time window and any "unavailable today" mark allow it. response
 * builds the response around one campaign with a per-user cap of 2 and the trigger
 * "custom:purchase".
 */
package io.selvedex.sdk.ui.inappmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import io.selvedex.sdk.common.SharedPreferenceStorage;
import io.selvedex.sdk.engine.LogWriter;
import io.selvedex.sdk.repository.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageDaoTest {

    /**
     * One day in milliseconds, 86 400 000, used to step back to yesterday's weekday.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private InAppMessageDao dao;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore prefs = new PreferenceStore(
                new SharedPreferenceStorage(context.getSharedPreferences("iam_test", Context.MODE_PRIVATE)), new LogWriter());
        dao = new InAppMessageDao(context, prefs);
    }

    /** A stored campaign answers its trigger event until its per-user cap is reached. */
    @Test
    public void triggerEventHonoursFrequencyCap() throws Exception {
        // An empty available_time array puts no time limit on the campaign, so it answers its
        // trigger at once.
        dao.insertApiResponse(response("c1", new JSONArray()));
        assertEquals("c1", dao.getInAppMessageByTriggerEvent("custom:purchase", true).getCampaignId());
        // An event that no stored trigger names returns null.
        assertNull(dao.getInAppMessageByTriggerEvent("custom:other", true));

        dao.insertCurrentFrequency("c1", 0, 2, System.currentTimeMillis(), 2); // per-user cap of 2 reached
        assertNull(dao.getInAppMessageByTriggerEvent("custom:purchase", true));
    }

    /** Only today's available-time window and no "don't show today" mark let the message out. */
    @Test
    public void triggerEventHonoursAvailableTime() throws Exception {
        long now = System.currentTimeMillis();
        // The window lists only yesterday's weekday, so no message is returned now.
        dao.insertApiResponse(response("c2", window(day(now - DAY))));
        assertNull(dao.getInAppMessageByTriggerEvent("custom:purchase", true));

        // Storing a response for the same campaign again replaces its window with today's weekday.
        dao.insertApiResponse(response("c2", window(day(now))));
        assertNotNull(dao.getInAppMessageByTriggerEvent("custom:purchase", true));
        // Marks today's weekday as unavailable for c2 from now on, which hides it even though its
        // window matches.
        dao.updateUnavailableTime("c2", new SimpleDateFormat("EE", Locale.ENGLISH).format(now), now);
        assertNull(dao.getInAppMessageByTriggerEvent("custom:purchase", true));
    }

    private static String day(long time) {
        String day = new SimpleDateFormat("EE", Locale.ENGLISH).format(time);
        // The day is the English three-letter weekday, except Thursday, which the windows spell
        // "Thur". For example, "Mon" stays "Mon", but "Thu" becomes "Thur".
        return "Thu".equals(day) ? "Thur" : day;
    }

    private static JSONArray window(String day) throws Exception {
        return new JSONArray().put(new JSONObject().put("days", new JSONArray().put(day))
                .put("start_min", 0).put("end_min", 1439));
    }

    private static String response(String campaignId, JSONArray availableTime) throws Exception {
        JSONObject campaign = new JSONObject()
                .put("campaign_id", campaignId).put("type", "modal").put("layout", "text")
                .put("page_orientation", new JSONArray().put("portrait"))
                .put("timezone_type", "Local").put("timezone_offset", 0)
                .put("start_datetime", "2020-01-01T00:00:00.000").put("end_datetime", JSONObject.NULL)
                .put("last_updated_datetime", "2024-01-02T03:04:05.0000000Z")
                .put("contents", new JSONObject().put("text", new JSONObject().put("title", "Hi").put("body", "Sale")))
                .put("frequency_cap", new JSONObject().put("per_session", 1).put("per_user", 2))
                .put("triggers", new JSONArray().put(new JSONObject()
                        .put("evt", "custom:purchase").put("type", "inappevent").put("priority", 1)))
                .put("available_time", availableTime);
        // The campaign goes inside data with status "changed", a checksum and an expiry in
        // minutes, as one in_app_messages entry.
        return new JSONObject().put("data", new JSONObject().put("status", "changed").put("checksum", "sum1")
                .put("minutes_to_expiry", 60).put("in_app_messages", new JSONArray().put(campaign))).toString();
    }
}
