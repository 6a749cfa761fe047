/*
 * Runs background tasks on one shared cached pool, so each task gets an idle or new thread instead
 * of queueing behind others.
 */
package cube.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 工作线程池：按需新建线程，任务之间互不等待。
 */
public class ThreadUtil {

    private static final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "CubeWorker");
        // Daemon threads do not keep the process alive when only they remain.
        thread.setDaemon(true);
        return thread;
    });

    public static void request(Runnable runnable) {
        pool.execute(runnable);
    }
}
