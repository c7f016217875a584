package io.selvedex.sdk.component;

/**
 * Receives each value an observed source hands out.
 */
@FunctionalInterface
public interface IObserver<T> {

    /**
     * Called once for each value the observed source hands out.
     */
    void update(T value);
}
