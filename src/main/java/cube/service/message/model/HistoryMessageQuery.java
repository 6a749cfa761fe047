/*
 * Result holder that keeps the given message list as passed.
 */
package cube.service.message.model;

import java.util.List;

/**
 * 历史消息查询结果。
 */
public class HistoryMessageQuery {

    public List<MessageEntity> messages;

    public HistoryMessageQuery(List<MessageEntity> messages) {
        this.messages = messages;
    }
}
