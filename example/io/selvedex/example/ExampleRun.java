package io.selvedex.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.selvedex.sdk.keys.PreferenceKey;
import selvedexserver.SelvedexServer;

/**
 * The example's start: `mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false`.
 * Drives the example activity through create, resume and pause against the back-end stand-in and
 * prints what the server received and the SDK's state. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ExampleApp app = new ExampleApp();
        try {
            // The SDK work started on resume runs on its executor, hence the wait before pause.
            app.activity.start().resume();
            app.waitForSdk();
            app.activity.pause();
            app.waitForSdk();
            for (SelvedexServer.Recorded request : app.server.requests()) {
                System.out.println("server received: " + request);
            }
            // Read after both waits, so the state reflects the pause.
            System.out.println("SDK state: " + app.sdk().abxContext.getClass().getSimpleName()
                    + ", first open pending: " + app.get().selvedex.isFirstOpen()
                    + ", app key: " + app.get().selvedex.getDataRegistry().getString(PreferenceKey.STRING_APPKEY, null));
        } finally {
            // In finally, so the server and the lookup thread do not outlive a failed run.
            app.stop();
        }
    }
}
