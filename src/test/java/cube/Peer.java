/*
 * Acts as a second user in tests by writing newline-delimited JSON packets to the test server's
 * TCP port and reading its replies. A daemon reader thread parses each incoming line into the
 * inbox queue; request writes a packet and then await scans the inbox for the expected action,
 * dropping any other packets it pulls out. The constructor logs in before it returns, so a built
 * Peer is ready to use, and close shuts the socket, which also ends the reader.
 */
package cube;

import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another user, speaking the wire protocol to the stand-in server directly.
 */
public class Peer implements Closeable {

    private final Socket socket;
    private final Writer writer;
    /**
     * Filled only by the reader thread; await removes packets as it inspects them.
     */
    private final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();

    public Peer(String cubeId) throws IOException, JSONException, InterruptedException {
        socket = new Socket("127.0.0.1", TestSupport.TCP_PORT);
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while (null != (line = in.readLine())) {
                    // A line that is not valid JSON ends the loop through the catch below, as does
                    // a closed socket.
                    inbox.add(new JSONObject(line));
                }
            } catch (IOException | JSONException e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        request("LoginService", "login", new JSONObject().put("cubeId", cubeId), "login-ack");
    }

    /**
     * Sends a packet and waits for the answer of the given action; returns the whole packet.
     */
    public JSONObject request(String module, String action, JSONObject data, String answer)
            throws IOException, JSONException, InterruptedException {
        // Locked so packets written from several threads do not interleave within one line.
        synchronized (writer) {
            writer.write(new JSONObject().put("module", module).put("action", action).put("data", data) + "\n");
            writer.flush();
        }
        return await(answer);
    }

    /**
     * Pushes a message as this user and returns the acknowledged copy.
     */
    public JSONObject push(JSONObject message) throws IOException, JSONException, InterruptedException {
        // Unwraps the data field of the push-ack packet.
        return request("MessageService", "push", new JSONObject().put("message", message), "push-ack").getJSONObject("data");
    }

    public JSONObject await(String action) throws InterruptedException {
        // Waits up to 10 seconds in 100 ms polls; packets with other actions are consumed and
        // lost.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            JSONObject packet = inbox.poll(100, TimeUnit.MILLISECONDS);
            if (null != packet && action.equals(packet.optString("action"))) {
                return packet;
            }
        }
        // assertNotNull on null always throws, so a timeout fails the test with the message "no
        // <action>".
        assertNotNull("no " + action, null);
        return null;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
