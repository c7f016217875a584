package io.selvedex.sdk.net;

import io.selvedex.sdk.component.AbxLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The Wi-Fi ping (logged as SKB): writes the payload over a plain TCP socket to the target given
 * as 17 digits, four 3-digit octets then a 5-digit port ("12700000000104200" = 127.0.0.1:4200).
 * responseCode: 200 = sent, 201 = skipped (no payload), -1 = failed.
 */
public class HttpRequest {

    /**
     * Stays 0 until execute runs.
     */
    public int responseCode;
    public final String ipPort;
    public final String payload;

    public HttpRequest(String ipPort, String payload) {
        this.ipPort = ipPort;
        this.payload = payload;
    }

    public void execute() {
        if (payload == null) {
            responseCode = 201;
            return;
        }
        try {
            // Each octet goes through parseInt, so "012" becomes 12. Input shorter than 17
            // characters throws and ends in -1, and characters past 17 are ignored.
            String host = Integer.parseInt(ipPort.substring(0, 3)) + "." + Integer.parseInt(ipPort.substring(3, 6)) + "."
                    + Integer.parseInt(ipPort.substring(6, 9)) + "." + Integer.parseInt(ipPort.substring(9, 12));
            int port = Integer.parseInt(ipPort.substring(12, 17));
            Socket socket = new Socket();
            try {
                // The 3000 ms limit covers the connect only; nothing is read back. An octet above
                // 255 fails here and also ends in -1.
                socket.connect(new InetSocketAddress(host, port), 3000);
                OutputStream out = socket.getOutputStream();
                // Encoded as US-ASCII, so any non-ASCII character is sent as '?'.
                out.write(payload.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } finally {
                // Runs even when the write fails, so the socket never outlives the call.
                socket.close();
            }
            responseCode = 200;
        } catch (Exception e) {
            AbxLog.w("SKB:: ping failed: " + ipPort, e, true);
            responseCode = -1;
        }
    }
}
