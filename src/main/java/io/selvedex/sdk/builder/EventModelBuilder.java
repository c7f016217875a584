/*
 * build() reads location, stored ids and session data from the PreferenceStore and the
 * SessionProvider. For every event except "adid_changed", it also stamps session and event order
 * numbers into the event's param map, incrementing the stored counters when the event carries
 * none. Session properties are then split into two JSON objects by the "abxwalterci_" key prefix.
 * Each key gets an "abx:" or "c:" prefix depending on whether it appears in one of two key lists
 * in ApiEndpoints. The param map of the input event is modified in place.
 */
package io.selvedex.sdk.builder;

import static io.selvedex.sdk.keys.PreferenceKey.*;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.SessionInfo;
import io.selvedex.sdk.engine.SessionProvider;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an event.Event into an Event, adding order numbers, location, stored ids and session
 * properties. The event field must be set before build.
 */
public class EventModelBuilder {

    public SessionProvider sessionSource;
    public PreferenceStore storage;
    public io.selvedex.sdk.event.Event event;

    public EventModelBuilder(SessionProvider sessionSource, PreferenceStore storage) {
        this.sessionSource = sessionSource;
        this.storage = storage;
    }

    public Event build() {
        // A missing location stores 0.0 for both latitude and longitude, while the location id
        // stays null.
        String locationId = storage.getString(PreferenceKey.STRING_LOCATION_LWID, null);
        Double locationLat = storage.getDouble(PreferenceKey.DOUBLE_LOCATION_LAT, 0.0);
        Double locationLng = storage.getDouble(PreferenceKey.DOUBLE_LOCATION_LNG, 0.0);
        Event.Location location = new Event.Location(locationId, locationLat, locationLng);

        // Fetched once, and its properties feed both JSON objects below.
        SessionInfo sessionInfo = sessionSource.getSession();

        // "adid_changed" events get no order numbers, and their param stays null if it was null.
        if (!"adid_changed".equals(event.name)) {
            if (event.param == null) event.param = new HashMap<String, Object>();


            // An end_session arriving while the stored session counter is still 0 gets order 0 and
            // leaves the counter untouched.
            boolean isFirstStartSession = "end_session".equals(event.name) &&
                    storage.getLong(PreferenceKey.LONG_SESSION_ORDER_NO, 0L) == 0;

            // Precedence is as follows. The first-start end_session gets 0. Otherwise a nonzero
            // preset sessionOrderNo is kept as is, for example 7 gives "long:7" with no counter
            // change. Only when the preset is 0 is the stored counter incremented.
            long sessionOrder = isFirstStartSession
                    ? 0 : (event.sessionOrderNo != 0L
                    ? event.sessionOrderNo : storage.increment(LONG_SESSION_ORDER_NO));
            AbxLog.d(event.name + ":" + sessionOrder, true);
            // Only positive values are written, so order 0 leaves no abx:session_order_no entry.
            if (sessionOrder > 0) event.param.put("abx:session_order_no", "long:" + sessionOrder);
            // Event order is always written for these events, reusing a nonzero preset
            // eventOrderNo and otherwise incrementing the stored event counter.
            event.param.put("abx:event_order_no", "long:" + (event.eventOrderNo != 0L ? event.eventOrderNo : storage.increment(LONG_EVENT_ORDER_NO)));
        }

        
       String lastFirstopenId = storage.getString(STRING_LAST_FIRSTOPEN_ID, null);
       String lastDeeplinkId = storage.getString(STRING_LAST_DEEPLINK_ID, null);
       String lastOpenId = storage.getString(STRING_LAST_OPEN_ID, null);
       // The event's own id wins, and the stored previous id is used only when it is null.
       String prevId = event.id == null ? storage.getString(STRING_PREV_ID, null) : event.id;
       String eventDatetime =  event.eventTime == null ? CommonUtils.getCurrentUTCInDBFormat() : event.eventTime;
       String group = event.group;
       String eventName = event.name;
       Map<String, Object> param = event.param;
       long sessionInterval = event.sessionInterval;
       long sessionLength = event.sessionLength;
       String logId = event.eventId;
       // end_session events are tied to the last ended session id, and all other events to the
       // last created session id.
       String sessionId = "end_session".equals(eventName)
               ? storage.getString(STRING_LAST_END_SESSION_ID, null)
               : storage.getString(STRING_LAST_CREATED_SESSION_ID, null);

       String userSnapshotId = sessionInfo.userSnapshotId;
        // properties without the abxwalterci_ prefix
        JSONObject userProperties = new JSONObject();
        // First pass: it skips prefixed keys and tags the rest "abx:" if listed in
        // ApiEndpoints.userPropertyKeys, otherwise "c:". A JSONException ends the pass early but
        // keeps the entries added before it.
        try{
            for (Map.Entry<String, Object> entry : sessionInfo.properties.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                if (k.startsWith("abxwalterci_")) {
                    continue;
                }
                if (ApiEndpoints.userPropertyKeys.contains(k)) {
                    userProperties.put("abx:"+k, v);
                } else {
                    userProperties.put("c:"+k, v);
                }
            }
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        // properties with the abxwalterci_ prefix, stored without it
        JSONObject customInfo = new JSONObject();
        try{
            for (Map.Entry<String, Object> entry : sessionInfo.properties.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                if (!k.startsWith("abxwalterci_")) {              
                    continue;
                }
                // replace strips every occurrence of the prefix, not only the leading one.
                String kk = k.replace("abxwalterci_", "");
                // Checked against a different ApiEndpoints key list than the first pass. For
                // example, "abxwalterci_x" becomes "c:x" when x is not listed there.
                if (ApiEndpoints.kakaoIdKeys.contains(kk)) {
                    customInfo.put("abx:"+kk, v);
                } else {
                    customInfo.put("c:"+kk, v);
                }
            }
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        return   new Event(
                lastFirstopenId,
                lastDeeplinkId,
                lastOpenId,
                prevId,
                eventDatetime,
                group,
                eventName,
                param,
                sessionInterval,
                sessionLength,
                logId,
                sessionId,
                location,
                userSnapshotId,
                userProperties,
                customInfo);
    }

}
