package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.event.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for a user's action history; the id type picks the endpoint template.
 */
public class ActionHistoryRequest implements Request{

    public final ActionHistoryIdType idType;
    public final String appkey, id, historyId;
    public final long timestamp;
    public final CommonData common;

    public ActionHistoryRequest(ActionHistoryIdType idType, String appkey, String id, String historyId, long timestamp, CommonData common) {
        this.idType = idType;
        this.appkey = appkey;
        this.id = id;
        this.historyId = historyId;
        this.timestamp = timestamp;
        this.common = common;
    }


    @Override
    public JSONObject getJson() throws JSONException {
        JsonBuilder actionReq = new JsonBuilder();
        actionReq.put("common", common.getJson());
        return actionReq;
    }

    @Override
    public String getUrlString() {

        StringBuilder urlStringBuilder = new StringBuilder();

        // Any id type other than ADID or USER_ID adds no endpoint, so the URL starts with the
        // optional history-id segment or is empty.
        if (idType == ActionHistoryIdType.ADID) {
            urlStringBuilder.append(String.format(ApiEndpoints.actionHistoryDeviceUrlFormat, appkey, id));
        } else if (idType == ActionHistoryIdType.USER_ID) {
            urlStringBuilder.append(String.format(ApiEndpoints.actionHistoryUserUrlFormat, appkey, id));
        }

        // The timestamp is appended only together with a history id, giving "/historyId/timestamp" after the
        // endpoint.
        if (historyId != null) {
            urlStringBuilder.append("/");
            urlStringBuilder.append(historyId);
            urlStringBuilder.append("/");
            urlStringBuilder.append(timestamp);
        }

        return urlStringBuilder.toString();
    }
}
