/*
 * Singleton client that keeps one line-based JSON connection to the message server and routes
 * incoming packets to listeners registered per module. connect opens a socket and starts a daemon
 * reader thread bound to that socket, and send writes one packet per line under the instance lock.
 * The reader parses each line and hands it to the listeners of the packet's module. Connect, send
 * and read failures reach listeners through onConnectError, coded CONNECT_FAILED or
 * CONNECTION_LOST.
 */
package cube.impl.connection;

import cube.utils.log.LogUtil;

import genie.api.TalkError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与消息服务器的连接：一条 TCP 连接，每行一个 JSON 包。
 * 发出 {"module","action","data"}；收到的 {"module","action","state","data"} 交给该模块的监听器。
 */
public class ConnectionService {

    private static final String TAG = "ConnectionService";

    /**
     * CONNECT_FAILED is used when the socket cannot be opened, CONNECTION_LOST when a send fails
     * or the reader stops.
     */
    public static final int CONNECT_FAILED = 1;
    public static final int CONNECTION_LOST = 2;

    private static final ConnectionService instance = new ConnectionService();

    /**
     * Module name to its listeners; copy-on-write lists let the reader thread iterate while other
     * threads add or remove listeners.
     */
    private final Map<String, List<ConnectionListener>> listeners = new ConcurrentHashMap<>();

    /**
     * socket and writer change only under the instance lock, while the reader thread reads socket
     * without it to tell whether its connection is still the current one.
     */
    private Socket socket;
    private Writer writer;

    private ConnectionService() {
    }

    public static ConnectionService getInstance() {
        return instance;
    }

    public void addConnectionListener(String module, ConnectionListener listener) {
        // computeIfAbsent creates the list atomically, so the first listeners of a module share
        // one list; contains skips a listener already registered for this module.
        List<ConnectionListener> list = listeners.computeIfAbsent(module, key -> new CopyOnWriteArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void removeConnectionListener(String module, ConnectionListener listener) {
        List<ConnectionListener> list = listeners.get(module);
        if (null != list) {
            list.remove(listener);
        }
    }

    /**
     * 连接服务器；已有的连接先关闭。
     */
    public synchronized void connect(String host, int port) {
        // Closing first makes the old reader's socket differ from the field, so the read error it
        // gets next is not reported.
        close();
        try {
            // Connects on the caller's thread while holding the instance lock, so send calls wait
            // until it finishes or fails.
            final Socket current = new Socket(host, port);
            socket = current;
            writer = new OutputStreamWriter(current.getOutputStream(), StandardCharsets.UTF_8);
            // The reader gets the socket it was started for, not the field, so a reconnect that
            // replaces the field does not redirect it.
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(current);
                }
            }, "ConnectionReader");
            // A daemon thread does not keep the JVM alive on its own.
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            LogUtil.e(TAG, "connect " + host + ":" + port + " failed: " + e.getMessage());
            // A failed connect is reported to every module (module null) and leaves socket and
            // writer null, so later sends fail with "not connected".
            notifyError(null, new TalkError(CONNECT_FAILED, String.valueOf(e.getMessage())));
        }
    }

    public synchronized void send(String module, String action, JSONObject data) {
        try {
            // Before a successful connect, or after a failed one, send reports CONNECTION_LOST to
            // this module instead of throwing.
            if (null == writer) {
                throw new IOException("not connected");
            }
            JSONObject packet = new JSONObject();
            packet.put("module", module);
            packet.put("action", action);
            packet.put("data", data);
            // One packet per line, matching how read splits incoming packets; JSONObject.toString
            // without indentation yields a single line.
            writer.write(packet.toString() + "\n");
            writer.flush();
        } catch (IOException | JSONException e) {
            LogUtil.e(TAG, "send " + module + "/" + action + " failed: " + e.getMessage());
            // Only the sending module is told, and the connection itself is left open.
            notifyError(module, new TalkError(CONNECTION_LOST, String.valueOf(e.getMessage())));
        }
    }

    /**
     * Closing the socket makes a readLine blocked in the old reader thread fail, which ends that
     * thread.
     */
    private synchronized void close() {
        if (null != socket) {
            try {
                socket.close();
            } catch (IOException e) {
                LogUtil.w("close: " + e.getMessage());
            }
        }
        socket = null;
        writer = null;
    }

    private void read(Socket current) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine returns null at end of stream, which the next line reports as the server
            // closing the connection.
            while (null != (line = reader.readLine())) {
                dispatch(line);
            }
            throw new IOException("closed by server");
        } catch (IOException e) {
            // 主动关闭或重连时旧连接的错误不上报
            if (current == socket) {
                LogUtil.e(TAG, "connection lost: " + e.getMessage());
                notifyError(null, new TalkError(CONNECTION_LOST, String.valueOf(e.getMessage())));
            }
        }
    }

    private void dispatch(String line) {
        try {
            JSONObject packet = new JSONObject(line);
            String module = packet.getString("module");
            // Packets for a module without a listener list are dropped without a log.
            List<ConnectionListener> list = listeners.get(module);
            if (null == list) {
                return;
            }
            // Every listener of the module gets the same packet; missing state or data arrive as
            // null through optJSONObject, while a missing action makes getString throw before any
            // listener is called.
            for (ConnectionListener listener : list) {
                listener.dispatchMessageEvent(module, packet.getString("action"),
                        packet.optJSONObject("state"), packet.optJSONObject("data"));
            }
        } catch (JSONException e) {
            // A malformed line is logged and skipped, and the reader loop goes on with the next
            // line.
            LogUtil.e(TAG, "bad packet: " + line);
        }
    }

    /**
     * module 为 null 时通知所有模块的监听器。
     */
    private void notifyError(String module, TalkError error) {
        // Copies the module names first so modules registered during the loop do not affect it; a
        // name whose list is missing is skipped.
        List<String> modules = new ArrayList<>(null != module ? List.of(module) : listeners.keySet());
        for (String name : modules) {
            List<ConnectionListener> list = listeners.get(name);
            for (int i = 0; null != list && i < list.size(); ++i) {
                list.get(i).onConnectError(name, error);
            }
        }
    }
}
