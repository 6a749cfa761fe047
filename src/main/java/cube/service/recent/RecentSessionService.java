/*
 * Contract for recent sessions: listener management, reading all sessions either as a direct
 * return or through a CubeCallback, save, delete, pin time, unread counts overall or per session
 * id, and marking a session receipted.
 */
package cube.service.recent;

import cube.service.common.CubeCallback;

import java.util.List;

/**
 * 最近会话服务。
 */
public interface RecentSessionService {

    void clearListeners();

    void addListener(RecentSessionListener listener);

    void removeListener(RecentSessionListener listener);

    List<RecentSession> findAll();

    void queryAll(CubeCallback<List<RecentSession>> callback);

    void save(RecentSession item);

    void delete(RecentSession item);

    void updateTopTime(RecentSession item, long time);

    int getUnreadCount();

    int getUnreadCount(String sessionId);

    void markReceipted(String sessionId, String stranger);
}
