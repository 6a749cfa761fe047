/*
 * Locates message attachment files in the per-type resource directories from SpUtil and builds
 * JPEG thumbnails. The lookup helpers return the File only when it exists on disk, and null
 * otherwise. The image helpers share one sizing rule: computeFitSize shrinks the longer side to a
 * limit while keeping the aspect ratio, and resizeBitmap scales a Bitmap to exact pixel sizes.
 * compressImageToThumb chains these: it reads the bounds, decodes, scales and writes the result
 * into the thumbnail directory.
 */
package cube.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cube.service.message.MessageType;
import cube.utils.SpUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 消息文件工具类
 */
public class MessageFileUtils {

    /**
     * Limit in bytes: 100 × 1024 × 1024 = 104,857,600. A file of exactly this size is not too
     * large.
     */
    private static int MAX_FILE_SIZE = 100 * 1024 * 1024;

    /**
     * 获取指定文件名的缩略图文件
     */
    public static File getThumbFile(String fileName) {
        File file = new File(SpUtil.getThumbResourcePath(), fileName);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * 文件是否过大
     */
    public static boolean isFileTooLarge(File file) {
        if (file == null || !file.exists()) {
            // A null or missing file counts as too large.
            return true;
        }

        return (file.length()) > MAX_FILE_SIZE;
    }

    /**
     * 获取消息附件指定文件名指定类型的文件
     */
    public static File getResourceFile(MessageType type, String fileName) {
        if (fileName == null) {
            return null;
        }

        // Each listed type is checked in its own directory first; a miss there, or a type not
        // listed, falls through to the thumbnail directory.
        if (type == MessageType.VoiceClip) {
            File file = new File(SpUtil.getVoiceResourcePath(), fileName);
            if (file.exists()) {
                return file;
            }
        }
        else if (type == MessageType.Image) {
            File file = new File(SpUtil.getImageResourcePath(), fileName);
            if (file.exists()) {
                return file;
            }
        }
        else if (type == MessageType.File) {
            File file = new File(SpUtil.getFileResourcePath(), fileName);
            if (file.exists()) {
                return file;
            }
        }
        else if (type == MessageType.VideoClip) {
            File file = new File(SpUtil.getVideoResourcePath(), fileName);
            if (file.exists()) {
                return file;
            }
        }
        else if (type == MessageType.Whiteboard) {
            File file = new File(SpUtil.getWBResourcePath(), fileName);
            if (file.exists()) {
                return file;
            }
        }

        // This fallback is reached for every type, so a thumbnail with the same name can be
        // returned in place of the attachment.
        File file = new File(SpUtil.getThumbResourcePath(), fileName);
        if (file.exists()) {
            return file;
        }
        else {
            return null;
        }
    }

    /**
     * 获取消息附件指定文件名的缩略图文件
     */
    public static File getThumbFileOfType(MessageType type, String fileName) {
        if (fileName == null) {
            return null;
        }

        File file = new File(SpUtil.getThumbResourcePath(), fileName);
        if (file != null && file.exists()) {
            return file;
        }

        return null;
    }

    public static File getFileYunFile(String dirPath, String fileId) {
        if (dirPath != null) {
            // dirPath is joined to the root by plain string concatenation, so no separator is
            // added between them.
            File file = new File(SpUtil.getFileYunResourcePath() + dirPath, fileId);
            if (file.exists()) {
                return file;
            }
        }
        else {
            File file = new File(SpUtil.getFileYunResourcePath(), fileId);
            if (file.exists()) {
                return file;
            }
        }

        return null;
    }

    /**
     * 缩放图片。
     */
    public static Bitmap scaleBitmap(Bitmap srcBitmap, int w, int h) {
        // A null source returns null. Otherwise computeFitSize derives the target from w alone;
        // for example, a 1000×500 bitmap with w 200 becomes 200×100.
        if (srcBitmap == null) {
            return null;
        }

        // 计算缩放后的尺寸
        int[] size = computeFitSize(new int[]{srcBitmap.getWidth(), srcBitmap.getHeight()}, w);

        // 缩放
        return resizeBitmap(srcBitmap, size[0], size[1]);
    }

    /**
     * 压缩图像文件
     *
     * @return 返回缩略图片的文件对象
     */
    public static File compressImageToThumb(File srcFile, int w, int quality) {
        try {
            if (srcFile == null) {
                return null;
            }

            // 从图片文件中获取文件宽高等参数
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without loading pixels, so the
            // size can be computed first.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);

            // 计算缩略图的大小
            int[] size = computeFitSize(new int[]{options.outWidth, options.outHeight}, w);
            // 生成缩略图
            options.outWidth = size[0];
            options.outHeight = size[1];
            // 重新生成Bitmap; decoding ignores the out-size fields, so the bitmap is scaled to them
            options.inJustDecodeBounds = false;
            // The second decode loads the full image and resizeBitmap scales it to the computed
            // size. If the decode gives null, resizeBitmap passes null through and the check below
            // returns null.
            Bitmap thumb = resizeBitmap(BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options), size[0], size[1]);
            if (thumb == null) {
                return null;
            }

            // The thumbnail keeps the source file name: the substring starts at the last
            // separator, so /a/b/photo.png gives /photo.png under the thumbnail directory. The
            // content is JPEG whatever the extension.
            File thumbFile = new File(SpUtil.getThumbResourcePath(), srcFile.getAbsolutePath().substring(srcFile.getAbsolutePath().lastIndexOf(File.separator)));
            // Missing parent directories are created so the output stream can open.
            if (!thumbFile.getParentFile().exists()) {
                thumbFile.getParentFile().mkdirs();
            }

            // 创建输出流
            try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(thumbFile))) {
                // 保存为 JPEG
                thumb.compress(Bitmap.CompressFormat.JPEG, quality, os);
                os.flush();
            }

            return thumbFile;
        } catch (Exception e) {
            // Generate the thumb file failed.
            return null;
        }
    }

    /**
     * Returns the input array itself when both sides are within maxSize. Otherwise both sides are
     * multiplied by maxSize over the longer side and truncated; for example, {4000, 3000} with 200
     * gives a scale of 0.05 and {200, 150}.
     */
    public static int[] computeFitSize(int[] size, int maxSize) {
        if (size[0] <= maxSize && size[1] <= maxSize) {
            return size;
        }

        int[] fitSize = new int[2];
        double longSide = Math.max(size[0], size[1]);
        double scale = maxSize / longSide;

        fitSize[0] = (int) (size[0] * scale);
        fitSize[1] = (int) (size[1] * scale);

        return fitSize;
    }

    /**
     * 将 Bitmap 缩放到指定的尺寸。
     */
    public static Bitmap resizeBitmap(Bitmap srcBitmap, int w, int h) {
        Bitmap scaledBitmap = null;

        if (srcBitmap != null) {
            int srcWidth = srcBitmap.getWidth();
            int srcHeight = srcBitmap.getHeight();

            // 创建操作图片是用的 Matrix 对象
            Matrix matrix = new Matrix();
            // 计算缩放比例
            float scaleWidth = ((float) w / srcWidth);
            // The x and y factors are independent, so the result is exactly w×h; for example,
            // 400×300 to 200×150 gives 0.5 and 0.5. A null source leaves the result null.
            float scaleHeight = ((float) h / srcHeight);
            // 设置缩放比例
            matrix.postScale(scaleWidth, scaleHeight);

            // 创建新的图片
            scaledBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcWidth, srcHeight, matrix, true);
        }

        return scaledBitmap;
    }

    public static void saveBitmapAsJpeg(String path, Bitmap bitmap, int quality) throws Exception {
        // A null bitmap writes nothing. The directory is the part of path before its last
        // separator, so a path without a separator makes substring throw
        // StringIndexOutOfBoundsException.
        if (bitmap != null) {
            // 创建目录
            File file = new File(path.substring(0, path.lastIndexOf(File.separator)));
            if (!file.exists()) {
                file.mkdirs();
            }

            // 创建输出流
            try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(path))) {

                // 保存为 JPEG
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                os.flush();
            }
        }
    }
}
