/*
 * Reads and writes the message table: single and batched upserts, deletes, lookups by serial
 * number, queries by session, sender or time, unread counts, and a time-range list of serial
 * numbers with their timestamps. Every row query goes through query, which joins a fixed WHERE
 * fragment to the column list and maps each cursor row to a Message; caller values travel only as
 * bound arguments. Batch saves and deletes run in one transaction through
 * CubeDatabase.inTransaction.
 */
package cube.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cube.data.model.db.Message;
import cube.service.message.model.MessageSyncData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageDao {

    /**
     * query reads the columns by position, so this order must match the cursor indexes 0 to 7
     * there.
     */
    private static final String COLUMNS = "sn, json, status, receipted, timestamp, sendTimestamp, sessionId, sender";

    private final SQLiteDatabase db;

    MessageDao(SQLiteDatabase db) {
        this.db = db;
    }

    static String placeholders(int count) {
        // For example, 3 gives "?,?,?" and 0 gives an empty string.
        return String.join(",", Collections.nCopies(count, "?"));
    }

    private static String flag(boolean value) {
        // Boolean columns hold 1 or 0; binding the text "1" or "0" still matches them through the
        // column's integer affinity.
        return value ? "1" : "0";
    }

    public void saveOrUpdate(Message message) {
        ContentValues values = new ContentValues();
        values.put("sn", message.sn);
        values.put("json", message.json);
        values.put("status", message.status);
        values.put("receipted", message.receipted);
        values.put("timestamp", message.timestamp);
        values.put("sendTimestamp", message.sendTimestamp);
        values.put("sessionId", message.sessionId);
        values.put("sender", message.sender);
        // sn is the primary key, so an existing message is replaced in full.
        db.insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveOrUpdate(List<Message> list) {
        // Either all rows are stored or, if one write throws, none are.
        CubeDatabase.inTransaction(db, () -> {
            for (Message message : list) {
                saveOrUpdate(message);
            }
        });
    }

    public Message queryMessage(long sn) {
        List<Message> list = query("sn = ?", new String[]{String.valueOf(sn)}, null);
        // null when no row has this sn.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Message> queryMessageList(List<Long> snList) {
        String[] args = new String[snList.size()];
        for (int i = 0; i < args.length; ++i) {
            args[i] = String.valueOf(snList.get(i));
        }
        return query("sn IN (" + placeholders(args.length) + ")", args, null);
    }

    /**
     * 会话中不晚于 timestamp、回执标记为 receipted 的消息。
     */
    public List<Message> queryMessages(String sessionId, long timestamp, boolean receipted) {
        return query("sessionId = ? AND timestamp <= ? AND receipted = ?",
                new String[]{sessionId, String.valueOf(timestamp), flag(receipted)}, null);
    }

    /**
     * 该发送者处于 status、发送时间不早于 sinceSendTimestamp 的消息。
     */
    public List<Message> queryMessages(String sender, int status, long sinceSendTimestamp) {
        return query("sender = ? AND status = ? AND sendTimestamp >= ?",
                new String[]{sender, String.valueOf(status), String.valueOf(sinceSendTimestamp)}, null);
    }

    /**
     * 会话在时间范围内的消息，从新到旧，自 startIndex 起取 count 条。
     */
    public List<Message> queryHistoryMessages(String sessionId, long start, long end, int startIndex, int count) {
        // Arguments follow the placeholder order: the three WHERE values, then the LIMIT count,
        // then the OFFSET startIndex. BETWEEN includes both ends. For example, startIndex 20 and
        // count 10 return the 21st to 30th newest rows. CAST turns the text-bound values into
        // integers for LIMIT and OFFSET.
        return query("sessionId = ? AND timestamp BETWEEN ? AND ?",
                new String[]{sessionId, String.valueOf(start), String.valueOf(end), String.valueOf(count), String.valueOf(startIndex)},
                "timestamp DESC LIMIT CAST(? AS INTEGER) OFFSET CAST(? AS INTEGER)");
    }

    public List<Message> queryUnreadMessages(String sessionId, boolean receipted) {
        return query("sessionId = ? AND receipted = ?", new String[]{sessionId, flag(receipted)}, null);
    }

    /**
     * 别人发来、回执标记为 receipted 的消息数。
     */
    public int queryUnreadNumber(String cubeId, boolean receipted) {
        // Rows with a null sender are not counted, because comparing NULL with != never matches.
        return (int) DatabaseUtils.queryNumEntries(db, "message", "sender != ? AND receipted = ?",
                new String[]{cubeId, flag(receipted)});
    }

    public int queryUnreadNumber(String sessionId, String cubeId, boolean receipted) {
        return (int) DatabaseUtils.queryNumEntries(db, "message", "sessionId = ? AND sender != ? AND receipted = ?",
                new String[]{sessionId, cubeId, flag(receipted)});
    }

    /**
     * 时间范围内各消息的流水号与时间戳，从新到旧。
     */
    public List<MessageSyncData.SnsEntity> queryMessagesForTcp(long since, long until) {
        List<MessageSyncData.SnsEntity> list = new ArrayList<>();
        // Reads only sn and timestamp, newest first; both since and until are inclusive.
        try (Cursor cursor = db.rawQuery("SELECT sn, timestamp FROM message WHERE timestamp BETWEEN ? AND ? ORDER BY timestamp DESC",
                new String[]{String.valueOf(since), String.valueOf(until)})) {
            while (cursor.moveToNext()) {
                list.add(new MessageSyncData.SnsEntity(cursor.getLong(0), cursor.getLong(1)));
            }
        }
        return list;
    }

    public void delete(long sn) {
        db.delete("message", "sn = ?", new String[]{String.valueOf(sn)});
    }

    public void delete(List<Message> list) {
        CubeDatabase.inTransaction(db, () -> {
            for (Message message : list) {
                delete(message.sn);
            }
        });
    }

    private List<Message> query(String where, String[] args, String orderBy) {
        List<Message> list = new ArrayList<>();
        // where is concatenated as it is; callers pass constant fragments and bind every value
        // through args.
        String sql = "SELECT " + COLUMNS + " FROM message WHERE " + where + (null != orderBy ? " ORDER BY " + orderBy : "");
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                Message message = new Message();
                message.sn = cursor.getLong(0);
                message.json = cursor.getString(1);
                message.status = cursor.getInt(2);
                message.receipted = cursor.getInt(3) != 0;
                message.timestamp = cursor.getLong(4);
                message.sendTimestamp = cursor.getLong(5);
                message.sessionId = cursor.getString(6);
                message.sender = cursor.getString(7);
                list.add(message);
            }
        }
        return list;
    }
}
