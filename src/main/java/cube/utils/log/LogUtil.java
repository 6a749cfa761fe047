/*
 * Logs to Android logcat under a default tag, and keeps per-tag timing records: addRecord appends
 * a step name with the current time, and toLogTime prints each step's offset from the first step
 * and then drops that tag's records. String.valueOf turns a null message into the text "null", so
 * logging does not fail on null.
 */
package cube.utils.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 日志；addRecord 记下带时间的步骤，toLogTime 输出各步耗时后清除。
 */
public class LogUtil {

    private static final String TAG = "Cube";

    private static final Map<String, List<Object[]>> records = new ConcurrentHashMap<>();

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, String.valueOf(msg), e);
    }

    public static void addRecord(String tag, String step) {
        // computeIfAbsent gives each tag one list even with concurrent callers; the list itself is
        // a plain ArrayList, so adds lock on it.
        List<Object[]> steps = records.computeIfAbsent(tag, key -> new ArrayList<>());
        synchronized (steps) {
            steps.add(new Object[]{step, System.currentTimeMillis()});
        }
    }

    public static void toLogTime(String tag) {
        // Removing first means a second call for the same tag logs nothing until new steps are
        // recorded.
        List<Object[]> steps = records.remove(tag);
        if (null == steps) {
            return;
        }
        synchronized (steps) {
            // Offsets count from the first step: steps recorded at 1000 and 1250 ms print +0ms and
            // +250ms.
            long start = steps.isEmpty() ? 0 : (long) steps.get(0)[1];
            for (Object[] step : steps) {
                i(tag, step[0] + ": +" + ((long) step[1] - start) + "ms");
            }
        }
    }
}
