/*
 * Mirrors one message row: the full message is kept as JSON, alongside copies of the fields the
 * queries filter on. The entity constructor fills the columns from a MessageEntity, and
 * getMessageEntity parses the JSON back and reapplies the row's status and receipted columns.
 * RecentSessionDb also uses sessionIdOf, so both tables share the same session key.
 */
package cube.data.model.db;

import cube.data.model.mapper.MessageMapper;
import cube.service.message.MessageStatus;
import cube.service.message.model.MessageEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息表的一行。
 */
public class Message {

    public long sn;
    public String json;
    public int status;
    public boolean receipted;
    public long timestamp;
    public long sendTimestamp;
    public String sessionId;
    public String sender;

    public Message() {
    }

    public Message(MessageEntity entity, int status) {
        this.sn = entity.getSerialNumber();
        // The JSON is the entity's toString output, which getMessageEntity later parses.
        this.json = entity.toString();
        this.status = status;
        this.receipted = entity.isReceipted();
        this.timestamp = entity.getTimestamp();
        this.sendTimestamp = entity.getSendTimestamp();
        this.sessionId = sessionIdOf(entity);
        this.sender = null != entity.getSender() ? entity.getSender().getCubeId() : null;
    }

    /**
     * 会话 ID：群消息为群 ID，否则为对方的 cubeId。
     */
    public static String sessionIdOf(MessageEntity entity) {
        if (entity.isGroupMessage()) {
            return entity.getGroupId();
        }
        if (entity.isSendMessage()) {
            // A sent message with no receiver, or a received one with no sender, gives null.
            return null != entity.getReceiver() ? entity.getReceiver().getCubeId() : null;
        }
        return null != entity.getSender() ? entity.getSender().getCubeId() : null;
    }

    /**
     * 由 JSON 还原消息，状态与回执标记以本行的列为准。
     */
    public MessageEntity getMessageEntity() {
        try {
            MessageEntity entity = MessageMapper.convertToMessageEntity(new JSONObject(json));
            if (null != entity) {
                entity.setStatus(MessageStatus.parse(status));
                entity.setReceipted(receipted);
            }
            return entity;
        } catch (JSONException e) {
            // Unparseable JSON gives null, as does a null result from the mapper.
            return null;
        }
    }

    @Override
    public String toString() {
        return json;
    }
}
