/*
 * Wraps a possibly null value so calls can be chained without null checks. of(null) and every
 * empty step return the shared EMPTY. map, mapCatching, orElse and orElseGet only touch the value
 * when it is non-null.
 */
package io.selvedex.sdk.engine;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.function.Function;
import io.selvedex.sdk.functional.Mapper;
import io.selvedex.sdk.functional.Supplier;

import java.util.Objects;

public class MaybeValue<T> {
    public static final MaybeValue<?> EMPTY = new MaybeValue<>();

    public final T value;

    public MaybeValue() { this.value = null; }

    public static <T> MaybeValue<T> of(T value) {
        // Null maps to the shared EMPTY, cast to the requested type because it holds no value.
        return value == null ? (MaybeValue<T>) EMPTY : new MaybeValue<T>(value);
    }

    public T orElse(T other) {
        return isPresent() ? value : other;
    }

    public MaybeValue(T value) {
        this.value = value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public T orElseGet(Supplier<? extends T> supplier) {
        return isPresent() ? value : supplier.get();
    }

    public MaybeValue<T> ifPresent(IObserver<? super T> observer) {
        if (value != null) {
            observer.update(value);
        }
        // Returns this so ifPresent can sit in the middle of a chain.
        return this;
    }

    @SuppressWarnings("unchecked")
    public <U> MaybeValue<U> map(Mapper<? super T, ? extends U> mapper) {
        Objects.requireNonNull(mapper);
        if (!isPresent()) {
            return (MaybeValue<U>) EMPTY;
        } else {
            // A mapper that returns null also yields EMPTY, through of.
            return MaybeValue.of(mapper.apply(this.value));
        }
    }

    public <U, E extends Exception> MaybeValue<U> mapCatching(Function<? super T, ? extends U, E> function) {
        Objects.requireNonNull(function);
        if (!isPresent()) {
            return (MaybeValue<U>) EMPTY;
        } else {
            try {
                return MaybeValue.of(function.apply(value));
            } catch (Exception e) {
                return (MaybeValue<U>) EMPTY;
            }
        }
    }
}
