/*
 * Posts a task to the Android main looper so it runs later on the main thread.
 */
package cube.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 把任务投递到主线程。
 */
public class UIHandler {

    public static void run(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
