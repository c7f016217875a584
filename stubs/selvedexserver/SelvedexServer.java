// Stand-in for the SDK's back-end servers (not to be had here): a small working HTTP server on
// 127.0.0.1 that serves the endpoints the SDK calls and records what it receives.
package selvedexserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's back-end servers (event, GDPR, web-api, in-app and static config hosts),
 * which can't be had here. A plain JDK HTTP server on 127.0.0.1 serving the endpoints the SDK calls
 * (ids, event bulk, deferred deeplink, drworks, GDPR, action history list/delete, in-app campaigns,
 * attribution, remote config.json, images), plus a TCP listener for the Wi-Fi ping (logged as SKB). What it
 * holds (deeplinks, histories, campaigns, configs) is given by its caller; every request received
 * is recorded. Point the SDK at it with {@link ServerEndpoints#pointAt(int)}.
 */
public class SelvedexServer {

    /** One request as received. */
    public static final class Recorded {
        public final String method, path, body;
        public final Map<String, String> headers;

        Recorded(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private final HttpServer http;
    private ServerSocket pingSocket;
    private final List<Recorded> requests = new ArrayList<>();
    private final List<String> pings = new ArrayList<>();
    private final Map<String, String> dfnIds = new HashMap<>();                 // identity key -> dfn_id
    private final Map<String, List<JSONObject>> events = new HashMap<>();       // appkey -> {common, evt}
    private final Map<String, String> deeplinks = new HashMap<>();              // adid -> deeplink
    private final Map<String, List<JSONObject>> histories = new HashMap<>();    // adid or user id -> histories
    private final Map<String, JSONArray> campaigns = new HashMap<>();           // appkey -> in-app messages
    private final Map<String, JSONObject> configs = new HashMap<>();            // appkey -> config.json
    private final Map<String, byte[]> images = new HashMap<>();                 // path -> image bytes (in-app and push images)
    private int minutesToExpiry = 60;

    public SelvedexServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public SelvedexServer start() {
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        try {
            if (pingSocket != null) pingSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- what the caller gives it ----
    public synchronized void putDeferredDeeplink(String adid, String deeplink) {
        deeplinks.put(adid, deeplink);
    }

    /** history: {id, type, contents{}, timestamp, campaign_id, ..., action_group, is_read}. */
    public synchronized void addActionHistory(String adidOrUserId, JSONObject history) {
        listOf(histories, adidOrUserId).add(history);
    }

    public synchronized void setInAppCampaigns(String appKey, JSONArray inAppMessages, int minutesToExpiry) {
        campaigns.put(appKey, inAppMessages);
        this.minutesToExpiry = minutesToExpiry;
    }

    public synchronized void setConfig(String appKey, JSONObject config) {
        configs.put(appKey, config);
    }

    /** Serves the bytes on GET {path} (in-app and push images); returns the URL. */
    public synchronized String putImage(String path, byte[] image) {
        images.put(path, image);
        return "http://127.0.0.1:" + port() + path;
    }

    // ---- what it received ----
    public synchronized List<Recorded> requests() {
        return new ArrayList<>(requests);
    }

    /** Each item: {"common": …, "evt": …}, as uploaded for that app key. */
    public synchronized List<JSONObject> events(String appKey) {
        return new ArrayList<>(events.containsKey(appKey) ? events.get(appKey) : Collections.<JSONObject>emptyList());
    }

    public synchronized List<JSONObject> histories(String adidOrUserId) {
        return new ArrayList<>(listOf(histories, adidOrUserId));
    }

    public synchronized List<String> pings() {
        return new ArrayList<>(pings);
    }

    /** Listens for the Wi-Fi ping on 127.0.0.1:port (0 = any free); returns the port. */
    public int startPingListener(int port) throws IOException {
        pingSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!pingSocket.isClosed()) {
                try (Socket s = pingSocket.accept()) {
                    String payload = new String(readAll(s.getInputStream()), StandardCharsets.US_ASCII);
                    synchronized (this) {
                        pings.add(payload);
                    }
                } catch (IOException e) {
                    // socket closed by stop(), or the client went away
                }
            }
        }, "selvedex-ping-listener");
        t.setDaemon(true);
        t.start();
        return pingSocket.getLocalPort();
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] image;
        synchronized (this) {
            image = images.get(path);
        }
        if (image != null) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, image.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(image);
            }
            return;
        }
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
        }
        int code;
        String answer;
        synchronized (this) {
            requests.add(new Recorded(ex.getRequestMethod(), path, headers, body));
            try {
                String[] p = path.split("/");   // p[0] is ""
                JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                if (path.equals("/api/v1/dfn/ids")) {
                    code = 200; answer = ids(req);
                } else if (path.startsWith("/api/v6/event/bulk/")) {
                    code = 200; answer = eventBulk(p[5], req);
                } else if (path.startsWith("/api/v6/deferred-deeplink2/")) {
                    code = 200; answer = deferredDeeplink(req);
                } else if (path.startsWith("/api/v6/drworks/")) {
                    code = 200; answer = drworks(req);
                } else if (path.equals("/api/opengdpr_requests")) {
                    code = 201; answer = gdpr(req);
                } else if (path.equals("/api/v6/ActionHistory/List")) {
                    code = 200; answer = historyList(req);
                } else if (path.startsWith("/api/v6/actionhistory/") && p.length >= 7) {
                    code = 200; answer = historyDelete(p);
                } else if (path.endsWith("/inappmessage/campaigns/get")) {
                    code = 200; answer = inAppCampaigns(req);
                } else if (path.startsWith("/api/v1/attribution/")) {
                    code = 200; answer = attribution(p[4], req);
                } else if (path.endsWith("/config.json") && path.contains("/sdk.config/")) {
                    JSONObject config = configs.get(p[p.length - 2]);
                    code = config == null ? 404 : 200;
                    answer = config == null ? "{\"message\":\"no config for this app key\"}" : config.toString();
                } else {
                    code = 404; answer = "{\"message\":\"unknown endpoint\"}";
                }
            } catch (JSONException | RuntimeException e) {
                code = 400; answer = new JSONObject(Collections.singletonMap("message", String.valueOf(e.getMessage()))).toString();
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String ids(JSONObject req) throws JSONException {
        String key = identityKey(req.getJSONObject("identity"));
        String dfnId = dfnIds.get(key);
        if (dfnId == null) {
            dfnId = "dfn-" + UUID.randomUUID();
            dfnIds.put(key, dfnId);
        }
        return new JSONObject().put("data", new JSONObject().put("dfn_id", dfnId)).toString();
    }

    private String eventBulk(String appKey, JSONObject req) throws JSONException {
        JSONObject common = req.getJSONObject("common");
        JSONArray evts = req.getJSONArray("evts");
        List<JSONObject> held = listOf(events, appKey);
        for (int i = 0; i < evts.length(); i++) {
            held.add(new JSONObject().put("common", common).put("evt", evts.getJSONObject(i)));
        }
        return new JSONObject().put("received", evts.length()).toString();
    }

    private String deferredDeeplink(JSONObject req) throws JSONException {
        String deeplink = deeplinks.get(identityKey(req.getJSONObject("common").getJSONObject("identity")));
        return deeplink == null ? "" : deeplink;
    }

    private String drworks(JSONObject req) throws JSONException {
        if ("delete".equals(req.optString("type"))) {
            forget(identityKey(req.getJSONObject("identity")), req.isNull("user_id") ? null : req.optString("user_id"));
        }
        return new JSONObject().put("type", req.optString("type")).put("result", "ok").toString();
    }

    private String gdpr(JSONObject req) throws JSONException {
        JSONArray identities = req.getJSONArray("subject_identities");
        for (int i = 0; i < identities.length(); i++) {
            JSONObject identity = identities.getJSONObject(i);
            if (!identity.isNull("identity_value")) forget(identity.getString("identity_value"), null);
        }
        return new JSONObject().put("subject_request_id", req.optString("subject_request_id"))
                .put("received_time", utcNow()).toString();
    }

    private String historyList(JSONObject req) throws JSONException {
        JSONObject condition = req.getJSONObject("condition");
        String id = condition.isNull("user_id") ? identityKey(req.getJSONObject("common").getJSONObject("identity"))
                : condition.getString("user_id");
        List<String> types = new ArrayList<>();
        JSONArray actionTypes = condition.optJSONArray("action_type");
        for (int i = 0; actionTypes != null && i < actionTypes.length(); i++) types.add(actionTypes.getString(i));
        JSONArray out = new JSONArray();
        for (JSONObject h : listOf(histories, id)) {
            if (types.isEmpty() || types.contains(h.optString("type"))) out.put(h);
        }
        return new JSONObject().put("histories", out).toString();
    }

    // /api/v6/actionhistory/{appkey}/device|user/{id}[/{historyId}/{timestamp}]
    private String historyDelete(String[] p) throws JSONException {
        List<JSONObject> held = listOf(histories, decode(p[6]));
        int before = held.size();
        if (p.length >= 8) {
            String historyId = decode(p[7]);
            for (Iterator<JSONObject> it = held.iterator(); it.hasNext(); ) {
                if (historyId.equals(it.next().optString("id"))) it.remove();
            }
        } else {
            held.clear();
        }
        return new JSONObject().put("deleted", before - held.size()).toString();
    }

    private String inAppCampaigns(JSONObject req) throws JSONException {
        String appKey = req.getJSONObject("common").optString("appkey");
        JSONArray messages = campaigns.get(appKey);
        JSONObject data = new JSONObject().put("minutes_to_expiry", minutesToExpiry);
        if (messages == null || messages.length() == 0) {
            data.put("status", "ok").put("checksum", "__no_active_campaign__").put("in_app_messages", new JSONArray());
        } else {
            String checksum = md5(messages.toString());
            String sent = req.getJSONObject("in_app_message").optString("checksum");
            data.put("checksum", checksum).put("status", checksum.equals(sent) ? "unchanged" : "updated")
                    .put("in_app_messages", checksum.equals(sent) ? new JSONArray() : messages);
        }
        return new JSONObject().put("data", data).toString();
    }

    // The event held under that log id; utm_* values come from its install referrer or deeplink.
    private String attribution(String appKey, JSONObject req) throws JSONException {
        String logId = req.isNull("log_id") ? null : req.getString("log_id");
        JSONObject evt = null;
        for (JSONObject held : listOf(events, appKey)) {
            if (logId != null && logId.equals(held.getJSONObject("evt").optString("log_id"))) evt = held.getJSONObject("evt");
        }
        JSONObject out = new JSONObject();
        if (evt == null) return out.toString();
        out.put("evt_log_id", logId).put("event_datetime", evt.optString("event_datetime"))
                .put("attribute_datetime", evt.optString("event_datetime")).put("server_datetime", utcNow())
                .put("attr_type", evt.optString("event_name"));
        JSONObject param = evt.optJSONObject("param");
        String source = null;
        if (param != null) source = param.has("abx:referrer") ? param.optString("abx:referrer") : param.optString("abx:deeplink_payload", null);
        if (source != null) {
            source = source.startsWith("string:") ? source.substring(7) : source;
            String query = source.contains("?") ? source.substring(source.indexOf('?') + 1) : source;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.startsWith("utm_")) out.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        out.put("attribution_result", out.has("utm_source") ? "attributed" : "organic");
        return out.toString();
    }

    // Removes what is held for that device (and user): dfn id, events, deeplink, histories.
    private void forget(String adid, String userId) throws JSONException {
        dfnIds.remove(adid);
        deeplinks.remove(adid);
        histories.remove(adid);
        if (userId != null) histories.remove(userId);
        for (List<JSONObject> held : events.values()) {
            for (Iterator<JSONObject> it = held.iterator(); it.hasNext(); ) {
                JSONObject identity = it.next().getJSONObject("common").getJSONObject("identity");
                if (adid.equals(identityKey(identity))) it.remove();
            }
        }
    }

    // The SDK's adid, which already falls back to "uuid:<uuid>" when no ADID is stored.
    private static String identityKey(JSONObject identity) {
        String adid = identity.isNull("adid") ? "" : identity.optString("adid");
        return adid.isEmpty() ? "uuid:" + identity.optString("uuid") : adid;
    }

    private static <T> List<T> listOf(Map<String, List<T>> map, String key) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static String utcNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    /** Runs on its own: java selvedexserver.SelvedexServer [port] (0 or none = any free port). */
    public static void main(String[] args) throws IOException {
        SelvedexServer server = new SelvedexServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("SelvedexServer listening on http://127.0.0.1:" + server.port());
    }
}
