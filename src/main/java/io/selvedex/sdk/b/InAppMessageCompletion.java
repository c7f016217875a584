/*
 * Forwards the result of an in-app message fetch to every observer registered on the
 * ResultNotifier singleton; the constructor ignores its argument.
 */
package io.selvedex.sdk.b;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.engine.ResultNotifier;

public class InAppMessageCompletion implements Completion {
    public InAppMessageCompletion(EventCache t) {

    }

    @Override
    public void handle(Object out) {
        // Unchecked cast, so an argument that is not a Result throws ClassCastException here.
        Result<Empty> result = (Result<Empty>) out;
        AbxLog.d("DailyFirstOpenAutoEventGenerator fetchInAppMessage completed: " + result, true);
        for (IObserver<Result<Empty>> observer : ResultNotifier.Holder.INSTANCE.observers) {
            observer.update(result);
        }
    }
}
