/*
 * Message carrying a file: it keeps a local File and its name, size, modification time, md5, key,
 * remote url, transfer status and processed byte count, and adds them to the base message JSON.
 * The constructor takes name, size and time from the file, while presetInfo sets them directly
 * along with md5 and key. Image, video and other thumbnail messages extend this through
 * ThumbFileMessage.
 */
package cube.service.message.model;

import cube.service.message.FileMessageStatus;
import cube.service.message.MessageType;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件消息；语音与白板消息是该类型的文件消息。
 */
public class FileMessage extends MessageEntity {

    private File file;
    private String fileName;
    private long fileSize;
    private long fileLastModified;
    private String md5;
    private String key;
    private String url;
    private FileMessageStatus fileStatus = FileMessageStatus.None;
    private long processed;

    public FileMessage(String receiver, File file) {
        // Plain file messages use type File; subclasses pass their own type to the other
        // constructor.
        this(MessageType.File, receiver, file);
    }

    public FileMessage(MessageType type, String receiver, File file) {
        super(type, receiver);
        setFile(file);
        if (null != file) {
            this.fileName = file.getName();
            // File.length() and lastModified() return 0 for a file that does not exist, so a
            // missing file gives size 0 and time 0.
            this.fileSize = file.length();
            this.fileLastModified = file.lastModified();
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * Swaps only the reference; name, size and time keep the values taken earlier.
     */
    public void setFile(File file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getFileLastModified() {
        return fileLastModified;
    }

    public String getMd5() {
        return md5;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public FileMessageStatus getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(FileMessageStatus fileStatus) {
        this.fileStatus = fileStatus;
    }

    public void setProcessed(long processed) {
        this.processed = processed;
    }

    /**
     * Overwrites all five metadata fields at once, replacing whatever the constructor read from
     * the file.
     */
    public void presetInfo(String fileName, long fileSize, long fileLastModified, String md5, String key) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileLastModified = fileLastModified;
        this.md5 = md5;
        this.key = key;
    }

    @Override
    protected void writeContent(JSONObject json) throws JSONException {
        // The absolute path is stored so readContent can rebuild the File; a null file, like any
        // null value here, drops the key.
        json.put("file", null != file ? file.getAbsolutePath() : null);
        json.put("name", fileName);
        json.put("size", fileSize);
        json.put("lastModified", fileLastModified);
        json.put("md5", md5);
        json.put("key", key);
        json.put("url", url);
        // Status is stored by enum name and read back with valueOf.
        json.put("fileStatus", fileStatus.name());
        json.put("processed", processed);
    }

    @Override
    protected void readContent(JSONObject json) throws JSONException {
        String path = json.optString("file", null);
        file = null != path ? new File(path) : null;
        fileName = json.optString("name", null);
        // Missing size, time and processed counts read as 0.
        fileSize = json.optLong("size");
        fileLastModified = json.optLong("lastModified");
        md5 = json.optString("md5", null);
        key = json.optString("key", null);
        url = json.optString("url", null);
        // A missing status reads as None; a name that is not a FileMessageStatus constant makes
        // valueOf throw IllegalArgumentException.
        fileStatus = FileMessageStatus.valueOf(json.optString("fileStatus", FileMessageStatus.None.name()));
        processed = json.optLong("processed");
    }
}
