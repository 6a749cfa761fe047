/*
 * Logs every MessageListener event under one tag without acting on it. register adds it to the
 * engine's message service and unregister removes it, so it logs only between those two calls.
 */
package cube.message;

import cube.service.CubeEngine;
import cube.service.common.model.CubeError;
import cube.service.message.MessageListener;
import cube.service.message.model.MessageEntity;
import cube.utils.log.LogUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 消息事件日志监听。
 */
public class MessageLogListener implements MessageListener {

    /**
     * Tag shared by every line this listener logs, so all message events can be filtered together.
     */
    private static final String TAG = "MessageListenerRecord";

    public void register() {
        CubeEngine.getInstance().getMessageService().addListener(this);
    }

    public void unregister() {
        CubeEngine.getInstance().getMessageService().removeListener(this);
    }

    @Override
    public void onMessageSent(MessageEntity message) {
        // Events about a whole message log the entity's string form, while the upload and download
        // progress and completion events log only its serial number.
        LogUtil.i(TAG, "onMessageSent --> message:"+ message);
    }

    @Override
    public void onMessageUploading(MessageEntity message, long sent, long total) {
        // Byte counts are logged as given; for example, 512 of 2048 logs processed:512 total:2048.
        LogUtil.i(TAG, "onMessageUploading --> sn:"+ message.getSerialNumber()+" processed:"+sent+" total:"+total);
    }

    @Override
    public void onMessageUploadCompleted(MessageEntity message) {
        LogUtil.i(TAG, "onMessageUploadCompleted --> sn:"+ message.getSerialNumber());
    }

    @Override
    public void onMessageDownloading(MessageEntity message, long received, long total) {
        LogUtil.i(TAG, "onMessageDownloading --> sn:"+ message.getSerialNumber()+" processed:"+received+" total:"+total);
    }

    @Override
    public void onMessageDownloadCompleted(MessageEntity message) {
        LogUtil.i(TAG, "onMessageDownloadCompleted --> sn:"+ message.getSerialNumber());
    }

    @Override
    public void onMessageRecalled(MessageEntity message) {
        LogUtil.i(TAG, "onMessageRecalled --> message:"+ message);
    }

    @Override
    public void onMessageReceived(MessageEntity message) {
        LogUtil.i(TAG, "onMessageReceived --> message:"+ message);
    }

    @Override
    public void onMessageCanceled(MessageEntity message) {
        LogUtil.i(TAG, "onMessageCanceled --> message:"+ message);
    }

    @Override
    public void onMessagePaused(MessageEntity message) {
        LogUtil.i(TAG, "onMessagePaused --> message:"+ message);
    }

    @Override
    public void onMessageResumed(MessageEntity message) {
        LogUtil.i(TAG, "onMessageResumed --> message:"+ message);
    }

    @Override
    public void onMessageSyncBegin() {
        LogUtil.i(TAG, "onMessageSyncBegin");
    }

    /**
     * Only the event name is logged, not the synced map's contents.
     */
    @Override
    public void onMessagesSyncing(HashMap<String, List<MessageEntity>> messageMap) {
        LogUtil.i(TAG, "onMessagesSyncing");
    }

    @Override
    public void onMessageSyncEnd() {
        LogUtil.i(TAG, "onMessageSyncEnd");
    }

    @Override
    public void onMessageFailed(MessageEntity message, CubeError error) {
        // The error is logged by its string form next to the message.
        LogUtil.i(TAG, "onMessageFailed --> message:"+ message+" error:"+error);
    }
}
