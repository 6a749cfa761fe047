/*
 * Read receipt carrying only the base message fields; both content hooks add and read nothing.
 */
package cube.service.message.model;

import cube.service.message.MessageType;

import org.json.JSONObject;

/**
 * 已读回执消息。
 */
public class ReceiptMessage extends MessageEntity {

    public ReceiptMessage(String receiver) {
        super(MessageType.Receipt, receiver);
    }

    @Override
    protected void writeContent(JSONObject json) {
    }

    @Override
    protected void readContent(JSONObject json) {
    }
}
