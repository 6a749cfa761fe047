/*
 * Decides whether an offline-message sync request runs and which syncer handles it. Forced
 * requests always run; others run only when the stored ApiLog entry for their apiKey is more than
 * a minute old or missing. dispatchSync sends TCP requests to MessageSyncManager and all others to
 * OfflineMessageSync, which calls updateApiLog when it finishes.
 */
package cube.message;

import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.ApiLog;
import cube.data.sync.SyncDataModel;
import cube.data.sync.SyncDataType;
import cube.utils.log.LogUtil;

/**
 * 描述
 *  离线消息发现器
 */
public class OfflineSyncManager {
    private static OfflineSyncManager instance = new OfflineSyncManager();
    /**
     * One minute, in milliseconds.
     */
    private static final long expiryMillis = 60000;

    private OfflineSyncManager() {
    }

    public static OfflineSyncManager getInstance() {
        return instance;
    }

    /**
     * Synchronized, so a second request waits while OfflineMessageSync runs inside dispatchSync on
     * this thread.
     */
    public synchronized void syncModel(SyncDataModel syncModel){
        LogUtil.i("同步数据的Model："+syncModel);
        if (syncModel.isSyncOfflineMessage()){
            //强制同步
            if (syncModel.isForceSync){
                dispatchSync(syncModel);
            } else {
                if (isSyncExpired(syncModel.apiKey)){
                    dispatchSync(syncModel);
                }
            }
        }
    }

    private boolean isSyncExpired(String apiKey){
        ApiLog apiLog = RoomDatabaseFactory.getApiLogDao().queryApiLog(apiKey);
        if (apiLog != null){
            long  diff = System.currentTimeMillis() - apiLog.lastResponseTimestamp;
            // Example: a sync logged 30 seconds ago gives diff 30000, not above 60000, so the
            // request is skipped.
            return diff>expiryMillis;
        }
        return true;
    }

    public void updateApiLog(String apiKey){
        ApiLog apiLog = new ApiLog();
        apiLog.apiKey = apiKey;
        apiLog.lastResponseTimestamp = System.currentTimeMillis();
        RoomDatabaseFactory.getApiLogDao().saveOrUpdate(apiLog);
    }

    private void dispatchSync(SyncDataModel syncModel){
        if (syncModel.dataType == SyncDataType.Tcp) {
            MessageSyncManager.getInstance().startSync(null, syncModel.startTime, syncModel.endTime);
        } else {
            OfflineMessageSync.getInstance().syncMessages(syncModel.startTime,syncModel.endTime);
        }
    }
}
