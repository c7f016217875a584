package io.selvedex.sdk.push.data;

import java.util.Date;

public class PushEvent {
    public PushEvent(int eventId, long second){
        this.eventId = eventId;
        // Date takes milliseconds since the epoch, so second is treated as milliseconds. For
        // example, 1000 is one second after the epoch.
        this.notificationTime = new Date(second);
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
