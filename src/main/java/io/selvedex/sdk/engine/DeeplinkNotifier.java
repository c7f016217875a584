package io.selvedex.sdk.engine;

import android.os.Handler;
import android.os.Looper;

import io.selvedex.sdk.component.IObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands a deferred deeplink body to its observers on the main thread; DeeplinkRunnable is posted
 * to mainHandler for that.
 */
public class DeeplinkNotifier {
    /**
     * Holder-class idiom: the instance is created on first access to Holder.instance, and the
     * JVM's class initialisation makes that happen once.
     */
    public static class Holder {
        public static final DeeplinkNotifier instance = new DeeplinkNotifier();
    }

    public final Handler mainHandler;
    public final List<IObserver<String>> observers;

    public DeeplinkNotifier() {
        mainHandler = new Handler(Looper.getMainLooper());
        // Copy-on-write, so observers can be added from any thread while the main thread is
        // looping over the list.
        observers = new CopyOnWriteArrayList<>();
    }
}
