/*
 * Callback contract for file operations: copy and move report the new and source FileInfo, add and
 * delete report a list plus one FileInfo, and transfer callbacks report progress, pause, resume,
 * completion, cancellation or failure. Each progress, pause and resume callback passes bytes
 * processed so far and the total length.
 */
package cube.service.file;

import cube.service.common.model.CubeError;
import cube.service.file.model.FileInfo;

import java.util.List;

/**
 * 文件管理事件监听器。
 */
public interface FileManagerListener {

    void onFileCopied(FileInfo fileInfo, FileInfo srcFileInfo);

    void onFilesAdded(List<FileInfo> fileInfoList, FileInfo fileInfo);

    void onFileMoved(FileInfo fileInfo, FileInfo srcFileInfo);

    void onFilesDeleted(List<FileInfo> fileInfoList, FileInfo fileInfo);

    void onFileUploading(FileInfo fileInfo, long uploadedLength, long total);

    void onFilePaused(FileInfo fileInfo, long processedLength, long total);

    void onFileResumed(FileInfo fileInfo, long processedLength, long total);

    void onFileUploadCompleted(FileInfo fileInfo);

    void onFileDownloading(FileInfo fileInfo, long downloadedLength, long total);

    void onFileDownloadCompleted(FileInfo fileInfo);

    void onFileCanceled(FileInfo fileInfo);

    void onFileFailed(FileInfo fileInfo, CubeError error);
}
