/*
 * Plain mutable record of a file transfer's ids, name, local path, url, parent id and sn, plus an
 * isUpload flag.
 */
package cube.service.file.model;

/**
 * 一次文件传输的描述。
 */
public class FileInfo {

    public String fileId;
    public String name;
    public String path;
    public String url;
    public String parentId;
    public long sn;
    public boolean isUpload;
}
