/*
 * Keeps events that could not be sent in the preference store as a JSON array of packages, and
 * later sends them through the sink. saveEventPackages writes one package over whatever was
 * stored. loadEventPackages and flattenEvents rebuild an ordered queue of at most 1,000 events.
 * flushUnsentEvents clears the stored copy before handing a package to the sink and returns the
 * sink's response through the completion.
 */
package io.selvedex.sdk.engine;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.event.EventPackage;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.util.ByteUtils;
import io.selvedex.sdk.domain.model.SyncStatus;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnsentEventFlusher {
    public final EventUploadTimer timer;
    public final EventSink sink;
    public final PreferenceStore storage;

    public UnsentEventFlusher(EventUploadTimer timer, EventSink sink, PreferenceStore storage) {
        this.timer = timer;
        this.storage = storage;
        this.sink = sink;
    }

    public void saveEventPackages(EventPackage eventPackage) {
        // Holds at most one package, so each save replaces what was stored before instead of
        // adding to it.
        JSONArray array = new JSONArray();

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray events = new JSONArray();
            for (Event e : eventPackage.events) {
                // Null events are skipped, so the saved count can be smaller than the package's.
                if (e != null)
                    events.put(e.getJson());
            }
            jsonObject.put("eventModels", events);
            array.put(jsonObject);
        } catch (JSONException e) {
            // On a JSON error the array may stay empty, and that empty array is still stored.
            AbxLog.e(e, true);
        }

        ActionItem actionItem = new ActionItem(
                PreferenceKey.STRING_UNSENT_EVENTPACKAGES,
                array.toString(),
                5, UnsentEventFlusher.class.getName(),
                true);

        storage.put(actionItem);
    }

    public Queue<EventPackage> loadEventPackages() {

        String contents = storage.getString(PreferenceKey.STRING_UNSENT_EVENTPACKAGES, null);

        // No saved data or unparsable data gives an empty queue, never null.
        if (CommonUtils.isNullOrEmpty(contents)) return new LinkedList<>();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(contents);
        } catch (JSONException e) {
            AbxLog.w(e, true);
        }

        if (jsonArray == null) return new LinkedList<>();

        LinkedList<EventPackage> ret = new LinkedList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                EventPackage eventPackage = null;
                ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue<>();
                JSONArray jsonEvents = null;
                try {
                    // A package without eventModels is kept as an empty package.
                    jsonEvents = jsonObject.getJSONArray("eventModels");
                } catch (JSONException e) {
                    AbxLog.e(e, true);
                    jsonEvents = new JSONArray();
                }
                try {
                    for (int j = 0; j < jsonEvents.length(); j++) {
                        JSONObject e = jsonEvents.getJSONObject(j);
                        events.add(Event.fromJson(e));
                    }
                    eventPackage = new EventPackage(events);
                } catch (JSONException e) {
                    // One bad event drops its whole package, but the other packages still load.
                    AbxLog.e(e, true);
                }
                if (eventPackage != null) ret.offer(eventPackage);
            }
            return ret;
        } catch (Exception e) {
            AbxLog.w(e, true);
            // Packages read before the failure are still returned.
            return ret;
        }
    }

    public Queue<Event> flattenEvents(Queue<EventPackage> parsedEventPackage) {
        Queue<Event> events = new LinkedList<>();
        for (EventPackage eventPackage : parsedEventPackage) {
            events.addAll(eventPackage.events);
        }

        // Drops the oldest events first: 1,200 loaded events lose the first 200, keeping the
        // newest 1,000.
        while (events.size() > 1000) {
            events.poll();
        }

        return events;
    }

    public void flushUnsentEvents(EventPackage unsentEventPackage, Completion<Result<Response>> cb) {
        // While the restart is not synced, nothing is sent or cleared and the completion gets an
        // error.
        if (ByteUtils.getDrState(storage) == SyncStatus.INIT_RESTART_NOT_SYNCED) {
            AbxLog.d("Initializing restart not synced! Cannot send events.", true);
            cb.handle(Error.of("Initializing restart not synced! Cannot send events."));
            return;
        }

        // A null package, like an empty one, has nothing to send.
        if (CommonUtils.isNull(unsentEventPackage) || CommonUtils.isNullOrEmpty(unsentEventPackage.events)) {
            // Reported as a 200 success even though nothing is sent.
            cb.handle(Success.of(new Response(200, "eventModels is empty")));
            return;
        }

        // clean un-sent events
        ActionItem actionItem = new ActionItem(
                PreferenceKey.STRING_UNSENT_EVENTPACKAGES,
                "",
                5, UnsentEventFlusher.class.getName(),
                true);

        // Cleared before sending, so storage no longer holds these events while the send is in
        // flight.
        storage.put(actionItem);

        // The sink must be an EventDispatcher or the cast below throws; its response is passed to
        // cb unchanged.
        AbxLog.d("flushEventsNotSent() eventModelSize: " + unsentEventPackage.events.size(), true);
        ((EventDispatcher) sink).send(unsentEventPackage, (response) -> {
            cb.handle(response);
        });
    }
}
