/*
 * Holds the state that SessionTimerTask reads and writes on each tick: preferences, observers, app
 * flags, the config handler, the last seen date and the pending new-day flag. It also keeps the
 * timer and task, with weak references as a fallback, so that cancel can stop them. The
 * constructor leaves timer and task empty, and they are set from outside.
 */
package io.selvedex.sdk.b;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.FlagHolder;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.config2.ActionRelay;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.repository.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EventCache{

    public PreferenceStore prefs;
    public List<IObserver<Event>> observers;
    public Timer timer;
    public WeakReference<Timer> timerRef;
    public TimerTask task;
    public WeakReference<TimerTask> taskRef;
    public FlagHolder appState;
    public S3ConfigHandler configHandler;
    /**
     * Last date seen, as a yyyyMMdd string; the task reloads it from preferences on every tick.
     */
    public String prevDate = null;
    /**
     * null means the pending flag has not yet been loaded from preferences; true means a
     * daily_first_open event is still owed.
     */
    public Boolean newDay;

    public EventCache(final PreferenceStore prefs,
                          ActionRelay action,
                          FlagHolder appState, S3ConfigHandler configHandler
                       ) {

        this.prefs = prefs;
        this.appState = appState;
        this.configHandler = configHandler;

        observers = new ArrayList<>();
    }

    public void cancel() {
        AbxLog.w("DailyFirstOpenTimer is cancelled", true);
        try {
            // If the strong field was cleared but the weak reference still holds the task, that
            // task is cancelled too.
            if(task == null && taskRef != null) {
                task = taskRef.get();
            }
            if(task != null) {
                task.cancel();
                task = null;
                taskRef = null;
            }
            if(timer == null && timerRef != null) {
                timer = timerRef.get();
            }
            if(timer != null) {
                synchronized (timer) {
                    // Rechecked inside the lock so that two concurrent cancel calls do not both
                    // cancel and clear the timer.
                    if(timer != null) {
                        timer.cancel();
                        // purge drops cancelled tasks from the timer's queue after cancel, and
                        // both references are cleared so that a repeated call only logs.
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
}
