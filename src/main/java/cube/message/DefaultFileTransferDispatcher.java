/*
 * Hands both upload and download to the shared FileQueueDispatcher singleton, so every instance
 * feeds the same queues and concurrency limit and returns its result unchanged.
 */
package cube.message;

import cube.service.message.model.FileMessage;

public class DefaultFileTransferDispatcher implements FileTransferDispatcher {

    public DefaultFileTransferDispatcher() {
    }

    @Override
    public boolean dispatchUpload(FileMessage fileMessage) {
        return FileQueueDispatcher.getInstance().dispatchUpload(fileMessage);
    }

    @Override
    public boolean dispatchDownload(FileMessage fileMessage) {
        return FileQueueDispatcher.getInstance().dispatchDownload(fileMessage);
    }
}
