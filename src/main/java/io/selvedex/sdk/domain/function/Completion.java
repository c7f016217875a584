package io.selvedex.sdk.domain.function;

/**
 * Callback that receives the outcome of an asynchronous call.
 */
@FunctionalInterface
public interface Completion<T> {

    /**
     * Result hands it either the success value or the failure's Throwable.
     */
    void handle(T result);
}
