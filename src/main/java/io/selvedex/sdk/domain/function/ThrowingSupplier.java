package io.selvedex.sdk.domain.function;

/**
 * Single-method type for lambdas that produce a value and may throw E.
 */
@FunctionalInterface
public interface ThrowingSupplier<T, E extends Exception> {

    /**
     * Checked failures are limited to E, which callers must catch or rethrow.
     */
    T get() throws E;
}
