/*
 * Transfers files over HTTP: an upload streams a local file as a POST body and takes the stored
 * URL from a JSON reply, and a download writes a URL's body to path/name and can continue a
 * partial file with a Range request. The public methods only record state in the task map and hand
 * the work to ThreadUtil workers; listeners are called through dispatch on UIHandler. A database
 * record per fileId is written when a run starts and deleted when the task ends, and resume or
 * cancel of a task not in memory depend on that record.
 */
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
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 文件传输服务:HTTP 上传、下载(工作线程,64 KiB 分块),支持暂停、继续、取消。
 * Tasks are keyed by fileId; a task lives from its start until it completes, fails or is canceled
 * (a paused task stays). Each start or resume is a Run whose outcome is reported exactly once:
 * pause and cancel report it themselves, the worker reports completion and failure. A paused or
 * canceled worker may still sit in a blocked read (closing the connection from another thread does
 * not always wake it), so nothing ever waits for it: it can no longer write nor report.
 */
public class FileManagerServiceImpl implements FileManagerService, CubeService {

    private static final String TAG = "FileManagerServiceImpl";
    /**
     * Buffer size; readChunk fills it completely except at end of stream, so progress advances in
     * 65536-byte steps.
     */
    private static final int CHUNK = 64 * 1024;
    /**
     * Read timeout in milliseconds, which also limits how long an aborted download can stay
     * blocked in read.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Run states; a run leaves RUNNING only once, through pause, cancel or its worker, each
     * checking RUNNING first, and a new Run is made for every start or resume.
     */
    private static final int RUNNING = 0;
    private static final int PAUSED = 1;
    private static final int CANCELED = 2;
    private static final int DONE = 3;

    /**
     * Copy-on-write so dispatch can iterate while listeners are being added on other threads.
     */
    private final CopyOnWriteArrayList<FileManagerListener> listeners = new CopyOnWriteArrayList<>();
    // 所有任务的状态变化都在 tasks 上同步
    private final Map<String, Task> tasks = new HashMap<>();

    /** One file transfer, across pauses and resumes. */
    private static class Task {
        final FileInfo info;
        /**
         * Size in bytes, or -1 while unknown; written by the worker and read by pause and resume
         * on other threads, hence volatile.
         */
        volatile long total = -1;
        /**
         * Replaced under the tasks lock by begin and resume, and set before that lock is released.
         */
        Run run;

        Task(FileInfo info) {
            this.info = info;
        }
    }

    /** One run of a task: from start or resume to its single outcome. Its state changes under its own lock. */
    private static class Run {
        /**
         * True for runs started by resume; doDownload then keeps the bytes already on disk.
         */
        final boolean resumed;
        volatile int state = RUNNING;
        /**
         * Bytes done in this run; for a resumed download it starts at the length already on disk.
         */
        volatile long processed;
        /**
         * Set by open under the tasks lock so pause and cancel can close it.
         */
        HttpURLConnection conn;

        Run(boolean resumed) {
            this.resumed = resumed;
        }
    }

    /** An HTTP answer other than the expected one. */
    private static class HttpError extends IOException {
        /**
         * HTTP status, which report passes on as the CubeError code; every other failure uses -1.
         */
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
            // addIfAbsent makes registering the same listener twice a no-op; null is ignored.
            listeners.addIfAbsent(listener);
        }
    }

    @Override
    public void upload(FileInfo fileInfo, String parentId) {
        if (fileInfo != null) {
            if (parentId != null) {
                // A null parentId keeps whatever parentId the FileInfo already has.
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
        // fileId is the task key; a FileInfo without one falls back to its sn as text, e.g. sn 42
        // gives "42", so begin, pause, resume and cancel all find the task the same way.
        return info.fileId != null ? info.fileId : String.valueOf(info.sn);
    }

    /**
     * Download destination is the name inside the path folder; for uploads, path is the source
     * file itself.
     */
    private static File target(FileInfo info) {
        return new File(info.path, info.name);
    }

    /** A fresh transfer; ignored while the same fileId is running. */
    private void begin(FileInfo info) {
        // Writes the key back so the database record and later callbacks carry it.
        info.fileId = id(info);
        synchronized (tasks) {
            Task old = tasks.get(info.fileId);
            // A paused task with this id is replaced by a fresh one whose run is not resumed, so a
            // download starts again from byte zero.
            if (old != null && old.run.state == RUNNING) {
                LogUtil.i(TAG, "already running: " + info.fileId);
                return;
            }
            Task task = new Task(info);
            task.run = new Run(false);
            tasks.put(info.fileId, task);
            execute(task, task.run);
        }
    }

    private void pause(FileInfo info) {
        HttpURLConnection conn;
        synchronized (tasks) {
            // Nothing happens when there is no task or its run is already paused, canceled or
            // done.
            Task task = info == null ? null : tasks.get(id(info));
            if (task == null || task.run.state != RUNNING) {
                return;
            }
            Run run = task.run;
            synchronized (run) {
                run.state = PAUSED; // 此后工作线程不再写文件,也不再回调
            }
            conn = run.conn;
            // processed is read after PAUSED is set under the run lock; the worker checks the
            // state under that lock before updating progress, so the reported count does not grow
            // afterwards.
            report(task.info, PAUSED, run.processed, task.total, null, null);
        }
        // Called outside the tasks lock; the close itself runs on another worker.
        abort(conn);
    }

    private void resume(FileInfo info, boolean isUpload) {
        if (info == null) {
            return;
        }
        synchronized (tasks) {
            Task task = tasks.get(id(info));
            if (task == null) {
                // A fileId not in memory is resumed only while its database record exists, and the
                // caller's FileInfo then becomes the task's info.
                if (!hasRecord(id(info))) {
                    return; // 已完成、失败或取消
                }
                info.fileId = id(info);
                info.isUpload = isUpload;
                task = new Task(info);
                tasks.put(info.fileId, task);
            } else if (task.run != null && task.run.state == RUNNING) {
                return; // 正在传输
            }
            final FileInfo current = task.info;
            // A download counts the bytes already on disk, e.g. 300000 for a 300000-byte partial
            // file; an upload reports 0 because doUpload always sends the whole file.
            final long processed = current.isUpload ? 0 : target(current).length();
            // A task rebuilt from a record still has total -1, so a resumed download can report an
            // unknown total.
            final long total = current.isUpload ? new File(current.path).length() : task.total;
            LogUtil.i(TAG, "resume: " + current.fileId + " " + processed + "/" + total);
            dispatch(l -> l.onFileResumed(current, processed, total));
            // resumed=true makes doDownload keep the partial file; the old run, if any, is already
            // out of RUNNING.
            task.run = new Run(true);
            execute(task, task.run);
        }
    }

    private void cancel(FileInfo info, boolean isUpload) {
        if (info == null) {
            return;
        }
        HttpURLConnection conn = null;
        synchronized (tasks) {
            Task task = tasks.get(id(info));
            // Cancel also works from the database record alone, so a transfer known only there is
            // still cleaned up.
            if (task == null && !hasRecord(id(info))) {
                return; // 已完成、失败或取消
            }
            FileInfo target = info;
            if (task != null) {
                Run run = task.run;
                synchronized (run) {
                    // A paused run stays PAUSED; either way its worker can no longer write or
                    // report.
                    if (run.state == RUNNING) {
                        run.state = CANCELED;
                    }
                }
                conn = run.conn;
                // The worker removes only its own task object and only while RUNNING, so it will
                // not touch the map after this.
                tasks.remove(id(info));
                target = task.info;
            }
            // isUpload follows which cancel method was called, so drop deletes a partial download
            // but never an upload source.
            target.isUpload = isUpload;
            drop(target, true);
            // Reported even when the run was already paused, so listeners get a cancel after the
            // earlier pause.
            report(target, CANCELED, 0, 0, null, null);
        }
        abort(conn);
    }

    /**
     * Closes the connection on a worker thread: that unblocks an upload's write or a wait for the
     * answer, while a download's read may keep it waiting until data or the timeout comes.
     */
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

    /**
     * Queues one run: saves the record, transfers, and, if the run is still RUNNING at the end,
     * marks it DONE, removes the task, drops the record and reports success or failure.
     */
    private void execute(final Task task, final Run run) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                final FileInfo info = task.info;
                String result = null;
                Exception error = null;
                try {
                    // The state check and the save share the tasks lock with cancel's drop, so a
                    // run canceled before it started never writes a record after cancel deleted
                    // it.
                    synchronized (tasks) {
                        if (run.state != RUNNING) {
                            return;
                        }
                        RoomDatabaseFactory.getFileDao().saveOrUpdate(FileMapper.changeTo(info));
                    }
                    // Network work runs outside the tasks lock; pause and cancel reach it only
                    // through run.state and run.conn.
                    result = info.isUpload ? doUpload(task, run) : doDownload(task, run);
                } catch (Exception e) {
                    // Also catches the "stopped" IOException from checkRunning; that one is
                    // discarded below because the state is no longer RUNNING.
                    error = e;
                }
                synchronized (tasks) {
                    synchronized (run) {
                        if (run.state != RUNNING) {
                            return; // 暂停或取消已经上报
                        }
                        run.state = DONE;
                    }
                    // The two-argument remove deletes the entry only if it still maps to this task
                    // object.
                    tasks.remove(info.fileId, task);
                    try {
                        // On failure result is null, so a partial download is deleted; with the
                        // record gone too, a failed task cannot be resumed.
                        drop(info, result == null);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "drop " + info.fileId + ": " + e);
                    }
                    report(info, DONE, run.processed, task.total, result, error);
                }
            }
        });
    }

    private static boolean hasRecord(String fileId) {
        List<FileInfoDb> records = RoomDatabaseFactory.getFileDao().queryFileById(Collections.singletonList(fileId));
        // A null and an empty result both mean no record.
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
        // The outcome is chosen from the state first, then from result: a DONE run with a result
        // succeeded, one without failed.
        if (state == PAUSED) {
            LogUtil.i(TAG, "paused: " + info.fileId + " " + processed + "/" + total);
            dispatch(l -> l.onFilePaused(info, processed, total));
        } else if (state == CANCELED) {
            LogUtil.i(TAG, "canceled: " + info.fileId);
            dispatch(l -> l.onFileCanceled(info));
        } else if (result != null) {
            LogUtil.i(TAG, "completed: " + info.fileId + " " + result);
            if (info.isUpload) {
                // The result replaces url for an upload or path for a download before listeners
                // see info.
                info.url = result;
                dispatch(l -> l.onFileUploadCompleted(info));
            } else {
                info.path = result;
                dispatch(l -> l.onFileDownloadCompleted(info));
            }
        } else {
            // E.g. an HTTP 404 becomes CubeError(404, "HTTP 404 Not Found"), while a timeout gets
            // code -1 and the exception's message.
            int code = error instanceof HttpError ? ((HttpError) error).code : -1;
            // Falls back to toString when the exception has no message, and to "unknown" when
            // there is no exception.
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
        // sn and the URL-encoded name go in the query string, e.g. the name "a b.txt" is sent as
        // a+b.txt.
        String url = info.url + "?sn=" + info.sn + "&name=" + URLEncoder.encode(info.name, "UTF-8");
        HttpURLConnection conn = open(run, url);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Fixed-length streaming sends Content-Length total and writes the body out as it goes
            // instead of buffering the whole file.
            conn.setFixedLengthStreamingMode(total);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                byte[] buffer = new byte[CHUNK];
                long sent = 0;
                int n;
                // readChunk returns 0 only at end of file, so an empty file sends no body bytes
                // and goes straight to the response.
                while ((n = readChunk(in, buffer)) > 0) {
                    // Checked before each write so a stopped upload sends nothing more; the second
                    // check, under the run lock, keeps progress from being set or reported once
                    // pause or cancel has changed the state.
                    checkRunning(run);
                    out.write(buffer, 0, n);
                    sent += n;
                    final long uploaded = sent;
                    synchronized (run) {
                        checkRunning(run);
                        run.processed = uploaded;
                        dispatch(l -> l.onFileUploading(info, uploaded, total));
                    }
                }
            }
            // Blocks until the server answers; the check right after turns an answer that arrives
            // after pause or cancel into the "stopped" error.
            int code = conn.getResponseCode();
            checkRunning(run);
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpError(code, conn.getResponseMessage());
            }
            try (InputStream in = conn.getInputStream()) {
                // Only HTTP 200 is accepted, and its body must be JSON with a string "url", else
                // JSONException fails the run.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("url");
            }
        } finally {
            // Runs on every path, including failures.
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
        // For a resumed run existing is the length on disk, e.g. 300000 bytes yields the header
        // Range: bytes=300000-.
        long existing = file.length();
        run.processed = existing;
        HttpURLConnection conn = open(run, info.url);
        try {
            if (existing > 0) {
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = conn.getResponseCode();
            checkRunning(run);
            // A 416 whose Content-Range ends in "/300000" while 300000 bytes are on disk counts as
            // complete; String.valueOf turns a missing header into "null", so the check fails
            // instead of throwing.
            if (code == 416 && existing > 0 && String.valueOf(conn.getHeaderField("Content-Range")).endsWith("/" + existing)) {
                task.total = existing;
                return file.getAbsolutePath(); // 已经下载完整
            }
            // 206 continues the file in append mode; a 200 to a range request carries the whole
            // body, so the file is rewritten from the start.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL && existing > 0;
            if (code != HttpURLConnection.HTTP_OK && !append) {
                throw new HttpError(code, conn.getResponseMessage());
            }
            long received = append ? existing : 0;
            long length = conn.getContentLengthLong();
            // total is the bytes before this response plus its length, e.g. 300000 + 700000 =
            // 1000000, or -1 when the server sends no length.
            final long total = length < 0 ? -1 : received + length;
            task.total = total;
            // With append false the old file is truncated when the output opens, before the first
            // byte arrives.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[CHUNK];
                int n;
                while ((n = readChunk(in, buffer)) > 0) {
                    // 写文件与暂停、取消互斥:它们返回之后文件不会再变
                    synchronized (run) {
                        checkRunning(run);
                        out.write(buffer, 0, n);
                        received += n;
                        run.processed = received;
                        final long downloaded = received;
                        dispatch(l -> l.onFileDownloading(info, downloaded, total));
                    }
                }
            }
            // A stream end caused by abort after pause or cancel fails here as "stopped" rather
            // than as incomplete.
            checkRunning(run);
            // A short body with a known length fails the run, so drop then deletes the partial
            // file; with an unknown total any length is accepted.
            if (total >= 0 && received != total) {
                throw new IOException("incomplete download: " + received + "/" + total);
            }
            return file.getAbsolutePath();
        } finally {
            conn.disconnect();
        }
    }

    /** Opens a connection and makes it reachable for pause and cancel. */
    private HttpURLConnection open(Run run, String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(TIMEOUT);
        // Registered after a state check under the tasks lock, so pause and cancel either see this
        // connection and close it or have already changed the state and make this throw.
        synchronized (tasks) {
            checkRunning(run);
            run.conn = conn;
        }
        return conn;
    }

    /**
     * Reads the volatile state without a lock; callers that need exclusion with pause and cancel
     * call it inside synchronized (run).
     */
    private static void checkRunning(Run run) throws IOException {
        if (run.state != RUNNING) {
            throw new IOException("stopped");
        }
    }

    /** Reads until the buffer is full or the stream ends. */
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int n;
        // Loops because one read may return fewer bytes than asked; a result below the buffer size
        // means end of stream, and 0 means the stream was already at its end.
        while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) >= 0) {
            total += n;
        }
        return total;
    }

    private void dispatch(final Callback callback) {
        // Hands the callback to UIHandler, which then calls each registered listener in
        // registration order.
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
