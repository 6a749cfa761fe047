/*
 * End-to-end tests of file messages between the engine and StubServer. On the upload side, an
 * image, a video and a plain file must report uploading, sent and uploadCompleted in that order,
 * gain a URL and thumb URL and end as Succeed rows; missing, oversized and server-refused files
 * fail, and a held upload can be paused and resumed. On the download side, a Peer stores bytes
 * over HTTP and pushes a message naming the URL, then the test accepts it and pauses, resumes from
 * the partial length, cancels, or fetches the thumbnail or the whole file. tearDown releases held
 * transfers and stops the message service after each test.
 */
package cube.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cube.Peer;
import cube.TestSupport;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.Message;
import cube.service.CubeEngine;
import cube.service.common.model.CubeErrorCode;
import cube.service.message.FileMessageStatus;
import cube.service.message.MessageOperate;
import cube.service.message.MessageService;
import cube.service.message.MessageStatus;
import cube.service.message.model.FileMessage;
import cube.service.message.model.ImageMessage;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.VideoClipMessage;
import cube.utils.SpUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    @After
    public void tearDown() {
        // Released first so a test that failed while transfers were held does not leave the shared
        // server holding them for the next test.
        TestSupport.SERVER.holdTransfers(false);
        CubeEngine.getInstance().getMessageService().stop();
    }

    private static MessageService service() {
        return CubeEngine.getInstance().getMessageService();
    }

    /** A folder of this test's own for source files. */
    private static File sources() {
        // Sources live in their own cache folder, apart from the resource folders that downloads
        // land in and that tests inspect by file name.
        File folder = new File(CubeEngine.getInstance().getContext().getCacheDir(), "sources");
        folder.mkdirs();
        return folder;
    }

    private static File file(String name, int size) throws Exception {
        File file = new File(sources(), name);
        byte[] bytes = new byte[size];
        // Seeded with the size, so files of the same size get the same bytes on every run; a size
        // of 0 writes an empty file.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Stores bytes on the stand-in storage as another user's app would, and returns the url. */
    private static String upload(File file, long sn) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + TestSupport.HTTP_PORT
                + "/v3/file/upload?sn=" + sn + "&name=" + file.getName()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        try (java.io.InputStream in = connection.getInputStream()) {
            // Reads the JSON reply and returns its url field.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("url");
        }
    }

    /** A file message from bob, stored on the storage, that reaches alice. */
    private static MessageEntity receive(Peer bob, TestSupport.Recorder recorder, FileMessage message) throws Exception {
        JSONObject json = message.toJSON();
        String url = upload(message.getFile(), message.getSerialNumber());
        // The thumb URL gets the image query suffix the upload test expects, and the sender's
        // local file path is dropped from the packet.
        json.put("url", url).put("thumbUrl", url + "?imageView2/0/w/200/h/100").remove("file");
        // The sender cubeId matches the id this Peer logged in with.
        bob.push(json.put("sender", new JSONObject().put("cubeId", "bob-ft")));
        // Returns once a received event is in the list, with the message last recorded under that
        // name.
        return recorder.await("received");
    }

    private static void send(FileMessage message) {
        service().sendMessage(message);
    }

    @Test
    public void imageVideoAndFileMessagesAreUploadedThenPushed() throws Exception {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-up");
        // Each row pairs a kind with the query its thumb URL must add to the file URL; plain files
        // have none.
        String[][] kinds = {{"image", "?imageView2/0/w/200/h/100"}, {"video", "?vFrame/jpg/offset/0.01"}, {"file", null}};
        for (String[] kind : kinds) {
            File source = file(kind[0] + ".bin", 200000);
            FileMessage message = kind[0].equals("image") ? new ImageMessage("bob", source)
                    : kind[0].equals("video") ? new VideoClipMessage("bob", source) : new FileMessage("bob", source);
            // Cleared per pass so indexOf and await see only this message's events.
            recorder.events.clear();
            send(message);

            FileMessage done = (FileMessage) recorder.await("uploadCompleted");
            assertTrue(recorder.events.indexOf("uploading") < recorder.events.indexOf("sent"));
            assertTrue(recorder.events.indexOf("sent") < recorder.events.indexOf("uploadCompleted"));
            // The URL ends in the serial number and file name: serial number 42 with image.bin
            // ends in /42/image.bin.
            assertTrue(done.getUrl().endsWith("/" + message.getSerialNumber() + "/" + source.getName()));
            if (null != kind[1]) {
                String thumbUrl = done instanceof ImageMessage ? ((ImageMessage) done).getThumbUrl() : ((VideoClipMessage) done).getThumbUrl();
                assertEquals(done.getUrl() + kind[1], thumbUrl);
            }
            // The stored row must also be Succeed and carry the same URL as the event's message.
            Message row = RoomDatabaseFactory.getMessageDao().queryMessage(message.getSerialNumber());
            assertEquals(MessageStatus.Succeed.status, row.status);
            assertEquals(done.getUrl(), ((FileMessage) row.getMessageEntity()).getUrl());
        }
    }

    @Test
    public void missingAndOversizedFilesAreRefused() throws Exception {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-big");
        FileMessage missing = new FileMessage("bob", new File(sources(), "none.bin"));
        service().sendMessage(missing);
        // A file that does not exist fails with ContentError, and no row is written for it, as
        // checked below.
        recorder.await("failed");
        assertEquals(CubeErrorCode.ContentError.code, recorder.errors.get("failed").code);

        File large = new File(sources(), "large.bin");
        try (RandomAccessFile sparse = new RandomAccessFile(large, "rw")) {
            // 104857601 bytes, just over 100 MiB; setLength makes a sparse file without writing
            // the data.
            sparse.setLength(100 * 1024 * 1024 + 1);
        }
        FileMessage oversized = new FileMessage("bob", large);
        recorder.events.clear();
        service().sendMessage(oversized);
        recorder.await("failed");
        assertEquals(CubeErrorCode.OutOfLimit.code, recorder.errors.get("failed").code);
        assertNull(RoomDatabaseFactory.getMessageDao().queryMessage(missing.getSerialNumber()));
        assertNull(RoomDatabaseFactory.getMessageDao().queryMessage(oversized.getSerialNumber()));
        // Neither refused file ever started an upload.
        assertFalse(recorder.events.contains("uploading"));
        large.delete();
    }

    @Test
    public void uploadIsPausedAndResumed() throws Exception {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-pu");
        // The test relies on held transfers not finishing, so pause and cancel arrive while a
        // transfer is still running.
        TestSupport.SERVER.holdTransfers(true);
        FileMessage message = new FileMessage("bob", file("held.bin", 1000000));
        send(message);
        recorder.await("uploading");

        service().pauseTransfer(message.getSerialNumber());
        recorder.await("paused");
        // Released before resuming so the resumed upload can complete.
        TestSupport.SERVER.holdTransfers(false);
        service().resumeTransfer(message.getSerialNumber());
        recorder.await("resumed");
        recorder.await("uploadCompleted");
    }

    @Test
    public void downloadIsPausedResumedFromItsBytesAndCanceled() throws Exception {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-pd");
        try (Peer bob = new Peer("bob-ft")) {
            File source = file("movie.bin", 1000000);
            MessageEntity received = receive(bob, recorder, new FileMessage("alice-pd", source));
            TestSupport.SERVER.holdTransfers(true);
            // A null operate starts a whole-file download, as the accept test also shows.
            TestSupport.messageService().acceptMessage(received.getSerialNumber(), null);
            recorder.await("downloading");
            service().pauseTransfer(received.getSerialNumber());
            recorder.await("paused");
            // The partial file sits in the file resource folder under its original name; its
            // length must lie strictly between 0 and the 1000000 source bytes.
            long partial = new File(SpUtil.getFileResourcePath(), "movie.bin").length();
            assertTrue(partial > 0 && partial < source.length());

            TestSupport.SERVER.holdTransfers(false);
            service().resumeTransfer(received.getSerialNumber());
            FileMessage done = (FileMessage) recorder.await("downloadCompleted");
            // The resume asks only for the rest from the partial length, e.g. bytes=524288- when
            // 524288 bytes were on disk, and the joined file must equal the source byte for byte.
            assertEquals("bytes=" + partial + "-", TestSupport.SERVER.lastRange());
            assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(done.getFile().toPath()));

            File other = file("other.bin", 1000000);
            MessageEntity second = receive(bob, recorder, new FileMessage("alice-pd", other));
            TestSupport.SERVER.holdTransfers(true);
            // Cleared after receive so the waits below see only this download's events.
            recorder.events.clear();
            TestSupport.messageService().acceptMessage(second.getSerialNumber(), null);
            recorder.await("downloading");
            service().cancelTransfer(second.getSerialNumber());
            recorder.await("canceled");
            // Cancel removes the partial download file.
            assertFalse(new File(SpUtil.getFileResourcePath(), "other.bin").exists());
        }
    }

    @Test
    public void acceptDownloadsThumbOrWholeFile() throws Exception {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-ac");
        try (Peer bob = new Peer("bob-ft")) {
            MessageEntity image = receive(bob, recorder, new ImageMessage("alice-ac", file("pic.jpg", 5000)));
            // ImageThumbnail fetches only the thumbnail, which lands in the thumb folder under the
            // image's name.
            TestSupport.messageService().acceptMessage(image.getSerialNumber(), MessageOperate.ImageThumbnail);
            ImageMessage thumbed = (ImageMessage) recorder.await("downloadCompleted");
            assertEquals(new File(SpUtil.getThumbResourcePath(), "pic.jpg"), thumbed.getThumbFile());
            // The database row is updated apart from the event, so the test polls the row for its
            // thumb file.
            TestSupport.await("row", () -> null != ((ImageMessage) RoomDatabaseFactory.getMessageDao()
                    .queryMessage(image.getSerialNumber()).getMessageEntity()).getThumbFile());

            recorder.events.clear();
            MessageEntity doc = receive(bob, recorder, new FileMessage("alice-ac", file("doc.pdf", 5000)));
            TestSupport.messageService().acceptMessage(doc.getSerialNumber(), null);
            FileMessage whole = (FileMessage) recorder.await("downloadCompleted");
            assertEquals(new File(SpUtil.getFileResourcePath(), "doc.pdf"), whole.getFile());
            // All 5000 bytes present shows the whole file came down.
            assertEquals(5000, whole.getFile().length());
        }
    }

    @Test
    public void refusedUploadFailsAndDeleteRemovesFile() throws Exception {
        TestSupport.Recorder recorder = TestSupport.startAndLogin(TestSupport.config(), "alice-rf");
        // A zero-byte file is refused by the server, and its HTTP status 400 becomes the error
        // code.
        FileMessage empty = new FileMessage("bob", file("empty.bin", 0));
        send(empty);
        recorder.await("failed");
        assertEquals(400, recorder.errors.get("failed").code);
        assertEquals(FileMessageStatus.Failed, ((FileMessage) recorder.messages.get("failed")).getFileStatus());
        // The row stays Sending after the failure, while the event's copy shows file status
        // Failed.
        TestSupport.await("row", () -> MessageStatus.Sending.status == RoomDatabaseFactory.getMessageDao().queryMessage(empty.getSerialNumber()).status);

        File kept = file("sent.bin", 1000);
        FileMessage sent = new FileMessage("bob", kept);
        send(sent);
        recorder.await("uploadCompleted");
        // Deleting a sent message removes both its row and the local source file, which the wait
        // checks together.
        service().deleteMessage(sent.getSerialNumber());
        TestSupport.await("deleted", () -> !kept.exists() && null == RoomDatabaseFactory.getMessageDao().queryMessage(sent.getSerialNumber()));
    }
}
