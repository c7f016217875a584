package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInfo implements IDataModel {
    public final String name;
    public final Map<String, Object> params;

    public SessionInfo(String name, Map<String, Object> params) {
        this.name = name;
        this.params = params;
    }

    /**
     * Copies every params entry into a JSON object; name is not included. params must not be null.
     */
    @Override
    public JSONObject getJson() throws JSONException {
        final JsonBuilder json = new JsonBuilder();
        for (String key : params.keySet()) {
            json.put(key, params.get(key));
        }
        return json;
    }
}
