package io.selvedex.sdk.domain.function;

/**
 * Single-method type for lambdas that turn one T into an R and may throw E.
 */
@FunctionalInterface
public interface Function<T, R, E extends Exception> {

    /**
     * Checked failures are limited to E, which callers must catch or rethrow.
     */
    R apply(T t) throws E;
}
