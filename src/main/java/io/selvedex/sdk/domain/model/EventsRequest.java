/*
 * Wraps an already serialized common object and events array into one bulk body, and formats the
 * bulk endpoint with the appkey.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.event.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsRequest implements Request {

    public JSONObject common;
    public JSONArray evts;
    public String appkey;

    public EventsRequest(JSONObject common, JSONArray evts, String appkey) {
        this.common = common;
        this.evts = evts;
        this.appkey = appkey;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // Both values are inserted as given, with no building or checking here.
        JsonBuilder eventReq = new JsonBuilder();

        eventReq.put("common", common);
        eventReq.put("evts", evts);

        return eventReq;
    }

    @Override
    public String getUrlString() {
        return String.format(ApiEndpoints.eventBulkUrlFormat, appkey);
    }

}
