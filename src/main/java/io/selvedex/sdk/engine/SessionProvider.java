/*
 * Supplies the current session; the default implementation builds a new session with a null first
 * argument and an empty map on each call.
 */
package io.selvedex.sdk.engine;

import java.util.HashMap;

import io.selvedex.sdk.domain.model.SessionInfo;

public interface SessionProvider {
    SessionInfo getSession();

    class DefaultSessionProvider implements SessionProvider {
        @Override public SessionInfo getSession() { return new SessionInfo(null, new HashMap<>()); }
    }
}
