/*
 * Page of pulled messages with current and total page numbers; the messages are kept untyped, and
 * when parsed through GsonUtil their integral numbers come out as Long.
 */
package cube.service.message.model;

import java.util.List;

/**
 * message-pull 应答数据。
 */
public class MessagePullData {

    public List<Object> messages;
    public int pageCurrent;
    public int pageTotal;
}
