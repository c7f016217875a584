/*
 * Runs on each timer tick to detect a change of local calendar day and emit daily_first_open,
 * using the state kept in EventCache. The stored previous date is compared with today. On a
 * change, the new date is saved, a pending flag is set and persisted, and the app config is
 * requested. The event is sent only while the app is resumed and the SDK is not paused. Each tick
 * that gets past the stop and restart checks also starts an in-app message fetch.
 */
package io.selvedex.sdk.b;

import io.selvedex.sdk.messaging.InAppMessageShower;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.util.ByteUtils;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.TimerTask;

/**
 * 실행될 때마다 날짜 변경을 확인해 daily_first_open 이벤트를 보내는 TimerTask
 */
public class SessionTimerTask extends TimerTask {

    public final EventCache dailyFirstOpen;

    public SessionTimerTask(EventCache dailyFirstOpenTimer) {
        this.dailyFirstOpen = dailyFirstOpenTimer;
    }

    @Override
    public void run() {
        EventCache t = dailyFirstOpen;
        if (ByteUtils.isSdkAllStopped(t.prefs)) {
            return;
        }
        // While the SDK is restarting the whole tick is skipped, so the stored date is not advanced.
        if (t.appState.restarting.get()) return;
        try {
            // Read from preferences on each tick, so a stored date overrides whatever an earlier
            // tick left in memory.
            t.prevDate = t.prefs.getString(PreferenceKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null);
            // An eight-digit year-month-day string, so string equality means the same local
            // calendar day.
            String now = ByteUtils.formatNowInLocalZone("yyyyMMdd");
            String prev = t.prevDate;

            // Loaded once; a missing key gives false, and Boolean.valueOf gives false for any
            // value other than "true", ignoring case.
            if (t.newDay == null) {
                String boolString = t.prefs.getString(PreferenceKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null);
                if (boolString == null) {
                    t.newDay = false;
                } else {
                    t.newDay = Boolean.valueOf(t.prefs.getString(PreferenceKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null));
                }
            }
            // On the first run no date is stored yet, so today is saved and that tick cannot count
            // as a new day.
            if (CommonUtils.isNullOrEmpty(prev)) {
                t.prefs.put(new ActionItem(PreferenceKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, now, 5, EventCache.class.getName(), true));
                prev = t.prevDate = now;
            }
            AbxLog.i("Daily First Open... NOW : "+now+" , PREV : "+prev, true);
            if (!prev.equals(now)) {
                // The notification id is cleared once per new day, before the date and the flag
                // are saved.
                t.prefs.put(new ActionItem(PreferenceKey.STRING_ABX_NOTIFICATION_ID, "", 5, EventCache.class.getName(), true));
                t.prefs.put(new ActionItem(PreferenceKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, now, 5, EventCache.class.getName(), true));
                t.newDay = true;
                t.prefs.put(new ActionItem(PreferenceKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, t.newDay.toString(), 5, EventCache.class.getName(), true));
                t.configHandler.requestAppConfig();
            }

            // The event goes out only once the app is resumed. Until then newDay stays true and
            // later ticks retry. The flag is cleared and persisted before notifying, so while
            // paused the event is dropped, not queued.
            if (t.appState.resumed.get() && t.newDay) {
                t.newDay = false;
                t.prefs.put(new ActionItem(PreferenceKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, t.newDay.toString(), 5, EventCache.class.getName(), true));
                if (!ByteUtils.isSdkPaused(t.prefs)) {
                    Event event = new Event("abx", "daily_first_open", null, 0L, 0L);
                    for (IObserver<Event> observer : t.observers) {
                        observer.update(event);
                    }
                }
            }

            // The fetch below runs on every tick, whether or not the day changed.
            t.prevDate = now;
            InAppMessageShower.fetchInAppMessage(new InAppMessageCompletion(t));

        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }
}
