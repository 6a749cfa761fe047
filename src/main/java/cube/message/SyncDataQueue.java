/*
 * Runs sync requests one at a time on a single background HandlerThread. submitSync wraps its
 * arguments in a SyncDataModel and posts it, and SyncHandler passes each model to
 * OfflineSyncManager.syncModel in arrival order, off the caller's thread.
 */
package cube.message;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.RequiresApi;

import cube.data.sync.SyncDataModel;
import cube.data.sync.SyncDataType;

public class SyncDataQueue {

    private volatile Looper looper;
    private volatile SyncHandler handler;
    private static SyncDataQueue instance = new SyncDataQueue();

    private SyncDataQueue() {
        // The thread starts when the static instance is created and runs at background priority.
        HandlerThread thread = new HandlerThread("SyncDataThread",Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new SyncHandler(looper);
    }

    public static SyncDataQueue getInstance() {
        return instance;
    }

    final class SyncHandler extends Handler {

        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only SyncDataModel objects are posted, by sendSyncMessage, so the cast holds for
            // this queue.
            SyncDataModel model = (SyncDataModel) msg.obj;
            OfflineSyncManager.getInstance().syncModel(model);
        }
    }

    private void sendSyncMessage(SyncDataModel msg) {
        Message message = handler.obtainMessage();
        message.obj = msg;
        handler.sendMessage(message);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void quitThread() {
        // 停止
        looper.quitSafely();
    }

    public void submitSync(String apiKey, long startTime, long endTime , SyncDataType dataType,boolean isForceSync){
        sendSyncMessage(new SyncDataModel(apiKey, startTime, endTime, dataType,isForceSync));
    }

}
