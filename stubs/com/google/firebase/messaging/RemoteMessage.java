// Stand-in for Firebase Cloud Messaging's RemoteMessage (Firebase is not served here).
// Compile-only: holds just the members the SDK calls (PushContext.onMessageReceived2,
// RemotePushModel); tests and the example build one from a data payload.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final int priority;
    private final int originalPriority;
    private final Map<String, String> data;

    public RemoteMessage(String from, int priority, int originalPriority, Map<String, String> data) {
        this.from = from;
        this.priority = priority;
        this.originalPriority = originalPriority;
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** A message carrying only a data payload; sender unknown, priority unknown (0). */
    public RemoteMessage(Map<String, String> data) {
        this(null, 0, 0, data);
    }

    public String getFrom() {
        return from;
    }

    public int getPriority() {
        return priority;
    }

    public int getOriginalPriority() {
        return originalPriority;
    }

    public Map<String, String> getData() {
        return data;
    }
}
