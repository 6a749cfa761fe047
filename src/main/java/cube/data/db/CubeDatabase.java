/*
 * Opens cube.db through SQLiteOpenHelper and, on first creation, builds four tables. The DAOs in
 * this package read and write these tables and use inTransaction for batch work.
 */
package cube.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：消息、最近会话、接口记录、文件传输记录。
 */
public class CubeDatabase extends SQLiteOpenHelper {

    private static final String NAME = "cube.db";
    /**
     * The schema is version 1 and onUpgrade is empty, so raising VERSION leaves existing tables as
     * they are.
     */
    private static final int VERSION = 1;

    public CubeDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message (sn INTEGER PRIMARY KEY, json TEXT, status INTEGER, receipted INTEGER, "
                + "timestamp INTEGER, sendTimestamp INTEGER, sessionId TEXT, sender TEXT)");
        // Serves MessageDao's queries that filter by session and time range.
        db.execSQL("CREATE INDEX message_session ON message (sessionId, timestamp)");
        db.execSQL("CREATE TABLE recent_session (sessionId TEXT PRIMARY KEY, sessionType TEXT, time INTEGER, "
                + "unreadCount INTEGER, topTime INTEGER, extension TEXT, lastMessage TEXT)");
        db.execSQL("CREATE TABLE api_log (apiKey TEXT PRIMARY KEY, lastResponseTimestamp INTEGER)");
        db.execSQL("CREATE TABLE file_info (fileId TEXT PRIMARY KEY, name TEXT, path TEXT, url TEXT, parentId TEXT, "
                + "sn INTEGER, isUpload INTEGER)");
    }

    /**
     * Runs the body in one transaction.
     */
    static void inTransaction(SQLiteDatabase db, Runnable body) {
        // If body throws, setTransactionSuccessful is skipped, so endTransaction rolls back every
        // write and the exception propagates.
        db.beginTransaction();
        try {
            body.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
