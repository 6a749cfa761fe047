/*
 * Contract for the message engine: listener registration, sending, resending by id, forwarding by
 * serial numbers to a list of user ids, recall, transfer pause, resume and cancel by serial
 * number, offline sync, deletion, parsing from JSON text, send queues for plain and file messages,
 * tracking in-flight sends, and saving.
 */
package cube.service.message;

import cube.service.message.model.FileMessage;
import cube.service.message.model.MessageEntity;

import java.util.List;

/**
 * 消息服务。
 */
public interface MessageService {

    void stop();

    void addListener(MessageListener listener);

    void removeListener(MessageListener listener);

    void resendAsync(long messageId);

    void sendMessage(MessageEntity message);

    void forwardAsync(List<String> cubeIdList, List<Long> snList);

    void recallMessage(long sn);

    void pauseTransfer(long sn);

    void resumeTransfer(long sn);

    void syncOfflineMessages();

    void cancelTransfer(long sn);

    void deleteMessage(long sn);

    MessageEntity parseMessage(String json);

    void enqueueSend(MessageEntity message);

    void enqueueFileSend(FileMessage fileMessage);

    void trackSendingMessage(long serialNumber, MessageEntity message);

    boolean saveMessage(MessageEntity entity);
}
