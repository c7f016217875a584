/*
 * Collects property changes for an event as operations kept in the order they were made; set
 * appends a SET entry holding the key and value and returns the same event, so calls can be
 * chained.
 */
package io.selvedex.sdk.domain.model;

import java.util.LinkedList;
import java.util.Queue;

public class AbxEvent {

    public enum OperationType {
        SET,
        UNSET
    }

    public static class PropertyOperation {
        public OperationType type;
        public String key;
        public Object value;

        public PropertyOperation(OperationType type, String key, Object value) {
            this.type = type;
            this.key = key;
            this.value = value;
        }
    }

    /**
     * First-in, first-out queue, so entries come out in call order.
     */
    public Queue<PropertyOperation> operations;

    public AbxEvent() {
        operations = new LinkedList<>();
    }

    public AbxEvent set(final String key, final Object value) {
        operations.offer(new PropertyOperation(OperationType.SET, key, value));
        return this;
    }

}
