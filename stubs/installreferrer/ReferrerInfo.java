// Stand-in for the install-referrer details of the Play Install Referrer library (not served
// here). Used by engine.InstallReferrerTracker; timestamps are in seconds, as the library gives.
package installreferrer;

/**
 * Gives no Google Play Instant flag, which the library's ReferrerDetails also offers.
 */
public class ReferrerInfo {
    private final String referrer;
    private final long clickTimestamp;
    private final long installBeginTimestamp;

    public ReferrerInfo(String referrer, long clickTimestamp, long installBeginTimestamp) {
        this.referrer = referrer;
        this.clickTimestamp = clickTimestamp;
        this.installBeginTimestamp = installBeginTimestamp;
    }

    public String getReferrer() {
        return referrer;
    }

    public long getClickTimestamp() {
        return clickTimestamp;
    }

    public long getInstallBeginTimestamp() {
        return installBeginTimestamp;
    }
}
