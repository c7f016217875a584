/*
 * Tests ApiConnection against a local SelvedexServer that is started before each test and stopped
 * after it. Each test builds its request from a shared ApiRequest factory and executes it. It then
 * compares what the server recorded with what the listener or the returned Result received. The
 * listener's fields are read directly after execute returns, so the checks depend on the call
 * having finished by then.
 */
package io.selvedex.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.Request;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selvedexserver.SelvedexServer;

@RunWith(RobolectricTestRunner.class)
public class ApiConnectionTest {

    private SelvedexServer server;
    private String base;
    /**
     * JUnit makes a new test instance for each test, so every test gets its own factory. The first
     * test checks that withHeaders and withBody leave this instance's headers empty.
     */
    private final ApiRequest factory = new ApiRequest(null);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = new SelvedexServer(0).start();
        base = "http://127.0.0.1:" + server.port();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records what the listener receives. */
    private static class Capture implements ApiConnection.Listener<Object> {
        /**
         * Only the callback that ran fills these fields, so failed stays false after a success.
         */
        String body; int code; Object payload; boolean failed;
        public void onSuccess(String response, int responseCode, Object p) { body = response; code = responseCode; payload = p; }
        public void onFailure(int responseCode, Object p) { failed = true; code = responseCode; payload = p; }
    }

    @Test
    public void requestReachesServerWithBodyAndHeadersAndListenerGetsAnswer() throws Exception {
        // User u1 gets two histories of different types, so a filter on action_type "push" should
        // return only h1.
        server.addActionHistory("u1", new JSONObject().put("id", "h1").put("type", "push"));
        server.addActionHistory("u1", new JSONObject().put("id", "h2").put("type", "inapp"));
        final JSONObject json = new JSONObject().put("condition",
                new JSONObject().put("action_type", new JSONArray().put("push")).put("user_id", "u1"));
        ApiRequest request = factory.withHeaders(Collections.singletonMap("Authorization", "token-1"))
                .withBody(new Request() {
                    public String getUrlString() { return base + "/api/v6/ActionHistory/List"; }
                    public JSONObject getJson() { return json; }
                });
        Object payload = new Object();
        Capture capture = new Capture();

        // The payload object given to the constructor must come back to the callback as the same
        // reference, which assertSame checks.
        new ApiConnection<>(capture, payload).execute(request, false);

        SelvedexServer.Recorded received = server.requests().get(0);
        assertEquals("POST", received.method);
        assertEquals(json.toString(), received.body);
        // The recorded header names are looked up in lowercase, whatever case the request used.
        assertEquals("token-1", received.headers.get("authorization"));
        assertEquals("application/json", received.headers.get("content-type"));
        assertTrue(factory.headers.isEmpty());
        assertFalse(capture.failed);
        assertEquals(200, capture.code);
        assertSame(payload, capture.payload);
        // With the filter in the body, the server's answer holds exactly one history: h1, the push
        // entry, not h2, the inapp one.
        JSONArray histories = new JSONObject(capture.body).getJSONArray("histories");
        assertEquals(1, histories.length());
        assertEquals("h1", histories.getJSONObject(0).getString("id"));
    }

    @Test
    public void non2xxStatusGoesToOnFailure() {
        Capture capture = new Capture();
        Object payload = new Object();
        // No config was set for "nokey", so the server answers 404, and the listener's onFailure
        // gets that code and the payload.
        new ApiConnection<>(capture, payload).execute(factory.createRequest(base + "/prod/sdk.config/nokey/config.json"), false);
        assertTrue(capture.failed);
        assertEquals(404, capture.code);
        assertSame(payload, capture.payload);
    }

    @Test
    public void executeSyncGivesSuccessResponseOrError() throws Exception {
        // Only key1 has a config, so the second request, for "other", gets a 404.
        server.setConfig("key1", new JSONObject().put("white", new JSONArray().put("custom:x")));
        final AtomicReference<Response> response = new AtomicReference<>();
        Result<Response> ok = new ApiConnection<>().executeSync(factory.createRequest(base + "/prod/sdk.config/key1/config.json"));
        ok.onSuccess(r -> response.set(r));
        assertTrue(ok.isSucceeded());
        assertEquals(200, response.get().code);
        assertEquals("custom:x", new JSONObject(response.get().body).getJSONArray("white").getString(0));

        final AtomicReference<Throwable> error = new AtomicReference<>();
        Result<Response> failed = new ApiConnection<>().executeSync(factory.createRequest(base + "/prod/sdk.config/other/config.json"));
        failed.onFailure(t -> error.set(t));
        assertFalse(failed.isSucceeded());
        // The failure's Throwable carries the HTTP status in its message.
        assertTrue(error.get().getMessage().contains("404"));
    }
}
