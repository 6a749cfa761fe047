/*
 * Read and written by FileDao; the fields match the file_info columns.
 */
package cube.data.model.db;

/**
 * 未完成的文件传输记录。
 */
public class FileInfoDb {

    public String fileId;
    public String name;
    public String path;
    public String url;
    public String parentId;
    public long sn;
    public boolean isUpload;
}
