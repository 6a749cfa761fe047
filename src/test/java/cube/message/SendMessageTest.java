/*
 * These tests cover two sends. In the first, Alice sends text to a connected Bob: she must get
 * "sent", Bob a push-notify with the same timestamp, and Alice a Succeed row and a single recent
 * session whose lastMessage carries the sn. In the second, a message with a null receiver must
 * fail with NoReceiver and store nothing.
 */
package cube.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cube.Peer;
import cube.TestSupport;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.Message;
import cube.service.CubeEngine;
import cube.service.common.model.CubeErrorCode;
import cube.service.message.MessageStatus;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.TextMessage;
import cube.service.recent.RecentSession;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

    @After
    public void tearDown() {
        CubeEngine.getInstance().getMessageService().stop();
    }

    @Test
    public void textMessageIsAcknowledgedStoredAndListedAsRecentSession() throws Exception {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice");
        // Logging in must leave a MessageLogListener among the service's listeners, next to the
        // test's Recorder.
        assertTrue(TestSupport.messageService().getListeners().stream().anyMatch(l -> l instanceof MessageLogListener));

        try (Peer bob = new Peer("bob")) {
            TextMessage message = new TextMessage("bob", "hello");
            CubeEngine.getInstance().getMessageService().sendMessage(message);

            MessageEntity sent = recorder.await("sent");
            JSONObject notified = bob.await("push-notify").getJSONObject("data");
            assertEquals(message.getSerialNumber(), sent.getSerialNumber());
            // The acknowledged entity must carry the same timestamp Bob was notified with, not one
            // chosen locally that could differ.
            assertEquals(notified.getLong("timestamp"), sent.getTimestamp());
            assertEquals("hello", ((TextMessage) sent).getContent());

            Message row = RoomDatabaseFactory.getMessageDao().queryMessage(message.getSerialNumber());
            assertEquals(MessageStatus.Succeed.status, row.status);

            List<RecentSession> sessions = CubeEngine.getInstance().getRecentSessionService().findAll();
            // One send to one peer must create exactly one session, keyed by the receiver's id,
            // and its lastMessage JSON must hold this message's sn.
            assertEquals(1, sessions.size());
            assertEquals("bob", sessions.get(0).sessionId);
            assertEquals(message.getSerialNumber(), new JSONObject(sessions.get(0).lastMessage).getLong("sn"));
        }
    }

    @Test
    public void messageWithoutReceiverFailsAndIsNotSaved() {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice");
        // A null receiver, unlike the empty string in MessageJobsTest, must fail with NoReceiver
        // before anything is written, so no row exists afterwards.
        TextMessage message = new TextMessage(null, "hello");
        CubeEngine.getInstance().getMessageService().sendMessage(message);

        recorder.await("failed");
        assertEquals(CubeErrorCode.NoReceiver.code, recorder.errors.get("failed").code);
        assertNull(RoomDatabaseFactory.getMessageDao().queryMessage(message.getSerialNumber()));
    }
}
