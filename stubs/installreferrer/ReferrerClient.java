// Stand-in for the client of the Play Install Referrer library (not served here).
// The store's referrer service is replaced by details a test or the example sets with
// setDetails(). Each connect() ends in exactly one onInstallReferrerSetupFinished call: 0 (OK)
// when details are set, else 2 (FEATURE_NOT_SUPPORTED); it is made before connect() returns.
// No listener call follows disconnect().
package installreferrer;

import android.content.Context;
import android.os.RemoteException;

public class ReferrerClient {
    private static final int OK = 0;
    private static final int FEATURE_NOT_SUPPORTED = 2;

    private static volatile ReferrerInfo installedDetails;

    /** Sets the referrer details later connections answer with; null means none. */
    public static void setDetails(ReferrerInfo details) {
        installedDetails = details;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public ReferrerClient build() {
            return new ReferrerClient();
        }
    }

    private ReferrerInfo details;

    public void connect(ReferrerStateListener listener) {
        ReferrerInfo current = installedDetails;
        synchronized (this) {
            details = current;
        }
        // The listener runs on the calling thread. In the Play library, the setup result arrives
        // later through its service connection.
        listener.onInstallReferrerSetupFinished(current != null ? OK : FEATURE_NOT_SUPPORTED);
    }

    /** The details of the current connection; throws when not connected. */
    public synchronized ReferrerInfo getDetails() throws RemoteException {
        if (details == null) {
            throw new RemoteException("Install referrer service is not connected");
        }
        return details;
    }

    public synchronized void disconnect() {
        details = null;
    }
}
