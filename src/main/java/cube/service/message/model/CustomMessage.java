/*
 * User-defined message holding a string-to-string header map, a body and an integer expiry,
 * written as a nested "header" object plus "body" and "expires" keys.
 */
package cube.service.message.model;

import cube.service.message.MessageType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义消息：头部键值、消息体与有效期。
 */
public class CustomMessage extends MessageEntity {

    private Map<String, String> header = new HashMap<>();
    private String body;
    private int expires;

    public CustomMessage(String receiver, String body) {
        super(MessageType.Custom, receiver);
        this.body = body;
    }

    public void setHeader(String key, String value) {
        header.put(key, value);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    @Override
    protected void writeContent(JSONObject json) throws JSONException {
        // The map is wrapped in a new JSONObject; an empty map is written as an empty object.
        json.put("header", new JSONObject(header));
        json.put("body", body);
        json.put("expires", expires);
    }

    @Override
    protected void readContent(JSONObject json) throws JSONException {
        // Cleared first so reading replaces earlier entries instead of merging with them.
        header.clear();
        JSONObject headerJson = json.optJSONObject("header");
        // When "header" is absent, an empty iterator is used, so the loop never touches the null
        // headerJson and the header map stays empty.
        Iterator<String> it = null != headerJson ? headerJson.keys() : new HashMap<String, String>().keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            header.put(key, headerJson.getString(key));
        }
        body = json.optString("body", null);
        // A missing expiry reads as 0.
        expires = json.optInt("expires");
    }
}
