/*
 * Bridges file messages to the engine's file manager service. Upload and download turn a
 * FileMessage into a FileInfo keyed by the message serial number, remember the message in a
 * per-direction map, and start the transfer. As the registered FileManagerListener, this class
 * receives transfer events, finds the message by serial number and relays progress, pause, resume,
 * cancel and failure to the message service's listeners. A completed upload goes to the message
 * service for sending, and a completed download records the local file and saves the message.
 * Pause, resume and cancel first reload the stored FileInfo from the database.
 */
package cube.message;

import android.util.LongSparseArray;

import cube.data.db.RoomDatabaseFactory;
import cube.data.model.mapper.FileMapper;
import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.file.FileManagerListener;
import cube.service.file.model.FileInfo;
import cube.service.message.FileMessageStatus;
import cube.service.message.MessageListener;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;
import cube.service.message.model.FileMessage;
import cube.service.message.model.ImageMessage;
import cube.service.message.model.VideoClipMessage;
import cube.utils.EmptyUtil;
import cube.utils.SpUtil;
import cube.utils.ThreadUtil;
import cube.utils.UIHandler;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * 文件传输管理。
 */
public class FileTransferManager implements FileManagerListener {

    /**
     * Default storage address, used when the config names no HTTP server and until applyLicense
     * replaces it with the licensed storage host over HTTPS.
     */
    private String serverUrl = "http://203.0.113.1:6011";

    /**
     * Messages keyed by serial number, filled when a transfer starts and read back by the
     * callbacks; a FileInfo's isUpload flag picks which of the two maps is consulted.
     */
    private LongSparseArray<FileMessage> uploadMessages;
    private LongSparseArray<FileMessage> downloadMessages;
    /**
     * The FileInfo built for each transfer, keyed by the same serial number.
     */
    private LongSparseArray<FileInfo> fileInfos;

    /**
     * The instance is created on the first getInstance call; because the constructor reads the
     * engine config and file manager service, both must be available by then.
     */
    static class Holder {
        private static FileTransferManager instance = new FileTransferManager();
    }

    public static FileTransferManager getInstance() {
        return FileTransferManager.Holder.instance;
    }

    private FileTransferManager() {
        this.uploadMessages = new LongSparseArray<>();
        this.downloadMessages = new LongSparseArray<>();
        this.fileInfos = new LongSparseArray<>();
        // A non-empty configured HTTP server replaces the default address; a null or empty one
        // keeps it.
        String httpServer = CubeEngine.getInstance().getCubeConfig().getHttpServer();
        if (null != httpServer && !httpServer.isEmpty()) {
            this.serverUrl = httpServer;
        }
        // Once registered, every file event from the service reaches this object, including
        // transfers not started here; the callbacks drop those when the map lookup misses.
        CubeEngine.getInstance().getFileManagerService().addFileManagerListener(this);
    }

    public void applyLicense(CubeLicense license) {
        // Affects only uploads started afterwards, because upload reads serverUrl when it builds
        // each FileInfo.
        this.serverUrl = "https://" + license.getStorageServer().getHost();
    }

    /**
     * The engine's message service must be a MessageServiceImpl, otherwise the cast throws
     * ClassCastException.
     */
    private void forwardMessage(FileMessage message) {
        ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).enqueueFileSend(message);
    }

    public void upload(FileMessage fileMessage) {
        File file = fileMessage.getFile();

        FileInfo fileInfo = new FileInfo();
        // The serial number doubles as fileId, and pause, resume and cancel later query the
        // database by this same string; for example, serial 1024 gives fileId "1024".
        fileInfo.fileId = String.valueOf(fileMessage.getSerialNumber());
        fileInfo.name = file.getName();
        fileInfo.path = file.getPath();
        fileInfo.sn = fileMessage.getSerialNumber();
        // The upload endpoint is taken from serverUrl as it stands at call time.
        fileInfo.url = this.serverUrl + "/v3/file/upload";
        fileInfo.isUpload = true;

        // Both maps are filled before the transfer starts, so callbacks for this serial number can
        // find the message; a repeated serial number replaces the earlier entry.
        uploadMessages.put(fileInfo.sn, fileMessage);
        fileInfos.put(fileInfo.sn, fileInfo);

        // parentId is not assigned in this method, so the service receives the FileInfo's default
        // value.
        CubeEngine.getInstance().getFileManagerService().upload(fileInfo, fileInfo.parentId);
    }

    public void download(FileMessage fileMessage) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.fileId = String.valueOf(fileMessage.getSerialNumber());
        fileInfo.name = fileMessage.getFileName();
        // By default the download goes to the file resource directory; the thumb branches below
        // change both the URL and the directory.
        fileInfo.path = SpUtil.getFileResourcePath();
        fileInfo.url = fileMessage.getUrl();
        fileInfo.sn = fileMessage.getSerialNumber();
        fileInfo.isUpload = false;

        // Image and video clip messages flagged as thumb fetch the thumbnail URL into the
        // thumbnail directory; every other case takes the message's full URL.
        if (fileMessage instanceof ImageMessage) {
            ImageMessage imageMessage = (ImageMessage) fileMessage;
            if (imageMessage.isThumb()) {
                fileInfo.url = imageMessage.getThumbUrl();
                fileInfo.path = SpUtil.getThumbResourcePath();
            }
        } else if (fileMessage instanceof VideoClipMessage) {
            VideoClipMessage videoClipMessage = (VideoClipMessage) fileMessage;
            if (videoClipMessage.isThumb()) {
                fileInfo.url = videoClipMessage.getThumbUrl();
                fileInfo.path = SpUtil.getThumbResourcePath();
            }
        }

        // Same bookkeeping as upload, but in the download map, so onFileDownloadCompleted can find
        // the message.
        downloadMessages.put(fileInfo.sn, fileMessage);
        fileInfos.put(fileInfo.sn, fileInfo);

        CubeEngine.getInstance().getFileManagerService().download(fileInfo);
    }

    public void pauseUpload(FileMessage fileMessage) {
        // Looks up the stored FileInfo by serial-number string and pauses the first match using
        // its stored parentId; if no record is found, nothing happens. The callback runs on the UI
        // thread after the database query.
        queryFileInfos(Collections.singletonList(String.valueOf(fileMessage.getSerialNumber())), new CubeCallback<List<FileInfo>>() {
            @Override
            public void onSucceed(List<FileInfo> fileInfos) {
                if (EmptyUtil.isNotEmpty(fileInfos)) {
                    CubeEngine.getInstance().getFileManagerService().pauseUpload(fileInfos.get(0), fileInfos.get(0).parentId);
                }
            }
            @Override
            public void onFailed(CubeError error) {
            }
        });
    }

    public void resumeUpload(FileMessage fileMessage) {
        // When no record is found, the re-upload calls upload directly, so it bypasses
        // FileQueueDispatcher's queue and concurrency limit.
        queryFileInfos(Collections.singletonList(String.valueOf(fileMessage.getSerialNumber())), new CubeCallback<List<FileInfo>>() {
            @Override
            public void onSucceed(List<FileInfo> fileInfos) {
                if (EmptyUtil.isNotEmpty(fileInfos)) {
                    CubeEngine.getInstance().getFileManagerService().resumeUpload(fileInfos.get(0), fileInfos.get(0).parentId);
                } else {
                    // 重新上传
                    upload(fileMessage);
                }
            }
            @Override
            public void onFailed(CubeError error) {
            }
        });
    }

    public void cancelUpload(FileMessage fileMessage) {
        // Cancel acts on the first stored record and passes no parentId.
        queryFileInfos(Collections.singletonList(String.valueOf(fileMessage.getSerialNumber())), new CubeCallback<List<FileInfo>>() {
            @Override
            public void onSucceed(List<FileInfo> fileInfos) {
                if (EmptyUtil.isNotEmpty(fileInfos)) {
                    CubeEngine.getInstance().getFileManagerService().cancelUpload(fileInfos.get(0));
                }
            }
            @Override
            public void onFailed(CubeError error) {
            }
        });
    }

    public void pauseDownload(FileMessage fileMessage) {
        // The download pause, resume and cancel use the same lookup as the upload controls and do
        // nothing when no record is found, with no re-download fallback.
        queryFileInfos(Collections.singletonList(String.valueOf(fileMessage.getSerialNumber())), new CubeCallback<List<FileInfo>>() {
            @Override
            public void onSucceed(List<FileInfo> fileInfos) {
                if (EmptyUtil.isNotEmpty(fileInfos)) {
                    CubeEngine.getInstance().getFileManagerService().pauseDownload(fileInfos.get(0));
                }
            }
            @Override
            public void onFailed(CubeError error) {
            }
        });
    }

    public void resumeDownload(FileMessage fileMessage) {
        queryFileInfos(Collections.singletonList(String.valueOf(fileMessage.getSerialNumber())), new CubeCallback<List<FileInfo>>() {
            @Override
            public void onSucceed(List<FileInfo> fileInfos) {
                if (EmptyUtil.isNotEmpty(fileInfos)) {
                    CubeEngine.getInstance().getFileManagerService().resumeDownload(fileInfos.get(0));
                }
            }
            @Override
            public void onFailed(CubeError error) {
            }
        });
    }

    public void cancelDownload(FileMessage fileMessage) {
        queryFileInfos(Collections.singletonList(String.valueOf(fileMessage.getSerialNumber())), new CubeCallback<List<FileInfo>>() {
            @Override
            public void onSucceed(List<FileInfo> fileInfos) {
                if (EmptyUtil.isNotEmpty(fileInfos)) {
                    CubeEngine.getInstance().getFileManagerService().cancelDownload(fileInfos.get(0));
                }
            }
            @Override
            public void onFailed(CubeError error) {
            }
        });
    }

    /**
     * These four directory events do nothing for message transfers.
     */
    @Override
    public void onFileCopied(FileInfo fileInfo, FileInfo srcFileInfo) {

    }

    @Override
    public void onFilesAdded(List<FileInfo> fileInfoList, FileInfo fileInfo) {

    }

    @Override
    public void onFileMoved(FileInfo fileInfo, FileInfo srcFileInfo) {

    }

    @Override
    public void onFilesDeleted(List<FileInfo> fileInfoList, FileInfo fileInfo) {

    }

    @Override
    public void onFileUploading(FileInfo fileInfo, long uploadedLength, long total) {
        // Events for files not started through upload are ignored.
        if (fileInfo != null && uploadMessages.get(fileInfo.sn) != null) {
            // Each listener gets the message and the raw byte counts exactly as reported.
            List<MessageListener> listeners = ((MessageServiceImpl)CubeEngine.getInstance().getMessageService()).getListeners();
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onMessageUploading(uploadMessages.get(fileInfo.sn), uploadedLength, total);
            }
        }
    }

    @Override
    public void onFilePaused(FileInfo fileInfo, long uploadedLength, long total) {
        if (fileInfo != null) {
            // isUpload, set when the FileInfo was built, decides which map holds the message; a
            // miss means the transfer did not start here, and the event is dropped.
            FileMessage fileMessage = fileInfo.isUpload ? uploadMessages.get(fileInfo.sn) : downloadMessages.get(fileInfo.sn);
            if (fileMessage != null) {
                List<MessageListener> listeners = ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).getListeners();
                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onMessagePaused(fileMessage);
                }
            }
        }
    }

    @Override
    public void onFileResumed(FileInfo fileInfo, long uploadedLength, long total) {
        if (fileInfo != null) {
            FileMessage fileMessage = fileInfo.isUpload ? uploadMessages.get(fileInfo.sn) : downloadMessages.get(fileInfo.sn);
            if (fileMessage != null) {
                List<MessageListener> listeners = ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).getListeners();
                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onMessageResumed(fileMessage);
                }
            }
        }
    }

    @Override
    public void onFileUploadCompleted(FileInfo fileInfo) {
        if (fileInfo != null && uploadMessages.get(fileInfo.sn) != null) {
            FileMessage fileMessage = uploadMessages.get(fileInfo.sn);
            // The URL reported by the service becomes the message's file URL; image and video
            // thumbnail URLs are made from it by appending a processing query, and other types get
            // no thumbnail URL before forwarding.
            fileMessage.setUrl(fileInfo.url);

            String thumbUrl = null;
            // 生成缩略图
            if (fileMessage.getType() == MessageType.Image) {
                thumbUrl = fileInfo.url + "?imageView2/0/w/200/h/100";
                ((ImageMessage)fileMessage).setThumbUrl(thumbUrl);
            }
            else if (fileMessage.getType() == MessageType.VideoClip) {
                thumbUrl = fileInfo.url + "?vFrame/jpg/offset/0.01";
                ((VideoClipMessage)fileMessage).setThumbUrl(thumbUrl);
            }

            // 转发消息
            forwardMessage(fileMessage);
        }
    }

    @Override
    public void onFileDownloading(FileInfo fileInfo, long downloadedLength, long total) {
        if (fileInfo != null && downloadMessages.get(fileInfo.sn) != null) {
            List<MessageListener> listeners = ((MessageServiceImpl)CubeEngine.getInstance().getMessageService()).getListeners();
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onMessageDownloading(downloadMessages.get(fileInfo.sn), downloadedLength, total);
            }
        }
    }

    @Override
    public void onFileDownloadCompleted(FileInfo fileInfo) {
        if (fileInfo != null && downloadMessages.get(fileInfo.sn) != null) {
            FileMessage fileMessage = downloadMessages.get(fileInfo.sn);
            // For a thumb download the thumb flag is cleared, so the next download call fetches
            // the full file.
            fileMessage.setFileStatus(FileMessageStatus.Succeed);

            // 设置 fileMessage 的本地文件路径
            File file = new File(fileInfo.path);
            // The local file goes into the thumb field when the thumb flag was set and into the
            // main file field otherwise; plain file messages always use the main field.
            if (fileMessage instanceof ImageMessage) {
                ImageMessage imageMessage = (ImageMessage)fileMessage;
                if (imageMessage.isThumb()) {
                    imageMessage.setThumb(false);
                    imageMessage.setThumbFile(file);
                } else {
                    imageMessage.setFile(file);
                }
            }
            else if (fileMessage instanceof VideoClipMessage) {
                VideoClipMessage videoClipMessage = (VideoClipMessage)fileMessage;
                if (videoClipMessage.isThumb()) {
                    videoClipMessage.setThumb(false);
                    videoClipMessage.setThumbFile(file);
                } else {
                    videoClipMessage.setFile(file);
                }
            }
            else {
                fileMessage.setFile(file);
            }
            // The file name is replaced by the last element of fileInfo.path, and the receipted
            // flag is set before the save so the stored row includes both.
            fileMessage.setFileName(file.getName());
            fileMessage.setReceipted(true);

            // 更新数据库
            CubeEngine.getInstance().getMessageService().saveMessage(fileMessage);

            // 回调
            List<MessageListener> listeners = ((MessageServiceImpl)CubeEngine.getInstance().getMessageService()).getListeners();
            // Listeners are notified only after the message has been saved.
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).onMessageDownloadCompleted(fileMessage);
            }
        }
    }

    @Override
    public void onFileCanceled(FileInfo fileInfo) {
        if (fileInfo != null) {
            FileMessage fileMessage = fileInfo.isUpload ? uploadMessages.get(fileInfo.sn) : downloadMessages.get(fileInfo.sn);
            if (fileMessage != null) {
                List<MessageListener> listeners = ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).getListeners();
                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onMessageCanceled(fileMessage);
                }
            }
        }
    }

    @Override
    public void onFileFailed(FileInfo fileInfo, CubeError error) {
        if (fileInfo != null) {
            FileMessage fileMessage = fileInfo.isUpload ? uploadMessages.get(fileInfo.sn) : downloadMessages.get(fileInfo.sn);
            if (fileMessage != null) {
                // On failure the file status becomes Failed and the message status goes back to
                // Sending or Receiving, depending on direction.
                fileMessage.setFileStatus(FileMessageStatus.Failed);
                fileMessage.setStatus(fileInfo.isUpload ? MessageStatus.Sending : MessageStatus.Receiving);

                List<MessageListener> listeners = ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).getListeners();

                ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).removeSendingMessage(fileMessage.getSerialNumber());

                // The message has already been removed from the service's sending set by serial
                // number; it is saved here before listeners receive the service's error.
                CubeEngine.getInstance().getMessageService().saveMessage(fileMessage);

                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onMessageFailed(fileMessage, error);
                }
            }
        }
    }

    /**
     * Runs the Room query on a ThreadUtil thread and delivers the mapped list on the UI thread
     * through UIHandler. onFailed is never called from here, and when EmptyUtil reports the id
     * list empty, the callback is not invoked at all.
     */
    public void queryFileInfos(List<String> ids, CubeCallback<List<FileInfo>> callback) {
        if (EmptyUtil.isNotEmpty(ids)) {
            ThreadUtil.request(new Runnable() {
                @Override
                public void run() {
                    // The ids are the serial-number strings that upload and download store as
                    // fileId.
                    List<FileInfo> fileInfos = FileMapper.changeTo(RoomDatabaseFactory.getFileDao().queryFileById(ids));
                    UIHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucceed(fileInfos);
                        }
                    });
                }
            });
        }
    }
}
