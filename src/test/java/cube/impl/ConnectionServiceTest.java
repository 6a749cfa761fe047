/*
 * Checks that ConnectionService reports failures to listeners registered under a module name:
 * connecting to a port with nothing listening gives CONNECT_FAILED, and sending on the unconnected
 * service gives CONNECTION_LOST. The listener ignores every callback except onConnectError, which
 * records the error per module.
 */
package cube.impl;

import static org.junit.Assert.assertEquals;

import cube.impl.connection.ConnectionListener;
import cube.impl.connection.ConnectionService;

import genie.api.TalkError;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {

    @Test
    public void failedConnectAndSendAreReportedToTheListeners() throws Exception {
        Map<String, TalkError> errors = new ConcurrentHashMap<>();
        ConnectionListener listener = new ConnectionListener() {
            @Override
            public void dispatchMessageEvent(String module, String action, JSONObject state, JSONObject data) {
            }

            @Override
            public void onServerEvent(String module, String action, JSONObject state, JSONObject data) {
            }

            @Override
            public void onServerNotify(String module, String action, JSONObject state, JSONObject data) {
            }

            @Override
            public void onUsersChanged(List<String> presentUsers) {
            }

            @Override
            public void onConnectError(String module, TalkError error) {
                errors.put(module, error);
            }
        };
        ConnectionService connection = ConnectionService.getInstance();
        connection.addConnectionListener("Probe", listener);
        int closedPort;
        // Binding and then closing a socket on port 0 yields a port with no listener, so the
        // connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        connection.connect("127.0.0.1", closedPort);
        // remove clears the entry, so the next assertion sees only the error from send.
        assertEquals(ConnectionService.CONNECT_FAILED, errors.remove("Probe").code);

        connection.send("Probe", "ping", new JSONObject());
        assertEquals(ConnectionService.CONNECTION_LOST, errors.get("Probe").code);
        // Unregistered because the service is a shared singleton used beyond this test.
        connection.removeConnectionListener("Probe", listener);
    }
}
