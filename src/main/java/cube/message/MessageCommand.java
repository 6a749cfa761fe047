package cube.message;

import cube.impl.connection.Service;

/**
 * 消息操作相关的指令。
 */
public final class MessageCommand extends Service {

    /**
     * 消息推送指令。
     */
    public final static String PUSH = "push";

    /**
     * 消息推送确认。
     */
    public final static String PUSH_ACK = "push-ack";

    /**
     * 消息推送同步。
     */
    public final static String PUSH_SYNC = "push-sync";

    /**
     * 消息推送通知。
     */
    public final static String PUSH_NOTIFY = "push-notify";

    /**
     * 消息撤回指令。
     */
    public final static String RECALL = "recall";

    /**
     * 消息撤回确认。
     */
    public final static String RECALL_ACK = "recall-ack";

    /**
     * 消息撤回同步。
     */
    public final static String RECALL_SYNC = "recall-sync";

    /**
     * 消息撤回通知。
     */
    public final static String RECALL_NOTIFY = "recall-notify";

    /**
     * 消息删除指令。
     */
    public final static String DELETE = "delete";

    /**
     * 删除指令的确认。
     */
    public final static String DELETE_ACK = "delete-ack";

    /**
     * 消息同步指令。
     */
    public final static String MESSAGE_SYNC = "message-sync";

    /**
     * 消息同步确认。
     */
    public final static String MESSAGE_SYNC_ACK = "message-sync-ack";

    /**
     * 消息拉取。
     */
    public final static String MESSAGE_PULL = "message-pull";

    /**
     * 消息拉取确认。
     */
    public final static String MESSAGE_PULL_ACK = "message-pull-ack";

}
