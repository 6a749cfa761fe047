/*
 * Stores the current user's id and display name in the app-private SharedPreferences file "cube",
 * and hands out per-kind resource folders under the app's files directory. Every call reaches the
 * Android context through CubeEngine, so the engine must hold a context before any of these
 * methods run.
 */
package cube.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cube.service.CubeEngine;

import java.io.File;

/**
 * 本地配置（当前用户）与资源目录。
 */
public class SpUtil {

    private static final String CUBE_ID = "cubeId";
    private static final String DISPLAY_NAME = "displayName";

    private static SharedPreferences preferences() {
        return CubeEngine.getInstance().getContext().getSharedPreferences("cube", Context.MODE_PRIVATE);
    }

    public static String getCubeId() {
        // Returns null when no id has been stored.
        return preferences().getString(CUBE_ID, null);
    }

    public static void setCubeId(String cubeId) {
        // commit writes synchronously; its boolean result is ignored here.
        preferences().edit().putString(CUBE_ID, cubeId).commit();
    }

    public static String getDisplayName() {
        return preferences().getString(DISPLAY_NAME, null);
    }

    public static void setDisplayName(String displayName) {
        // Same synchronous write as the id, with the result ignored.
        preferences().edit().putString(DISPLAY_NAME, displayName).commit();
    }

    public static String getFileResourcePath() {
        return resourcePath("file");
    }

    public static String getThumbResourcePath() {
        return resourcePath("thumb");
    }

    public static String getImageResourcePath() {
        return resourcePath("image");
    }

    public static String getVoiceResourcePath() {
        return resourcePath("voice");
    }

    public static String getVideoResourcePath() {
        return resourcePath("video");
    }

    public static String getWBResourcePath() {
        return resourcePath("wb");
    }

    public static String getFileYunResourcePath() {
        return resourcePath("fileyun");
    }

    /**
     * 应用文件目录下的资源目录，不存在时创建。
     */
    private static String resourcePath(String name) {
        File folder = new File(CubeEngine.getInstance().getContext().getFilesDir(), name);
        // Runs on every lookup; when the folder already exists, mkdirs changes nothing, and the
        // path is returned either way.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
