/*
 * Adds a thumbnail url, local thumbnail file and pixel width and height to file messages,
 * appending them after the file fields in the same JSON object.
 */
package cube.service.message.model;

import cube.service.message.MessageType;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带缩略图的文件消息（图片、视频）。thumb 标记只在内存中，表示下一次下载只取缩略图。
 */
public abstract class ThumbFileMessage extends FileMessage {

    private String thumbUrl;
    private File thumbFile;
    private int width;
    private int height;
    /**
     * writeContent does not write it, so it reads back false after any JSON round trip; Gson also
     * skips transient fields by default.
     */
    private transient boolean thumb;

    protected ThumbFileMessage(MessageType type, String receiver, File file) {
        super(type, receiver, file);
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public File getThumbFile() {
        return thumbFile;
    }

    public void setThumbFile(File thumbFile) {
        this.thumbFile = thumbFile;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isThumb() {
        return thumb;
    }

    public void setThumb(boolean thumb) {
        this.thumb = thumb;
    }

    @Override
    protected void writeContent(JSONObject json) throws JSONException {
        // Super is called first so file and thumbnail fields share one object; readContent keeps
        // the same order.
        super.writeContent(json);
        json.put("thumbUrl", thumbUrl);
        json.put("thumbFile", null != thumbFile ? thumbFile.getAbsolutePath() : null);
        json.put("width", width);
        json.put("height", height);
    }

    @Override
    protected void readContent(JSONObject json) throws JSONException {
        super.readContent(json);
        thumbUrl = json.optString("thumbUrl", null);
        String path = json.optString("thumbFile", null);
        // The stored absolute path is rebuilt into a File; a missing key gives null.
        thumbFile = null != path ? new File(path) : null;
        // Missing width and height read as 0.
        width = json.optInt("width");
        height = json.optInt("height");
    }
}
