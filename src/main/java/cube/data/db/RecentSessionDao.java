/*
 * Reads and writes recent_session rows as RecentSessionDb objects: list all of them in display
 * order, look up one by sessionId, upsert one or a batch, and delete one. sessionType is stored as
 * the name of the enum constant and turned back with valueOf, so renaming a SessionType constant
 * makes older rows fail to load.
 */
package cube.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cube.data.model.db.RecentSessionDb;
import cube.service.message.SessionType;

import java.util.ArrayList;
import java.util.List;

public class RecentSessionDao {

    private static final String COLUMNS = "sessionId, sessionType, time, unreadCount, topTime, extension, lastMessage";

    private final SQLiteDatabase db;

    RecentSessionDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * 置顶的在前，其余按最后消息时间从新到旧。
     */
    public List<RecentSessionDb> findAll() {
        // Rows with equal topTime, e.g. both 0, are ordered by time alone.
        return query("SELECT " + COLUMNS + " FROM recent_session ORDER BY topTime DESC, time DESC", new String[0]);
    }

    public RecentSessionDb queryRecentSession(String sessionId) {
        List<RecentSessionDb> list = query("SELECT " + COLUMNS + " FROM recent_session WHERE sessionId = ?", new String[]{sessionId});
        // null when the sessionId has no row.
        return list.isEmpty() ? null : list.get(0);
    }

    public void saveOrUpdate(RecentSessionDb item) {
        ContentValues values = new ContentValues();
        values.put("sessionId", item.sessionId);
        // A null sessionType is stored as NULL and read back as null.
        values.put("sessionType", null != item.sessionType ? item.sessionType.name() : null);
        values.put("time", item.time);
        values.put("unreadCount", item.unreadCount);
        values.put("topTime", item.topTime);
        values.put("extension", item.extension);
        values.put("lastMessage", item.lastMessage);
        // sessionId is the primary key, so a save overwrites every column of an existing row,
        // unreadCount and topTime included.
        db.insertWithOnConflict("recent_session", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveOrUpdate(List<RecentSessionDb> list) {
        // The whole list is saved in one transaction.
        CubeDatabase.inTransaction(db, () -> {
            for (RecentSessionDb item : list) {
                saveOrUpdate(item);
            }
        });
    }

    public void delete(RecentSessionDb item) {
        db.delete("recent_session", "sessionId = ?", new String[]{item.sessionId});
    }

    private List<RecentSessionDb> query(String sql, String[] args) {
        List<RecentSessionDb> list = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                RecentSessionDb item = new RecentSessionDb();
                item.sessionId = cursor.getString(0);
                // valueOf throws IllegalArgumentException for a name that is not a SessionType
                // constant.
                item.sessionType = null != cursor.getString(1) ? SessionType.valueOf(cursor.getString(1)) : null;
                item.time = cursor.getLong(2);
                item.unreadCount = cursor.getInt(3);
                item.topTime = cursor.getLong(4);
                item.extension = cursor.getString(5);
                item.lastMessage = cursor.getString(6);
                list.add(item);
            }
        }
        return list;
    }
}
