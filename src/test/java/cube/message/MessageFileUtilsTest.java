/*
 * Exercises MessageFileUtils with the engine started for its folders and the message service
 * stopped. It covers lookup of resource files by message type, with image and video thumbs found
 * in the thumb folder; the size limit, where a missing file counts as too large; fitting sizes
 * within a bound and scaling bitmaps; saving a JPEG into a new subfolder; and making a thumbnail
 * from it.
 */
package cube.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cube.TestSupport;
import cube.service.CubeEngine;
import cube.service.message.MessageType;
import cube.utils.SpUtil;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageFileUtilsTest {

    @Before
    public void setUp() {
        CubeEngine.getInstance().startup(RuntimeEnvironment.getApplication(), TestSupport.config());
        CubeEngine.getInstance().getMessageService().stop();
    }

    private static File create(String folder, String name) throws Exception {
        File file = new File(folder, name);
        // Asserted so the test fails if the file could not be newly created.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void resourceFilesAreFoundInTheirTypeFolderOrTheThumbFolder() throws Exception {
        File voice = create(SpUtil.getVoiceResourcePath(), "a.amr");
        File thumb = create(SpUtil.getThumbResourcePath(), "b.jpg");
        File board = create(SpUtil.getWBResourcePath(), "c.wb");

        assertEquals(voice, MessageFileUtils.getResourceFile(MessageType.VoiceClip, "a.amr"));
        assertEquals(board, MessageFileUtils.getResourceFile(MessageType.Whiteboard, "c.wb"));
        // An Image lookup finds b.jpg in the thumb folder.
        assertEquals(thumb, MessageFileUtils.getResourceFile(MessageType.Image, "b.jpg"));
        // The voice file is not found under the File type, and a null name gives null.
        assertNull(MessageFileUtils.getResourceFile(MessageType.File, "a.amr"));
        assertNull(MessageFileUtils.getResourceFile(MessageType.File, null));
        assertEquals(thumb, MessageFileUtils.getThumbFileOfType(MessageType.VideoClip, "b.jpg"));
        assertEquals(thumb, MessageFileUtils.getThumbFile("b.jpg"));
        // getThumbFile looks only in the thumb folder, so a.amr in the voice folder is not found.
        assertNull(MessageFileUtils.getThumbFile("a.amr"));
    }

    @Test
    public void fileSizeLimitCountsMissingFilesAsTooLarge() throws Exception {
        File folder = new File(SpUtil.getFileResourcePath());
        File small = create(folder.getPath(), "small.bin");
        File large = new File(folder, "large.bin");
        try (RandomAccessFile sparse = new RandomAccessFile(large, "rw")) {
            // 104857601 bytes, just over 100 MiB, in a sparse file.
            sparse.setLength(100 * 1024 * 1024 + 1);
        }
        assertFalse(MessageFileUtils.isFileTooLarge(small));
        assertTrue(MessageFileUtils.isFileTooLarge(large));
        // A missing file is treated as too large, so callers refuse it.
        assertTrue(MessageFileUtils.isFileTooLarge(new File(folder, "missing.bin")));
        large.delete();
    }

    @Test
    public void imagesAreFittedScaledAndSavedAsThumbs() throws Exception {
        // The longer side is scaled to 200 keeping the ratio: 4000x3000 gives 200x150, and 100x400
        // gives 50x200 because the height is the longer side.
        assertArrayEquals(new int[]{200, 150}, MessageFileUtils.computeFitSize(new int[]{4000, 3000}, 200));
        assertArrayEquals(new int[]{50, 200}, MessageFileUtils.computeFitSize(new int[]{100, 400}, 200));
        int[] small = {120, 80};
        // Sizes already within the bound come back as the same array, checked by reference.
        assertTrue(small == MessageFileUtils.computeFitSize(small, 200));

        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Fits inside 100x100 keeping the ratio: 400x300 becomes 100x75.
        Bitmap scaled = MessageFileUtils.scaleBitmap(bitmap, 100, 100);
        assertEquals(100, scaled.getWidth());
        assertEquals(75, scaled.getHeight());
        assertNull(MessageFileUtils.scaleBitmap(null, 100, 100));

        // The new subfolder does not exist yet, so saving must create it.
        String path = SpUtil.getImageResourcePath() + "/new/photo.jpg";
        MessageFileUtils.saveBitmapAsJpeg(path, bitmap, 80);
        File photo = new File(path);
        assertTrue(photo.length() > 0);

        // The thumbnail goes to the thumb folder under the photo's name; with 100 passed, the
        // 400x300 photo's thumb decodes 100 pixels wide.
        File thumb = MessageFileUtils.compressImageToThumb(photo, 100, 70);
        assertNotNull(thumb);
        assertEquals(new File(SpUtil.getThumbResourcePath(), "photo.jpg"), thumb);
        assertEquals(100, BitmapFactory.decodeFile(thumb.getPath()).getWidth());
        // A null file gives null rather than throwing.
        assertNull(MessageFileUtils.compressImageToThumb(null, 100, 70));
    }
}
