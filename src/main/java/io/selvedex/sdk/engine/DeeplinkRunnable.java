package io.selvedex.sdk.engine;

import io.selvedex.sdk.component.IObserver;

/**
 * Passes one deferred deeplink body to every observer of the notifier, in the order they were
 * added.
 */
public class DeeplinkRunnable implements Runnable {
    public final DeeplinkNotifier notifier;
    public final String body;

    public DeeplinkRunnable(DeeplinkNotifier notifier, String body) {
        this.notifier = notifier;
        this.body = body;
    }

    @Override
    public void run() {
        // The loop walks a snapshot of the list. An observer added meanwhile misses this body, and
        // one that throws stops the rest.
        for (IObserver<String> observer : notifier.observers) {
            observer.update(body);
        }
    }
}
