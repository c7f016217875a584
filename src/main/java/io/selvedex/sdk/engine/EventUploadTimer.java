/*
 * Runs a periodic timer that tells each registered observer it is time to try an upload.
 * startTimer creates at most one live Timer. Its task first fires after intervalMillis and then
 * every intervalMillis, calling update(null) on each observer from the timer thread. stopTimer
 * cancels the task and the timer and clears both fields and references, so a later startTimer
 * builds a fresh pair.
 */
package io.selvedex.sdk.engine;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class EventUploadTimer {
    public Timer timer;
    public WeakReference<Timer> timerRef;
    public TimerTask task;
    public WeakReference<TimerTask> taskRef;
    public int maxBatch = 30;
    /**
     * One minute in milliseconds: 1 * 60 * 1000 = 60,000, which the task logs as 60 seconds.
     */
    public int intervalMillis = 1 * 60 * 1000;
    public ArrayList<IObserver<Void>> observers;

    public EventUploadTimer() {
        this.observers = new ArrayList<>();
    }

    public final void startTimer() {
        // Returns at once while an earlier timer is still referenced, so repeated calls do not
        // stack timers.
        if (timerRef != null && timerRef.get() != null) {
            return;
        }

        timerRef = new WeakReference<>(new Timer());
        timer = timerRef.get();
        synchronized (timer) {
            taskRef = new WeakReference<>(new TimerTask(){
                public void run() {
                    AbxLog.d("Trying to upload events every " + intervalMillis/1000 + " seconds.", true);
                    for (IObserver<Void> observer : observers) {
                        observer.update(null);
                    }
                }
            });
            task = taskRef.get();
            if (timer != null) {
                try {
                    timer.schedule(task, intervalMillis, intervalMillis);
                } catch (Exception e) {
                    AbxLog.w(e, true);
                    // A failed schedule tears everything down so the next startTimer can start
                    // again from scratch.
                    stopTimer();
                }
            }
        }
    }

    public void stopTimer() {
        AbxLog.w("eventBusTimer is cancelled", true);
        try {
            // Falls back to the weak references when the strong fields are null, then cancels the
            // task before the timer.
            if (task == null) {
                if (taskRef != null) {
                    task = taskRef.get();
                }
            }
            if (task != null) {
                task.cancel();
                task = null;
                taskRef = null;
            }
            if (timer == null) {
                if (timerRef != null) {
                    timer = timerRef.get();
                }
            }
            if (timer != null) {
                synchronized (timer) {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                        timerRef = null;
                    }
                }
            }

        } catch (Exception e) {
            AbxLog.w(e, true);
        }
    }

    public void addObserver(IObserver<Void> observer) {
        observers.add(observer);
    }

}
