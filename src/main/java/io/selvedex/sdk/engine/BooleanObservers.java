/*
 * Holds a shared list of Boolean observers, reached through Holder.INSTANCE; nothing in this class
 * ever notifies them.
 */
package io.selvedex.sdk.engine;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.List;

public class BooleanObservers {
    public static class Holder {
        public static final BooleanObservers INSTANCE = new BooleanObservers();
    }

    public List<IObserver<Boolean>> observers;

    public BooleanObservers() {
        observers = new ArrayList<>();
    }
}
