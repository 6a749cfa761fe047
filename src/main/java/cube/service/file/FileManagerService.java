/*
 * Contract for running FileInfo uploads and downloads with pause, resume and cancel, and for
 * registering FileManagerListener callbacks. Upload, upload pause and upload resume take a parent
 * id, while cancelling an upload and every download call take only the FileInfo.
 */
package cube.service.file;

import cube.service.file.model.FileInfo;

/**
 * 文件传输服务。
 */
public interface FileManagerService {

    void addFileManagerListener(FileManagerListener listener);

    void upload(FileInfo fileInfo, String parentId);

    void download(FileInfo fileInfo);

    void pauseUpload(FileInfo fileInfo, String parentId);

    void resumeUpload(FileInfo fileInfo, String parentId);

    void cancelUpload(FileInfo fileInfo);

    void pauseDownload(FileInfo fileInfo);

    void resumeDownload(FileInfo fileInfo);

    void cancelDownload(FileInfo fileInfo);
}
