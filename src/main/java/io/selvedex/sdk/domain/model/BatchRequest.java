/*
 * Builds a single-event batch body from an event held by the SDK controller. getJson turns the
 * stored event into an Event model and gathers current common data, each through builders that
 * read the controller's storage, user properties, context and device info. It then returns them as
 * common plus a one-element evts array. The component provider must be an AbxControllerImpl, since
 * every access casts to it.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.builder.CommonDataBuilder;
import io.selvedex.sdk.builder.EventModelBuilder;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.engine.ComponentProvider;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.event.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchRequest implements Request {

    public final ComponentProvider componentProvider;
    public final io.selvedex.sdk.event.Event eventRequest;

    public BatchRequest(ComponentProvider componentProvider, io.selvedex.sdk.event.Event eventRequest) {
        this.componentProvider = componentProvider;
        this.eventRequest = eventRequest;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // Overwrites both session values on the passed event object itself before it is built, so
        // the change stays visible to whoever holds that event.
        eventRequest.sessionInterval = 1;
        eventRequest.sessionLength = 1;
        EventModelBuilder eventModelBuilder = new EventModelBuilder(((AbxControllerImpl) componentProvider).userPropertyManager, ((AbxControllerImpl) componentProvider).storage);
        eventModelBuilder.event = eventRequest;
        Event event = eventModelBuilder.build();
        CommonData commonData = new CommonDataBuilder(((AbxControllerImpl) componentProvider).storage, ((AbxControllerImpl) componentProvider).context, ((AbxControllerImpl) componentProvider).dynamicDeviceInfo).build();

        JSONArray evts = new JSONArray();
        JSONObject common = null;

        // A conversion failure is logged and leaves evts empty or common null, rather than failing
        // the whole request.
        try {
            evts.put(event.getJson());
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        try {
            common = commonData.getJson();
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        JsonBuilder batchReq = new JsonBuilder();
        batchReq.put("common", common);
        batchReq.put("evts", evts);
        return batchReq;
    }

    @Override
    public String getUrlString() {
        // The appkey is read from storage on each call; when none is stored, String.format writes
        // it as the text null.
        String appkey = ((AbxControllerImpl) componentProvider).storage.getString(PreferenceKey.STRING_APPKEY, null);

        return String.format(ApiEndpoints.deferredDeeplinkUrlFormat, appkey);
    }

}
