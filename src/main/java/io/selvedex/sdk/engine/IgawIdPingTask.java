/*
 * Timer task that resends the ping payload to a fixed address on each run, and stops the repeat on
 * any response other than 200 or 201.
 */
package io.selvedex.sdk.engine;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.net.HttpRequest;

import java.util.TimerTask;

public class IgawIdPingTask extends TimerTask {
    public final String ipPort;
    public final DataStore owner;

    public IgawIdPingTask(DataStore owner, String ipPort) {
        this.owner = owner;
        this.ipPort = ipPort;
    }

    @Override
    public void run() {
        // The payload is rebuilt on every run, so changes to the stored ids or ping version take
        // effect on the next tick.
        HttpRequest request = new HttpRequest(ipPort, owner.buildPingPayload());
        request.execute();
        if (request.responseCode == 200) {
            AbxLog.d("SKB:: Sending igaw_id is complete.", true);
        } else if (request.responseCode == 201) {
            AbxLog.d("SKB:: Sending igaw_id is skipped.", true);
        } else {
            AbxLog.d("SKB:: Sending igaw_id is failed.", true);
            owner.cancelTimer();
        }
    }
}
