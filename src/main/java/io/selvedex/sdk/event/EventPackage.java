/*
 * Bundles a queue of events with a random UUID string that identifies the batch. The Event type
 * here is the one from domain.model, not the Event in this package.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.domain.model.Event;

import java.util.Queue;
import java.util.UUID;

public class EventPackage {

    public final String packageId; // 생성 시 고유의 id가 부여되며 변하지 않습니다.
    public final Queue<Event> events;

    /**
     * The queue is kept by reference, so later changes made through the caller's queue show in
     * this package.
     */
    public EventPackage(Queue<Event> events) {
        this.events = events;
        // Each construction draws a new UUID, so two packages holding the same events still get
        // different ids.
        packageId = UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        return "EventPackage{" +
                "events=" + events +
                ", packageId='" + packageId + '\'' +
                '}';
    }
}
