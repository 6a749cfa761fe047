package cube.file;

import android.content.Context;

import cube.core.CubeService;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.FileInfoDb;
import cube.data.model.mapper.FileMapper;
import cube.impl.license.CubeLicense;
import cube.service.common.model.CubeError;
import cube.service.file.FileManagerListener;
import cube.service.file.FileManagerService;
import cube.service.file.model.FileInfo;
import cube.utils.ThreadUtil;
import cube.utils.UIHandler;
import cube.utils.log.LogUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * 文件传输服务:HTTP 上传、下载(工作线程,64 KiB 分块),支持暂停、继续、取消。
 * Tasks are keyed by fileId; a task lives from its start until it completes, fails or is canceled
 * (a paused task stays). Each start or resume is a Run whose outcome is reported exactly once.
 */
public class FileManagerServiceImpl implements FileManagerService, CubeService {

    private static final String TAG = "FileManagerServiceImpl";
    private static final int CHUNK = 64 * 1024;
    private static final int TIMEOUT = 30000;
    /**
     * A blocked read can't be aborted from another thread here, so downloads read with this short
     * timeout and look at the pause and cancel flags between tries.
     */
    private static final int POLL = 1000;

    private static final int RUNNING = 0;
    private static final int PAUSED = 1;
    private static final int CANCELED = 2;

    private final CopyOnWriteArrayList<FileManagerListener> listeners = new CopyOnWriteArrayList<>();
    // 所有任务的状态变化都在 tasks 上同步
    private final Map<String, Task> tasks = new HashMap<>();

    /** One file transfer, across pauses and resumes. */
    private static class Task {
        final FileInfo info;
        volatile long total = -1;
        Run run;

        Task(FileInfo info) {
            this.info = info;
        }
    }

    /** One run of a task: from start or resume to its single outcome. */
    private static class Run {
        final Run prev;
        final boolean resumed;
        final CountDownLatch done = new CountDownLatch(1);
        volatile int state = RUNNING;
        volatile long processed;
        boolean finished;
        HttpURLConnection conn;

        Run(Run prev, boolean resumed) {
            this.prev = prev;
            this.resumed = resumed;
        }
    }

    /** An HTTP answer other than the expected one. */
    private static class HttpError extends IOException {
        final int code;

        HttpError(int code, String message) {
            super("HTTP " + code + " " + message);
            this.code = code;
        }
    }

    private interface Callback {
        void call(FileManagerListener listener);
    }

    public FileManagerServiceImpl(Context context) {
    }

    @Override
    public void start() {
    }

    @Override
    public void setLicense(CubeLicense license) {
    }

    @Override
    public void addFileManagerListener(FileManagerListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    @Override
    public void upload(FileInfo fileInfo, String parentId) {
        if (fileInfo != null) {
            if (parentId != null) {
                fileInfo.parentId = parentId;
            }
            fileInfo.isUpload = true;
            begin(fileInfo);
        }
    }

    @Override
    public void download(FileInfo fileInfo) {
        if (fileInfo != null) {
            fileInfo.isUpload = false;
            begin(fileInfo);
        }
    }

    @Override
    public void pauseUpload(FileInfo fileInfo, String parentId) {
        pause(fileInfo);
    }

    @Override
    public void resumeUpload(FileInfo fileInfo, String parentId) {
        if (fileInfo != null && parentId != null) {
            fileInfo.parentId = parentId;
        }
        resume(fileInfo, true);
    }

    @Override
    public void cancelUpload(FileInfo fileInfo) {
        cancel(fileInfo, true);
    }

    @Override
    public void pauseDownload(FileInfo fileInfo) {
        pause(fileInfo);
    }

    @Override
    public void resumeDownload(FileInfo fileInfo) {
        resume(fileInfo, false);
    }

    @Override
    public void cancelDownload(FileInfo fileInfo) {
        cancel(fileInfo, false);
    }

    private static String id(FileInfo info) {
        return info.fileId != null ? info.fileId : String.valueOf(info.sn);
    }

    private static File target(FileInfo info) {
        return new File(info.path, info.name);
    }

    /** A fresh transfer; ignored while the same fileId is running. */
    private void begin(FileInfo info) {
        info.fileId = id(info);
        synchronized (tasks) {
            Task old = tasks.get(info.fileId);
            if (old != null && old.run != null && !old.run.finished && old.run.state == RUNNING) {
                LogUtil.i(TAG, "already running: " + info.fileId);
                return;
            }
            Task task = new Task(info);
            task.run = new Run(old == null ? null : old.run, false);
            tasks.put(info.fileId, task);
            execute(task, task.run);
        }
    }

    private void pause(FileInfo info) {
        HttpURLConnection conn;
        synchronized (tasks) {
            Task task = info == null ? null : tasks.get(id(info));
            if (task == null || task.run == null || task.run.finished || task.run.state != RUNNING) {
                return;
            }
            task.run.state = PAUSED;
            conn = task.run.conn;
        }
        LogUtil.i(TAG, "pause: " + id(info));
        abort(conn);
    }

    private void resume(FileInfo info, boolean isUpload) {
        if (info == null) {
            return;
        }
        synchronized (tasks) {
            Task task = tasks.get(id(info));
            if (task == null) {
                if (!hasRecord(id(info))) {
                    return; // 已完成、失败或取消
                }
                info.fileId = id(info);
                info.isUpload = isUpload;
                task = new Task(info);
                tasks.put(info.fileId, task);
            } else if (task.run != null && !task.run.finished && task.run.state != PAUSED) {
                return; // 正在传输或正在取消
            }
            LogUtil.i(TAG, "resume: " + info.fileId);
            task.run = new Run(task.run, true);
            execute(task, task.run);
        }
    }

    private void cancel(FileInfo info, boolean isUpload) {
        if (info == null) {
            return;
        }
        HttpURLConnection conn = null;
        FileInfo target = null;
        synchronized (tasks) {
            Task task = tasks.get(id(info));
            if (task != null && task.run != null && !task.run.finished) {
                // 交给工作线程收尾
                task.run.state = CANCELED;
                conn = task.run.conn;
            } else if (task != null || hasRecord(id(info))) {
                // 已暂停或未运行:在这里收尾
                tasks.remove(id(info));
                target = task != null ? task.info : info;
                target.isUpload = isUpload;
                drop(target, true);
            } else {
                return;
            }
        }
        LogUtil.i(TAG, "cancel: " + id(info));
        abort(conn);
        if (target != null) {
            report(target, CANCELED, 0, 0, null, null);
        }
    }

    /** Closes the connection on a worker thread, which unblocks an upload's write; never blocks the caller. */
    private static void abort(final HttpURLConnection conn) {
        if (conn != null) {
            ThreadUtil.request(new Runnable() {
                @Override
                public void run() {
                    conn.disconnect();
                }
            });
        }
    }

    private void execute(final Task task, final Run run) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                final FileInfo info = task.info;
                try {
                    if (run.prev != null) {
                        run.prev.done.await(); // 等上一次运行结束
                    }
                    String result = null;
                    Exception error = null;
                    try {
                        RoomDatabaseFactory.getFileDao().saveOrUpdate(FileMapper.changeTo(info));
                        if (run.resumed) {
                            final long processed = info.isUpload ? 0 : target(info).length();
                            final long total = info.isUpload ? new File(info.path).length() : task.total;
                            dispatch(l -> l.onFileResumed(info, processed, total));
                        }
                        result = info.isUpload ? doUpload(task, run) : doDownload(task, run);
                    } catch (Exception e) {
                        error = e;
                    }
                    int state;
                    synchronized (tasks) {
                        state = run.state; // 暂停在结局之前到达时即生效,继续时再补完
                        run.finished = true;
                        if (state != PAUSED) {
                            drop(info, state == CANCELED || result == null);
                            if (tasks.get(info.fileId) == task && task.run == run) {
                                tasks.remove(info.fileId);
                            }
                        }
                    }
                    report(info, state, run.processed, task.total, result, error);
                } catch (Exception e) {
                    LogUtil.e(TAG, "transfer " + info.fileId + ": " + e);
                } finally {
                    run.done.countDown();
                }
            }
        });
    }

    private static boolean hasRecord(String fileId) {
        List<FileInfoDb> records = RoomDatabaseFactory.getFileDao().queryFileById(Collections.singletonList(fileId));
        return records != null && !records.isEmpty();
    }

    /** Deletes the record and, for a download that did not complete, the partial file. Called under the lock. */
    private static void drop(FileInfo info, boolean deletePartial) {
        if (deletePartial && !info.isUpload && info.name != null) {
            target(info).delete(); // 从不删除上传的源文件
        }
        RoomDatabaseFactory.getFileDao().delete(id(info));
    }

    /** Reports the single outcome of a run. */
    private void report(final FileInfo info, int state, final long processed, final long total,
                        String result, Exception error) {
        if (state == PAUSED) {
            LogUtil.i(TAG, "paused: " + info.fileId + " " + processed + "/" + total);
            dispatch(l -> l.onFilePaused(info, processed, total));
        } else if (state == CANCELED) {
            dispatch(l -> l.onFileCanceled(info));
        } else if (result != null) {
            LogUtil.i(TAG, "completed: " + info.fileId + " " + result);
            if (info.isUpload) {
                info.url = result;
                dispatch(l -> l.onFileUploadCompleted(info));
            } else {
                info.path = result;
                dispatch(l -> l.onFileDownloadCompleted(info));
            }
        } else {
            int code = error instanceof HttpError ? ((HttpError) error).code : -1;
            String message = error == null ? "unknown" : error.getMessage() != null ? error.getMessage() : error.toString();
            LogUtil.e(TAG, "failed: " + info.fileId + " " + message);
            final CubeError cubeError = new CubeError(code, message);
            dispatch(l -> l.onFileFailed(info, cubeError));
        }
    }

    /** Posts the POST body; returns the file's URL from the reply. */
    private String doUpload(Task task, Run run) throws Exception {
        final FileInfo info = task.info;
        File file = new File(info.path);
        if (!file.isFile()) {
            throw new FileNotFoundException(info.path);
        }
        final long total = file.length();
        task.total = total;
        String url = info.url + "?sn=" + info.sn + "&name=" + URLEncoder.encode(info.name, "UTF-8");
        HttpURLConnection conn = open(run, url, TIMEOUT);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(total);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                byte[] buffer = new byte[CHUNK];
                long sent = 0;
                int n;
                while ((n = readChunk(in, buffer, run)) > 0) {
                    checkRunning(run);
                    out.write(buffer, 0, n);
                    sent += n;
                    run.processed = sent;
                    final long uploaded = sent;
                    dispatch(l -> l.onFileUploading(info, uploaded, total));
                }
            }
            int code = conn.getResponseCode();
            checkRunning(run);
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpError(code, conn.getResponseMessage());
            }
            try (InputStream in = conn.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("url");
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Fetches into folder/name, from the bytes on disk when resumed; returns the absolute path. */
    private String doDownload(Task task, Run run) throws IOException {
        final FileInfo info = task.info;
        File file = target(info);
        File folder = file.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        if (!run.resumed) {
            file.delete(); // 新的下载从头开始
        }
        long existing = file.length();
        run.processed = existing;
        HttpURLConnection conn = open(run, info.url, POLL);
        try {
            if (existing > 0) {
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = conn.getResponseCode();
            checkRunning(run);
            if (code == 416 && existing > 0 && String.valueOf(conn.getHeaderField("Content-Range")).endsWith("/" + existing)) {
                task.total = existing;
                return file.getAbsolutePath(); // 已经下载完整
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL && existing > 0;
            if (code != HttpURLConnection.HTTP_OK && !append) {
                throw new HttpError(code, conn.getResponseMessage());
            }
            long received = append ? existing : 0;
            long length = conn.getContentLengthLong();
            final long total = length < 0 ? -1 : received + length;
            task.total = total;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[CHUNK];
                int n;
                while ((n = readChunk(in, buffer, run)) > 0) {
                    checkRunning(run);
                    out.write(buffer, 0, n);
                    received += n;
                    run.processed = received;
                    final long downloaded = received;
                    dispatch(l -> l.onFileDownloading(info, downloaded, total));
                }
            }
            checkRunning(run);
            if (total >= 0 && received != total) {
                throw new IOException("incomplete download: " + received + "/" + total);
            }
            return file.getAbsolutePath();
        } finally {
            conn.disconnect();
        }
    }

    /** Opens a connection and makes it reachable for pause and cancel. */
    private HttpURLConnection open(Run run, String url, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(readTimeout);
        synchronized (tasks) {
            checkRunning(run);
            run.conn = conn;
        }
        return conn;
    }

    private static void checkRunning(Run run) throws IOException {
        if (run.state != RUNNING) {
            throw new IOException("stopped");
        }
    }

    /**
     * Reads until the buffer is full or the stream ends. A read timeout only stops the run when it
     * was paused or canceled, or when nothing came for TIMEOUT.
     */
    private static int readChunk(InputStream in, byte[] buffer, Run run) throws IOException {
        int total = 0;
        int n = 0;
        long lastData = System.currentTimeMillis();
        while (total < buffer.length && n >= 0) {
            try {
                n = in.read(buffer, total, buffer.length - total);
            } catch (SocketTimeoutException e) {
                checkRunning(run);
                if (System.currentTimeMillis() - lastData > TIMEOUT) {
                    throw e;
                }
                continue;
            }
            if (n > 0) {
                total += n;
                lastData = System.currentTimeMillis();
            }
        }
        return total;
    }

    private void dispatch(final Callback callback) {
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                for (FileManagerListener listener : listeners) {
                    callback.call(listener);
                }
            }
        });
    }
}
