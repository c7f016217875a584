// Stand-in for the connection listener of the Play Install Referrer library (not served here).
// Response codes: 0 OK, 1 SERVICE_UNAVAILABLE, 2 FEATURE_NOT_SUPPORTED, 3 DEVELOPER_ERROR,
// -1 SERVICE_DISCONNECTED.
package installreferrer;

public interface ReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
