package io.selvedex.sdk.component;

import android.util.Log;

/**
 * The SDK's only log sink, over android.util.Log under one tag.
 * The flag marks a message for plain output: true is always written; false (push and
 * notification detail) is written only when the tag is loggable at that level.
 */
public final class AbxLog {

    /**
     * Also the tag asked by isLoggable, so the platform's log.tag property for it switches on
     * false-flag messages. Kept under 23 characters, as older Android versions reject longer tags
     * there.
     */
    private static final String TAG = "SelvedexSDK";

    private AbxLog() {
    }

    public static void d(String msg, boolean flag) {
        print(Log.DEBUG, msg, null, flag);
    }

    public static void i(String msg, boolean flag) {
        print(Log.INFO, msg, null, flag);
    }

    public static void w(String msg, boolean flag) {
        print(Log.WARN, msg, null, flag);
    }

    public static void w(Throwable t, boolean flag) {
        print(Log.WARN, null, t, flag);
    }

    public static void w(String msg, Throwable t, boolean flag) {
        print(Log.WARN, msg, t, flag);
    }

    public static void e(String msg, boolean flag) {
        print(Log.ERROR, msg, null, flag);
    }

    public static void e(Throwable t, boolean flag) {
        print(Log.ERROR, null, t, flag);
    }

    public static void e(String msg, Throwable t, boolean flag) {
        print(Log.ERROR, msg, t, flag);
    }

    /**
     * Every public method ends here; msg and t may each be null.
     */
    private static void print(int level, String msg, Throwable t, boolean flag) {
        try {
            if (!flag && !Log.isLoggable(TAG, level)) {
                return;
            }
            String text = msg == null ? "" : msg;
            if (t != null) {
                // Message and stack trace go out as one println separated by a newline. With no
                // message the trace stands alone, and with neither the line is empty.
                text = (text.isEmpty() ? "" : text + "\n") + Log.getStackTraceString(t);
            }
            Log.println(level, TAG, text);
        } catch (Throwable ignored) {
            // logging must never throw into the caller
        }
    }
}
