/*
 * Turns a JSON message object into the matching MessageEntity subclass, and turns a response state
 * object into a ResponseState through Gson. The conversion picks an empty entity from the "type"
 * field and then lets that entity fill itself through readJSON, so all field parsing lives in the
 * entity classes. Parse failures are logged and returned as null rather than thrown, so callers
 * must check the result.
 */
package cube.data.model.mapper;

import cube.data.model.common.ResponseState;
import cube.service.message.MessageType;
import cube.service.message.model.CardMessage;
import cube.service.message.model.CustomMessage;
import cube.service.message.model.FileMessage;
import cube.service.message.model.HistoryMessage;
import cube.service.message.model.ImageMessage;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.ReceiptMessage;
import cube.service.message.model.TextMessage;
import cube.service.message.model.VideoClipMessage;
import cube.utils.GsonUtil;
import cube.utils.log.LogUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 由 JSON 创建消息实体。
 */
public class MessageMapper {

    /**
     * 按 "type" 选择消息类；类型未知或数据有误时返回 null。
     */
    public static MessageEntity convertToMessageEntity(JSONObject json) {
        if (null == json) {
            return null;
        }
        try {
            // getString throws JSONException when "type" is missing, and valueOf throws
            // IllegalArgumentException for a name that matches no MessageType constant exactly;
            // the catch below turns both into null.
            MessageType type = MessageType.valueOf(json.getString("type"));
            MessageEntity entity;
            switch (type) {
            case Text:
                entity = new TextMessage(null, null);
                break;
            case Custom:
                entity = new CustomMessage(null, null);
                break;
            case Card:
                entity = new CardMessage(null, null, null);
                break;
            case Image:
                entity = new ImageMessage(null, null);
                break;
            case VideoClip:
                entity = new VideoClipMessage(null, null);
                break;
            case History:
                entity = new HistoryMessage(new ArrayList<MessageEntity>(), null, null);
                break;
            case Receipt:
                entity = new ReceiptMessage(null);
                break;
            // Every remaining MessageType constant lands here and becomes a FileMessage that
            // carries the type itself.
            default:
                entity = new FileMessage(type, null, null);
                break;
            }
            // The null placeholders given to the constructors are filled from the JSON here; if
            // readJSON throws one of the caught exceptions, the caller gets null and never a
            // half-filled entity.
            entity.readJSON(json);
            return entity;
        } catch (JSONException | IllegalArgumentException e) {
            LogUtil.w("convertToMessageEntity: " + e.getMessage());
            return null;
        }
    }

    /**
     * Converts the server's state object into a ResponseState bean via GsonUtil.
     */
    public static ResponseState getResponseState(JSONObject state) {
        return GsonUtil.toBean(state, ResponseState.class);
    }
}
