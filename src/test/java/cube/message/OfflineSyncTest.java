/*
 * These Robolectric tests cover offline sync and history. Messages pushed while the user is
 * offline must be pulled at login, in pages, and stale local rows must be dropped. HTTP sync is
 * run by hand, and a repeat that is not forced must be skipped. Overlapping sync ranges and
 * malformed replies must each end the sync. Local history is queried in pages, and rows left in
 * Sending status are resent at login. In a typical test, Peers push and disconnect before Alice
 * starts, and a Recorder collects syncBegin, syncing, syncEnd and the synced batches.
 */
package cube.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cube.Peer;
import cube.TestSupport;
import cube.data.db.MessageDao;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.Message;
import cube.data.sync.SyncDataModel;
import cube.data.sync.SyncDataType;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.CubeConfig;
import cube.service.common.model.CubeError;
import cube.service.message.MessageStatus;
import cube.service.message.model.HistoryMessageQuery;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.Sender;
import cube.service.message.model.TextMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {

    @After
    public void tearDown() {
        CubeEngine.getInstance().getMessageService().stop();
    }

    private static JSONObject text(String from, String to, String content) throws Exception {
        return new TextMessage(to, content).toJSON().put("sender", new JSONObject().put("cubeId", from));
    }

    /**
     * Writes a TextMessage straight to the DAO with the given status, using the sender's id as its
     * display name too, and returns the row so the test can read its sn.
     */
    private static Message row(String from, String to, MessageStatus status) {
        TextMessage message = new TextMessage(to, "local");
        message.setSender(new Sender(from, from));
        Message row = new Message(message, status.status);
        RoomDatabaseFactory.getMessageDao().saveOrUpdate(row);
        return row;
    }

    /**
     * Bob pushes 1001 messages, one past a thousand, so a pull capped at a thousand per page
     * cannot fetch them all at once. Carol adds one more, and the sync must deliver all 1002.
     */
    @Test
    public void loginSyncPullsOfflineMessagesInPagesAndDropsUnlistedRows() throws Exception {
        JSONObject newest = null;
        try (Peer bob = new Peer("bob-sync"); Peer carol = new Peer("carol-sync")) {
            for (int i = 0; i < 1001; ++i) {
                newest = bob.push(text("bob-sync", "alice-sync", "m" + i));
            }
            carol.push(text("carol-sync", "alice-sync", "hi"));
        }
        CubeEngine.getInstance().startup(RuntimeEnvironment.getApplication(), TestSupport.config());
        // Two local rows the server never listed: a Succeed row from dave, expected to be dropped
        // by the sync, and a Failed row Alice sent, expected to be kept.
        Message stale = row("dave", "alice-sync", MessageStatus.Succeed);
        Message unsent = row("alice-sync", "dave", MessageStatus.Failed);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        CubeEngine.getInstance().getMessageService().addListener(recorder);
        CubeEngine.getInstance().login("alice-sync", "Alice");

        recorder.await("syncEnd");
        // The first event recorded after login must be syncBegin.
        assertEquals("syncBegin", recorder.events.get(0));
        int synced = 0;
        // Each synced batch maps an id to a list of messages; only the entry for alice-sync is
        // counted, and across all batches it must add up to 1002, which is 1001 plus 1.
        for (java.util.HashMap<String, List<MessageEntity>> batch : recorder.synced) {
            synced += batch.get("alice-sync").size();
        }
        assertEquals(1002, synced);
        MessageDao dao = RoomDatabaseFactory.getMessageDao();
        // The DAO's count and the recent-session service must both report 1001 unread messages
        // from Bob.
        assertEquals(1001, dao.queryUnreadNumber("bob-sync", "alice-sync", false));
        assertEquals(1001, CubeEngine.getInstance().getRecentSessionService().getUnreadCount("bob-sync"));
        assertEquals(1, RoomDatabaseFactory.getRecentSessionDao().queryRecentSession("carol-sync").unreadCount);
        String last = RoomDatabaseFactory.getRecentSessionDao().queryRecentSession("bob-sync").lastMessage;
        // newest holds the reply to Bob's last push, so the session's lastMessage must have the
        // timestamp of the last of the 1001 messages.
        assertEquals(newest.getLong("timestamp"), new JSONObject(last).getLong("timestamp"));
        assertNull(dao.queryMessage(stale.sn));
        assertNotNull(dao.queryMessage(unsent.sn));
        // After the sync, an API log entry under the key "offline_message" must exist.
        assertNotNull(RoomDatabaseFactory.getApiLogDao().queryApiLog("offline_message"));
    }

    @Test
    public void httpSyncFetchesMessagesAndSkipsAnUnforcedRepeat() throws Exception {
        JSONObject pushed;
        try (Peer bob = new Peer("bob-http")) {
            pushed = bob.push(text("bob-http", "alice-http", "offline"));
        }
        CubeConfig config = TestSupport.config();
        // With auto sync off, login starts no sync, so the only sync in this test is the one
        // submitted below.
        config.setAutoSyncMsg(false);
        TestSupport.Recorder recorder = TestSupport.startAndLogin(config, "alice-http");

        // This submits a full-range sync of type Http with true as the last argument; the repeat
        // below passes false.
        SyncDataQueue.getInstance().submitSync("offline_message", 0, System.currentTimeMillis(), SyncDataType.Http, true);
        TestSupport.await("api log", () -> null != RoomDatabaseFactory.getApiLogDao().queryApiLog("offline_message"));
        recorder.await("syncEnd");
        // If this fails, the message shows both the events and the errors that were recorded.
        assertTrue(recorder.events + " " + recorder.errors, recorder.events.contains("syncing"));
        Message row = RoomDatabaseFactory.getMessageDao().queryMessage(pushed.getLong("sn"));
        assertEquals("offline", ((TextMessage) row.getMessageEntity()).getContent());
        assertEquals(1, RoomDatabaseFactory.getRecentSessionDao().queryRecentSession("bob-http").unreadCount);

        recorder.events.clear();
        // The same range is submitted again with false as the last argument, after the earlier run
        // has been logged; the test expects this repeat to produce no listener events.
        OfflineSyncManager.getInstance().syncModel(new SyncDataModel("offline_message", 0, System.currentTimeMillis(), SyncDataType.Http, false));
        TestSupport.await("idle", () -> true);
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void aSecondRangeWaitsForTheRunningSyncAndABadReplyEndsIt() throws Exception {
        CubeConfig config = TestSupport.config();
        config.setAutoSyncMsg(false);
        TestSupport.Recorder recorder = TestSupport.startAndLogin(config, "alice-range");
        long sn;
        try (Peer bob = new Peer("bob-range")) {
            sn = bob.push(text("bob-range", "alice-range", "kept")).getLong("sn");
        }
        TestSupport.await("stored", () -> null != RoomDatabaseFactory.getMessageDao().queryMessage(sn));
        // The first range covers only the first millisecond of the epoch. The second range covers
        // the stored message and is started while the first may still be running. The message must
        // survive both.
        MessageSyncManager.getInstance().startSync(null, 0, 1);
        MessageSyncManager.getInstance().startSync(null, 0, System.currentTimeMillis());
        recorder.await("syncEnd");
        // the reader thread handles replies in order: once this is acknowledged the sync reply is done
        CubeEngine.getInstance().getMessageService().sendMessage(new TextMessage("bob-range", "after"));
        recorder.await("sent");
        assertNotNull(RoomDatabaseFactory.getMessageDao().queryMessage(sn));

        recorder.events.clear();
        // An empty JSON object as the sync reply is expected to report "failed" and still end the
        // sync with syncEnd.
        MessageSyncManager.getInstance().onMessageSyncAck(new JSONObject());
        recorder.await("failed");
        recorder.await("syncEnd");
        recorder.events.clear();
        // A null pull reply must likewise report "failed" and then end the sync.
        MessageSyncManager.getInstance().onMessagePullAck(null);
        recorder.await("failed");
        recorder.await("syncEnd");
    }

    @Test
    public void historyIsPagedWithinTheRangeAndNeedsIdAndCallback() {
        TestSupport.startAndLogin(TestSupport.config(), "alice-history");
        long base = 1000000;
        // Four rows from erin to Alice, h0 to h3, with timestamps base to base+3. The range base
        // to base+2 therefore holds h0, h1 and h2.
        for (int i = 0; i < 4; ++i) {
            TextMessage message = new TextMessage("alice-history", "h" + i);
            message.setSender(new Sender("erin", "Erin"));
            message.setTimestamp(base + i);
            RoomDatabaseFactory.getMessageDao().saveOrUpdate(new Message(message, MessageStatus.Succeed.status));
        }
        List<HistoryMessageQuery> answers = new ArrayList<>();
        CubeCallback<HistoryMessageQuery> callback = new CubeCallback<HistoryMessageQuery>() {
            @Override
            public void onSucceed(HistoryMessageQuery data) {
                answers.add(data);
            }

            @Override
            public void onFailed(CubeError error) {
            }
        };
        MessageServiceImpl service = TestSupport.messageService();
        // Of the three queries, the first has an empty id and the second has no callback, so only
        // the third may answer. With paging arguments 1 and 1, its answer must be a single
        // message, h1, the second of h0 to h2 in timestamp order.
        service.queryHistoryMessages("", base, base + 2, 0, 10, callback);
        service.queryHistoryMessages("erin", base, base + 2, 0, 10, null);
        service.queryHistoryMessages("erin", base, base + 2, 1, 1, callback);

        TestSupport.await("history", () -> !answers.isEmpty());
        // Exactly one answer means the call with the empty id gave no success; failures go to an
        // empty onFailed and are not recorded.
        assertEquals(1, answers.size());
        assertEquals(1, answers.get(0).messages.size());
        assertEquals("h1", ((TextMessage) answers.get(0).messages.get(0)).getContent());
    }

    @Test
    public void loginResendsRowsStillSending() {
        CubeConfig config = TestSupport.config();
        config.setAutoSyncMsg(false);
        CubeEngine.getInstance().startup(RuntimeEnvironment.getApplication(), config);
        // This row is written as Sending before login, so it was never acknowledged. Login is
        // expected to send it, fire "sent" with the same sn and set the row to Succeed.
        Message sending = row("alice-resend", "bob", MessageStatus.Sending);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        CubeEngine.getInstance().getMessageService().addListener(recorder);
        CubeEngine.getInstance().login("alice-resend", "Alice");

        assertEquals(sending.sn, recorder.await("sent").getSerialNumber());
        assertEquals(MessageStatus.Succeed.status, RoomDatabaseFactory.getMessageDao().queryMessage(sending.sn).status);
    }
}
