/*
 * Callback contract for the message lifecycle: sent, upload and download progress as counts
 * against a total, completion, recall, receipt, cancel, pause, resume and failure with a
 * CubeError. Offline sync is reported as a begin call, batches keyed by string to message lists,
 * then an end call.
 */
package cube.service.message;

import cube.service.common.model.CubeError;
import cube.service.message.model.MessageEntity;

import java.util.HashMap;
import java.util.List;

/**
 * 消息事件监听器。
 */
public interface MessageListener {

    void onMessageSent(MessageEntity message);

    void onMessageUploading(MessageEntity message, long sent, long total);

    void onMessageUploadCompleted(MessageEntity message);

    void onMessageDownloading(MessageEntity message, long received, long total);

    void onMessageDownloadCompleted(MessageEntity message);

    void onMessageRecalled(MessageEntity message);

    void onMessageReceived(MessageEntity message);

    void onMessageCanceled(MessageEntity message);

    void onMessagePaused(MessageEntity message);

    void onMessageResumed(MessageEntity message);

    void onMessageSyncBegin();

    void onMessagesSyncing(HashMap<String, List<MessageEntity>> messageMap);

    void onMessageSyncEnd();

    void onMessageFailed(MessageEntity message, CubeError error);
}
