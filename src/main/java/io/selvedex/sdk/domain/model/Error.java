package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/**
 * A failed Result holding the Throwable that describes the failure.
 */
public final class Error<T> extends Result<T> {

    public final Throwable throwable;

    private Error(Throwable throwable) {
        this.throwable = throwable;
    }

    /** The message comes back from {@code getMessage()} of the Throwable handed to onFailure. */
    public static <T> Error<T> of(String message) {
        // The message is wrapped in a plain Exception with no cause.
        return new Error<>(new Exception(message));
    }

    public static <T> Error<T> of(Throwable t) {
        return new Error<>(t);
    }

    @Override
    public boolean isSucceeded() {
        return false;
    }

    @Override
    public Result<T> onSuccess(Completion<? super T> action) {
        return this;
    }

    @Override
    public Result<T> onFailure(Completion<? super Throwable> action) {
        // A null action is skipped; the same Error is returned either way, for chaining.
        if (action != null) {
            action.handle(throwable);
        }
        return this;
    }

    @Override
    public String toString() {
        // Shows only the message, not the Throwable's type; a null throwable prints as null.
        return "Error{" + (throwable == null ? null : throwable.getMessage()) + "}";
    }
}
