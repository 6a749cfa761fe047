package cube.message;

import android.text.TextUtils;

import cube.core.EngineRoot;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.Message;
import cube.data.model.db.RecentSessionDb;
import cube.data.model.mapper.MessageMapper;
import cube.data.sync.SyncDataModel;
import cube.impl.connection.ConnectionService;
import cube.service.CubeEngine;
import cube.service.common.CubeState;
import cube.service.common.model.CubeError;
import cube.service.message.MessageListener;
import cube.service.message.MessageStatus;
import cube.service.message.SessionType;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.MessagePullData;
import cube.service.message.model.MessageSyncData;
import cube.service.message.model.ReceiptMessage;
import cube.service.recent.RecentSession;
import cube.utils.CollectionUtil;
import cube.utils.EmptyUtil;
import cube.utils.EqualsUtil;
import cube.utils.GsonUtil;
import cube.utils.Network;
import cube.utils.SpUtil;
import cube.utils.UIHandler;
import cube.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSyncManager {

    private final static String TAG = MessageSyncManager.class.getSimpleName();

    private static MessageSyncManager instance = new MessageSyncManager();

    private MessageSyncManager() {
    }

    public static MessageSyncManager getInstance() {
        return instance;
    }

    private List<MessageSyncData.SnsEntity> snsList = new ArrayList<>();

    private int pageSize = 1000;

    // 每次拉取的消息数量
    private int pullBatchSize = 480;


    private int pageIndex = 1;

    private long sinceTime = 0;

    private long untilTime = 0;

    /**
     * The syncing flag blocks a second start until finishSync clears it; the running sync keeps
     * its own range.
     */
    public void startSync(String chartId, long since, long until) {
        if (!Network.isAvailable(CubeEngine.getInstance().getContext())) {
            return;
        }
        if (syncing) {
            LogUtil.i("isSyncing");
            return;
        }
        sinceTime = since;
        untilTime = until;
        syncing = true;
        LogUtil.addRecord(TAG, "开始");
        ((EngineRoot) CubeEngine.getInstance()).setCubeEngineState(CubeState.BUSY);
        notifySyncBegin();
        sendSyncRequest(chartId, since, until, pageIndex, pageSize);
    }

    private void sendSyncRequest(String chartId, long since, long until, int pageIndex, int pageSize) {
        LogUtil.addRecord(TAG, "messageSync");
        JSONObject request = new JSONObject();
        try {
            if (!TextUtils.isEmpty(chartId)) {
                request.put("chartId", chartId);
            }
            request.put("since", since);
            request.put("until", until);
            // The offset sent here is the 1-based page number, not a record offset.
            request.put("offset", pageIndex);
            request.put("count", pageSize);
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        ConnectionService.getInstance().send("MessageService", MessageCommand.MESSAGE_SYNC, request);
    }

    /**
     * {@link MessageSyncData}
     *
     * @param payload 同步应答数据
     */
    public void onMessageSyncAck(JSONObject payload) {
        LogUtil.addRecord(TAG, "messageSyncAck");
        MessageSyncData data = GsonUtil.toBean(payload, MessageSyncData.class);
        if (null == data || null == data.sns || null == data.page) {
            notifySyncFailed("message-sync reply has no sns");
            finishSync();
            return;
        }
        snsList.addAll(data.sns);
        // Each page of the sync reply is buffered in snsList; nothing is compared until the last
        // page of the current offset arrives, so a partial reply never triggers deletes.
        if (data.pageCurrent != data.pageTotal) {
            return;
        }
        // A full page (count equal to pageSize, 1000) means the server may hold more, so the next
        // offset is requested and the buffered sns are kept; only a short page ends paging.
        if (data.page.count == pageSize) {
            ++pageIndex;
            sendSyncRequest(null, sinceTime, untilTime, pageIndex, pageSize);
            return;
        }
        //2. 对sns 排序并去重
        LogUtil.addRecord(TAG, "对 sns排序1");
        Collections.sort(snsList, new Comparator<MessageSyncData.SnsEntity>() {
            @Override
            public int compare(MessageSyncData.SnsEntity snsEntity1, MessageSyncData.SnsEntity snsEntity2) {
                // Sorts newest first. The difference is mapped to -1, 0 or 1 rather than cast to
                // int, so large millisecond gaps cannot overflow into the wrong sign.
                long timeVal = snsEntity2.timestamp - snsEntity1.timestamp;
                return timeVal > 0 ? 1 : ((timeVal == 0) ? 0 : -1);
            }
        });
        LogUtil.addRecord(TAG, "对 sns排序2");
        List<MessageSyncData.SnsEntity> localMessages = RoomDatabaseFactory.getMessageDao().queryMessagesForTcp(sinceTime, untilTime);
        List<MessageSyncData.SnsEntity> serverSnsEntities = new ArrayList<>();
        // Keyed by sn, so a server list holding the same sn twice counts once, keeping the newer
        // timestamp. Values come out in hash order, not in the sorted order above.
        Map<Long, MessageSyncData.SnsEntity> noRepeatedSerialNumberMap = new HashMap<>();
        if (EmptyUtil.isNotEmpty(snsList)) {
            LogUtil.addRecord(TAG, "对 sns去重1");
            for (MessageSyncData.SnsEntity snsEntity : snsList) {
                long serialNumber = snsEntity.sn;
                if (!noRepeatedSerialNumberMap.containsKey(serialNumber)) {
                    noRepeatedSerialNumberMap.put(serialNumber, snsEntity);
                } else {
                    // 相同sn的数据，取时间最大的那条消息
                    MessageSyncData.SnsEntity oldSnsEntity = noRepeatedSerialNumberMap.get(serialNumber);
                    if (oldSnsEntity.timestamp < snsEntity.timestamp) {
                        noRepeatedSerialNumberMap.put(serialNumber, snsEntity);
                    }
                    LogUtil.w("sns 列表存在重复sn:" + serialNumber);
                }
            }
            LogUtil.addRecord(TAG, "对 sns去重2");
            //是去重后的
            serverSnsEntities.addAll(noRepeatedSerialNumberMap.values());
        }
        // 与本地的对比
        if (localMessages.size() == serverSnsEntities.size() && EqualsUtil.toJsonEquals(localMessages, serverSnsEntities)) {
            //一致，直接结束这次同步
            finishSync();
            return;
        } else {
            LinkedList<MessageSyncData.SnsEntity> needExchangeEntities = new LinkedList<>(serverSnsEntities);
            List<MessageSyncData.SnsEntity> needUpdateEntity = new LinkedList<>();
            List<MessageSyncData.SnsEntity> needDeleteEntity = new LinkedList<>();
            if (EmptyUtil.isNotEmpty(localMessages)) {
                for (MessageSyncData.SnsEntity local : localMessages) {
                    // A local sn the server also has is dropped from the pull set and re-pulled
                    // only if its timestamp differs; a local sn the server lacks becomes a delete
                    // candidate.
                    if (noRepeatedSerialNumberMap.containsKey(local.sn)) {
                        MessageSyncData.SnsEntity remote = noRepeatedSerialNumberMap.get(local.sn);
                        needExchangeEntities.remove(remote);
                        if (remote.timestamp != local.timestamp) {
                            needUpdateEntity.add(local);
                        }
                    } else {
                        needDeleteEntity.add(local);
                    }
                }
            }
            // Changed entries are appended after the missing ones, so one pull covers both new and
            // updated messages.
            needExchangeEntities.addAll(needUpdateEntity);
            //4. 更新本地的message
            if (needExchangeEntities.isEmpty()) {
                finishSync();
            } else {
                List<Long> serialNumbers = new ArrayList<>();
                for (MessageSyncData.SnsEntity entity : needExchangeEntities) {
                    serialNumbers.add(entity.sn);
                }
                List<List<Long>> listBatchs = CollectionUtil.getSubList(serialNumbers, pullBatchSize);
                // Must be set before any pull request is sent, because finishing is decided by
                // comparing this against the number of completed pull replies. Example: 1000 sns
                // at batch size 480 give 3 batches.
                expectedPullCount = listBatchs.size();
                LogUtil.addRecord(TAG, "准备拉取消息1");
                for (List<Long> everyBatch : listBatchs) {
                    requestMessagePull(everyBatch);
                }
                LogUtil.addRecord(TAG, "准备拉取消息2");
            }
            // Deletes run after the pulls are sent and do not wait for their replies.
            if (!needDeleteEntity.isEmpty()) {
                // 5. 删除本地的没用的数据
                List<Long> needDeleteSns = new ArrayList<>();
                for (MessageSyncData.SnsEntity entity : needDeleteEntity) {
                    needDeleteSns.add(entity.sn);
                }
                List<Message> needDeleteLocalMessage = RoomDatabaseFactory.getMessageDao().queryMessageList(needDeleteSns);
                if (EmptyUtil.isNotEmpty(needDeleteLocalMessage)) {
                    // 过滤掉发送失败的和正在发送中的数据，不删除
                    Iterator<Message> iterator = needDeleteLocalMessage.iterator();
                    while (iterator.hasNext()) {
                        Message next = iterator.next();
                        // Failed and Sending messages are removed from the delete list, so unsent
                        // local messages survive even when the server does not know their sn.
                        if (next.status != MessageStatus.Failed.status && next.status != MessageStatus.Sending.status) {
                            continue;
                        }
                        iterator.remove();
                    }
                    RoomDatabaseFactory.getMessageDao().delete(needDeleteLocalMessage);
                }
            }
        }
    }

    /**
     * 发起拉取请求
     *
     * @param needExchangeEntities 要拉取的sn列表
     */
    private void requestMessagePull(List<Long> needExchangeEntities) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("sns", new JSONArray(needExchangeEntities));
        } catch (JSONException e) {
            LogUtil.e(e);
        }
        ConnectionService.getInstance().send("MessageService", MessageCommand.MESSAGE_PULL, requestData);
    }


    /**
     * {@link MessagePullData}
     *
     * @param payload 拉取应答数据
     */
    public void onMessagePullAck(JSONObject payload) {
        try {
            LogUtil.addRecord(TAG, "messagePullAck");
            MessagePullData messagePullData = GsonUtil.toBean(payload, MessagePullData.class);
            if (messagePullData == null) {
                //消息处理错误，处理结束。
                notifySyncFailed("message-pull reply has no data");
                finishSync();
                return;
            }
            JSONArray messagesJson = GsonUtil.toJSONArray(messagePullData.messages);
            //拉取的数据可能存在相同sn号的数据，这里做个去重操作
            Map<Long, MessageEntity> noRepeatedSerialNumberMap = new TreeMap<>();

            for (int i = 0; i < messagesJson.length(); i++) {
                MessageEntity messageEntity = MessageMapper.convertToMessageEntity(messagesJson.getJSONObject(i));
                // Entries that cannot be mapped, lack a positive sn, or are receipts are skipped
                // and not saved as messages.
                if (messageEntity == null || messageEntity.getSerialNumber() <= 0 || messageEntity instanceof ReceiptMessage) {
                    continue;
                }
                long serialNumber = messageEntity.getSerialNumber();
                if (!noRepeatedSerialNumberMap.containsKey(serialNumber)) {
                    noRepeatedSerialNumberMap.put(serialNumber, messageEntity);
                } else {
                    // 相同sn的数据，取时间最大的那条消息
                    MessageEntity oldMessageEntity = noRepeatedSerialNumberMap.get(serialNumber);
                    if (oldMessageEntity.getTimestamp() < messageEntity.getTimestamp()) {
                        noRepeatedSerialNumberMap.put(serialNumber, messageEntity);
                    }
                    LogUtil.w("存在重复sn消息 sn:" + serialNumber + " old message:"
                            + noRepeatedSerialNumberMap.get(serialNumber).toString() + " new message:" + messageEntity.toString());
                }
            }
            if (noRepeatedSerialNumberMap.values().size() != 0) {
                List<MessageEntity> messageEntities = new ArrayList<>();
                List<Message> dbEntities = new ArrayList<>();
                messageEntities.addAll(noRepeatedSerialNumberMap.values());
                for (int i = 0; i < messageEntities.size(); i++) {
                    MessageEntity messageEntity = messageEntities.get(i);
                    //手动生成对应的数据库实体类
                    dbEntities.add(new Message(messageEntity, messageEntity.getStatus().status));
                }
                //5. 保存消息
                RoomDatabaseFactory.getMessageDao().saveOrUpdate(dbEntities);
                //6. 更新最近会话
                updateRecentSessions(messageEntities);
                //7. 回调
                HashMap<String, List<MessageEntity>> messageMap = new HashMap<>();
                messageMap.put(CubeEngine.getInstance().getSession().user.cubeId, messageEntities);
                notifySyncing(messageMap);
            }
            // A batch counts as received only on its last page, so a multi-page reply to one batch
            // is counted once.
            if (messagePullData.pageCurrent == messagePullData.pageTotal) {
                receivedPullCount++;
            }
            LogUtil.addRecord(TAG, "存入完毕" + receivedPullCount);
            // Sync ends when every batch sent in onMessageSyncAck has finished; the counters are
            // reset in finishSync.
            if (expectedPullCount == receivedPullCount) {
                LogUtil.i("分次拉取完毕 次数：" + receivedPullCount);
                finishSync();
                OfflineSyncManager.getInstance().updateApiLog(SyncDataModel.OFFLINE_MESSAGE);
                LogUtil.toLogTime(TAG);
            }
        } catch (Exception e) {
            LogUtil.e("JSON解析消息错误：", e);
            notifySyncFailed(e.getMessage());
            finishSync();
        }
    }

    private int expectedPullCount = 0;

    private int receivedPullCount = 0;

    /**
     * Keeps one newest message per conversation: the group id for group messages, otherwise the
     * other party's cubeId, which is the receiver for sent messages and the sender for received
     * ones.
     */
    private void updateRecentSessions(List<MessageEntity> messageEntities) {
        // 1. 去重，以groupId或者cubeId为key，保留时间新的实体
        Map<String, MessageEntity> recentMessageMap = new TreeMap<>();
        for (MessageEntity messageEntity : messageEntities) {
            String sessionId;
            if (messageEntity.isGroupMessage()) {
                sessionId = messageEntity.getGroupId();
            } else if (messageEntity.isSendMessage()) {
                sessionId = messageEntity.getReceiver().getCubeId();
            } else {
                sessionId = messageEntity.getSender().getCubeId();
            }
            if (!recentMessageMap.containsKey(sessionId)) {
                recentMessageMap.put(sessionId, messageEntity);
            } else {
                // 相同的sessionId，取时间比较新的那个
                MessageEntity oldMessageEntity = recentMessageMap.get(sessionId);
                if (oldMessageEntity.getTimestamp() < messageEntity.getTimestamp()) {
                    recentMessageMap.put(sessionId, messageEntity);
                }
            }
        }

        List<RecentSessionDb> recentSessionDbs = new ArrayList<>();
        for (Map.Entry<String, MessageEntity> entry : recentMessageMap.entrySet()) {
            // 2. 根据groupId或者 cubeId，在现有的中查找
            RecentSessionDb recentSessionDb = RoomDatabaseFactory.getRecentSessionDao().queryRecentSession(entry.getKey());
            MessageEntity messageEntity = entry.getValue();
            // 已存在且消息时间不比已有的更新，忽略
            if (recentSessionDb == null || recentSessionDb.time < messageEntity.getTimestamp()) {
                // 3. 生成新的最近会话
                recentSessionDb = new RecentSessionDb(messageEntity,
                                                      messageEntity.isGroupMessage() ? SessionType.Group : SessionType.P2P);
                //是否已读，直接读取消息的isReceipted字段
                int unreadNum = messageEntity.isReceipted() ?
                        0 : RoomDatabaseFactory.getMessageDao().queryUnreadNumber(entry.getKey(), SpUtil.getCubeId(), false);
                recentSessionDb.unreadCount = unreadNum;
                recentSessionDbs.add(recentSessionDb);
            }
        }
        if (!recentSessionDbs.isEmpty()) {
            RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(recentSessionDbs);
            //通知消息变化
            List<RecentSession> recentSession = new ArrayList<>();
            for (int i = 0; i < recentSessionDbs.size(); i++) {
                recentSession.add(toRecentSession(recentSessionDbs.get(i)));
            }
            ((RecentSessionServiceImpl) CubeEngine.getInstance().getRecentSessionService()).notifyChanged(recentSession);
        }
    }

    private RecentSession toRecentSession(RecentSessionDb item) {
        String json = GsonUtil.toJson(item);
        return GsonUtil.toBean(json, RecentSession.class);
    }

    private boolean syncing = false;

    //回调 同步开始
    private void notifySyncBegin() {
        final List<MessageListener> listeners = ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).getListeners();
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); ++i) {
                    MessageListener listener = listeners.get(i);
                    listener.onMessageSyncBegin();
                }
            }
        });
        LogUtil.i("同步历史消息 ===》 开始");
    }

    //回调 同步中的数据
    private void notifySyncing(final HashMap<String, List<MessageEntity>> messageMap) {
        final List<MessageListener> listeners = ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).getListeners();
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); ++i) {
                    MessageListener listener = listeners.get(i);
                    listener.onMessagesSyncing(messageMap);
                }
            }
        });
        LogUtil.i("同步历史消息 ===》 同步中...");
    }

    //回调 同步结束
    public void finishSync() {
        snsList.clear();
        pageIndex = 1;
        expectedPullCount = 0;
        receivedPullCount = 0;
        final List<MessageListener> listeners = ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).getListeners();
        ((EngineRoot) CubeEngine.getInstance()).setCubeEngineState(CubeState.READY);
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); ++i) {
                    MessageListener listener = listeners.get(i);
                    listener.onMessageSyncEnd();
                }
            }
        });
        LogUtil.i("同步历史消息 ===》 结束");
        syncing = false;
    }

    public void notifySyncFailed(final String error) {
        final List<MessageListener> listeners = ((MessageServiceImpl) CubeEngine.getInstance().getMessageService()).getListeners();
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); ++i) {
                    MessageListener listener = listeners.get(i);
                    // Sync failures have no single message, so null is passed with error code 0.
                    listener.onMessageFailed(null, new CubeError(0, error));
                }
            }
        });
        LogUtil.i("同步历史消息 ===》 失败:" + error);
    }
}
