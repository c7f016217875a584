/*
 * Holds one tracked event as immutable fields and converts it to and from the JSON shape sent
 * upstream. getJson writes every field under a snake_case key. A missing param or location becomes
 * JSON null, and missing user properties or custom info become an empty object. fromJson reads
 * that shape back, logging and leaving null any location or param it cannot read.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Event implements IDataModel {

    /**
     * Location is written only when lwid is non-null; lat and lng are boxed so either may be null.
     */
    public static class Location {
        public final String lwid;
        public final Double lat;
        public final Double lng;

        public Location(String lwid, Double lat, Double lng) {
            this.lwid = lwid;
            this.lat = lat;
            this.lng = lng;
        }
    }

    public final String lastFirstopenId;
    public final String lastDeeplinkId;
    public final String lastOpenId;
    public final String prevId;
    public final String eventDatetime;
    public final String group;
    public final String eventName;
    public final Map<String, Object> param;
    public final long sessionInterval;
    public final long sessionLength;
    public final String logId;
    public final String sessionId;
    public final Location location;
    public final String userSnapshotId;
    public final JSONObject userProperties;
    public final JSONObject customInfo;

    /**
     * The sixteen arguments are positional and match the field order, which fromJson relies on
     * when rebuilding.
     */
    public Event(String lastFirstopenId, String lastDeeplinkId, String lastOpenId, String prevId, String eventDatetime, String group, String eventName, Map<String, Object> param, long sessionInterval, long sessionLength, String logId, String sessionId, Location location, String userSnapshotId, JSONObject userProperties, JSONObject customInfo) {
        this.lastFirstopenId = lastFirstopenId;
        this.lastDeeplinkId = lastDeeplinkId;
        this.lastOpenId = lastOpenId;
        this.prevId = prevId;
        this.eventDatetime = eventDatetime;
        this.group = group;
        this.eventName = eventName;
        this.param = param;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        this.logId = logId;
        this.sessionId = sessionId;
        this.location = location;
        this.userSnapshotId = userSnapshotId;
        this.userProperties = userProperties;
        this.customInfo = customInfo;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JsonBuilder eventLog = new JsonBuilder();
        eventLog.put("last_firstopen_id", lastFirstopenId);
        eventLog.put("last_deeplink_id", lastDeeplinkId);
        eventLog.put("last_open_id", lastOpenId);
        eventLog.put("prev_id", prevId);
        eventLog.put("event_datetime", eventDatetime);
        eventLog.put("group", group);
        eventLog.put("event_name", eventName);


        // Each entry is copied into a fresh JSONObject; a value org.json refuses, such as a
        // non-finite double, throws and aborts the whole conversion.
        if(param != null) {
            JSONObject paramJson = new JSONObject();
            for (String key : param.keySet())
                paramJson.put(key, param.get(key));
            eventLog.put("param", paramJson);
        }
        else
            eventLog.put("param", JSONObject.NULL);


        eventLog.put("session_interval", sessionInterval);
        eventLog.put("session_length", sessionLength);
        eventLog.put("log_id", logId);
        eventLog.put("session_id", sessionId);

        // A location without lwid is written as JSON null even when lat and lng are set, so
        // fromJson later yields no location for it.
        if (location != null) {
            JsonBuilder locationJson = new JsonBuilder();

            if (location.lwid == null)
                eventLog.put("location", JSONObject.NULL);
            else {
                locationJson.put("lwid", location.lwid);
                locationJson.put("lat", location.lat);
                locationJson.put("lng", location.lng);
                eventLog.put("location", locationJson);
            }
        } else {
            eventLog.put("location", JSONObject.NULL);
        }

        eventLog.put("user_snapshot_id", userSnapshotId);

        // Empty objects are written instead of null, so a round trip through fromJson gives an
        // empty JSONObject, not null, for these two fields.
        if (userProperties != null)
            eventLog.put("user_properties", userProperties);
        else
            eventLog.put("user_properties", new JSONObject());

        if (customInfo != null)
            eventLog.put("ci", customInfo);
        else
            eventLog.put("ci", new JSONObject());

        return eventLog;
    }

    /**
     * json.get throws when the location or param key is absent; that is caught and logged, and the
     * field stays null. A JSON null value is not a JSONObject, so it also yields null. optString
     * gives an empty string for an absent key before convertNullStringToNull runs, and optLong
     * gives 0 for absent session values.
     */
    public static Event fromJson(JSONObject json) throws JSONException {
        Location location = null;
        Map<String, Object> param = null;

        try{
            if(json.get("location") instanceof JSONObject) {
                JSONObject locationJson = json.getJSONObject("location");
                // lat and lng become null when absent or JSON null; a missing lwid throws, and the
                // catch below then drops the whole location.
                location = new Location(CommonUtils.convertNullStringToNull(locationJson.getString("lwid")), locationJson.isNull("lat") ? null : locationJson.getDouble("lat"), locationJson.isNull("lng") ? null : locationJson.getDouble("lng"));
            }
        }catch (JSONException e){
            AbxLog.e(e, true);
        }

        try{
            if(json.get("param") instanceof JSONObject)
                param = CommonUtils.getMapFromJSONObject(json.getJSONObject("param"));
        }catch (JSONException e){
            AbxLog.e(e, true);
        }

        return new Event(
                CommonUtils.convertNullStringToNull(json.optString("last_firstopen_id")), CommonUtils.convertNullStringToNull(json.optString("last_deeplink_id")), CommonUtils.convertNullStringToNull(json.optString("last_open_id")), CommonUtils.convertNullStringToNull(json.optString("prev_id")),
                CommonUtils.convertNullStringToNull(json.optString("event_datetime")), CommonUtils.convertNullStringToNull(json.optString("group")), CommonUtils.convertNullStringToNull(json.optString("event_name")), param,
                json.optLong("session_interval"), json.optLong("session_length"), CommonUtils.convertNullStringToNull(json.optString("log_id")), CommonUtils.convertNullStringToNull(json.optString("session_id")),
                location, CommonUtils.convertNullStringToNull(json.optString("user_snapshot_id")), json.optJSONObject("user_properties"), json.optJSONObject("ci"))
        ;
    }
}
