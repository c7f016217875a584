/*
 * Wraps one HTTP exchange. The static send opens the connection through HttpConnectionUtils,
 * applies the request's headers, writes the JSON body when there is one, and returns the status
 * and text as a Response. execute and enqueue pass that Response to the listener, and execute can
 * retry once first. executeSync returns it as a Result and ignores the listener. The only fields
 * are final, so one instance can serve several calls.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends an ApiRequest over HttpConnectionUtils and hands the answer to its listener together with
 * the payload given at construction. Any 2xx status is a success; any other status is a failure,
 * and no answer at all is the failure code -1.
 */
public class ApiConnection<T> {

    /**
     * payload is the object given at construction, passed back unchanged on either outcome.
     */
    public interface Listener<T> {
        void onSuccess(String response, int responseCode, T payload);

        void onFailure(int responseCode, T payload);
    }

    public final Listener<T> listener;
    public final T payload;

    /**
     * With no listener, execute and enqueue only send; just executeSync hands the answer back.
     */
    public ApiConnection() {
        this(null, null);
    }

    public ApiConnection(Listener<T> listener, T payload) {
        this.listener = listener;
        this.payload = payload;
    }

    /**
     * Blocks until the server answers and calls the listener on the calling thread. With retry, a
     * failed attempt is made once more before the failure is reported.
     */
    public void execute(ApiRequest request, boolean retry) {
        Response response = send(request);
        // Only one retry is made, and no answer (code -1) counts as a failure too; a 503 followed
        // by a 200 reaches onSuccess with 200.
        if (!isSuccess(response.code) && retry) {
            AbxLog.d("ApiConnection retry: " + request.url, true);
            response = send(request);
        }
        // Checked after sending, so a listener-less call still reaches the server.
        if (listener == null) {
            return;
        }
        if (isSuccess(response.code)) {
            listener.onSuccess(response.body, response.code, payload);
        } else {
            listener.onFailure(response.code, payload);
        }
    }

    // Returns at once; the request runs on its own background thread.
    public void enqueue(final ApiRequest request) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                execute(request, false);
            }
        }, "abx-api-connection");
        thread.setDaemon(true);
        thread.start();
    }

    // Blocks until the server answers; the listener is not called.
    public Result<Response> executeSync(ApiRequest request) {
        Response response = send(request);
        if (isSuccess(response.code)) {
            return Success.of(response);
        }
        return Error.of("API connect failed, responseCode: " + response.code + ", body: " + response.body);
    }

    /**
     * 204 passes; 199, 300 and -1 fail.
     */
    private static boolean isSuccess(int code) {
        return code >= 200 && code < 300;
    }

    private static Response send(ApiRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = HttpConnectionUtils.createConnection(request.url, request.method, request.preferenceStore);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body != null) {
                byte[] bytes = request.body.getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode needs the exact byte count before the stream opens, so the
                // UTF-8 byte length is used, not the String length ("é" is 2 bytes).
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            // The error stream may be null; readAll turns that into "".
            InputStream in = isSuccess(code) ? connection.getInputStream() : connection.getErrorStream();
            String body = readAll(in);
            AbxLog.d("ApiConnection " + request.method.value + " " + request.url + " -> " + code, true);
            return new Response(code, body);
        } catch (IOException e) {
            // A failed connect, write or read yields code -1 with a null body, so executeSync's
            // message then ends "body: null".
            AbxLog.w("ApiConnection no answer: " + request.url, e, true);
            return new Response(-1, null);
        } finally {
            // Runs on every path, including the -1 one, so each call releases its connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Chunks are gathered as bytes and decoded once at the end, so a multi-byte character split
     * across two 4096-byte reads still decodes whole.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
