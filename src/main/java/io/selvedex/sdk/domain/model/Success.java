/*
 * The successful branch of Result. onSuccess passes the held value to the action and onFailure
 * does nothing; both return this, so calls can be chained.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/**
 * A successful Result holding its value.
 */
public final class Success<T> extends Result<T> {

    public final T value;

    private Success(T value) {
        this.value = value;
    }

    public static <T> Success<T> of(T value) {
        return new Success<>(value);
    }

    /**
     * Results without data all share the one Empty.INSTANCE.
     */
    public static Success<Empty> empty() {
        return new Success<>(Empty.INSTANCE);
    }

    @Override
    public boolean isSucceeded() {
        return true;
    }

    @Override
    public Result<T> onSuccess(Completion<? super T> action) {
        // A null action is skipped instead of throwing.
        if (action != null) {
            action.handle(value);
        }
        return this;
    }

    @Override
    public Result<T> onFailure(Completion<? super Throwable> action) {
        return this;
    }

    @Override
    public String toString() {
        return "Success{" + value + "}";
    }
}
