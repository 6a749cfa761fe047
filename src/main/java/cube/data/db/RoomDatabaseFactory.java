/*
 * Keeps one CubeDatabase open for the engine's current Context and hands out new DAO objects that
 * wrap its writable database.
 */
package cube.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cube.service.CubeEngine;

/**
 * 数据访问入口：一个数据库，建在引擎当前的 Context 上；Context 改变时重新打开。
 */
public class RoomDatabaseFactory {

    private static CubeDatabase database;
    private static Context openedContext;

    /**
     * synchronized, so concurrent callers never open two helpers at once.
     */
    private static synchronized SQLiteDatabase database() {
        Context context = CubeEngine.getInstance().getContext();
        // The Context is compared by reference; a different one, e.g. after a startup with another
        // Context, closes the old helper and opens cube.db again.
        if (null == database || openedContext != context) {
            if (null != database) {
                database.close();
            }
            database = new CubeDatabase(context);
            openedContext = context;
        }
        return database.getWritableDatabase();
    }

    public static MessageDao getMessageDao() {
        return new MessageDao(database());
    }

    public static RecentSessionDao getRecentSessionDao() {
        return new RecentSessionDao(database());
    }

    public static ApiLogDao getApiLogDao() {
        return new ApiLogDao(database());
    }

    public static FileDao getFileDao() {
        return new FileDao(database());
    }
}
