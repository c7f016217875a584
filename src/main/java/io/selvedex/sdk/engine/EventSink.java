/*
 * Declares no methods, only an empty nested callback interface.
 */
package io.selvedex.sdk.engine;

public interface EventSink {
    public interface EventSinkCallback {
    }
}
