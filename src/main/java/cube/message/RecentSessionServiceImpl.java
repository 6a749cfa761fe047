package cube.message;

import android.content.Context;

import cube.core.CubeService;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.Message;
import cube.data.model.db.RecentSessionDb;
import cube.impl.license.CubeLicense;
import cube.service.common.CubeCallback;
import cube.service.message.model.MessageEntity;
import cube.service.recent.RecentSession;
import cube.service.recent.RecentSessionListener;
import cube.service.recent.RecentSessionService;
import cube.utils.GsonUtil;
import cube.utils.SpUtil;
import cube.utils.ThreadUtil;
import cube.utils.UIHandler;
import cube.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentSessionServiceImpl implements CubeService, RecentSessionService {

    public List<RecentSessionListener> listeners;

    public RecentSessionServiceImpl(Context context) {
        this.listeners = new ArrayList<>();
        LogUtil.i("RecentSessionService:new");
    }

    @Override
    public void start() {
    }

    @Override
    public void clearListeners() {
        this.listeners.clear();
    }

    @Override
    public void setLicense(CubeLicense cubeLicense) {
    }

    @Override
    public void addListener(RecentSessionListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified once per event.
        if (null != listener && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void removeListener(RecentSessionListener listener) {
        if (null != listener) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public List<RecentSession> findAll() {
        List<RecentSession> list = new ArrayList<>();
        List<RecentSessionDb> dbRecentSessionList = RoomDatabaseFactory.getRecentSessionDao().findAll();
        for (int i = 0; i < dbRecentSessionList.size(); i++) {
            list.add(toRecentSession(dbRecentSessionList.get(i)));
        }
        return list;
    }

    @Override
    public void queryAll(CubeCallback<List<RecentSession>> callback) {
        // The database is read off the caller's thread, and the callback is delivered on the UI
        // thread.
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                final List<RecentSession> list = new ArrayList<>();
                List<RecentSessionDb> dbRecentSessionList = RoomDatabaseFactory.getRecentSessionDao().findAll();
                for (int i = 0; i < dbRecentSessionList.size(); i++) {
                    list.add(toRecentSession(dbRecentSessionList.get(i)));
                }

                UIHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSucceed(list);
                    }
                });
            }
        });
    }

    @Override
    public void save(RecentSession item) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(toRecentSessionDb(item));
                notifyAdded(Collections.singletonList(item));
            }
        });
    }

    @Override
    public void delete(RecentSession item) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                RoomDatabaseFactory.getRecentSessionDao().delete(toRecentSessionDb(item));
                notifyDeleted(Collections.singletonList(item));
            }
        });
    }

    @Override
    public void updateTopTime(RecentSession item, final long time) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                // The passed item is changed in place before it is saved, so the caller's object
                // also shows the new top time.
                item.topTime = time;
                RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(toRecentSessionDb(item));
                notifyChanged(Collections.singletonList(item));
            }
        });
    }

    @Override
    public int getUnreadCount() {
        return RoomDatabaseFactory.getMessageDao().queryUnreadNumber(SpUtil.getCubeId(), false);
    }

    @Override
    public int getUnreadCount(String sessionId) {
        return RoomDatabaseFactory.getMessageDao().queryUnreadNumber(sessionId, SpUtil.getCubeId(), false);
    }

    @Override
    public void markReceipted(final String sessionId, String stranger) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                // 修改未读取消息，标记为已读
                List<Message> messageList = RoomDatabaseFactory.getMessageDao().queryUnreadMessages(sessionId, false);
                for (int i = 0; i < messageList.size(); i++) {
                    Message message = messageList.get(i);
                    message.receipted = true;
                    //处理json字段
                    MessageEntity messageEntity = message.getMessageEntity();
                    messageEntity.setReceipted(true);
                    message.json = messageEntity.toString();
                }
                RoomDatabaseFactory.getMessageDao().saveOrUpdate(messageList);
                //更新最近会话的未读数量
                RecentSessionDb recentSession = RoomDatabaseFactory.getRecentSessionDao().queryRecentSession(sessionId);
                // queryRecentSession returns null when the session has no row: nothing to reset.
                if (null == recentSession) {
                    return;
                }
                recentSession.unreadCount = 0;
                RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(recentSession);
                //通知回调
                notifyChanged(Collections.singletonList(toRecentSession(recentSession)));

            }
        });
    }

    public void notifyAdded(final List<RecentSession> items) {
        // When there are no listeners nothing is posted. The loop itself runs later on the UI
        // thread and reads the live list.
        if (!this.listeners.isEmpty()) {
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    for (RecentSessionListener listener : listeners) {
                        listener.onRecentSessionAdded(items);
                    }
                }
            });
        }
    }

    public void notifyDeleted(final List<RecentSession> items) {
        if (!this.listeners.isEmpty()) {
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    for (RecentSessionListener listener : listeners) {
                        listener.onRecentSessionDeleted(items);
                    }
                }
            });
        }
    }

    public void notifyChanged(final List<RecentSession> items) {
        if (!this.listeners.isEmpty()) {
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    for (RecentSessionListener listener : listeners) {
                        listener.onRecentSessionChanged(items);
                    }
                }
            });
        }
    }

    private RecentSession toRecentSession(RecentSessionDb item) {
        String json = GsonUtil.toJson(item);
        return GsonUtil.toBean(json, RecentSession.class);
    }

    /**
     * The conversion goes through JSON, so only fields with matching names in both classes carry
     * over.
     */
    private RecentSessionDb toRecentSessionDb(RecentSession item) {
        String json = GsonUtil.toJson(item);
        return GsonUtil.toBean(json, RecentSessionDb.class);
    }
}
