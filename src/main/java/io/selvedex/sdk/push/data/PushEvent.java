package io.selvedex.sdk.push.data;

import java.util.Date;

public class PushEvent {
    public PushEvent(int eventId, long notificationTimeMillis){
        this.eventId = eventId;
        // Date takes milliseconds since the epoch, as push_store keeps the time.
        this.notificationTime = new Date(notificationTimeMillis);
    }
    public int eventId;
    public Date notificationTime;

    @Override
    public String toString() {
        return "PushEvent{" +
                "eventId=" + eventId +
                ", notificationTime=" + notificationTime +
                '}';
    }
}
