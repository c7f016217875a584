/*
 * Groups three atomic flags, each starting false, that threads can set and read without locks.
 */
package io.selvedex.sdk.config;

import java.util.concurrent.atomic.AtomicBoolean;

public class FlagHolder {
    public AtomicBoolean restarting = new AtomicBoolean();
    public AtomicBoolean resumed = new AtomicBoolean(false);
    public AtomicBoolean sessionStarted = new AtomicBoolean(false);
}
