/*
 * Shared test plumbing: picks two free ports, starts one StubServer on them when the class loads,
 * and builds a CubeConfig pointing the engine at that server. startAndLogin starts the engine,
 * registers a Recorder as message listener, logs in and waits for the session and, when auto sync
 * is on, the end of the login sync. await is the common wait loop: it checks a condition, idles
 * Robolectric's main looper and sleeps, failing after 15 seconds. Recorder turns every
 * MessageListener callback into a named event that tests wait on.
 */
package cube;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cube.message.MessageServiceImpl;
import cube.service.CubeEngine;
import cube.service.common.CubeConfig;
import cube.service.common.model.CubeError;
import cube.service.message.MessageListener;
import cube.service.message.model.MessageEntity;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * Shared by the tests: one stand-in server for the whole run (FileTransferManager keeps the first
 * HTTP address it is given), the engine started as an app starts it, and a bounded wait that idles
 * the main looper.
 */
public final class TestSupport {

    /**
     * Static initializers run in textual order, so both ports are chosen before startServer uses
     * them.
     */
    public static final int TCP_PORT = freePort();
    public static final int HTTP_PORT = freePort();
    public static final StubServer SERVER = startServer();

    private TestSupport() {
    }

    private static int freePort() {
        // Binding port 0 lets the OS pick a free port; the socket closes on return so the server
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            // Thrown from a static initializer, this surfaces as a class initialization error.
            throw new IllegalStateException(e);
        }
    }

    private static StubServer startServer() {
        StubServer server = new StubServer(TCP_PORT, HTTP_PORT);
        try {
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    public static CubeConfig config() {
        CubeConfig config = new CubeConfig();
        config.setHost("127.0.0.1");
        config.setPort(TCP_PORT);
        config.setHttpServer("http://127.0.0.1:" + HTTP_PORT);
        return config;
    }

    /**
     * Starts the engine on this test's Context, logs in and waits until the login and its sync have
     * landed.
     */
    public static Recorder startAndLogin(CubeConfig config, String cubeId) {
        CubeEngine engine = CubeEngine.getInstance();
        engine.startup(RuntimeEnvironment.getApplication(), config);
        Recorder recorder = new Recorder();
        engine.getMessageService().addListener(recorder);
        // The password argument is the cubeId upper-cased; only the session's cubeId is checked
        // below.
        engine.login(cubeId, cubeId.toUpperCase());
        await("login", () -> cubeId.equals(engine.getSession().user.cubeId));
        if (config.isAutoSyncMsg()) {
            // the login sync must end before the test does: a sync cut off by stop() blocks the next one
            recorder.await("syncEnd");
        }
        return recorder;
    }

    public static MessageServiceImpl messageService() {
        return (MessageServiceImpl) CubeEngine.getInstance().getMessageService();
    }

    /**
     * The condition is checked before each idle, so one that is already true returns at once
     * without running the looper; one that turns true after three passes returns after about 30 ms
     * of sleep plus looper work.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs the tasks queued on Robolectric's main looper, such as callbacks posted to it,
            // before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Records each listener event with the message it carried.
     */
    public static class Recorder implements MessageListener {

        /**
         * Event names in arrival order with duplicates kept; tests clear it between steps and use
         * indexOf to check order.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Last message seen per event name; a later event of the same name overwrites it.
         */
        public final Map<String, MessageEntity> messages = new ConcurrentHashMap<>();
        /**
         * Holds only the latest onMessageFailed error, under the key failed.
         */
        public final Map<String, CubeError> errors = new ConcurrentHashMap<>();
        /**
         * Each map passed to onMessagesSyncing, in arrival order.
         */
        public final List<HashMap<String, List<MessageEntity>>> synced = new CopyOnWriteArrayList<>();

        private void record(String event, MessageEntity message) {
            // Sync callbacks pass null, so they add only the event name.
            if (null != message) {
                messages.put(event, message);
            }
            events.add(event);
        }

        /**
         * Returns as soon as the event is anywhere in the list, so an occurrence from before the
         * last clear also counts; the result is the last message recorded under that name, or null
         * for sync events.
         */
        public MessageEntity await(String event) {
            TestSupport.await(event, () -> events.contains(event));
            return messages.get(event);
        }

        @Override
        public void onMessageSent(MessageEntity message) {
            record("sent", message);
        }

        @Override
        public void onMessageUploading(MessageEntity message, long sent, long total) {
            record("uploading", message);
        }

        @Override
        public void onMessageUploadCompleted(MessageEntity message) {
            record("uploadCompleted", message);
        }

        @Override
        public void onMessageDownloading(MessageEntity message, long received, long total) {
            record("downloading", message);
        }

        @Override
        public void onMessageDownloadCompleted(MessageEntity message) {
            record("downloadCompleted", message);
        }

        @Override
        public void onMessageRecalled(MessageEntity message) {
            record("recalled", message);
        }

        @Override
        public void onMessageReceived(MessageEntity message) {
            record("received", message);
        }

        @Override
        public void onMessageCanceled(MessageEntity message) {
            record("canceled", message);
        }

        @Override
        public void onMessagePaused(MessageEntity message) {
            record("paused", message);
        }

        @Override
        public void onMessageResumed(MessageEntity message) {
            record("resumed", message);
        }

        @Override
        public void onMessageSyncBegin() {
            record("syncBegin", null);
        }

        @Override
        public void onMessagesSyncing(HashMap<String, List<MessageEntity>> messageMap) {
            // Stored before the event is recorded, so a waiter that sees syncing already finds the
            // map.
            synced.add(messageMap);
            record("syncing", null);
        }

        @Override
        public void onMessageSyncEnd() {
            record("syncEnd", null);
        }

        @Override
        public void onMessageFailed(MessageEntity message, CubeError error) {
            // The error is stored before the event, so a waiter that sees failed also finds its
            // error.
            errors.put("failed", error);
            record("failed", message);
        }
    }
}
