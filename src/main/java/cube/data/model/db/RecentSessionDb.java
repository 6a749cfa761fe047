/*
 * One row of recent_session, read and written by RecentSessionDao.
 */
package cube.data.model.db;

import cube.service.message.SessionType;
import cube.service.message.model.MessageEntity;

/**
 * 最近会话表的一行。字段与 RecentSession 同名。
 */
public class RecentSessionDb {

    public String sessionId;
    public SessionType sessionType;
    public long time;
    public int unreadCount;
    public long topTime;
    public String extension;
    public String lastMessage;

    public RecentSessionDb() {
    }

    /**
     * Takes the key, time and lastMessage from the message, the key through Message.sessionIdOf;
     * unreadCount and topTime stay 0, and extension stays null.
     */
    public RecentSessionDb(MessageEntity message, SessionType sessionType) {
        this.sessionId = Message.sessionIdOf(message);
        this.sessionType = sessionType;
        this.time = message.getTimestamp();
        this.lastMessage = message.toString();
    }
}
