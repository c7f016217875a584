package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/**
 * Outcome of an operation: a {@link Success} with a value or an {@link Error} with a Throwable.
 */
public abstract class Result<T> {

    /**
     * Package-private, so only classes in this package can extend Result.
     */
    Result() {
    }

    public abstract boolean isSucceeded();

    /** Runs the action with the value, only when this is a Success. */
    public abstract Result<T> onSuccess(Completion<? super T> action);

    /** Runs the action with the Throwable, only when this is an Error. */
    public abstract Result<T> onFailure(Completion<? super Throwable> action);

    /** Runs the action on either outcome. */
    public Result<T> onComplete(Runnable action) {
        // Runs right away whatever the outcome, and a null action is skipped. Returns this, so it
        // chains like onSuccess and onFailure.
        if (action != null) {
            action.run();
        }
        return this;
    }
}
