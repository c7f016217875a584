package io.selvedex.sdk.network;

import io.selvedex.sdk.domain.model.ActionHistoryRequest;
import io.selvedex.sdk.domain.model.SubjectRequest;
import io.selvedex.sdk.event.Request;
import io.selvedex.sdk.repository.PreferenceStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * One HTTP request: URL, method, headers and JSON body. The instance built from the store alone is
 * the shared request factory; every with/create method returns a new request and leaves the
 * receiver unchanged, so headers of one call never leak into the next.
 */
public class ApiRequest {

    public enum HttpMethod {
        GET("GET"), POST("POST"), DELETE("DELETE");

        public final String value;

        HttpMethod(String value) {
            this.value = value;
        }
    }

    public final PreferenceStore preferenceStore;
    public final String url;
    public final HttpMethod method;
    public final Map<String, String> headers;
    public final String body;

    /**
     * The factory: no URL, GET, no headers and no body. Requests are derived from it, not sent as
     * is.
     */
    public ApiRequest(PreferenceStore preferenceStore) {
        this(preferenceStore, null, HttpMethod.GET, Collections.<String, String>emptyMap(), null);
    }

    private ApiRequest(PreferenceStore preferenceStore, String url, HttpMethod method, Map<String, String> headers, String body) {
        this.preferenceStore = preferenceStore;
        this.url = url;
        this.method = method;
        // Copied and wrapped as read-only, so changing the caller's map later does not alter this
        // request.
        this.headers = Collections.unmodifiableMap(new HashMap<>(headers));
        this.body = body;
    }

    public ApiRequest withHeaders(Map<String, String> headers) {
        // On a duplicate key the new value wins. A null map keeps the current headers.
        Map<String, String> merged = new HashMap<>(this.headers);
        if (headers != null) {
            merged.putAll(headers);
        }
        return new ApiRequest(preferenceStore, url, method, merged, body);
    }

    // POST of the model's JSON to the model's URL.
    public ApiRequest withBody(Request model) {
        return withModel(model, HttpMethod.POST);
    }

    // The action-history body goes to the REST resource of that history, which it deletes.
    public ApiRequest withActionHistoryBody(ActionHistoryRequest model) {
        // Sends the JSON body with DELETE, not POST.
        return withModel(model, HttpMethod.DELETE);
    }

    /**
     * A GDPR request is a plain POST of the model, same as withBody.
     */
    public ApiRequest createGdprRequest(SubjectRequest model) {
        return withBody(model);
    }

    /**
     * Keeps the current headers but drops any body.
     */
    public ApiRequest createRequest(String url) {
        return new ApiRequest(preferenceStore, url, HttpMethod.GET, headers, null);
    }

    private ApiRequest withModel(Request model, HttpMethod method) {
        try {
            // Headers carry over; URL and body come from the model.
            return new ApiRequest(preferenceStore, model.getUrlString(), method, headers, model.getJson().toString());
        } catch (JSONException e) {
            // Turned into an unchecked exception so callers need no JSONException clause;
            // EventDispatcher catches it.
            throw new IllegalArgumentException("request body could not be built: " + e.getMessage(), e);
        }
    }
}
