/*
 * Builds a flat subject request body from seven caller-supplied values and targets a fixed
 * endpoint.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.event.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectRequest implements Request {
    public String requestId;        // request id
    public String requestType;      // request type
    public String submittedTime;    // submitted time
    public JSONArray identities;  // user identity details
    public String apiVersion;       // api version
    public String callbackUrls;     // target callback url
    public JSONObject extensions; //  processing details to add


    /**
     * Arguments are stored as given, with no defaults or checks. All fields stay public and
     * mutable, so they can still be changed before getJson runs.
     */
    public SubjectRequest(String requestId, String requestType, String submittedTime, JSONArray identities, String apiVersion,
                          String callbackUrls, JSONObject extensions) {
        this.requestId = requestId;
        this.requestType = requestType;
        this.submittedTime = submittedTime;
        this.identities = identities;
        this.apiVersion = apiVersion;
        this.callbackUrls = callbackUrls;
        this.extensions = extensions;
    }

    @Override
    public JSONObject getJson() throws JSONException {

        // Each field maps to one key, with renames such as requestId to subject_request_id, and
        // callbackUrls, a single string, to status_callback_urls.
        JsonBuilder subjectReq = new JsonBuilder();
        subjectReq.put("subject_request_id", requestId);
        subjectReq.put("subject_request_type", requestType);
        subjectReq.put("submitted_time", submittedTime);
        subjectReq.put("subject_identities", identities);
        subjectReq.put("api_version", apiVersion);
        subjectReq.put("status_callback_urls", callbackUrls);
        subjectReq.put("extensions", extensions);


        return subjectReq;
    }

    @Override
    public String getUrlString() {
        return ApiEndpoints.gdprRequestUrl;
    }
}
