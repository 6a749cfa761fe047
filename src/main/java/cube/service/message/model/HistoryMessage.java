/*
 * Bundles a list of messages into one message whose JSON holds a "messages" array of each inner
 * message's full toJSON output. Reading rebuilds each array entry through MessageMapper into a new
 * list.
 */
package cube.service.message.model;

import cube.data.model.mapper.MessageMapper;
import cube.service.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转发的历史消息：把一组消息打包发给一个接收者。
 */
public class HistoryMessage extends MessageEntity {

    private List<MessageEntity> messages;

    public HistoryMessage(List<MessageEntity> messages, String receiver, String sender) {
        super(MessageType.History, receiver);
        this.messages = messages;
        // The sender gets only an id; its display name is null and so is left out of the JSON.
        setSender(new Sender(sender, null));
    }

    @Override
    protected void writeContent(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        for (MessageEntity message : messages) {
            array.put(message.toJSON());
        }
        json.put("messages", array);
    }

    @Override
    protected void readContent(JSONObject json) throws JSONException {
        messages = new ArrayList<>();
        JSONArray array = json.optJSONArray("messages");
        // The null check in the loop condition means a missing array yields an empty list.
        for (int i = 0; null != array && i < array.length(); ++i) {
            MessageEntity message = MessageMapper.convertToMessageEntity(array.getJSONObject(i));
            // Entries the mapper returns null for are dropped, so the list can be shorter than the
            // array.
            if (null != message) {
                messages.add(message);
            }
        }
    }
}
