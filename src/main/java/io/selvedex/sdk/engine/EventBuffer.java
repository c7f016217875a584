package io.selvedex.sdk.engine;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.event.EventPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The in-memory event buffer. Events wait in events until uploadTimer.maxBatch of them are queued,
 * the upload timer ticks, or a flush is asked for. They then go out in one package together with
 * the unsent events stored earlier; a package that does not go out is stored again for the next
 * attempt. The completions given with the events get the upload's result.
 */
public class EventBuffer {
    public final Queue<Event> events;
    public final EventUploadTimer uploadTimer;
    public final UnsentEventFlusher unsent;
    /** Added to the upload timer by start; each tick flushes the buffer. */
    public final IObserver<Void> uploadObserver;

    /**
     * Guarded by its own monitor, which also covers adding to events, so events and their
     * completion travel together.
     */
    private final List<Completion<Result<Response>>> completions;
    /**
     * Serialises sends, so two packages never load and resend the same stored events.
     */
    private final Object sendLock = new Object();

    public EventBuffer(EventUploadTimer uploadTimer, UnsentEventFlusher unsent) {
        this.uploadTimer = uploadTimer;
        this.unsent = unsent;
        this.events = new ConcurrentLinkedQueue<>();
        this.completions = new ArrayList<>();
        // The tick value is ignored; every tick is a plain flush.
        this.uploadObserver = value -> flush();
    }

    public void enqueue(Event event, Completion<Result<Response>> completion) {
        enqueueAll(Collections.singletonList(event), completion);
    }

    public void enqueueAll(List<Event> eventList, Completion<Result<Response>> completion) {
        // The events and their completion are added under the lock send drains with. A completion
        // therefore goes to the same send that takes its events, never to an earlier one.
        synchronized (completions) {
            events.addAll(eventList);
            if (completion != null) {
                completions.add(completion);
            }
        }
        // Checked outside the lock. Concurrent enqueues can both pass the check, and the later
        // send then carries only what is left.
        sendIfFull();
    }

    public void track(Event event) {
        AbxLog.d("Event tracked: " + event.group + ":" + event.eventName + " logId=" + event.logId, true);
    }

    /**
     * Sends the buffer now.
     */
    public void flush() {
        send(null);
    }

    /**
     * Sends everything buffered or stored; completion gets an empty Success when the upload went
     * out, else the upload's error.
     */
    public void drain(final Completion<Result<Empty>> completion) {
        // completion must not be null; it is called on both the success and the failure path.
        send(result -> result
                .onSuccess(response -> completion.handle(Success.empty()))
                .onFailure(throwable -> completion.handle(Error.of(throwable))));
    }

    /**
     * Starts the upload timer. The tick observer is added only when it is not there yet (disabling
     * the SDK clears the timer's observers), and the timer itself starts only once.
     */
    public void start() {
        // The contains check keeps start idempotent, so repeated calls do not add a second
        // observer and flush twice per tick.
        if (!uploadTimer.observers.contains(uploadObserver)) {
            uploadTimer.addObserver(uploadObserver);
        }
        uploadTimer.startTimer();
    }

    private void sendIfFull() {
        if (events.size() >= uploadTimer.maxBatch) {
            send(null);
        }
    }

    private void send(final Completion<Result<Response>> done) {
        synchronized (sendLock) {
            // Stored packages are flattened first, so older unsent events come before the buffered
            // ones in the new package.
            final Queue<Event> packed = unsent.flattenEvents(unsent.loadEventPackages());
            final List<Completion<Result<Response>>> waiting;
            synchronized (completions) {
                Event event;
                while ((event = events.poll()) != null) {
                    packed.offer(event);
                }
                waiting = new ArrayList<>(completions);
                completions.clear();
            }
            final EventPackage eventPackage = new EventPackage(packed);
            unsent.flushUnsentEvents(eventPackage, result -> {
                if (!result.isSucceeded()) {
                    // Kept for the next upload; the stored events were taken into this package.
                    unsent.saveEventPackages(eventPackage);
                }
                // Completions run after a failed package has been stored again, so they never see
                // the events missing from both places.
                for (Completion<Result<Response>> completion : waiting) {
                    completion.handle(result);
                }
                if (done != null) {
                    done.handle(result);
                }
            });
        }
    }
}
