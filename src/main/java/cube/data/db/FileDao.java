/*
 * Maps file_info rows to FileInfoDb objects: look up rows by a list of ids, insert or replace one
 * row, and delete one row by id.
 */
package cube.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cube.data.model.db.FileInfoDb;

import java.util.ArrayList;
import java.util.List;

public class FileDao {

    private final SQLiteDatabase db;

    FileDao(SQLiteDatabase db) {
        this.db = db;
    }

    public List<FileInfoDb> queryFileById(List<String> ids) {
        List<FileInfoDb> list = new ArrayList<>();
        // One placeholder per id, e.g. three ids give IN (?,?,?); ids with no row simply yield
        // nothing.
        String sql = "SELECT fileId, name, path, url, parentId, sn, isUpload FROM file_info WHERE fileId IN ("
                + MessageDao.placeholders(ids.size()) + ")";
        try (Cursor cursor = db.rawQuery(sql, ids.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                FileInfoDb item = new FileInfoDb();
                item.fileId = cursor.getString(0);
                item.name = cursor.getString(1);
                item.path = cursor.getString(2);
                item.url = cursor.getString(3);
                item.parentId = cursor.getString(4);
                item.sn = cursor.getLong(5);
                // isUpload is stored as an integer, and any non-zero value reads as true.
                item.isUpload = cursor.getInt(6) != 0;
                list.add(item);
            }
        }
        return list;
    }

    public void saveOrUpdate(FileInfoDb item) {
        ContentValues values = new ContentValues();
        values.put("fileId", item.fileId);
        values.put("name", item.name);
        values.put("path", item.path);
        values.put("url", item.url);
        values.put("parentId", item.parentId);
        values.put("sn", item.sn);
        values.put("isUpload", item.isUpload);
        // fileId is the primary key, so saving an existing id replaces the whole row.
        db.insertWithOnConflict("file_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String fileId) {
        // Deleting an id that has no row changes nothing.
        db.delete("file_info", "fileId = ?", new String[]{fileId});
    }
}
