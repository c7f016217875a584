/*
 * Builds a history query body made of a condition object, used for filtering and paging, and the
 * common block. The request always goes to a fixed list endpoint, and every field is set once in
 * the constructor.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.event.Request;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventHistoryRequest implements Request {

    public final CommonData common;
    public final List<String> actionTypes;
    public final int skip, limit;
    public final long fromTimestamp, toTimestamp;
    public final boolean ascending;
    public final String userId;

    public EventHistoryRequest(CommonData common, List<String> actionTypes, int skip, int limit, long fromTimestamp, long toTimestamp, boolean ascending, String userId) {
        this.common = common;
        this.actionTypes = actionTypes;
        this.skip = skip;
        this.limit = limit;
        this.fromTimestamp = fromTimestamp;
        this.toTimestamp = toTimestamp;
        this.ascending = ascending;
        this.userId = userId;
    }

    @Override
    public JSONObject getJson() throws JSONException {

        JsonBuilder eventHistoryRequest = new JsonBuilder();

        JsonBuilder condition = new JsonBuilder();
        // The chain relies on each put returning the builder. actionTypes is copied into a
        // JSONArray, and the other values are written unchanged under snake_case keys.
        condition.put("action_type", new JSONArray(actionTypes))
                .put("skip", skip).put("limit", limit)
                .put("from_timestamp", fromTimestamp)
                .put("to_timestamp", toTimestamp)
                .put("ascending", ascending)
                .put("user_id", userId);

        eventHistoryRequest.put("condition", condition);

        // common is serialized after the condition, and its getJson is called directly, so it must
        // be non-null.
        eventHistoryRequest.put("common", common.getJson());
        return eventHistoryRequest;
    }

    @Override
    public String getUrlString() {
        return ApiEndpoints.actionHistoryListUrl;
    }

}
