/*
 * Plain mutable record for one recent conversation: id, type, time, unread count, pin time, an
 * extension string and the last message.
 */
package cube.service.recent;

import cube.service.message.SessionType;

/**
 * 最近会话。字段与 RecentSessionDb 同名，二者经 JSON 互转。
 */
public class RecentSession {

    public String sessionId;
    public SessionType sessionType;
    public long time;
    public int unreadCount;
    public long topTime;
    public String extension;
    /**
     * 最后一条消息的 JSON。
     */
    public String lastMessage;
}
