/*
 * Checks deeplink handling and the SDK's background jobs (daily timer, Wi-Fi ping, v1 database
 * migration) through the example app and its server. Most tests pause the activity to trigger
 * uploads and then poll with await, since this work finishes off the test thread. Helpers read the
 * live preference store, count server requests by path, toggle a shadow Wi-Fi network and write
 * rows into an old-schema database.
 */
package io.selvedex.sdk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Looper;

import io.selvedex.example.ExampleActivity;
import io.selvedex.example.ExampleApp;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Deeplinks and the SDK's background jobs, through the example app and the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private ExampleApp app;

    @After
    public void tearDown() throws Exception {
        // app is null if a test failed before creating it.
        if (app != null) app.stop();
    }

    @Test
    public void deeplinkOpenIsSentOnceAndCleanedFromTheIntent() throws Exception {
        start();
        // The SDK strips abx_tid from the intent's data once it handles the link.
        app.get().setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("example://shop?item=7&abx_tid=T1")));
        app.sdk().submit(SdkController.Action.DEEPLINK, app.get());
        app.waitForSdk();
        assertEquals("example://shop?item=7", app.get().getIntent().getDataString());
        app.get().setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("example://shop?item=7&abx_tid=T1")));
        // The same link again must not produce a second deeplink_open.
        app.sdk().submit(SdkController.Action.DEEPLINK, app.get());   // the same link again
        Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("example://cart?abx_tid=T2"));
        // A new intent is cleaned in place as well, so its data loses abx_tid.
        app.sdk().submit(SdkController.Action.DEEPLINK_WITH_INTENT, newIntent);
        app.waitForSdk();
        assertEquals("example://cart", newIntent.getDataString());
        app.activity.pause();
        await(() -> app.uploaded("deeplink_open").size() >= 2);
        // The extra wait lets a late duplicate upload show up before counting.
        Thread.sleep(500);
        List<String> adKeys = new ArrayList<>();
        for (JSONObject evt : app.uploaded("deeplink_open")) adKeys.add(evt.getJSONObject("param").getString("abx:deeplink_adkey"));
        // Exactly T1 then T2 proves that the repeated link was dropped.
        assertEquals(List.of("string:T1", "string:T2"), adKeys);
    }

    @Test
    public void deferredDeeplinkReachesItsObserverOnTheMainLooper() throws Exception {
        app = new ExampleApp();
        app.waitForSdk();
        // The deferred link is registered under the stored ADID, which exists only after
        // waitForSdk.
        app.server.putDeferredDeeplink(prefs().getString(PreferenceKey.STRING_ADID, null), "example://promo?abx_tid=D1");
        List<String> received = new ArrayList<>();
        // Only calls made on the main looper are recorded, so a call from another thread leaves
        // the list empty and await times out.
        DeeplinkNotifier.Holder.instance.observers.add(link -> {
            if (Looper.myLooper() == Looper.getMainLooper()) received.add(link);
        });
        app.activity.start().resume();
        await(() -> {
            // Idling the main looper on each poll runs callbacks posted to it.
            shadowOf(Looper.getMainLooper()).idle();
            return !received.isEmpty();
        });
        assertEquals(List.of("example://promo?abx_tid=D1"), received);
    }

    @Test
    public void sessionTimerSendsDailyFirstOpenOnANewDay() throws Exception {
        start();
        // An old previous date plus an active in-app flag make one tick send daily_first_open,
        // fetch config and fetch campaigns, once each.
        prefs().put(new ActionItem(PreferenceKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, "20000101", 5, "test", true));
        prefs().put(new ActionItem(PreferenceKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, 1L, 5, "test", true));
        ((AbxControllerImpl) app.sdk().controller).eventCache.task.run();   // one tick of the 60 s timer
        app.waitForSdk();
        app.activity.pause();
        // Pausing uploads the event; the request counts must be exactly 1, not merely present.
        await(() -> !app.uploaded("daily_first_open").isEmpty() && requests("/config.json") == 1
                && requests("/inappmessage/campaigns/get") == 1);
        // The tick stores a new previous date.
        assertFalse("20000101".equals(prefs().getString(PreferenceKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null)));
    }

    @Test
    public void wifiPingGoesToTheConfiguredAddressUntilDisconnectOrGdpr() throws Exception {
        // app() builds the app without starting it, so config can be stored before the first
        // resume.
        int port = app().server.startPingListener(0);
        // The listener port is zero-padded to five digits after a fixed twelve-digit prefix.
        prefs().put(new ActionItem(PreferenceKey.STRING_S3_CONFIG_SK_IP_PORT, String.format("127000000001%05d", port), 5, "test", true));
        prefs().put(new ActionItem(PreferenceKey.INT_S3_CONFIG_SK_PING_VERSION, 0, 5, "test", true));
        // A one-second period lets several timer pings fit in the test.
        prefs().put(new ActionItem(PreferenceKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 1, 5, "test", true));
        app.activity.start().resume();
        app.waitForSdk();
        Network wifi = ShadowNetwork.newInstance(7);
        setWifi(wifi, true);
        await(() -> app.server.pings().size() >= 2);    // at once, then by the timer
        // The first ping body is the stored IGAW id.
        assertEquals(prefs().getString(PreferenceKey.STRING_IGAW_ID, null), app.server.pings().get(0));
        setWifi(wifi, false);
        // 300 ms lets a ping already on its way land before the baseline is taken; 2.5 s then
        // spans two periods with no new ping.
        Thread.sleep(300);
        int afterLost = app.server.pings().size();
        Thread.sleep(2500);
        assertEquals(afterLost, app.server.pings().size());

        setWifi(wifi, true);
        await(() -> app.server.pings().size() > afterLost);
        // After forgetMe, even a fresh Wi-Fi connect must not restart pings.
        app.sdk().forgetMe();
        app.waitForSdk();
        setWifi(wifi, false);
        setWifi(wifi, true);
        Thread.sleep(300);
        int afterGdpr = app.server.pings().size();
        Thread.sleep(2500);
        assertEquals(afterGdpr, app.server.pings().size());
    }

    @Test
    public void v1DatabaseIsMigratedAtTheFirstResume() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Builds the old-schema file by hand with the two v1 tables.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("abrix.v2.sql"), null);
        v1.execSQL("CREATE TABLE string_store (key TEXT PRIMARY KEY, value TEXT)");
        v1.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
        putV1(v1, "string_store", "key", "abx_generated_device_id", "value", "v1-adid");
        putV1(v1, "string_store", "key", "uuid", "value", "v1-uuid");
        putV1(v1, "string_store", "key", "last_firstopen_id", "value", "v1-first-open");
        // The stored price "10_l" must arrive as "long:10" after migration.
        putV1(v1, "events", "data", new JSONObject().put("group", "custom").put("event_name", "v1_purchase")
                .put("event_datetime", "2019-01-01T00:00:00.000Z").put("log_id", "v1-log")
                .put("param", new JSONObject().put("price", "10_l")).toString());
        // Version 1 makes the SDK migrate the file when it opens it at the first resume.
        v1.setVersion(1);
        v1.close();

        start();
        app.activity.pause();
        await(() -> !app.uploaded("start_session").isEmpty() && !app.uploaded("v1_purchase").isEmpty());
        // With the v1 first-open id carried over, the start is reported as basic_open, not
        // first_open.
        assertEquals("string:basic_open", app.uploaded("start_session").get(0).getJSONObject("param").getString("abx:open_type"));
        assertEquals("long:10", app.uploaded("v1_purchase").get(0).getJSONObject("param").getString("price"));
        assertEquals("v1-first-open", prefs().getString(PreferenceKey.STRING_LAST_FIRSTOPEN_ID, null));
        assertEquals("v1-uuid", prefs().getString(PreferenceKey.STRING_UUID, null));
        SQLiteDatabase after = SQLiteDatabase.openDatabase(context.getDatabasePath("abrix.v2.sql").getPath(), null, 0);
        // The migration drops both v1 tables.
        assertEquals(0, android.database.DatabaseUtils.longForQuery(after,
                "SELECT count(*) FROM sqlite_master WHERE name IN (?, ?)", new String[] {"string_store", "events"}));
        after.close();
    }

    // ---- helpers ----

    private ExampleApp app() throws Exception {
        // Created lazily so a test can write preferences before start.
        if (app == null) app = new ExampleApp();
        return app;
    }

    private void start() throws Exception {
        app().activity.start().resume();
        app.waitForSdk();
    }

    private PreferenceStore prefs() {
        return app.get().selvedex.getDataRegistry();
    }

    private int requests(String pathPart) {
        return (int) app.server.requests().stream().filter(r -> r.path.contains(pathPart)).count();
    }

    private void setWifi(Network network, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With on false the capabilities stay empty, which the SDK sees as Wi-Fi lost.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Adding every capability a default NetworkRequest asks for lets the network match
            // such a request.
            for (int c : new NetworkRequest.Builder().build().getCapabilities()) shadowOf(caps).addCapability(c);
        }
        shadowOf(cm).setNetworkCapabilities(network, caps);
        // Idling the main looper delivers the connectivity callbacks now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void putV1(SQLiteDatabase db, String table, String... pairs) {
        ContentValues values = new ContentValues();
        // Arguments alternate column and value; an odd count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        db.insert(table, null, values);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 15 s; exceptions from the condition propagate at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(100);
        }
    }
}
