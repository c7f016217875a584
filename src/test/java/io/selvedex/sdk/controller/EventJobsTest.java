/*
 * Starts the example app under Robolectric, drives event, user, property, location, attribution
 * and identity jobs through the SDK, and forces uploads with FLUSH_ALL_EVENTS. It then checks what
 * SelvedexServer received for the app key. Every started app is kept in apps so that stop can shut
 * each one down and clear the advertising id before the next test. Answers arrive through Got,
 * which turns a Completion or an attribution callback into a blocking get with a 20 second limit.
 * Event values are checked in their typed form, such as string:hat or long:1200.
 */
package io.selvedex.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adid.AdvertisingIdService;
import io.selvedex.example.ExampleActivity;
import io.selvedex.example.ExampleApp;
import io.selvedex.sdk.attribution.AttributionResult;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.controller.SdkController.Action;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.exception.AbxRetryException;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.messaging.InAppMessageShower;
import io.selvedex.sdk.utils.CommonUtils;
import selvedexserver.SelvedexServer;

/** Events, users and properties: each job through the example app, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    /**
     * The first device's advertising id; advertisingIdAndItsChange swaps it for another to make
     * the SDK see a change.
     */
    private static final String ID1 = "11111111-2222-3333-4444-555555555555";
    /**
     * Holds every app a test starts, including both apps in advertisingIdAndItsChange, so none is
     * left running.
     */
    private final List<ExampleApp> apps = new ArrayList<>();

    /** Receives one answer, of a Completion or an attribution callback. */
    static final class Got<T> implements Completion<T>, InAppMessageShower.ActionCallback {
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * volatile because an SDK thread writes the answer and the test thread reads it after the
         * latch opens.
         */
        volatile Object value;

        @Override public void handle(T result) { value = result; latch.countDown(); }
        /**
         * Both callbacks store the answer and open the latch, so one Got serves Completion jobs
         * and GET_ATTRIBUTION_DATA alike.
         */
        @Override public void onResult(AttributionResult result) { value = result; latch.countDown(); }

        @SuppressWarnings("unchecked")
        <V> V get() throws InterruptedException {
            // Fails the test when no answer comes in 20 seconds; the cast to V is unchecked, so a
            // wrong type only shows where the caller uses it.
            assertTrue("no answer", latch.await(20, TimeUnit.SECONDS));
            return (V) value;
        }
    }

    private ExampleApp start() throws Exception {
        ExampleApp app = new ExampleApp();
        apps.add(app);
        app.activity.start().resume();
        // Start-up jobs finish before the test submits its own, so their events and stored ids are
        // in place.
        app.waitForSdk();
        return app;
    }

    @After
    public void stop() throws Exception {
        for (ExampleApp app : apps) app.stop();
        // The advertising id is set on the service statically, so it is cleared here or the next
        // test would start with it.
        AdvertisingIdService.setAdvertisingId(null, false);
    }

    /** FLUSH_ALL_EVENTS; its completion must get Success. */
    private static void flush(ExampleApp app) throws Exception {
        // Pending SDK work is awaited before the flush is asked for.
        app.waitForSdk();
        Got<Result<?>> done = new Got<>();
        app.sdk().submit(Action.FLUSH_ALL_EVENTS, done);
        // The flush answers with a Result; anything but success fails the test here.
        assertTrue(done.<Result<?>>get().isSucceeded());
    }

    private static JSONObject evt(ExampleApp app, String name) throws Exception {
        List<JSONObject> found = app.uploaded(name);
        assertFalse("no " + name + " uploaded", found.isEmpty());
        // The last match wins, so tests read the newest upload of that name.
        return found.get(found.size() - 1);
    }

    private static JSONObject identity(ExampleApp app) {
        // The identity of the common block in the first upload for the app key.
        return app.server.events(ExampleActivity.APP_KEY).get(0).optJSONObject("common").optJSONObject("identity");
    }

    private static String userId(ExampleApp app) throws Exception {
        Got<Result<String>> got = new Got<>();
        app.sdk().submit(Action.GET_USER_ID, got);
        // The cast assumes Success; an Error answer throws ClassCastException.
        return ((Success<String>) got.<Result<String>>get()).value;
    }

    /** As an app logs an event: params typed as the SDK's own callers type them. */
    private static void log(ExampleApp app, String name, Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        // parseValueWithDataType types each value, so "hat" is sent as string:hat and 1200L as
        // long:1200.
        app.sdk().logEvent(new Event("custom", name, CommonUtils.parseValueWithDataType(params, CommonUtils.FixType.PREFIX), 0L, 0L));
    }

    @Test
    public void customEventIsUploaded() throws Exception {
        ExampleApp app = start();
        log(app, "purchase", "item", "hat", "price", 1200L);
        flush(app);
        JSONObject evt = evt(app, "purchase");
        assertEquals("custom", evt.getString("group"));
        JSONObject param = evt.getJSONObject("param");
        assertEquals("string:hat", param.getString("item"));
        assertEquals("long:1200", param.getString("price"));
        // The order number is stored as long:<n>, and substring(5) drops "long:"; if start_session
        // carried long:4, purchase must carry long:5.
        long startOrder = Long.parseLong(evt(app, "start_session").getJSONObject("param").getString("abx:event_order_no").substring(5));
        assertEquals("long:" + (startOrder + 1), param.getString("abx:event_order_no"));
    }

    @Test
    public void pagedEvent() throws Exception {
        ExampleApp app = start();
        List<JSONObject> pages = Arrays.asList(new JSONObject().put("sku", "string:a"), new JSONObject().put("sku", "string:b"));
        // Two pages of one event must go out as two events that share event_datetime, are numbered
        // by abx:page from 1 and keep their own params.
        app.sdk().submit(Action.LOG_SAME_EVENT_WITH_PAGING, "view_items", "custom", pages);
        flush(app);
        List<JSONObject> sent = app.uploaded("view_items");
        assertEquals(2, sent.size());
        assertEquals(sent.get(0).getString("event_datetime"), sent.get(1).getString("event_datetime"));
        assertEquals("long:1", sent.get(0).getJSONObject("param").getString("abx:page"));
        assertEquals("long:2", sent.get(1).getJSONObject("param").getString("abx:page"));
        assertEquals("string:b", sent.get(1).getJSONObject("param").getString("sku"));
    }

    @Test
    public void loginAndLogout() throws Exception {
        ExampleApp app = start();
        app.sdk().submit(Action.LOGIN, "u1");
        assertEquals("u1", userId(app));
        log(app, "after_login");
        flush(app);
        // Login from no user sets abx:is_user_id_changed, and later events carry the id in
        // user_properties as string:u1.
        assertEquals("boolean:true", evt(app, "login").getJSONObject("param").getString("abx:is_user_id_changed"));
        assertEquals("string:u1", evt(app, "after_login").getJSONObject("user_properties").getString("abx:user_id"));

        app.sdk().submit(Action.LOGOUT);
        flush(app);
        // Logout reports the previous user, and GET_USER_ID then answers an empty string, not
        // null.
        assertEquals("string:u1", evt(app, "logout").getJSONObject("param").getString("abx:prev_user_id"));
        assertEquals("", userId(app));

        app.sdk().submit(Action.LOGIN, "");                              // a user id that is stored empty
        app.waitForSdk();
        ((AbxControllerImpl) app.sdk().controller).config.propertyMaxSize = 1;   // the stored properties are at the limit
        // Even with the stored properties at their limit, logging in as u2 must still change the
        // user id.
        app.sdk().submit(Action.LOGIN, "u2");
        assertEquals("u2", userId(app));
    }

    @Test
    public void userProperties() throws Exception {
        ExampleApp app = start();
        // The test expects stored keys to gain a c: prefix and "Bad Key", which has a space, to be
        // dropped.
        app.sdk().submit(Action.SAVE_USER_PROPERTY, new AbxEvent().set("level", "long:3").set("Bad Key", "string:x"));
        app.sdk().submit(Action.SAVE_USER_PROPERTY_WITHOUT_EVENT, new AbxEvent().set("tier", "string:gold"));
        // updateUserProperties takes an untyped value and files it under ci, apart from
        // user_properties, typed as string:blue.
        app.get().selvedex.updateUserProperties(new JSONObject().put("team", "blue"));
        log(app, "probe");
        flush(app);
        assertEquals(2, app.uploaded("user_property_changed").size()); // SAVE_USER_PROPERTY and updateUserProperties
        JSONObject probe = evt(app, "probe");
        JSONObject props = probe.getJSONObject("user_properties");
        assertEquals("long:3", props.getString("c:level"));
        assertEquals("string:gold", props.getString("c:tier"));
        assertEquals(2, props.length()); // "Bad Key" dropped, ci key kept apart
        assertEquals("string:blue", probe.getJSONObject("ci").getString("c:team"));

        ((AbxControllerImpl) app.sdk().controller).config.propertyMaxSize = 1;   // the stored properties are at the limit
        // Changing an existing ci key must still work with the stored properties at the limit of
        // 1.
        app.get().selvedex.updateUserProperties(new JSONObject().put("team", "red"));
        log(app, "probe3");
        flush(app);
        assertEquals("string:red", evt(app, "probe3").getJSONObject("ci").getString("c:team"));

        // Clearing empties user_properties for the events that follow.
        app.sdk().submit(Action.CLEAR_USER_PROPERTY);
        log(app, "probe2");
        flush(app);
        assertEquals(0, evt(app, "probe2").getJSONObject("user_properties").length());
    }

    @Test
    public void location() throws Exception {
        ExampleApp app = start();
        // Later events carry lat and lng as plain numbers, and an lwid equal to the one stored
        // under STRING_LOCATION_LWID.
        app.get().selvedex.setLocation(37.5, 127.0);
        log(app, "here");
        flush(app);
        JSONObject location = evt(app, "here").getJSONObject("location");
        assertEquals(37.5, location.getDouble("lat"), 0.0);
        assertEquals(127.0, location.getDouble("lng"), 0.0);
        assertEquals(app.get().selvedex.getDataRegistry().getString(PreferenceKey.STRING_LOCATION_LWID, null), location.getString("lwid"));
    }

    @Test
    public void dfnId() throws Exception {
        ExampleApp app = start();
        flush(app);
        String dfnId = app.get().selvedex.getDataRegistry().getString(PreferenceKey.STRING_DFN_ID, null);
        assertNotNull(dfnId);
        List<String> paths = new ArrayList<>();  // asked before the first upload
        // Every bulk path is mapped to "bulk" so indexOf finds the first upload; the dfn ids
        // request must come before it.
        for (SelvedexServer.Recorded r : app.server.requests()) paths.add(r.path.startsWith("/api/v6/event/bulk/") ? "bulk" : r.path);
        assertTrue(paths.indexOf("/api/v1/dfn/ids") >= 0 && paths.indexOf("/api/v1/dfn/ids") < paths.indexOf("bulk"));
        // The stored dfn id is the one each upload sends in identity.
        assertEquals(dfnId, identity(app).getString("dfn_id"));
    }

    @Test
    public void advertisingIdAndItsChange() throws Exception {
        // With ID1 set, the identity sends it as both gaid and adid.
        AdvertisingIdService.setAdvertisingId(ID1, false);
        ExampleApp first = start();
        flush(first);
        assertEquals(ID1, identity(first).getString("gaid"));
        assertEquals(ID1, identity(first).getString("adid"));
        // The first app's pause work finishes before the second app starts with another id.
        first.activity.pause();
        first.waitForSdk();

        AdvertisingIdService.setAdvertisingId("99999999-2222-3333-4444-555555555555", false);
        ExampleApp next = start();
        flush(next);
        // The second app must log adid_changed with the old id, typed, as abx:prev_gaid.
        assertEquals("string:" + ID1, evt(next, "adid_changed").getJSONObject("param").getString("abx:prev_gaid"));
    }

    @Test
    public void noAdvertisingIdFallsBackToUuid() throws Exception {
        ExampleApp app = start();
        flush(app);
        JSONObject identity = identity(app);
        assertEquals("", identity.getString("gaid"));
        // With no advertising id, gaid is empty and adid is uuid: followed by the identity's own
        // uuid.
        assertEquals("uuid:" + identity.getString("uuid"), identity.getString("adid"));
    }

    @Test
    public void attribution() throws Exception {
        ExampleApp app = start();
        flush(app);
        Got<AttributionResult> got = new Got<>();
        app.sdk().submit(Action.GET_ATTRIBUTION_DATA, null, got);
        AttributionResult result = got.get();
        assertEquals(200, result.responseCode);
        // The attribution answer names the start_session log id as evt_log_id and reports organic.
        assertEquals(evt(app, "start_session").getString("log_id"), result.getAttributionData().getString("evt_log_id"));
        assertEquals("organic", result.getAttributionData().getString("attribution_result"));

        Got<AttributionResult> early = new Got<>();
        try {
            // Asked while still initializing, the state must both answer the callback with code -1
            // and UNKNOWN_ERROR and throw AbxRetryException.
            new InitializingState(app.sdk().controller, app.sdk().actionRelay).getAttributionData(null, early, app.sdk().dataRegistry);
            fail("a call before init is retried later");
        } catch (AbxRetryException expected) {
            AttributionResult unknown = early.get();
            assertEquals(-1, unknown.responseCode);
            assertEquals(AttributionResult.ErrorCode.UNKNOWN_ERROR.getMessage(), unknown.getResultString());
        }
    }

    @Test
    public void unsentEventsGoWithTheNextUpload() throws Exception {
        ExampleApp app = start();
        flush(app);
        // The bulk URL format is static, so it is kept here for the second half to put back.
        String bulkUrl = ApiEndpoints.eventBulkUrlFormat;
        ApiEndpoints.eventBulkUrlFormat = bulkUrl.replace("/bulk/", "/bulk-refused/"); // the server answers 404
        log(app, "kept");
        app.waitForSdk();
        Got<Result<?>> failed = new Got<>();
        app.sdk().submit(Action.FLUSH_ALL_EVENTS, failed);
        // The failed flush answers with a non-success Result, and the kept event is not among the
        // uploads.
        assertFalse(failed.<Result<?>>get().isSucceeded());
        assertTrue(app.uploaded("kept").isEmpty());

        ApiEndpoints.eventBulkUrlFormat = bulkUrl;
        log(app, "next");
        flush(app);
        // After the URL is restored, kept goes out exactly once, in the same last bulk as next and
        // ahead of it.
        assertEquals(1, app.uploaded("kept").size());
        String last = null;  // the last bulk: one package, the kept event then the new one
        for (SelvedexServer.Recorded r : app.server.requests()) if (r.path.startsWith("/api/v6/event/bulk/")) last = r.body;
        assertTrue(last.indexOf("\"kept\"") > 0 && last.indexOf("\"kept\"") < last.indexOf("\"next\""));
    }
}
