/*
 * Helpers that run an action which may throw, and turn any exception into either an empty result
 * or a fallback value.
 */
package io.selvedex.sdk.engine;

import io.selvedex.sdk.domain.function.ThrowingSupplier;
import io.selvedex.sdk.functional.Supplier;

public class LocalStorage<T, E extends Exception> {
    public static <T, E extends Exception> MaybeValue<T> runSafely(ThrowingSupplier<T, E> action) {
        try {
            T value = action.get();
            return new MaybeValue<>(value);
        } catch (Exception e) {
            // All failures share one EMPTY instance, cast to the caller's type.
            return (MaybeValue<T>) MaybeValue.EMPTY;
        }
    }

    public static <T, E extends Exception> T callOrElse(ThrowingSupplier<T, E> action, Supplier<T> defaultValue) {
        try {
            return action.get();
        } catch (Exception e) {
            // The fallback is evaluated only when the action throws.
            return defaultValue.get();
        }
    }
}
