package io.selvedex.sdk.engine;

import io.selvedex.sdk.builder.CommonDataBuilder;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EventsRequest;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.EventPackage;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.network.ApiRequest;
import io.selvedex.sdk.repository.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event sink: uploads one event package as a single bulk request (common data plus the
 * package's events) and hands the server's answer to the callback.
 */
public class EventDispatcher implements EventSink {
    public final AbxControllerImpl controller;

    public EventDispatcher(AbxControllerImpl controller) {
        this.controller = controller;
    }

    /**
     * Blocks until the server answers; cb gets Success with the response on a 2xx status, an
     * Error otherwise or when the request cannot be built.
     */
    public void send(EventPackage eventPackage, Completion<Result<Response>> cb) {
        // cb is called exactly once, on the calling thread, whichever way this goes.
        Result<Response> result;
        try {
            PreferenceStore store = controller.dataRegistry;
            // Common data is rebuilt on every send, so it reflects the store's current values.
            JSONObject common = new CommonDataBuilder(store, controller.context, controller.dynamicDeviceInfo)
                    .build().getJson();
            JSONArray evts = new JSONArray();
            for (Event event : eventPackage.events) {
                // Null entries in the package are skipped rather than sent as JSON null.
                if (event != null) {
                    evts.put(event.getJson());
                }
            }
            EventsRequest request = new EventsRequest(common, evts,
                    store.getString(PreferenceKey.STRING_APPKEY, null));
            ApiRequest apiRequest = controller.getRequestFactory().withBody(request);
            AbxLog.d("event bulk upload: " + evts.length() + " events", true);
            // This blocks on network I/O, so it has to run off the main thread, where Android
            // rejects it. A missing answer comes back as an Error with code -1, not as an
            // exception.
            result = new ApiConnection<Void>().executeSync(apiRequest);
        } catch (JSONException | IllegalArgumentException e) {
            AbxLog.e("event bulk request error: ", e, true);
            result = Error.of(e);
        }
        cb.handle(result);
    }
}
