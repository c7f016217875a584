/*
 * Keeps a shared list of observers and hands each Result to all of them, in list order, on the
 * caller's thread.
 */
package io.selvedex.sdk.engine;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import java.util.ArrayList;
import java.util.List;

public class ResultNotifier {
    public static class Holder {
        public static final ResultNotifier INSTANCE = new ResultNotifier();
    }

    public List<IObserver<Result<Empty>>> observers;

    public ResultNotifier() {
        observers = new ArrayList<>();
    }

    /**
     * Delivers synchronously; an observer that throws stops delivery to the observers after it.
     */
    public void dispatch(Result<Empty> result) {
        for (IObserver<Result<Empty>> observer : observers) {
            observer.update(result);
        }
    }
}
