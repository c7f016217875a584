package io.selvedex.sdk.engine;

import io.selvedex.sdk.component.AbxLog;

/**
 * Instance logger behind {@link EventMarker}; writes through AbxLog.
 */
public class LogWriter implements EventMarker {

    public LogWriter() {
    }

    /**
     * Every message goes through AbxLog.d with the flag set to true, as elsewhere in this package.
     */
    public void logDebug(String msg) {
        AbxLog.d(msg, true);
    }
}
