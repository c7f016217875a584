/*
 * Sends a periodic ping over a socket connection. startPing sends one request to the configured
 * address, with a payload from buildPingPayload. On a 200 or 201 response it schedules an
 * IgawIdPingTask on a Timer, which repeats the send every configured period. Any other response,
 * or a failure while scheduling, calls cancelTimer. The timer and task are kept both in plain
 * fields and in WeakReferences, and cancelTimer falls back to the weak references when a plain
 * field is null.
 */
package io.selvedex.sdk.engine;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.net.HttpRequest;
import io.selvedex.sdk.net.SocketClientManager;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.util.Base64Encoder;
import io.selvedex.sdk.util.ByteUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class DataStore {

    /**
     * Backup handle for the task: cancelTimer reads it when the plain task field has been cleared.
     */
    public WeakReference<TimerTask> taskRef;
    public WeakReference<Timer> timerRef;
    public TimerTask task;
    public Timer timer;
    public PreferenceStore config;

    public SocketClientManager socketManager;

    public DataStore(PreferenceStore config) {
        this.config = config;
        // The listener overrides nothing, so socket events get no handling here.
        socketManager = new SocketClientManager(config, new SocketClientManager.SocketEventListener() {
        });
    }

    /**
     * Picks the payload format from the stored ping version, which is -1 when unset and then
     * yields null. Version 0 returns the stored igaw id as is, which may itself be null. Version 1
     * needs a stored gaid: for gaid "abc" the result is "0001abc0036" followed by the encoded
     * extra text. It is null when the gaid is missing.
     */
    public final String buildPingPayload() {
        String igawId = config.getString(PreferenceKey.STRING_IGAW_ID, null);
        String gaid = config.getString(PreferenceKey.STRING_GAID, null);
        int pingVersion = config.getInt(PreferenceKey.INT_S3_CONFIG_SK_PING_VERSION, -1);
        switch (pingVersion) {
            case 0: { // old
                return igawId;
            }
            case 1:
                if (gaid != null) {
                    String extra = Base64Encoder.encodeBase64("\"os\":\"0\",\"ccode\":\"C03000\"");
                    // 0036: length of the encoded data
                    return "0001" + gaid + "0036" + extra;
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Can be called when nothing is scheduled: every null check then fails and nothing happens.
     * Exceptions are logged and not thrown, so the ping task and startPing can call it freely.
     */
    public void cancelTimer() {
        AbxLog.w("SKB:: wifiTimer is cancelled", true);
        try {
            // The plain field may be null while the weak reference still holds a live task, so the
            // task is recovered first and can then be cancelled.
            if (task == null && taskRef != null) {
                task = taskRef.get();
            }
            if (task != null) {
                task.cancel();
                task = null;
                taskRef = null;
            }
            if (timer == null && timerRef != null) {
                timer = timerRef.get();
            }
            if (timer != null) {
                synchronized (timer) {
                    // Checked again inside the lock because another caller may have cleared the
                    // field in the meantime.
                    if (timer != null) {
                        timer.cancel();
                        // purge drops the cancelled tasks from the timer's queue after cancel.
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

    public void startPing() {
        // A true result blocks sending, and no timer is started or cancelled in that case.
        if (ByteUtils.handleGdprForget(config, () -> {
        })) {
            // gdpr 이슈가 없어야 전송이 가능하다.
            AbxLog.d("SKB:: Cannot connect due to gdpr setting || DRState. Cancel repeat.", true);
        } else {
            AbxLog.d("SKB:: Wifi is connected!", true);
            String pingIpPort = config.getString(PreferenceKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");

            /* payload :  String
            * socket 으로 message 를 전달하기 위해서 아래와 같은 데이터 구조 사용
            * 0001 + UserId(Gaid) + DataLength + Data
            * 현재는 0(old), 1(new)
            */
            String payload = buildPingPayload();
            HttpRequest request = new HttpRequest(pingIpPort, payload);
            // The pause check happens after the payload is built, and returns without touching any
            // timer that is already scheduled.
            if (ByteUtils.isSdkPaused(socketManager.preferenceStore)) {
                AbxLog.d("SocketClientManager :: Skip request due to pause state", true);
                return;
            }
            request.execute();
            // Only 200 and 201 count as success. Any other code stops the repeat through
            // cancelTimer.
            if (request.responseCode != 200 && request.responseCode != 201) {
                AbxLog.d("SKB:: Connect fail! Cancel repeat!", true);
                this.cancelTimer();
            } else {
                String ipPort = config.getString(PreferenceKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
                int period = config.getInt(PreferenceKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 300);
                // A new timer is made only when no live one exists, so calling startPing again
                // while pings repeat does not schedule a second task.
                if (timerRef == null || timerRef.get() == null) {
                    timerRef = new WeakReference<>(new Timer());
                    timer = timerRef.get();
                    synchronized (timer) {
                        // The task keeps the address read at this moment, but it rebuilds the
                        // payload from config on each run.
                        taskRef = new WeakReference<>(new IgawIdPingTask(this, ipPort));
                        task = taskRef.get();
                        if (timer != null) {
                            try {
                                // The period is in seconds. With the default of 300, both the
                                // first delay and the interval are 300000 ms, so the first repeat
                                // comes one full period after this successful send.
                                timer.schedule(task, period * 1000, period * 1000);
                                AbxLog.d("SKB:: Connect success, ping period " + period + "s, start repeat!", true);
                            } catch (Exception e) {
                                AbxLog.w(e, true);
                                this.cancelTimer();
                            }
                        }
                    }
                }
            }
        }
    }

}
