/*
 * Sends the given event to the server after a one-second delay, on whatever thread runs this
 * Runnable, and passes any non-empty response body to DeeplinkNotifier on its main-thread handler.
 * The request is a BatchRequest built from the environment's core and the event, sent through the
 * core's request factory. Failures are only logged.
 */
package io.selvedex.sdk.b;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.BatchRequest;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.engine.DeeplinkNotifier;
import io.selvedex.sdk.engine.DeeplinkRunnable;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.utils.CommonUtils;

public class DeferredDeeplinkTask implements Runnable {
    public final SdkEnvironment deps;
    public final Event event;

    public DeferredDeeplinkTask(SdkEnvironment env, Event event) {
        this.deps = env;
        this.event = event;
    }
    @Override
    public void run() {
        try {
            // Sleep blocks the running thread; if it is interrupted, the catch logs the error and
            // no request is sent.
            Thread.sleep(1000L);
            ApiConnection<Void> callback = new ApiConnection<>(new ApiConnection.Listener<Void>() {
                @Override
                public void onFailure(int responseCode, Void data) {
                    AbxLog.d("Terminated FirstOpen", true);
                    AbxLog.w("API getDeferredDeeplink connectFail !! ", true);
                }

                @Override
                public void onSuccess(String body, int responseCode, Void data) {
                    AbxLog.d("Terminated FirstOpen", true);
                    AbxLog.i("API getDeferredDeeplink connectSuccess !! " + body, true);
                    if (!CommonUtils.isNullOrEmpty(body)) {
                        DeeplinkNotifier observer = DeeplinkNotifier.Holder.instance;
                        // The body is posted rather than handled here, because the listener runs
                        // off the main thread.
                        observer.mainHandler.post(new DeeplinkRunnable(observer, body));
                    }
                }
            }, null);
            BatchRequest request = new BatchRequest(deps.core, event);
            // core must be an AbxControllerImpl; any other ComponentProvider makes this cast throw
            // ClassCastException, which the catch does not handle.
            callback.execute(((AbxControllerImpl) deps.core).getRequestFactory().withBody(request), true);
        } catch (InterruptedException e) {
            AbxLog.e(e, true);
        }
    }
}
