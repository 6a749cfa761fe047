/*
 * Hands a file message to an upload or download pipeline.
 */
package cube.message;

import cube.service.message.model.FileMessage;

public interface FileTransferDispatcher {

    boolean dispatchUpload(FileMessage fileMessage);

    boolean dispatchDownload(FileMessage fileMessage);

}
