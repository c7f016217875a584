/*
 * A plain value for one action history row. fromJSONObject maps a server object onto its fields,
 * and toString lists every field for logs.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONObject;

/**
 * One action history row (a push received, a message shown, ...), as stored or as sent by the server.
 */
public class ActionHistory {

    public final String historyId;
    public final String actionType;
    public final String contents;
    public final long timestamp;
    public final String groupCode;
    public final boolean isServerSynced;
    public final boolean isRead;

    public ActionHistory(String historyId, String actionType, String contents, long timestamp,
                         String groupCode, boolean isServerSynced, boolean isRead) {
        this.historyId = historyId;
        this.actionType = actionType;
        this.contents = contents;
        this.timestamp = timestamp;
        this.groupCode = groupCode;
        this.isServerSynced = isServerSynced;
        this.isRead = isRead;
    }

    /** Reads the server's keys: id, type, contents (object as text), timestamp, action_group, is_read. */
    public static ActionHistory fromJSONObject(JSONObject json, boolean isServerSynced) {
        // Contents are kept as JSON text; a missing or non-object "contents" becomes "".
        JSONObject contents = json.optJSONObject("contents");
        // The opt* readers never throw. A missing id, type or action_group gives "", a missing
        // timestamp gives 0 and a missing is_read gives false. isServerSynced comes from the
        // caller, not from the JSON.
        return new ActionHistory(
                json.optString("id"),
                json.optString("type"),
                contents == null ? "" : contents.toString(),
                json.optLong("timestamp"),
                json.optString("action_group"),
                isServerSynced,
                json.optBoolean("is_read"));
    }

    @Override
    public String toString() {
        return "ActionHistory{historyId=" + historyId + ", actionType=" + actionType + ", contents=" + contents
                + ", timestamp=" + timestamp + ", groupCode=" + groupCode + ", isServerSynced=" + isServerSynced
                + ", isRead=" + isRead + "}";
    }
}
