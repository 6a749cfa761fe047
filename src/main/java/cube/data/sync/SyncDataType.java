package cube.data.sync;

/**
 * 同步数据的通道：消息连接或 HTTP 接口。
 */
public enum SyncDataType {
    /**
     * toString of SyncDataModel prints these names, so renaming changes log output.
     */
    Tcp,
    Http
}
