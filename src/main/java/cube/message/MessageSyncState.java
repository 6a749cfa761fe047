package cube.message;

/**
 * Sync states reported through SyncStateListener.
 */
public enum MessageSyncState {

    /**
     * Normal.
     */
    NORMAL,

    /**
     * Start message sync.
     */
    START,

    /**
     * Ready to sync.
     */
    READY,

    /**
     * 正在拉取数据
     */
    PULLING,

    /**
     * 停止同步。
     */
    STOP
}
