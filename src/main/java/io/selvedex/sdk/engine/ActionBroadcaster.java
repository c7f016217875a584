/*
 * Turns an action into a four-entry map and delivers it to every registered observer on the main
 * thread. postAction may run on any thread and builds the map there. A posted task then walks the
 * observers list in insertion order on the main looper, so an observer added before that task runs
 * also receives the action.
 */
package io.selvedex.sdk.engine;

import android.os.Handler;
import android.os.Looper;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionBroadcaster {
    /**
     * Lazy holder: the shared instance is created the first time Holder is loaded.
     */
    public static class Holder {
        public static final ActionBroadcaster INSTANCE = new ActionBroadcaster();
    }


    public List<IObserver<HashMap<String, Object>>> observers;
    public Handler handler;

    public ActionBroadcaster() {
        observers = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
    }

    public void postAction(String actionId, String actionType, String landingUrl, boolean isClosed) {
        final HashMap<String, Object> data = new HashMap<>();
        data.put("actionId", actionId);
        data.put("actionType", actionType);
        // The landing URL is stored under the key actionArg.
        data.put("actionArg", landingUrl);
        data.put("isClosed", isClosed);

        this.handler.post(() -> dispatchAction(data));
    }

    private void dispatchAction(final HashMap<String, Object> data) {
        for (IObserver<HashMap<String, Object>> observer : observers) {
            observer.update(data);
        }
    }
}
