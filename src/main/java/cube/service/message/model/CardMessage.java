/*
 * Card message with title, content, icon and card-content strings, each stored under a key of the
 * same name in the message JSON. The constructor sets only title and content, so icon and
 * cardContent stay null until their setters are called.
 */
package cube.service.message.model;

import cube.service.message.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卡片消息。
 */
public class CardMessage extends MessageEntity {

    private String title;
    private String content;
    private String icon;
    private String cardContent;

    public CardMessage(String receiver, String title, String content) {
        super(MessageType.Card, receiver);
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCardContent() {
        return cardContent;
    }

    public void setCardContent(String cardContent) {
        this.cardContent = cardContent;
    }

    @Override
    protected void writeContent(JSONObject json) throws JSONException {
        // org.json's put removes the key when the value is null, so unset fields are simply left
        // out of the JSON.
        json.put("title", title);
        json.put("content", content);
        json.put("icon", icon);
        json.put("cardContent", cardContent);
    }

    @Override
    protected void readContent(JSONObject json) throws JSONException {
        // An absent key falls back to null, so a field left out by writeContent comes back null
        // after a round trip.
        title = json.optString("title", null);
        content = json.optString("content", null);
        icon = json.optString("icon", null);
        cardContent = json.optString("cardContent", null);
    }
}
