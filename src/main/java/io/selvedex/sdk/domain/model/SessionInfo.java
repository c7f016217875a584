package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInfo implements IDataModel {
    public final String userSnapshotId;
    public final Map<String, Object> properties;

    public SessionInfo(String userSnapshotId, Map<String, Object> properties) {
        this.userSnapshotId = userSnapshotId;
        this.properties = properties;
    }

    /**
     * Copies every properties entry into a JSON object; userSnapshotId is not included. properties must not be null.
     */
    @Override
    public JSONObject getJson() throws JSONException {
        final JsonBuilder json = new JsonBuilder();
        for (String key : properties.keySet()) {
            json.put(key, properties.get(key));
        }
        return json;
    }
}
