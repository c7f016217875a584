/*
 * Drives the SDK's action history calls through the example app and checks two things: the
 * requests SelvedexServer records, and the rows the SDK's local table answers with. Each test
 * starts a fresh app whose server already holds three histories for the device's adid: h1 and h2
 * of type PUSH_ANDROID and h3 of type IAM. Answers arrive through Completion callbacks, which
 * await turns into a blocking call. ids sorts history ids so that assertions ignore row order.
 */
package io.selvedex.sdk.actionhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.example.ExampleActivity;
import io.selvedex.example.ExampleApp;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.controller.SdkController.Action;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.keys.PreferenceKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selvedexserver.SelvedexServer;

/** The action history jobs of an app, from the example app against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActionHistoryJobsTest {

    /**
     * The type filter most calls use; with it, h3 (IAM) is left out of every answer.
     */
    private static final List<String> PUSH = Collections.singletonList("PUSH_ANDROID");
    private ExampleApp app;
    private String adid;

    @Before
    public void setUp() throws Exception {
        app = new ExampleApp();
        app.activity.start().resume();
        app.waitForSdk();
        // The adid is read only after waitForSdk so the SDK has stored it; the seeded histories
        // and the device() paths are both keyed by it.
        adid = app.get().selvedex.getDataRegistry().getString(PreferenceKey.STRING_ADID, null);
        // Seeds timestamps 1000, 2000 and 3000, so h1 has 1000, which is the number the single
        // delete later puts in its path.
        for (int i = 1; i <= 3; i++) history("h" + i, i == 3 ? "IAM" : "PUSH_ANDROID", 1000L * i);
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void fetchFromServerStoresRowsAndAnswersThemOrTheError() throws Exception {
        // A fetch by adid with token tok must answer only the PUSH_ANDROID rows, and the recorded
        // List request must carry the token as authorization and the filter in
        // condition.action_type.
        assertEquals(Arrays.asList("h1", "h2"), ids(fetch("tok", PUSH)));
        SelvedexServer.Recorded list = last("/api/v6/ActionHistory/List");
        assertEquals("tok", list.headers.get("authorization"));
        assertEquals(PUSH.get(0), new JSONObject(list.body).getJSONObject("condition").getJSONArray("action_type").get(0));
        assertEquals(Arrays.asList("h1", "h2"), ids(all(PUSH)));   // stored, server-synced
        assertTrue(all(PUSH).get(0).isServerSynced);

        app.sdk().submit(Action.LOGIN, "u1");                          // by user id: the server's rows of u1
        app.server.addActionHistory("u1", new JSONObject().put("id", "u1h").put("type", "PUSH_ANDROID"));
        // After login, a USER_ID fetch must ask by user_id u1 and answer only u1's row, not the
        // adid's h1 and h2.
        Result<List<ActionHistory>> byUser = await(c -> app.get().selvedex.fetchActionHistory(null, ActionHistoryIdType.USER_ID, PUSH, c));
        assertEquals(Collections.singletonList("u1h"), ids(byUser));
        assertEquals("u1", new JSONObject(last("/api/v6/ActionHistory/List").body).getJSONObject("condition").get("user_id"));

        ApiEndpoints.actionHistoryListUrl += "/missing";             // the stand-in answers 404
        Result<List<ActionHistory>> failed = await(c -> app.get().selvedex.fetchActionHistory("tok", ActionHistoryIdType.ADID, PUSH, c));
        // A failed request reaches the completion as an Error whose throwable carries
        // SYNC_SERVER_ERROR's message.
        assertEquals(ActionHistoryError.SYNC_SERVER_ERROR.getErrorMessage(), ((Error<?>) failed).throwable.getMessage());

        ApiEndpoints.actionHistoryListUrl = ApiEndpoints.inAppCampaignUrl; // valid JSON without "histories"
        // A response with no histories must still be a Success with an empty list, since ids
        // asserts success.
        assertEquals(Collections.emptyList(), ids(fetch("tok", PUSH)));
    }

    @Test
    public void pageAndAllAnswerFromTheLocalTable() throws Exception {
        // Both types are fetched so all three rows are stored locally before the request count is
        // taken.
        fetch("tok", Arrays.asList("PUSH_ANDROID", "IAM"));
        int requests = app.server.requests().size();
        // The two numbers choose a window of rows: (1, 1) gives one of the two PUSH_ANDROID rows,
        // and which one depends on table order, hence the contains check; (0, 10) gives both.
        Result<List<ActionHistory>> page = await(c -> app.sdk().submit(Action.GET_ACTION_HISTORY, 1, 1, PUSH, c));
        assertEquals(1, ids(page).size());
        assertTrue(Arrays.asList("h1", "h2").contains(ids(page).get(0)));
        assertEquals(2, ids(await(c -> app.sdk().submit(Action.GET_ACTION_HISTORY, 0, 10, PUSH, c))).size());
        // The type filter also holds locally, so asking for IAM gives h3 alone.
        assertEquals(Collections.singletonList("h3"), ids(all(Collections.singletonList("IAM"))));
        assertEquals(requests, app.server.requests().size());       // nothing asked of the server
    }

    @Test
    public void deleteOneGoesLocallyAndAtTheServer() throws Exception {
        fetch("tok", PUSH);
        // DELETE_ACTION_HISTORY takes the token, the history id and its timestamp; the path must
        // end with both, as /h1/1000.
        Result<?> done = await(c -> app.sdk().submit(Action.DELETE_ACTION_HISTORY, "tok", "h1", 1000L, c));
        assertTrue(done.isSucceeded());
        SelvedexServer.Recorded delete = last("/api/v6/actionhistory/");
        assertEquals("DELETE " + device() + "/h1/1000", delete.method + " " + delete.path);
        assertEquals("tok", delete.headers.get("authorization"));
        // The server drops only h1; h3 stays because it was never a PUSH row, and locally h2 is
        // the one PUSH_ANDROID row left.
        assertEquals(Arrays.asList("h2", "h3"), serverIds());
        assertEquals(Collections.singletonList("h2"), ids(all(PUSH)));
    }

    @Test
    public void deleteAllGoesAtTheServerAndSyncedRowsLocally() throws Exception {
        fetch("tok", PUSH);
        // A row stored by INSERT_PUSH_DATA is never server-synced; the test expects its id as
        // PUSH_ANDROID::7, from the payload's notification_id.
        app.sdk().submit(Action.INSERT_PUSH_DATA, pushPayload());        // an unsynced local row
        Result<Empty> done = await(c -> app.get().selvedex.deleteAllActionHistory("tok", ActionHistoryIdType.ADID, c));
        assertTrue(done.isSucceeded());
        // Delete all goes to the device path itself with no history id; afterwards the server
        // holds nothing for the adid and only the unsynced local row survives.
        assertEquals(device(), last("/api/v6/actionhistory/").path);
        assertEquals(Collections.emptyList(), serverIds());
        assertEquals(Collections.singletonList("PUSH_ANDROID::7"), ids(all(PUSH)));
    }

    @Test
    public void clearSyncedThenClearAllInLocalDb() throws Exception {
        fetch("tok", PUSH);
        app.sdk().submit(Action.INSERT_PUSH_DATA, pushPayload());
        assertEquals(3, ids(all(PUSH)).size());
        // Clearing synced rows keeps the locally inserted row; clearing all then empties the
        // table, while the server keeps its three histories.
        assertTrue(await(c -> app.sdk().submit(Action.CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB, c)).isSucceeded());
        assertEquals(Collections.singletonList("PUSH_ANDROID::7"), ids(all(PUSH)));
        app.sdk().submit(Action.CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB);
        assertEquals(Collections.emptyList(), ids(all(PUSH)));
        assertEquals(3, serverIds().size());                        // the server keeps its own
    }

    // ---- helpers ----
    private void history(String id, String type, long timestamp) throws Exception {
        // Each record has an id, a type, a contents title of t-<id>, a timestamp, action_group g
        // and is_read false.
        app.server.addActionHistory(adid, new JSONObject().put("id", id).put("type", type)
                .put("contents", new JSONObject().put("title", "t-" + id)).put("timestamp", timestamp)
                .put("action_group", "g").put("is_read", false));
    }

    private static String pushPayload() throws Exception {
        return new JSONObject().put("notification_id", 7).put("title", "local").put("body", "b").toString();
    }

    private Result<List<ActionHistory>> fetch(String token, List<String> types) throws Exception {
        return await(c -> app.get().selvedex.fetchActionHistory(token, ActionHistoryIdType.ADID, types, c));
    }

    private List<ActionHistory> all(List<String> types) throws Exception {
        // The cast assumes Success; an Error answer throws ClassCastException here.
        Result<List<ActionHistory>> r = await(c -> app.sdk().submit(Action.GET_ALL_ACTION_HISTORY, types, c));
        return ((Success<List<ActionHistory>>) r).value;
    }

    private static List<String> ids(Result<List<ActionHistory>> r) {
        // The Result is the failure message, so a failed call shows its Error.
        assertTrue(String.valueOf(r), r.isSucceeded());
        return ids(((Success<List<ActionHistory>>) r).value);
    }

    private static List<String> ids(List<ActionHistory> rows) {
        List<String> ids = new ArrayList<>();
        for (ActionHistory h : rows) ids.add(h.historyId);
        // Sorted so comparisons ignore the order in which rows come back.
        Collections.sort(ids);
        return ids;
    }

    private List<String> serverIds() {
        List<String> ids = new ArrayList<>();
        // The ids the server still holds for the adid, in the server's order, unsorted.
        for (JSONObject h : app.server.histories(adid)) ids.add(h.optString("id"));
        return ids;
    }

    private String device() {
        // The path every delete uses: /api/v6/actionhistory/<app key>/device/<adid>.
        return "/api/v6/actionhistory/" + ExampleActivity.APP_KEY + "/device/" + adid;
    }

    private SelvedexServer.Recorded last(String pathStart) {
        SelvedexServer.Recorded found = null;
        // The last match wins, so a test sees the newest request under that path.
        for (SelvedexServer.Recorded r : app.server.requests()) if (r.path.startsWith(pathStart)) found = r;
        assertTrue("no request to " + pathStart, found != null);
        return found;
    }

    /**
     * Hands a Completion to the SDK; declared to throw so lambdas may call throwing methods.
     */
    private interface Call<T> {
        void run(io.selvedex.sdk.domain.function.Completion<T> c) throws Exception;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> Result<T> await(Call<Result<T>> call) throws Exception {
        CompletableFuture<Result<T>> result = new CompletableFuture<>();
        // The completion fills the future; get waits at most 20 seconds, so an answer that never
        // comes fails with TimeoutException instead of hanging.
        call.run(result::complete);
        return result.get(20, TimeUnit.SECONDS);
    }
}
