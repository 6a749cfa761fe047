/*
 * These Robolectric tests drive the message service of the CubeEngine singleton through its jobs
 * after a message is created: receiving, recall, delete, resend, forward, read receipts, send
 * errors and timeouts, custom and card content, and parsing. Most tests log in a user through
 * TestSupport.startAndLogin, which returns a Recorder. Peer connections act as the other side. The
 * test then waits on the Recorder for a named listener event such as "sent", "received",
 * "recalled" or "failed", and checks the Room rows and recent sessions that the event left behind.
 */
package cube.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cube.Peer;
import cube.TestSupport;
import cube.data.api.ApiFactory;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.Message;
import cube.data.model.db.RecentSessionDb;
import cube.data.model.reponse.MessageSnListData;
import cube.service.CubeEngine;
import cube.service.common.model.CubeErrorCode;
import cube.service.message.MessageDirection;
import cube.service.message.MessageService;
import cube.service.message.MessageStatus;
import cube.service.message.model.CardMessage;
import cube.service.message.model.CustomMessage;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.ReceiptMessage;
import cube.service.message.model.Sender;
import cube.service.message.model.TextMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    @After
    public void tearDown() {
        // The engine is a singleton that outlives a single test, so its message service is stopped
        // after every test, pass or fail, before the next test starts it again.
        CubeEngine.getInstance().getMessageService().stop();
    }

    /**
     * The service is looked up on every call instead of being kept in a field, so it follows
     * whatever the singleton returns after a test restarts the engine with startup.
     */
    private static MessageService service() {
        return CubeEngine.getInstance().getMessageService();
    }

    /**
     * Builds the JSON a peer pushes: a TextMessage to "to", serialized by toJSON, with a sender
     * object that holds only the cubeId "from"; text("bob-rx", "alice-rx", "hi") is a message to
     * alice-rx whose sender.cubeId is bob-rx.
     */
    private static JSONObject text(String from, String to, String content) throws Exception {
        return new TextMessage(to, content).toJSON().put("sender", new JSONObject().put("cubeId", from));
    }

    /** Sends from a worker thread and waits for the acknowledgement. */
    private static MessageEntity send(TestSupport.Recorder recorder, MessageEntity message) {
        // The event list is emptied before sending, so an earlier "sent" entry is gone when await
        // looks for the one produced by this send.
        recorder.events.clear();
        service().sendMessage(message);
        return recorder.await("sent");
    }

    /**
     * Bob pushes a text to Alice. The test expects a "received" event carrying the serial number
     * from Bob's push reply, a stored row with Succeed status and Received direction, and an
     * unread count of 1 on the session keyed by the sender's id.
     */
    @Test
    public void receivedMessageIsStoredAndCountedUnread() throws Exception {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-rx");
        try (Peer bob = new Peer("bob-rx")) {
            JSONObject pushed = bob.push(text("bob-rx", "alice-rx", "hi"));

            MessageEntity received = recorder.await("received");
            assertEquals(pushed.getLong("sn"), received.getSerialNumber());
            Message row = RoomDatabaseFactory.getMessageDao().queryMessage(received.getSerialNumber());
            assertEquals(MessageStatus.Succeed.status, row.status);
            assertEquals(MessageDirection.Received, row.getMessageEntity().getDirection());
            // The recent session is looked up by the peer's id, bob-rx, not by the logged-in
            // user's id.
            assertEquals(1, RoomDatabaseFactory.getRecentSessionDao().queryRecentSession("bob-rx").unreadCount);
        }
    }

    /**
     * Covers four cases in order: Alice recalls her own message; Bob recalls his and Alice hears
     * of it; Alice tries to recall Bob's message and gets 403; Alice recalls an sn that was never
     * sent and gets 404.
     */
    @Test
    public void recallOfOwnAndPeerMessagesAndItsErrors() throws Exception {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-rc");
        try (Peer bob = new Peer("bob-rc")) {
            MessageEntity mine = send(recorder, new TextMessage("bob-rc", "oops"));
            service().recallMessage(mine.getSerialNumber());
            MessageEntity recalled = recorder.await("recalled");
            // The check uses >= and not >, because the recall can fall in the same millisecond as
            // the send.
            assertTrue(recalled.getRecallTimestamp() >= mine.getTimestamp());
            assertTrue(RoomDatabaseFactory.getMessageDao().queryMessage(mine.getSerialNumber()).getMessageEntity().isRecalled());

            JSONObject theirs = bob.push(text("bob-rc", "alice-rc", "x"));
            // Alice waits until Bob's message has arrived before Bob recalls it. The clear that
            // follows drops that "received" event and everything before it, so the next
            // await("recalled") can only match Bob's recall.
            recorder.await("received");
            recorder.events.clear();
            // Bob recalls his own message over his connection; on Alice's side this shows up only
            // as an incoming "recalled" event with the same sn.
            bob.request("MessageService", "recall", new JSONObject().put("sn", theirs.getLong("sn")), "recall-ack");
            assertEquals(theirs.getLong("sn"), recorder.await("recalled").getSerialNumber());

            recorder.events.clear();
            service().recallMessage(theirs.getLong("sn"));
            // The Recorder keeps the error under the event name, so errors.get("failed") holds the
            // code of this failure.
            recorder.await("failed");
            assertEquals(403, recorder.errors.get("failed").code);
            recorder.events.clear();
            // 12345 was never sent in this test, so no stored message matches it and 404 is
            // expected.
            service().recallMessage(12345);
            recorder.await("failed");
            assertEquals(404, recorder.errors.get("failed").code);
        }
    }

    /**
     * After deleteMessage, the test waits until the HTTP API no longer lists any message for the
     * user, and only then expects the local row to be gone.
     */
    @Test
    public void deleteRemovesRowAndServerCopy() throws Exception {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-del");
        long sn = send(recorder, new TextMessage("bob-del", "bye")).getSerialNumber();
        service().deleteMessage(sn);

        TestSupport.await("server delete", () -> {
            try {
                // The range 0 to Long.MAX_VALUE covers every timestamp, so an empty list means the
                // one message this user sent is no longer on the server.
                MessageSnListData listed = ApiFactory.getInstance().queryMessageSnList(0, Long.MAX_VALUE);
                return listed.messages.isEmpty();
            } catch (Exception e) {
                // A failing API call is rethrown as IllegalStateException instead of being read as
                // an empty list, which would end the wait too early.
                throw new IllegalStateException(e);
            }
        });
        assertNull(RoomDatabaseFactory.getMessageDao().queryMessage(sn));
    }

    @Test
    public void resendPushesStoredMessageAndReportsUnknownOne() {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-re");
        TextMessage failed = new TextMessage("bob-re", "again");
        // The sender is set by hand, because this message is written straight to the DAO with
        // Failed status and is never passed to sendMessage.
        failed.setSender(new Sender("alice-re", "Alice"));
        RoomDatabaseFactory.getMessageDao().saveOrUpdate(new Message(failed, MessageStatus.Failed.status));

        // resendAsync takes only the sn, so the stored row is all it has to go on. The test
        // expects a "sent" event for that sn and the row's status changed to Succeed.
        service().resendAsync(failed.getSerialNumber());
        assertEquals(failed.getSerialNumber(), recorder.await("sent").getSerialNumber());
        assertEquals(MessageStatus.Succeed.status, RoomDatabaseFactory.getMessageDao().queryMessage(failed.getSerialNumber()).status);

        // 777 was never stored, so the resend must fail with MessageNotExist instead of sending
        // anything.
        service().resendAsync(777);
        recorder.await("failed");
        assertEquals(CubeErrorCode.MessageNotExist.code, recorder.errors.get("failed").code);
    }

    @Test
    public void forwardSendsOneHistoryMessageToEachReceiver() throws Exception {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-fw");
        try (Peer bob = new Peer("bob-fw"); Peer carol = new Peer("carol-fw")) {
            // dave-fw has no Peer connected; these two sends only need their acknowledgements so
            // that the messages exist to forward.
            long first = send(recorder, new TextMessage("dave-fw", "one")).getSerialNumber();
            long second = send(recorder, new TextMessage("dave-fw", "two")).getSerialNumber();
            // Three serial numbers are forwarded, but 999 was never sent.
            service().forwardAsync(Arrays.asList("bob-fw", "carol-fw"), Arrays.asList(first, second, 999L));

            for (Peer peer : Arrays.asList(bob, carol)) {
                JSONObject history = peer.await("push-notify").getJSONObject("data");
                assertEquals("History", history.getString("type"));
                // Each receiver gets one "History" notification holding 2 messages, not 3, so the
                // unknown sn 999 is left out of the bundle.
                assertEquals(2, history.getJSONArray("messages").length());
            }
            recorder.events.clear();
            // A forward with an empty receiver list is expected to report "failed"; no error code
            // is checked.
            service().forwardAsync(new ArrayList<String>(), Collections.singletonList(first));
            recorder.await("failed");
        }
    }

    /**
     * Alice answers Bob's message with a ReceiptMessage. The test expects the incoming row to be
     * marked receipted and the receipt itself not to be stored as a message row. Then a receipt
     * from Bob must bring Alice's unread count for Bob back to 0.
     */
    @Test
    public void receiptsMarkConversationReadAndRefreshUnreadCount() throws Exception {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-rt");
        try (Peer bob = new Peer("bob-rt")) {
            long incoming = bob.push(text("bob-rt", "alice-rt", "read me")).getLong("sn");
            recorder.await("received");
            ReceiptMessage receipt = new ReceiptMessage("bob-rt");
            send(recorder, receipt);
            assertTrue(RoomDatabaseFactory.getMessageDao().queryMessage(incoming).receipted);
            assertNull(RoomDatabaseFactory.getMessageDao().queryMessage(receipt.getSerialNumber()));

            RecentSessionDb session = RoomDatabaseFactory.getRecentSessionDao().queryRecentSession("bob-rt");
            // The count is forced to 5, a value that matches no stored message, so reaching 0 in
            // the wait below shows that Bob's incoming receipt rewrote it.
            session.unreadCount = 5;
            RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(session);
            // The receipt is built the same way as text(): a ReceiptMessage addressed to alice-rt
            // with a sender object whose cubeId is bob-rt.
            bob.push(new ReceiptMessage("alice-rt").toJSON().put("sender", new JSONObject().put("cubeId", "bob-rt")));
            TestSupport.await("unread refresh", () -> RoomDatabaseFactory.getRecentSessionDao().queryRecentSession("bob-rt").unreadCount == 0);
        }
    }

    @Test
    public void sendErrorsTimeoutRejectionAndUnauthorized() throws Exception {
        // sendTimeout is a static field shared by every test, so the old value is saved here and
        // put back in finally even if an assertion fails.
        long timeout = MessageServiceImpl.sendTimeout;
        MessageServiceImpl.sendTimeout = 100;
        try {
            TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-err");
            // An empty receiver, unlike the null one in SendMessageTest, gets past the local
            // check. It is expected to fail with 400 and to leave a row with Failed status.
            MessageEntity rejected = new TextMessage("", "nobody");
            service().sendMessage(rejected);
            recorder.await("failed");
            assertEquals(400, recorder.errors.get("failed").code);
            assertEquals(MessageStatus.Failed.status, RoomDatabaseFactory.getMessageDao().queryMessage(rejected.getSerialNumber()).status);

            // The service is stopped and the engine started again without logging in, so the next
            // message is sent while no user is logged in.
            service().stop();
            CubeEngine.getInstance().startup(RuntimeEnvironment.getApplication(), TestSupport.config());
            // The recorder is added again after the restart, so it hears the service that startup
            // left in place.
            CubeEngine.getInstance().getMessageService().addListener(recorder);
            MessageEntity early = new TextMessage("bob-err", "before login");
            service().sendMessage(early);
            // The sleep is 500 ms, five times the 100 ms timeout. The test still expects the early
            // message to be sent once login completes.
            Thread.sleep(500);
            // The normal timeout is restored before login, so the send after login is not cut
            // short at 100 ms.
            MessageServiceImpl.sendTimeout = timeout;
            recorder.events.clear();
            CubeEngine.getInstance().login("alice-err", "Alice");
            assertEquals(early.getSerialNumber(), recorder.await("sent").getSerialNumber());
            // The test also waits for the login sync to end, so that it has finished before
            // tearDown stops the service.
            recorder.await("syncEnd");
        } finally {
            MessageServiceImpl.sendTimeout = timeout;
        }
    }

    /**
     * The engine is started but never logged in, so the send gets no acknowledgement. With the 100
     * ms timeout, the test expects a MessageTimeout failure and a row saved as Failed.
     */
    @Test
    public void unansweredMessageTimesOut() {
        long timeout = MessageServiceImpl.sendTimeout;
        MessageServiceImpl.sendTimeout = 100;
        try {
            // The Recorder is made by hand here because startAndLogin, which usually supplies it,
            // would also log in.
            TestSupport.Recorder recorder = new TestSupport.Recorder();
            CubeEngine.getInstance().startup(RuntimeEnvironment.getApplication(), TestSupport.config());
            service().addListener(recorder);
            MessageEntity lost = new TextMessage("bob-to", "lost");
            service().sendMessage(lost);
            recorder.await("failed");
            assertEquals(CubeErrorCode.MessageTimeout.code, recorder.errors.get("failed").code);
            assertEquals(MessageStatus.Failed.status, RoomDatabaseFactory.getMessageDao().queryMessage(lost.getSerialNumber()).status);
        } finally {
            MessageServiceImpl.sendTimeout = timeout;
        }
    }

    @Test
    public void customAndCardMessagesKeepTheirContent() throws Exception {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-cc");
        CustomMessage custom = new CustomMessage("bob-cc", "{\"k\":1}");
        custom.setHeader("kind", "poll");
        custom.setExpires(30);
        // The custom header, body and expiry are read back from the entity that the "sent" event
        // returned, so they must survive the send and its acknowledgement.
        JSONObject sentCustom = send(recorder, custom).toJSON();
        assertEquals("poll", sentCustom.getJSONObject("header").getString("kind"));
        assertEquals("{\"k\":1}", sentCustom.getString("body"));
        assertEquals(30, sentCustom.getInt("expires"));

        CardMessage card = new CardMessage("bob-cc", "Title", "Body");
        card.setIcon("icon.png");
        // The cast requires the "sent" event to return a CardMessage; any other type fails the
        // test with a ClassCastException before the field checks.
        CardMessage sentCard = (CardMessage) send(recorder, card);
        assertEquals("Title", sentCard.getTitle());
        assertEquals("Body", sentCard.getContent());
        assertEquals("icon.png", sentCard.getIcon());
    }

    @Test
    public void parseMessageAndStateListener() {
        TestSupport.startAndLogin(TestSupport.config(), "alice-ps");
        TextMessage message = new TextMessage("bob", "parse me");
        // A message's toString output must parse back into a TextMessage with the same content.
        assertEquals("parse me", ((TextMessage) service().parseMessage(message.toString())).getContent());
        // Malformed JSON and an unknown "type" are both expected to give null instead of an
        // exception.
        assertNull(service().parseMessage("{not json"));
        assertNull(service().parseMessage("{\"type\":\"Unknown\",\"sn\":1}"));

        service().stop();
        List<MessageSyncState> states = new ArrayList<>();
        // The state listener is set while the service is stopped, before startup, so the START
        // state emitted by startup is captured.
        TestSupport.messageService().setStateListener(states::add);
        CubeEngine.getInstance().startup(RuntimeEnvironment.getApplication(), TestSupport.config());
        service().stop();
        // singletonList requires exactly one state, START, and nothing else, because startup ran
        // here without a login.
        assertEquals(Collections.singletonList(MessageSyncState.START), states);
    }
}
