/*
 * Builds a body of identity, device info and request time, without the common block other requests
 * carry, and always targets the fixed ids endpoint.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.event.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoRequest implements Request {

    public final Identity identity;
    public final DeviceInfo deviceInfo;
    public final String requestDatetime;

    public DeviceInfoRequest(Identity identity, DeviceInfo deviceInfo, String requestDatetime) {
        this.identity = identity;
        this.deviceInfo = deviceInfo;
        this.requestDatetime = requestDatetime;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JsonBuilder deviceInfoRequest = new JsonBuilder();

        // Both nested models are serialized at call time, so a null identity or deviceInfo throws
        // here.
        deviceInfoRequest.put("identity", identity.getJson());
        deviceInfoRequest.put("device_info", deviceInfo.getJson());
        deviceInfoRequest.put("request_datetime", requestDatetime);
        return deviceInfoRequest;
    }

    @Override
    public String getUrlString() {
        return ApiEndpoints.idsUrl;
    }

}
