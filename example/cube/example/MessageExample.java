/*
 * Runs the library end to end under Robolectric: it starts a local StubServer, starts the engine
 * against it, logs in, sends a text and an image message to bob, and prints the recent sessions.
 * Progress is tracked by one counter, done, which the listener raises on sync end, on each message
 * sent and on each upload completed. waitFor blocks until that counter reaches a running total.
 * The listener is added before login so that the login sync end is counted.
 */
package cube.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import cube.service.CubeEngine;
import cube.service.common.CubeConfig;
import cube.service.common.model.CubeError;
import cube.service.message.MessageListener;
import cube.service.message.MessageService;
import cube.service.message.model.ImageMessage;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.TextMessage;
import cube.service.recent.RecentSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * How an app starts and uses the library. Robolectric plays Android; the stand-in server plays the
 * message server. Run it with: mvn -B test -Dtest=MessageExample
 */
@RunWith(RobolectricTestRunner.class)
public class MessageExample {

    /**
     * Running total of awaited callbacks; volatile so the loop in waitFor reads it fresh on every
     * pass.
     */
    private volatile int done;

    @Test
    public void run() throws Exception {
        // These ports must match the host port and HTTP address set on the config below.
        StubServer server = new StubServer(6100, 6111);
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        CubeConfig config = new CubeConfig();
        config.setHost("127.0.0.1");
        config.setPort(6100);
        config.setHttpServer("http://127.0.0.1:6111");
        // Startup connects to host and port and starts the services, so the server has to be
        // running first.
        CubeEngine.getInstance().startup(context, config);

        MessageService messages = CubeEngine.getInstance().getMessageService();
        messages.addListener(new Printer());
        CubeEngine.getInstance().login("alice", "Alice");
        // Only onMessageSent, onMessageUploadCompleted and onMessageSyncEnd raise done, so this
        // first target is met by the sync end.
        waitFor(1); // the login sync

        messages.sendMessage(new TextMessage("bob", "hello"));
        // Total 2: one more event, onMessageSent for the text.
        waitFor(2);

        File photo = new File(context.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real 64 by 48 JPEG at quality 90, so the image message has a file to
            // upload.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        messages.sendMessage(new ImageMessage("bob", photo));
        // The target of 4 adds two events: onMessageSent for the image, then
        // onMessageUploadCompleted.
        waitFor(4); // sent, then upload completed

        for (RecentSession session : CubeEngine.getInstance().getRecentSessionService().findAll()) {
            System.out.println("recent session: " + session.sessionId + ", unread " + session.unreadCount
                    + ", last message " + session.lastMessage);
        }
        messages.stop();
        server.stop();
    }

    /** Lets the main looper deliver the callbacks until `count` awaited events have come, 15 s at most. */
    private void waitFor(int count) throws InterruptedException {
        // Deadline of 15000 ms. On timeout the method just returns, so later steps run even if the
        // events never came.
        long end = System.currentTimeMillis() + 15000;
        while (done < count && System.currentTimeMillis() < end) {
            // Runs the tasks queued on Robolectric's main looper; without this, work posted to the
            // main thread would not run during the test.
            shadowOf(Looper.getMainLooper()).idle();
            // A short pause between polls, so work on other threads can progress.
            Thread.sleep(20);
        }
    }

    private class Printer implements MessageListener {

        @Override
        public void onMessageSent(MessageEntity message) {
            System.out.println("sent: " + message);
            done++;
        }

        @Override
        public void onMessageUploading(MessageEntity message, long sent, long total) {
            System.out.println("uploading " + message.getSerialNumber() + ": " + sent + "/" + total);
        }

        @Override
        public void onMessageUploadCompleted(MessageEntity message) {
            System.out.println("upload completed: " + message.getSerialNumber());
            done++;
        }

        @Override
        public void onMessageDownloading(MessageEntity message, long received, long total) {
        }

        @Override
        public void onMessageDownloadCompleted(MessageEntity message) {
        }

        @Override
        public void onMessageRecalled(MessageEntity message) {
        }

        @Override
        public void onMessageReceived(MessageEntity message) {
            System.out.println("received: " + message);
        }

        @Override
        public void onMessageCanceled(MessageEntity message) {
        }

        @Override
        public void onMessagePaused(MessageEntity message) {
        }

        @Override
        public void onMessageResumed(MessageEntity message) {
        }

        @Override
        public void onMessageSyncBegin() {
            System.out.println("sync begins");
        }

        @Override
        public void onMessagesSyncing(HashMap<String, List<MessageEntity>> messages) {
            System.out.println("syncing: " + messages);
        }

        @Override
        public void onMessageSyncEnd() {
            System.out.println("sync ends");
            // One per sync; it counts toward the targets in run.
            done++;
        }

        @Override
        public void onMessageFailed(MessageEntity message, CubeError error) {
            System.out.println("failed: " + error);
        }
    }
}
