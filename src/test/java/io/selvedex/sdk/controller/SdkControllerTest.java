package io.selvedex.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selvedexserver.SelvedexServer;
import selvedexserver.ServerEndpoints;

@RunWith(RobolectricTestRunner.class)
public class SdkControllerTest {

    /**
     * One more than the 21 characters that StartJobsTest shows leaving the SDK disabled.
     */
    private static final String KEY = "abcdefghijklmnopqrstuv"; // 22 characters

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because it is appended on the executor thread and read on the test thread.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<>());
    private SelvedexServer server;

    @Before
    public void setUp() throws Exception {
        server = new SelvedexServer(0).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Each gate alone holds the queue; once all are open the actions run after ON_RESUME, in submit order. */
    @Test
    public void actionsWaitForInitializeReferrerAndResumeThenRunInOrder() throws Exception {
        PushContext pc = new PushContext(app, KEY, KEY, null);
        ServerEndpoints.pointAt(server.port());
        SdkController sdk = (SdkController) pc.core;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        record(pc, sdk, "a");
        drain(sdk);
        assertEquals(Collections.emptyList(), ran);             // initialized and referrer done, no resume

        // Marks the referrer as not answered, so the queue must wait for it again after the
        // resume.
        pc.getDataRegistry().put(new ActionItem(
                PreferenceKey.BOOLEAN_IS_INSTALL_REFERRER_COMPLETED, false, 5, "test", true));
        pc.onResume(activity);
        drain(sdk);
        assertEquals(Collections.emptyList(), ran);             // resumed, referrer not answered

        record(pc, sdk, "b");
        // The referrer answer opens the last gate; a and b then run.
        sdk.submit(SdkController.Action.REQUEST_INSTALL_REFERRER);
        drain(sdk);
        // first_open (the ON_RESUME) ran before both, and they ran in submit order
        assertEquals(Arrays.asList("a:false", "b:false"), ran);

        SdkController fresh = new SdkController();              // joined as PushContext joins its core
        pc.core = fresh;
        pc.initialize(pc.controller);
        record(pc, fresh, "c");
        fresh.onResume(activity);
        drain(fresh);
        // Still 2: c waits for INITIALIZE on the fresh controller even though the other gates are
        // open.
        assertEquals(2, ran.size());                            // referrer done and resumed, no INITIALIZE
        fresh.initialize(app, KEY, KEY);
        drain(fresh);
        assertEquals(Arrays.asList("a:false", "b:false", "c:false"), ran);
        assertTrue(fresh.abxContext instanceof AbxController);
    }

    /** Submits an action that notes whether first_open (logged by the first ON_RESUME) is still to come. */
    private void record(PushContext pc, SdkController sdk, String name) {
        sdk.submit(SdkController.Action.RUN_IN_BACKGROUND_IN_ORDER,
                (Runnable) () -> ran.add(name + ":" + pc.isFirstOpen()));
    }

    /** Waits until the controller's single executor has run what was submitted, and what that submitted. */
    private static void drain(SdkController sdk) throws Exception {
        // Three rounds because a task run here may submit more, which queues behind the first
        // empty task; the 30 s bound fails a stuck executor instead of hanging.
        for (int i = 0; i < 3; i++) {
            sdk.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        }
    }
}
