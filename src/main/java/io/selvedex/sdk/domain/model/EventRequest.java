/*
 * Builds the body for delete, restart and initialize requests, sent to an endpoint formatted with
 * the appkey. Each body carries a trimmed identity, the user id, the type's string value, a fixed
 * platform tag, an event time and a caller-supplied req object.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.event.Request;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRequest implements Request {

    /**
     * value is the exact string written under type in the body.
     */
    public enum RequestType {
        DELETE("delete"),
        RESTART("restart"),
        INITIALIZE("initialize");
        public final String value;

        RequestType(String value) {
            this.value = value;
        }
    }

    public final Identity identity;
    public final String userId, appkey;
    public final RequestType type;
    public final JSONObject req;
    public String eventDatetime;

    /**
     * Stamps the current UTC time in the database format, since no time is passed in.
     */
    public EventRequest(Identity identity, String userId, RequestType type, JSONObject req, String appkey) {
        this.identity = identity;
        this.userId = userId;
        this.type = type;
        this.eventDatetime = CommonUtils.getCurrentUTCInDBFormat();
        this.req = req;
        this.appkey = appkey;
    }

    public EventRequest(Identity identity, String userId, RequestType type, String eventDatetime, JSONObject req, String appkey) {
        this.identity = identity;
        this.userId = userId;
        this.type = type;
        this.eventDatetime = eventDatetime;

        // A null or empty time falls back to the current time, so a blank argument still yields a
        // usable event_datetime.
        if(CommonUtils.isNullOrEmpty(eventDatetime))
            this.eventDatetime = CommonUtils.getCurrentUTCInDBFormat();

        this.req = req;
        this.appkey = appkey;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JsonBuilder eventReq = new JsonBuilder();

        // this request only carries the ad identifiers of the identity
        JSONObject eventIdentity = identity.getJson();
        // Of the twelve identity keys, these six are dropped, leaving adid, gaid, uuid, idfa, idfv
        // and dfn_id.
        eventIdentity.remove("igaw_id");
        eventIdentity.remove("ad_id_opt_out");
        eventIdentity.remove("device_id");
        eventIdentity.remove("registration_id");
        eventIdentity.remove("is_push_enable");
        eventIdentity.remove("is_push_enable_os");
        eventReq.put("identity", eventIdentity);

        // An empty user id is sent as JSON null, the same as a missing one.
        if(userId == null || userId.equals(""))
            eventReq.put("user_id", JSONObject.NULL);
        else
            eventReq.put("user_id", userId);

        eventReq.put("type", type.value);
        eventReq.put("platform", "and");
        eventReq.put("event_datetime", eventDatetime);
        eventReq.put("req", req);
        return eventReq;
    }

    @Override
    public String getUrlString() {
        return String.format(ApiEndpoints.drWorksUrlFormat, appkey);
    }
}
