/*
 * Queues file messages for upload and download and starts them through FileTransferManager, with a
 * cap on concurrent start calls in each direction. A dispatch call enqueues the message and, if no
 * runner is active for that direction, starts one on a ThreadUtil thread. The runner keeps polling
 * its queue and submits each message as a separate task while the counter is below maxConcurrent.
 * When the queue is empty it clears its flag and checks again for late arrivals. Pause, resume and
 * cancel go straight to FileTransferManager, outside the queues and counters.
 */
package cube.message;

import cube.service.message.FileMessageStatus;
import cube.service.message.model.FileMessage;
import cube.utils.ThreadUtil;
import cube.utils.log.LogUtil;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class FileQueueDispatcher implements FileTransferDispatcher {

    /**
     * Per-direction cap on tasks counted as in flight; while the counter sits at this value the
     * runner polls nothing and keeps looping until a task lowers it.
     */
    private int maxConcurrent = 6;
    /**
     * True while a runner owns that direction's queue; volatile so the unlocked first check in
     * dispatch sees the value a runner writes when it finishes.
     */
    private volatile boolean uploading;
    private volatile boolean downloading;
    /**
     * Raised by the runner thread and lowered by each transfer task on another thread, hence
     * atomic.
     */
    private final AtomicInteger uploadCount = new AtomicInteger();
    private final AtomicInteger downloadCount = new AtomicInteger();
    private ConcurrentLinkedQueue<FileMessage> uploadQueue;
    private ConcurrentLinkedQueue<FileMessage> downloadQueue;

    private FileQueueDispatcher() {
        this.uploadQueue = new ConcurrentLinkedQueue<>();
        this.downloadQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Holder idiom: one shared instance, created on the first call.
     */
    public static FileQueueDispatcher getInstance() {
        return FileQueueDispatcher.InstanceHolder.instance;
    }

    @Override
    public boolean dispatchUpload(FileMessage fileMessage) {
        LogUtil.i("dispatchUploadFile");
        // The message is queued before the flag is read, so either an active runner's loop or its
        // final re-check will find it.
        uploadQueue.offer(fileMessage);
        if (!uploading) {
            // Double-checked start under the dispatcher's own monitor, the same one a finishing
            // runner takes, so a dispatch and a finishing runner cannot both start a new runner.
            synchronized (this) {
                if (!uploading) {
                    uploading = true;
                    ThreadUtil.request(new UploadTaskRunner());
                    LogUtil.i("startUploadTask");
                }
            }
        }
        // Always returns true; queuing is never refused.
        return true;
    }

    @Override
    public boolean dispatchDownload(FileMessage fileMessage) {
        LogUtil.i("dispatchDownloadFile");
        downloadQueue.offer(fileMessage);
        if (!downloading) {
            synchronized (this) {
                if (!downloading) {
                    downloading = true;
                    ThreadUtil.request(new DownloadTaskRunner());
                    LogUtil.i("startDownloadTask");
                }
            }
        }
        return true;
    }

    /**
     * These controls act only on transfers already handed to FileTransferManager; a message still
     * waiting in a queue stays there.
     */
    public void pauseUpload(FileMessage message) {
        FileTransferManager.getInstance().pauseUpload(message);
    }

    public void resumeUpload(FileMessage message) {
        FileTransferManager.getInstance().resumeUpload(message);
    }

    public void cancelUpload(FileMessage message) {
        FileTransferManager.getInstance().cancelUpload(message);
    }

    public void pauseDownload(FileMessage message) {
        FileTransferManager.getInstance().pauseDownload(message);
    }

    public void resumeDownload(FileMessage message) {
        FileTransferManager.getInstance().resumeDownload(message);
    }

    public void cancelDownload(FileMessage message) {
        FileTransferManager.getInstance().cancelDownload(message);
    }

    static class InstanceHolder {
        private static FileQueueDispatcher instance = new FileQueueDispatcher();
    }

    class UploadTaskRunner implements Runnable {

        @Override
        public void run() {
            uploading = true;
            while (!uploadQueue.isEmpty()) {
                synchronized (this) {
                    // At the limit nothing is polled and the loop repeats until a task decrements
                    // the counter.
                    if (uploadCount.get() < maxConcurrent) {
                        FileMessage message = uploadQueue.poll();
                        // The logged count is the value before this message is added.
                        LogUtil.i("uploadCount:" + uploadCount + " sn:" + message.getSerialNumber());
                        ThreadUtil.request(new Runnable() {
                            @Override
                            public void run() {
                                // The status becomes Uploading on the task thread, just before the
                                // start call.
                                message.setFileStatus(FileMessageStatus.Uploading);
                                FileTransferManager.getInstance().upload(message);
                                // The count drops once upload returns, which only starts the
                                // transfer, so the limit caps start calls rather than active
                                // transfers.
                                uploadCount.decrementAndGet();
                            }
                        });
                        uploadCount.incrementAndGet();
                    }
                }
            }
            uploading = false;
            // An upload offered after the last empty check saw the flag still set and started no
            // runner, so one is started for it here.
            if (!uploadQueue.isEmpty()) {
                // Locks the outer dispatcher rather than this runner, so this restart and
                // dispatchUpload's start cannot both create a runner.
                synchronized (FileQueueDispatcher.this) {
                    if (!uploading) {
                        uploading = true;
                        ThreadUtil.request(new UploadTaskRunner());
                    }
                }
            }
        }

    }

    /**
     * Same scheme as UploadTaskRunner, applied to the download queue, counter and flag, with
     * status Downloading.
     */
    class DownloadTaskRunner implements Runnable {

        @Override
        public void run() {
            downloading = true;
            while (!downloadQueue.isEmpty()) {
                synchronized (this) {
                    if (downloadCount.get() < maxConcurrent) {
                        FileMessage message = downloadQueue.poll();

                        LogUtil.i("downloadCount:" + downloadCount + " sn:" + message.getSerialNumber());

                        ThreadUtil.request(new Runnable() {
                            @Override
                            public void run() {
                                message.setFileStatus(FileMessageStatus.Downloading);
                                FileTransferManager.getInstance().download(message);
                                // The counter covers only the download call itself, so transfers
                                // still running in the background are not counted.
                                downloadCount.decrementAndGet();
                            }
                        });
                        downloadCount.incrementAndGet();
                    }
                }
            }
            downloading = false;
            // Restart check for a download queued after the loop's last emptiness test.
            if (!downloadQueue.isEmpty()) {
                synchronized (FileQueueDispatcher.this) {
                    if (!downloading) {
                        downloading = true;
                        ThreadUtil.request(new DownloadTaskRunner());
                    }
                }
            }
        }

    }

}
