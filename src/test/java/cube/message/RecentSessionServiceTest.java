/*
 * These tests drive RecentSessionService through one scenario: save two sessions, count unread
 * messages in total and per peer, mark a peer read, pin a session with updateTopTime, delete one
 * and query what is left. A listener keeps the last session list passed to each kind of event, and
 * the test waits for those entries because the service reports back asynchronously.
 */
package cube.message;

import static org.junit.Assert.assertEquals;

import cube.TestSupport;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.Message;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.CubeConfig;
import cube.service.common.model.CubeError;
import cube.service.message.MessageStatus;
import cube.service.message.SessionType;
import cube.service.message.model.Sender;
import cube.service.message.model.TextMessage;
import cube.service.recent.RecentSession;
import cube.service.recent.RecentSessionListener;
import cube.service.recent.RecentSessionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecentSessionServiceTest {

    @After
    public void tearDown() {
        CubeEngine.getInstance().getMessageService().stop();
        // Listeners are cleared too, because the service belongs to the engine singleton, and the
        // anonymous listener added by the test would otherwise stay registered into later tests.
        CubeEngine.getInstance().getRecentSessionService().clearListeners();
    }

    /**
     * Stores the given number of Succeed text rows from the peer to alice-rs, so the DAO has real
     * messages behind the count. It then builds an unsaved P2P session whose unreadCount equals
     * that number; the caller decides whether to save it.
     */
    private static RecentSession session(String peer, int unreadMessages) {
        for (int i = 0; i < unreadMessages; ++i) {
            TextMessage message = new TextMessage("alice-rs", "unread");
            message.setSender(new Sender(peer, peer));
            RoomDatabaseFactory.getMessageDao().saveOrUpdate(new Message(message, MessageStatus.Succeed.status));
        }
        RecentSession session = new RecentSession();
        session.sessionId = peer;
        session.sessionType = SessionType.P2P;
        session.time = 1;
        session.unreadCount = unreadMessages;
        return session;
    }

    @Test
    public void sessionsAreSavedCountedMarkedPinnedAndDeleted() throws Exception {
        CubeConfig config = TestSupport.config();
        config.setAutoSyncMsg(false);
        TestSupport.startAndLogin(config, "alice-rs");
        RecentSessionService service = CubeEngine.getInstance().getRecentSessionService();
        // A ConcurrentHashMap is used because the listener writes to it from whatever thread the
        // service calls it on, while the test thread polls it.
        Map<String, List<RecentSession>> events = new ConcurrentHashMap<>();
        service.addListener(new RecentSessionListener() {
            @Override
            public void onRecentSessionAdded(List<RecentSession> sessions) {
                events.put("added", sessions);
            }

            @Override
            public void onRecentSessionDeleted(List<RecentSession> sessions) {
                events.put("deleted", sessions);
            }

            @Override
            public void onRecentSessionChanged(List<RecentSession> sessions) {
                events.put("changed", sessions);
            }
        });

        RecentSession bob = session("bob-rs", 2);
        RecentSession carol = session("carol-rs", 1);
        service.save(bob);
        TestSupport.await("added", () -> events.containsKey("added"));
        service.save(carol);
        TestSupport.await("saved", () -> service.findAll().size() == 2);
        // 3 is Bob's 2 plus Carol's 1.
        assertEquals(3, service.getUnreadCount());
        assertEquals(2, service.getUnreadCount("bob-rs"));

        service.markReceipted("bob-rs", null);
        TestSupport.await("changed", () -> events.containsKey("changed"));
        // remove both reads and deletes the "changed" entry, so the "pinned" wait further down
        // needs a new change event.
        assertEquals(0, events.remove("changed").get(0).unreadCount);
        assertEquals(0, service.getUnreadCount("bob-rs"));
        assertEquals(1, service.getUnreadCount());

        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A default handler collects uncaught exceptions from background threads while dave-rs is
        // marked read. Dave has message rows but no saved session, because the result of session()
        // is discarded, and no thread may die on that.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        session("dave-rs", 1);
        service.markReceipted("dave-rs", null);
        TestSupport.await("read", () -> 0 == RoomDatabaseFactory.getMessageDao().queryUnreadNumber("dave-rs", "alice-rs", false));
        // The extra 300 ms gives any background work that is still running a chance to fail before
        // the original handler is restored and the list is checked.
        Thread.sleep(300);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Collections.emptyList(), crashes);

        service.updateTopTime(carol, 99);
        TestSupport.await("pinned", () -> events.containsKey("changed"));
        // Both sessions have time 1, so Carol comes first only because her topTime is now 99.
        assertEquals("carol-rs", service.findAll().get(0).sessionId);

        service.delete(bob);
        TestSupport.await("deleted", () -> events.containsKey("deleted"));
        List<List<RecentSession>> queried = new ArrayList<>();
        service.queryAll(new CubeCallback<List<RecentSession>>() {
            @Override
            public void onSucceed(List<RecentSession> data) {
                queried.add(data);
            }

            @Override
            public void onFailed(CubeError error) {
            }
        });
        TestSupport.await("queryAll", () -> !queried.isEmpty());
        // After Bob is deleted, only Carol's session is left, still pinned at 99. Dave never had a
        // saved session, so he is not counted.
        assertEquals(1, queried.get(0).size());
        assertEquals(99, queried.get(0).get(0).topTime);
    }
}
