/*
 * Plain text message whose content string is stored under "content".
 */
package cube.service.message.model;

import cube.service.message.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessage extends MessageEntity {

    private String content;

    public TextMessage(String receiver, String content) {
        super(MessageType.Text, receiver);
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    protected void writeContent(JSONObject json) throws JSONException {
        // A null content removes the key.
        json.put("content", content);
    }

    @Override
    protected void readContent(JSONObject json) throws JSONException {
        // A missing key reads back as null rather than an empty string.
        content = json.optString("content", null);
    }
}
