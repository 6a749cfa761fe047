// A small in-memory stand-in for the message server, the file storage and the HTTP API,
// used by the tests and the example. Every answer is computed from what it was sent.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private static final int CHUNK = 64 * 1024;
    private static final long HOLD_LIMIT_MS = 20_000;
    private static final String DOWNLOAD = "/v3/file/download/";
    private static final Map<Integer, String> DESC = Map.of(200, "OK", 400, "Bad Request", 401, "Unauthorized",
            403, "Forbidden", 404, "Not Found");

    private final int tcpPort;
    private final int httpPort;
    private final Map<Long, JSONObject> messages = new HashMap<>();   // guarded by this
    private final Map<String, Set<Long>> hidden = new HashMap<>();    // guarded by this
    private final Map<String, byte[]> files = new HashMap<>();        // guarded by this
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Object holdLock = new Object();
    private boolean held;                                            // guarded by holdLock
    private volatile String lastRange;
    private ServerSocket serverSocket;
    private HttpServer http;
    private ExecutorService httpPool;

    public StubServer(int tcpPort, int httpPort) {
        this.tcpPort = tcpPort;
        this.httpPort = httpPort;
    }

    public static void main(String[] args) throws Exception {
        int tcp = args.length > 0 ? Integer.parseInt(args[0]) : 6000;
        int web = args.length > 1 ? Integer.parseInt(args[1]) : 6011;
        new StubServer(tcp, web).start();
        System.out.println("StubServer: TCP 127.0.0.1:" + tcp + ", HTTP http://127.0.0.1:" + web);
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(tcpPort, 50, loopback);
        daemon(this::acceptLoop, "stub-accept");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpPool = Executors.newCachedThreadPool(r -> thread(r, "stub-http"));
        http.setExecutor(httpPool);
        http.createContext("/v3/file/upload", ex -> handle(ex, this::upload));
        http.createContext(DOWNLOAD, ex -> handle(ex, this::download));
        http.createContext("/v3/message/sns", ex -> handle(ex, this::sns));
        http.createContext("/v3/message/query", ex -> handle(ex, this::query));
        try {   // started from a daemon thread, so that the HttpServer's dispatcher thread is a daemon too
            daemon(http::start, "stub-http-start").join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        holdTransfers(false);
        closeQuietly(serverSocket);
        conns.forEach(Conn::close);
        if (http != null) {
            http.stop(0);
            httpPool.shutdownNow();
        }
    }

    /** While held, an upload stops after its first 64 KiB of body and a download after its first 64 KiB chunk. */
    public void holdTransfers(boolean hold) {
        synchronized (holdLock) {
            held = hold;
            holdLock.notifyAll();
        }
    }

    /** The Range header of the last download request (null when it had none). */
    public String lastRange() {
        return lastRange;
    }

    // ---- TCP: one JSON object a line ----

    private void acceptLoop() {
        try {
            while (true) {
                Conn c = new Conn(serverSocket.accept());
                conns.add(c);
                daemon(c::readLoop, "stub-conn");
            }
        } catch (IOException closed) {
            // stop() closed the server socket
        }
    }

    private class Conn {
        final Socket socket;
        final Writer out;
        volatile String user;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        void readLoop() {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) {
                        onRequest(this, line);
                    }
                }
            } catch (IOException ignored) {
                // the peer went away
            } finally {
                close();
            }
        }

        synchronized void send(String module, String action, int code, JSONObject data) {
            JSONObject state = obj("code", code, "desc", DESC.getOrDefault(code, "Error"));
            try {
                out.write(obj("module", module, "action", action, "state", state,
                        "data", data == null ? new JSONObject() : data) + "\n");
                out.flush();
            } catch (IOException ignored) {
                // the reader thread notices the closed socket
            }
        }

        void close() {
            conns.remove(this);
            closeQuietly(socket);
        }
    }

    private void onRequest(Conn c, String line) {
        String module = "";
        String action = "";
        try {
            JSONObject req = new JSONObject(line);
            module = req.optString("module");
            action = req.optString("action");
            JSONObject data = req.optJSONObject("data") != null ? req.getJSONObject("data") : new JSONObject();
            if (module.equals("LoginService") && action.equals("login")) {
                String cubeId = data.optString("cubeId");
                c.user = cubeId.isEmpty() ? c.user : cubeId;
                c.send(module, "login-ack", cubeId.isEmpty() ? 400 : 200,
                        obj("cubeId", cubeId, "displayName", data.optString("displayName")));
            } else if (module.equals("MessageService") && c.user == null) {
                JSONObject m = data.optJSONObject("message");
                c.send(module, action + "-ack", 401, obj("sn", (m != null ? m : data).optLong("sn")));
            } else if (module.equals("MessageService")) {
                messageAction(c, action, data);
            } else {
                c.send(module, action + "-ack", 404, data);
            }
        } catch (JSONException e) {
            c.send(module, action + "-ack", 400, null);
        }
    }

    private void messageAction(Conn c, String action, JSONObject data) throws JSONException {
        String module = "MessageService";
        String user = c.user;
        switch (action) {
            case "push": {
                JSONObject m = data.optJSONObject("message");
                if (m == null || m.optLong("sn") <= 0 || (receiverOf(m).isEmpty() && !hasGroup(m))) {
                    c.send(module, "push-ack", 400, m);
                    return;
                }
                JSONObject stored = copy(m);
                synchronized (this) {
                    stored.put("timestamp", System.currentTimeMillis()).put("status", 2);
                    messages.put(stored.getLong("sn"), stored);
                    m = copy(stored);
                }
                c.send(module, "push-ack", 200, m);
                notifyReceiver(c, "push-notify", m);
                return;
            }
            case "recall": {
                long sn = data.optLong("sn");
                JSONObject m;
                synchronized (this) {
                    JSONObject stored = messages.get(sn);
                    int code = stored == null ? 404 : !senderOf(stored).equals(user) ? 403 : 200;
                    if (code != 200) {
                        c.send(module, "recall-ack", code, obj("sn", sn));
                        return;
                    }
                    stored.put("recalled", true).put("recall", System.currentTimeMillis());
                    m = copy(stored);
                }
                c.send(module, "recall-ack", 200, m);
                notifyReceiver(c, "recall-notify", m);
                return;
            }
            case "delete": {
                long sn = data.optLong("sn");
                synchronized (this) {
                    hidden.computeIfAbsent(user, k -> new HashSet<>()).add(sn);
                }
                c.send(module, "delete-ack", 200, obj("sn", sn));
                return;
            }
            case "message-sync": {
                List<JSONObject> all = inRange(user, data.optLong("since"), data.optLong("until", Long.MAX_VALUE));
                int count = data.optInt("count");
                int from = count <= 0 ? 0 : Math.min(all.size(), Math.max(0, data.optInt("offset", 1) - 1) * count);
                List<JSONObject> page = count <= 0 ? all : all.subList(from, Math.min(from + count, all.size()));
                c.send(module, "message-sync-ack", 200, obj("sns", snList(page), "pageCurrent", 1, "pageTotal", 1,
                        "page", obj("count", page.size())));
                return;
            }
            case "message-pull":
                c.send(module, "message-pull-ack", 200,
                        obj("messages", find(user, data.optJSONArray("sns")), "pageCurrent", 1, "pageTotal", 1));
                return;
            default:
                c.send(module, action + "-ack", 404, data);
        }
    }

    /** Sends to the receiver's other connections; nothing when the receiver is the sender. */
    private void notifyReceiver(Conn from, String action, JSONObject m) {
        String receiver = receiverOf(m);
        for (Conn c : conns) {
            if (c != from && !receiver.equals(from.user) && receiver.equals(c.user)) {
                c.send("MessageService", action, 200, m);
            }
        }
    }

    // ---- messages ----

    private static String senderOf(JSONObject m) {
        return m.optJSONObject("sender") == null ? "" : m.optJSONObject("sender").optString("cubeId");
    }

    private static String receiverOf(JSONObject m) {
        return m.optJSONObject("receiver") == null ? "" : m.optJSONObject("receiver").optString("cubeId");
    }

    private static boolean hasGroup(JSONObject m) {
        String group = m.isNull("groupId") ? "" : m.optString("groupId");
        return !group.isEmpty() && !group.equals("0");
    }

    /** The user's own messages (sent or received) that the user has not deleted. */
    private boolean visible(String user, long sn, JSONObject m) {
        return (user.equals(senderOf(m)) || user.equals(receiverOf(m)))
                && !hidden.getOrDefault(user, Set.of()).contains(sn);
    }

    /** Copies of the user's messages with since <= timestamp <= until, newest first. */
    private synchronized List<JSONObject> inRange(String user, long since, long until) {
        List<JSONObject> found = new ArrayList<>();
        messages.forEach((sn, m) -> {
            long ts = m.optLong("timestamp");
            if (visible(user, sn, m) && ts >= since && ts <= until) {
                found.add(copy(m));
            }
        });
        found.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("timestamp"))
                .thenComparingLong(m -> m.optLong("sn")).reversed());
        return found;
    }

    /** Copies of the user's messages among the given sns, in the order asked. */
    private synchronized JSONArray find(String user, JSONArray sns) {
        JSONArray list = new JSONArray();
        for (int i = 0; sns != null && i < sns.length(); i++) {
            JSONObject m = messages.get(sns.optLong(i));
            if (m != null && visible(user, sns.optLong(i), m)) {
                list.put(copy(m));
            }
        }
        return list;
    }

    private static JSONArray snList(List<JSONObject> messages) {
        JSONArray sns = new JSONArray();
        messages.forEach(m -> sns.put(obj("sn", m.optLong("sn"), "timestamp", m.optLong("timestamp"))));
        return sns;
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex, HttpHandler handler) {
        try {
            handler.handle(ex);
        } catch (IOException ignored) {
            // the client went away: end quietly
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex);
        long sn = parseLong(q.get("sn"));
        String name = q.getOrDefault("name", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[CHUNK];
        boolean waited = false;
        for (int n = 0; n >= 0; n = in.read(buf, 0, waited ? CHUNK : CHUNK - body.size())) {
            body.write(buf, 0, n);
            if (!waited && body.size() >= CHUNK) {
                waited = true;
                awaitRelease();
            }
        }
        if (sn <= 0 || name.isEmpty() || body.size() == 0) {
            sendJson(ex, 400, obj("code", 400, "desc", "sn, name and a non-empty body are required"));
            return;
        }
        synchronized (this) {
            files.put(sn + "/" + name, body.toByteArray());
        }
        String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        sendJson(ex, 200, obj("url", "http://127.0.0.1:" + httpPort + DOWNLOAD + sn + "/" + encoded));
    }

    private void download(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring(DOWNLOAD.length());
        int slash = path.indexOf('/');
        String key = slash < 0 ? "" : path.substring(0, slash) + "/"
                + URLDecoder.decode(path.substring(slash + 1), StandardCharsets.UTF_8);
        String range = ex.getRequestHeaders().getFirst("Range");
        lastRange = range;
        byte[] data;
        synchronized (this) {
            data = files.get(key);
        }
        if (data == null) {
            sendJson(ex, 404, obj("code", 404, "desc", "Not Found"));
            return;
        }
        boolean partial = range != null && range.matches("bytes=\\d+-\\d*");
        long from = partial ? parseLong(range.substring(6, range.indexOf('-'))) : 0;
        if (from >= data.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        if (partial) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(partial ? 206 : 200, data.length - from);
        OutputStream out = ex.getResponseBody();
        for (int pos = (int) from; pos < data.length; pos += CHUNK) {
            if (pos > from) {
                awaitRelease();
            }
            out.write(data, pos, Math.min(CHUNK, data.length - pos));
            out.flush();
        }
    }

    private void sns(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex);
        long until = q.containsKey("until") ? parseLong(q.get("until")) : Long.MAX_VALUE;
        List<JSONObject> found = inRange(q.getOrDefault("cubeId", ""), parseLong(q.get("since")), until);
        sendJson(ex, 200, obj("messages", snList(found)));
    }

    private void query(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex);
        JSONArray sns = new JSONArray();
        for (String s : q.getOrDefault("sns", "").split(",")) {
            if (!s.isBlank()) {
                sns.put(parseLong(s.trim()));
            }
        }
        sendJson(ex, 200, obj("data", find(q.getOrDefault("cubeId", ""), sns)));
    }

    /** Waits while transfers are held, at most HOLD_LIMIT_MS. */
    private void awaitRelease() {
        long end = System.currentTimeMillis() + HOLD_LIMIT_MS;
        synchronized (holdLock) {
            for (long left; held && (left = end - System.currentTimeMillis()) > 0; ) {
                try {
                    holdLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static Map<String, String> params(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // ---- small helpers ----

    private static JSONObject obj(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject m) {
        try {
            return new JSONObject(m.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
            // nothing to do
        }
    }

    private static Thread thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = thread(r, name);
        t.start();
        return t;
    }
}
