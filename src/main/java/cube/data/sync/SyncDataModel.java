/*
 * Value object for one sync request: an apiKey, a time window, the channel and whether the sync is
 * forced. isSyncOfflineMessage marks offline-message requests by comparing apiKey with
 * OFFLINE_MESSAGE.
 */
package cube.data.sync;

/**
 * 一次同步请求。
 */
public class SyncDataModel {

    public static final String OFFLINE_MESSAGE = "offline_message";

    public String apiKey;
    public long startTime;
    public long endTime;
    public SyncDataType dataType;
    public boolean isForceSync;

    public SyncDataModel(String apiKey, long startTime, long endTime, SyncDataType dataType, boolean isForceSync) {
        this.apiKey = apiKey;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dataType = dataType;
        this.isForceSync = isForceSync;
    }

    public boolean isSyncOfflineMessage() {
        // Calling equals on the constant gives false instead of throwing when apiKey is null.
        return OFFLINE_MESSAGE.equals(apiKey);
    }

    @Override
    public String toString() {
        return "SyncDataModel{apiKey=" + apiKey + ", startTime=" + startTime + ", endTime=" + endTime
                + ", dataType=" + dataType + ", isForceSync=" + isForceSync + "}";
    }
}
