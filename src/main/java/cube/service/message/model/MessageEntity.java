/*
 * Base for every message kind: it holds the shared header fields and converts them to and from
 * org.json objects, leaving the type-specific part to writeContent and readContent in subclasses.
 * toJSON writes the base fields and then calls writeContent on the same object; readJSON reads
 * them back, derives the direction by comparing the sender with the stored current user, then
 * calls readContent. The type is fixed by the subclass constructor and is written but not read
 * back.
 */
package cube.service.message.model;

import android.text.TextUtils;

import cube.service.message.MessageDirection;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;
import cube.utils.SpUtil;
import cube.utils.TimeUtils;
import cube.utils.log.LogUtil;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息实体基类。新建的消息取得一个正的、唯一的流水号，时间戳与发送时间戳为当前时间。
 */
public abstract class MessageEntity {

    /**
     * Seeded with the clock when the class loads and bumped atomically in each constructor, so
     * serial numbers stay distinct across threads in one process; if the clock reads 1000 at load,
     * the first two messages get 1001 and 1002.
     */
    private static final AtomicLong lastSerialNumber = new AtomicLong(System.currentTimeMillis());

    private long serialNumber;
    private MessageType type;
    private Sender sender;
    private Receiver receiver;
    private String groupId;
    private long timestamp;
    private long sendTimestamp;
    private MessageStatus status = MessageStatus.None;
    private MessageDirection direction = MessageDirection.None;
    private boolean anonymous;
    private boolean receipted;
    private boolean recalled;
    private long recallTimestamp;

    protected MessageEntity(MessageType type, String receiver) {
        this.serialNumber = lastSerialNumber.incrementAndGet();
        this.type = type;
        // A null receiver stays null and is left out of the JSON.
        this.receiver = null != receiver ? new Receiver(receiver, null) : null;
        this.timestamp = TimeUtils.currentTimeMillis();
        // The send timestamp starts equal to the creation timestamp until set separately.
        this.sendTimestamp = this.timestamp;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    /**
     * Replaces this message's number only; the shared counter is not touched.
     */
    public void resetSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public MessageType getType() {
        return type;
    }

    public Sender getSender() {
        return sender;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public Receiver getReceiver() {
        return receiver;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isGroupMessage() {
        // TextUtils.isEmpty counts both null and an empty string as not a group.
        return !TextUtils.isEmpty(groupId);
    }

    /**
     * 发送者是当前用户。
     */
    public boolean isSendMessage() {
        // Reads the stored user id through SpUtil on each call; with no stored id or no sender id,
        // the result is false.
        return null != sender && null != sender.getCubeId() && sender.getCubeId().equals(SpUtil.getCubeId());
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getSendTimestamp() {
        return sendTimestamp;
    }

    public void setSendTimestamp(long sendTimestamp) {
        this.sendTimestamp = sendTimestamp;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public MessageDirection getDirection() {
        return direction;
    }

    public void setDirection(MessageDirection direction) {
        this.direction = direction;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isReceipted() {
        return receipted;
    }

    public void setReceipted(boolean receipted) {
        this.receipted = receipted;
    }

    public boolean isRecalled() {
        return recalled;
    }

    public void setRecalled(boolean recalled) {
        this.recalled = recalled;
    }

    public long getRecallTimestamp() {
        return recallTimestamp;
    }

    public void setRecallTimestamp(long recallTimestamp) {
        this.recallTimestamp = recallTimestamp;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("sn", serialNumber);
            json.put("type", type.name());
            // org.json's put removes a key whose value is null, so a missing sender, receiver or
            // groupId is omitted rather than written.
            json.put("sender", null != sender ? sender.toJSON() : null);
            json.put("receiver", null != receiver ? receiver.toJSON() : null);
            json.put("groupId", groupId);
            json.put("timestamp", timestamp);
            json.put("sendTimestamp", sendTimestamp);
            // Status is stored as its int code and read back through MessageStatus.parse.
            json.put("status", status.status);
            json.put("anonymous", anonymous);
            json.put("receipted", receipted);
            json.put("recalled", recalled);
            // The key is "recall"; readJSON reads the same key.
            json.put("recall", recallTimestamp);
            // Subclass fields go into the same object after the base fields, so a subclass key
            // with a base name would overwrite it.
            writeContent(json);
        } catch (JSONException e) {
            LogUtil.e("MessageEntity", e.getMessage());
        }
        return json;
    }

    /**
     * 读取 toJSON() 写出的字段；方向由发送者是否为当前用户得出。
     */
    public void readJSON(JSONObject json) throws JSONException {
        // getLong throws JSONException when "sn" is missing, and since it runs first, no field has
        // changed at that point.
        serialNumber = json.getLong("sn");
        JSONObject senderJson = json.optJSONObject("sender");
        sender = null != senderJson ? new Sender(senderJson.optString("cubeId", null), senderJson.optString("displayName", null)) : null;
        JSONObject receiverJson = json.optJSONObject("receiver");
        receiver = null != receiverJson ? new Receiver(receiverJson.optString("cubeId", null), receiverJson.optString("displayName", null)) : null;
        groupId = json.optString("groupId", null);
        timestamp = json.optLong("timestamp");
        // A missing send timestamp falls back to the timestamp just read.
        sendTimestamp = json.optLong("sendTimestamp", timestamp);
        // A missing status reads as 0, which parses to None.
        status = MessageStatus.parse(json.optInt("status"));
        anonymous = json.optBoolean("anonymous");
        receipted = json.optBoolean("receipted");
        recalled = json.optBoolean("recalled");
        recallTimestamp = json.optLong("recall");
        // Must run after the sender is set; a message with no sender counts as Received.
        direction = isSendMessage() ? MessageDirection.Sent : MessageDirection.Received;
        readContent(json);
    }

    protected abstract void writeContent(JSONObject json) throws JSONException;

    protected abstract void readContent(JSONObject json) throws JSONException;

    @Override
    public String toString() {
        // Builds the full JSON on every call.
        return toJSON().toString();
    }
}
