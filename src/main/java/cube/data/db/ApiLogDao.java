/*
 * Reads and writes api_log rows, one per apiKey, each holding the last response timestamp.
 */
package cube.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cube.data.model.db.ApiLog;

public class ApiLogDao {

    private final SQLiteDatabase db;

    ApiLogDao(SQLiteDatabase db) {
        this.db = db;
    }

    public ApiLog queryApiLog(String apiKey) {
        try (Cursor cursor = db.rawQuery("SELECT lastResponseTimestamp FROM api_log WHERE apiKey = ?", new String[]{apiKey})) {
            if (!cursor.moveToFirst()) {
                // A key with no row gives null, not an empty ApiLog.
                return null;
            }
            ApiLog apiLog = new ApiLog();
            apiLog.apiKey = apiKey;
            apiLog.lastResponseTimestamp = cursor.getLong(0);
            return apiLog;
        }
    }

    public void saveOrUpdate(ApiLog apiLog) {
        ContentValues values = new ContentValues();
        values.put("apiKey", apiLog.apiKey);
        values.put("lastResponseTimestamp", apiLog.lastResponseTimestamp);
        // apiKey is the primary key, so saving an existing key replaces its row.
        db.insertWithOnConflict("api_log", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
