/*
 * Immutable holder for an in-app message trigger, pairing a type and event name with an integer
 * priority.
 */
package io.selvedex.sdk.domain.model;

public class DfnIAMTrigger {
    public final String type;
    public final String eventName;
    public final int priority;

    public DfnIAMTrigger(String type, String eventName, int priority) {
        this.type = type;
        this.eventName = eventName;
        this.priority = priority;
    }
}
