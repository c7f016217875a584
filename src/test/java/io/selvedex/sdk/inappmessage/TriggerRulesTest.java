/*
 * Checks how InAppMessageDao chooses a campaign, calling it directly without the example app. Each
 * test stores campaign JSON through insertApiResponse, in the shape of a server answer, then asks
 * the DAO which campaign an event name and its params select. The DAO is built on a
 * PreferenceStore over its own shared preferences file and opens the in-app database from the
 * Robolectric application context. The tests also query that database to count rows. Event params
 * use typed string values such as long:1500, and item fields sit in objects under abx:items.
 */
package io.selvedex.sdk.inappmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.DatabaseUtils;

import io.selvedex.sdk.common.SharedPreferenceStorage;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.engine.LogWriter;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDao;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDatabase;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which stored campaign an event picks: trigger conditions, priority, period cap and dates. */
@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest {

    /**
     * Milliseconds in a minute, used to set display times back.
     */
    private static final long MINUTE = 60_000L;
    private Context context;
    private InAppMessageDao dao;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A preferences file of its own, named for this test, backs the DAO's stored values.
        dao = new InAppMessageDao(context, new PreferenceStore(
                new SharedPreferenceStorage(context.getSharedPreferences("trigger_rules", Context.MODE_PRIVATE)), new LogWriter()));
    }

    /** Conditions on the event's typed params: exclusive between AND an item equal; notEqual holds for every item. */
    @Test
    public void eventPropertyConditionsDecideTheMatch() throws Exception {
        // Both conditions must hold, and abx:item_category is matched against the category field
        // of the items under abx:items.
        JSONArray buy = new JSONArray()
                .put(condition("price", "between", "number", "1000", "2000"))
                .put(condition("abx:item_category", "equal", "text", "shoes"));
        // view fails if any item's sku equals b.
        JSONArray view = new JSONArray().put(condition("abx:item_sku", "notEqual", "text", "b"));
        // size checks color and size together.
        JSONArray size = new JSONArray().put(condition("color", "equal", "text", "red"))
                .put(condition("size", "notEqual", "text", "xl"));
        store(campaign("buy", "custom:buy", 1, null, "2024-01-02", buy), campaign("view", "custom:view", 1, null, "2024-01-02", view),
                campaign("size", "custom:size", 1, null, "2024-01-02", size));

        // 1500 lies between 1000 and 2000, and one of the two items is shoes, so buy is picked.
        assertEquals("buy", pick("custom:buy", params("long:1500", "string:hat", "string:shoes")));
        assertNull(pick("custom:buy", params("long:1000", "string:shoes")));         // bounds excluded
        assertNull(pick("custom:buy", params("long:1500", "string:hat")));           // no item matches
        assertNull(pick("custom:buy", new JSONObject()));                           // nothing to test

        // Neither a nor c equals b, so view holds.
        assertEquals("view", pick("custom:view", items("sku", "string:a", "string:c")));
        assertNull(pick("custom:view", items("sku", "string:a", "string:b")));       // one item equals
        assertEquals("view", pick("custom:view", items("sku", "string:")));           // empty string value
        assertEquals("size", pick("custom:size", new JSONObject().put("size", "string:m"))); // no color: skipped
        // An empty size value is not xl, and color is again absent.
        assertEquals("size", pick("custom:size", new JSONObject().put("size", "string:")));
    }

    /** Higher priority first; equal priority, the later updated; a capped one gives way to the next. */
    @Test
    public void higherPriorityThenLaterUpdateWins() throws Exception {
        // low has the latest update but only priority 1, while old and new share priority 2.
        store(campaign("low", "custom:sale", 1, null, "2024-01-09", null),
                campaign("old", "custom:sale", 2, null, "2024-01-01", null),
                campaign("new", "custom:sale", 2, null, "2024-01-03", null));
        // Priority 2 beats low's later update, and among the two at priority 2, new was updated
        // after old.
        assertEquals("new", pick("custom:sale", params("long:1")));
        // The lookup by trigger event alone, without params, chooses the same way.
        assertEquals("new", dao.getInAppMessageByTriggerEvent("custom:sale", true).getCampaignId());

        dao.insertCurrentFrequency("new", 1, 1, System.currentTimeMillis(), 1);    // per-session cap 1 reached
        // With new capped, old is next by priority and is picked over low.
        assertEquals("old", pick("custom:sale", params("long:1")));
        assertEquals("old", dao.getInAppMessageByTriggerEvent("custom:sale", true).getCampaignId());
    }

    /** Per-period cap holds within its period only; not before start; after end the campaign is removed; an unparsable date drops that campaign alone. */
    @Test
    public void periodCapAndCampaignDates() throws Exception {
        // per_period 2 within 60 minutes, with per_session set to 0 instead of campaign's 1.
        JSONObject period = campaign("period", "custom:p", 1, null, "2024-01-02", null);
        period.put("frequency_cap", new JSONObject().put("per_session", 0).put("per_user", 0)
                .put("per_period", new JSONObject().put("period_in_minutes", 60).put("per_period", 2)));
        // Its start lies far in the future.
        JSONObject future = campaign("future", "custom:f", 1, null, "2024-01-02", null).put("start_datetime", "2999-01-01T00:00:00");
        // Its end is already past.
        JSONObject ended = campaign("ended", "custom:e", 1, "2021-01-01T00:00:00.000", "2024-01-02", null);
        // bad shares the event custom:p at priority 9 but has an unparsable update time. Were it
        // stored it would beat period, so each pick of period below also shows that only bad was
        // dropped.
        store(campaign("bad", "custom:p", 9, null, "bad", null), period, future, ended);

        long now = System.currentTimeMillis();
        // Last display 10 minutes ago with the last argument at 2, equal to per_period, so nothing
        // is picked.
        dao.insertCurrentFrequency("period", 2, 2, now - 10 * MINUTE, 2);
        assertNull(pick("custom:p", params("long:1")));
        // The same row with the last argument at 1 is under the cap, so period is picked.
        dao.insertCurrentFrequency("period", 2, 2, now - 10 * MINUTE, 1);
        assertEquals("period", pick("custom:p", params("long:1")));
        // 61 minutes back lies outside the 60-minute period, so a count of 2 no longer blocks.
        dao.insertCurrentFrequency("period", 2, 2, now - 61 * MINUTE, 2);            // period over
        assertEquals("period", pick("custom:p", params("long:1")));

        // future is stored but is not picked before its start.
        assertNull(pick("custom:f", params("long:1")));
        assertNull(pick("custom:e", params("long:1")));
        // ended is removed from the database, not only skipped.
        assertEquals(0, DatabaseUtils.longForQuery(new InAppMessageDatabase(context).getReadableDatabase(),
                "SELECT count(*) FROM InAppMessage WHERE CampaignId = ?", new String[] {"ended"}));
        // future stays stored until its start.
        assertEquals(1, DatabaseUtils.longForQuery(new InAppMessageDatabase(context).getReadableDatabase(),
                "SELECT count(*) FROM InAppMessage WHERE CampaignId = ?", new String[] {"future"}));
    }

    /** A Global campaign west of UTC whose day there is still yesterday keeps its time window. */
    @Test
    public void globalWindowWithNegativeOffset() throws Exception {
        // The offset is one hour behind the current UTC hour, made negative. At 03:xx UTC it is
        // -4, putting the campaign's clock at 23:xx of the previous day; at 00:xx it is -1, with
        // the same result.
        int offset = -1 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Minutes 0 to 1439 on every day, so the campaign's local time falls inside the window
        // whatever its day.
        JSONObject window = new JSONObject().put("start_min", 0).put("end_min", 1439)
                .put("days", new JSONArray("[\"Mon\",\"Tue\",\"Wed\",\"Thur\",\"Fri\",\"Sat\",\"Sun\"]"));
        store(campaign("west", "custom:w", 1, null, "2024-01-02", null).put("timezone_offset", offset)
                .put("available_time", new JSONArray().put(window)));
        // The campaign is picked even though its local day is the one before UTC's.
        assertEquals("west", pick("custom:w", params("long:1")));
    }

    /** As RepositoryImpl.logEvent asks: the event's param as JSON, portrait. */
    private String pick(String event, JSONObject params) {
        DfnInAppMessage message = dao.getInAppMessageByEventName(event, params, true);
        // Returns null when the DAO finds no campaign.
        return message == null ? null : message.getCampaignId();
    }

    private static JSONObject params(String price, String... categories) throws Exception {
        // Builds one item per category, plus a price at the top level.
        return items("category", categories).put("price", price);
    }

    private static JSONObject items(String key, String... values) throws Exception {
        JSONArray items = new JSONArray();
        for (String v : values) items.put(new JSONObject().put(key, v));
        // Items are objects under abx:items, each with a single key.
        return new JSONObject().put("abx:items", items);
    }

    private static JSONObject condition(String property, String operator, String type, String... values) throws Exception {
        // values holds all the given strings; between takes the first two as its bounds.
        return new JSONObject().put("property", property).put("condition", operator).put("value_type", type)
                .put("values", new JSONArray(values));
    }

    private void store(JSONObject... campaigns) throws Exception {
        // Shaped like a server answer, with status changed and a 60-minute expiry, and with all
        // the given campaigns stored in one call.
        dao.insertApiResponse(new JSONObject().put("data", new JSONObject().put("status", "changed").put("checksum", "s")
                .put("minutes_to_expiry", 60).put("in_app_messages", new JSONArray(campaigns))).toString());
    }

    private static JSONObject campaign(String id, String event, int priority, String end, String updated, JSONArray conditions) throws Exception {
        // Conditions go on the trigger itself as evt_properties; without them, the tests' events
        // of that name are picked with any params.
        JSONObject trigger = new JSONObject().put("evt", event).put("type", "inappevent").put("priority", priority);
        if (conditions != null) trigger.put("evt_properties", conditions);
        // Portrait only, Global at offset 0, started in the past, with a per-session cap of 1. A
        // null end and an empty available_time leave the campaign open for picking.
        return new JSONObject().put("campaign_id", id).put("type", "modal").put("layout", "text")
                .put("page_orientation", new JSONArray().put("portrait"))
                .put("timezone_type", "Global").put("timezone_offset", 0)
                .put("start_datetime", "2020-01-01T00:00:00.000").put("end_datetime", end == null ? JSONObject.NULL : end)
                .put("last_updated_datetime", updated + "T03:04:05.0000000Z")
                .put("contents", new JSONObject().put("text", new JSONObject().put("title", id).put("body", "b")))
                .put("frequency_cap", new JSONObject().put("per_session", 1).put("per_user", 0))
                .put("triggers", new JSONArray().put(trigger)).put("available_time", new JSONArray());
    }
}
