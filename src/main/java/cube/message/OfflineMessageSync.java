/*
 * Reconciles locally stored messages with the server's for a time window and reports progress to
 * message listeners. syncMessages compares serial-number and timestamp lists from the local and
 * remote queries. fetchMessages then downloads missing or changed messages in batches, and
 * saveMessages stores each batch and calls updateRecentSessions to refresh the affected
 * conversations. Local messages the server no longer lists are deleted, except those still sending
 * or failed. Once past the network check, the engine is BUSY during the run and goes back to READY
 * in finally, where listeners also get the end event and OfflineSyncManager records the sync time.
 */
package cube.message;

import cube.core.EngineRoot;
import cube.data.api.ApiFactory;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.Message;
import cube.data.model.db.RecentSessionDb;
import cube.data.model.mapper.MessageMapper;
import cube.data.model.reponse.MessageListData;
import cube.data.model.reponse.MessageSnListData;
import cube.data.repository.CubeRepository;
import cube.data.sync.SyncDataModel;
import cube.service.CubeEngine;
import cube.service.common.CubeState;
import cube.service.common.model.CubeError;
import cube.service.message.MessageListener;
import cube.service.message.MessageStatus;
import cube.service.message.SessionType;
import cube.service.message.model.MessageEntity;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

public class OfflineMessageSync {
    private final static String TAG = OfflineMessageSync.class.getSimpleName();
    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static OfflineMessageSync instance = new OfflineMessageSync();

    private OfflineMessageSync() {
    }

    public static OfflineMessageSync getInstance() {
        return instance;
    }

    /**
     * 同步远程离线消息
     * 1、查询本地该时间段内的消息ID列表
     * 2、查询该时间段内服务器上的消息ID列表
     * 3、对比本地消息，如果缺失对应消息id或时间戳不同，则向服务器请求 （批量请求，每次请求400条）
     * 4、生成会话列表（以最后一条消息所属会话为准）
     * 5、将历史消息入库
     * 6、数据->UI
     * 7、删除远端没有的本地消息（发送中和发送失败的除外）
     * 8、保存本次同步的时间戳至本地
     */
    public void syncMessages(long startTime,long endTime){
        LogUtil.addRecord(TAG,"开始");
        // Returning before the try block skips every listener event, the engine state change and
        // updateApiLog, so the stored last-sync time stays as it was.
        if (!Network.isAvailable(CubeEngine.getInstance().getContext())){
            return;
        }
        try {
            EngineRoot engineRoot = (EngineRoot) CubeEngine.getInstance();
            //更新引擎状态正忙
            engineRoot.setCubeEngineState(CubeState.BUSY);
            notifySyncBegin();
            MessageSnListData localMessage = CubeRepository.getInstance().queryMessageIdListFromLocal(startTime, endTime);
            LogUtil.addRecord(TAG,"本地查询");
            MessageSnListData remoteMessage = CubeRepository.getInstance().queryMessageIdListFromRemote(startTime, endTime);
            LogUtil.addRecord(TAG,"远程查询");
            List<MessageSnListData.MessageSn> localMessages = new ArrayList<>(localMessage.messages);
            List<MessageSnListData.MessageSn> remoteMessages = new ArrayList<>();
            // Keys each remote serial number to one entry, keeping the highest timestamp; sn 7
            // listed at 100 and then at 150 keeps the 150 entry.
            Map<Long,MessageSnListData.MessageSn> idMap = new HashMap<>();
            //过滤sn相同但是时间戳不同的数据
            if (EmptyUtil.isNotEmpty(remoteMessage.messages)){
                for (MessageSnListData.MessageSn t : remoteMessage.messages){
                    if (!idMap.containsKey(t.sn)){
                        idMap.put(t.sn,t);
                    }else {
                         // Strict comparison, so when duplicates have equal timestamps the first
                         // one listed stays.
                         if (idMap.get(t.sn).timestamp < t.timestamp){
                             idMap.put(t.sn,t);
                         }
                        LogUtil.w("sns 列表存在重复sn:"+t.sn);
                    }
                }
                // Holds one entry per serial number, in HashMap iteration order rather than the
                // server's order.
                remoteMessages.addAll(idMap.values());
            }
            // The size check is a cheap guard before the JSON comparison; equality depends on both
            // lists being in the same order. On a match the end event is sent in finally.
            if (localMessages.size() == remoteMessages.size()){
                //如果Json串一致，则无需同步
                if (EqualsUtil.toJsonEquals(localMessages,remoteMessages)){
                    return;
                }
            }

            //远端没有，本地有的删除
            List<MessageSnListData.MessageSn> deleteMessages = new ArrayList<>(); //要删除的
            // Starts as every remote entry; the loop below removes those already stored locally,
            // leaving only the ones missing locally.
            List<MessageSnListData.MessageSn> updateMessages = new LinkedList<>(remoteMessages);//要更新的
            List<MessageSnListData.MessageSn> serialNumberNeedUpdate = new ArrayList<>();//待更新的集合

            if (EmptyUtil.isNotEmpty(localMessages)) {
                for (MessageSnListData.MessageSn messageSn : localMessages){
                    if (idMap.containsKey(messageSn.sn)){
                        MessageSnListData.MessageSn sn = idMap.get(messageSn.sn);
                        // sn is the same object that idMap.values() put into remoteMessages, so
                        // remove finds it even by reference equality.
                        updateMessages.remove(sn);
                        if (sn.timestamp != messageSn.timestamp){
                            // The local entry is queued rather than the remote one; only its
                            // serial number is used when fetching.
                            serialNumberNeedUpdate.add(messageSn);
                        }
                    } else {
                        deleteMessages.add(messageSn);
                    }
                }
            }
            // Example: remote sns {1,2,3}, local {2,3,4}, with sn 3's timestamp differing: update
            // holds [1,3] and delete holds [4].
            updateMessages.addAll(serialNumberNeedUpdate);
            if (!updateMessages.isEmpty()){
                //向远端请求数据
                LogUtil.addRecord(TAG,"下载或更新消息");
                fetchMessages(updateMessages);
            }

            if (!deleteMessages.isEmpty()){
                LogUtil.addRecord(TAG,"删除本地消息");
                List<Long> ids = new ArrayList<>();
                for (MessageSnListData.MessageSn sn : deleteMessages){
                    ids.add(sn.sn);
                }
                // Full rows are loaded because the status check below needs them.
                List<Message> needDeleteLocalMessages = RoomDatabaseFactory.getMessageDao().queryMessageList(ids);
                if (EmptyUtil.isNotEmpty(needDeleteLocalMessages)){
                    Iterator<Message> iterator = needDeleteLocalMessages.iterator();
                    while (iterator.hasNext()){
                        Message msg = iterator.next();
                        // Sending and failed messages are dropped from the delete list, so unsent
                        // local messages survive the sync.
                        if (msg.status == MessageStatus.Failed.status||msg.status == MessageStatus.Sending.status){
                            iterator.remove();
                        }
                    }
                    RoomDatabaseFactory.getMessageDao().delete(needDeleteLocalMessages);
                }
            }
        } catch (Exception e){
            // Any exception from the queries, downloads or database lands here; batches saved
            // before the failure stay saved, and listeners see the failure followed by the end
            // event from finally.
            LogUtil.e("查询远程消息错误：",e);
            notifySyncFailed(e.getMessage());
        } finally {
            ((EngineRoot) CubeEngine.getInstance()).setCubeEngineState(CubeState.READY);
            notifySyncEnd();
            OfflineSyncManager.getInstance().updateApiLog(SyncDataModel.OFFLINE_MESSAGE);
            LogUtil.toLogTime(TAG);
        }

    }

    /**
     * 获取消息
     * @throws Exception
     */
    private void fetchMessages(List<MessageSnListData.MessageSn> remoteMessages) throws Exception {
        // Requests go out in chunks of 400 ids, and each chunk is saved before the next is
        // requested.
        List<Long> ids = new ArrayList<>();
        for (MessageSnListData.MessageSn sn : remoteMessages) {
            ids.add(sn.sn);
        }
        List<List<Long>> subIds = CollectionUtil.getSubList(ids,400);
        for (List<Long> idArr : subIds){
            MessageListData res = ApiFactory.getInstance().queryMessagesById(idArr); // 查询消息
            LogUtil.addRecord(TAG,"获取到消息数据");
            List<Object> dataList = res.data;
            // A chunk with no data is skipped while the remaining chunks are still fetched.
            if (dataList == null) {
                continue;
            }
            saveMessages(dataList); //存入数据库
        }
    }

    /**
     * 将远程消息数据存入数据库并刷新离线消息
     * @param dataList
     * @throws JSONException
     */
    private synchronized void saveMessages(List<Object> dataList) throws JSONException {
        // Converts the raw response objects to JSON so MessageMapper can build a MessageEntity
        // from each element.
        JSONArray jsonArray = GsonUtil.toJSONArray(dataList);
        // Keyed by serial number in a TreeMap, so the saved list comes out in ascending serial
        // order.
        Map<Long, MessageEntity> messageEntityMap = new TreeMap<>();
        MessageEntity entity;
        for (int i = 0; i < jsonArray.length(); ++i) {
            entity = MessageMapper.convertToMessageEntity(jsonArray.getJSONObject(i));
            if (null != entity) {
                // Entries with a serial number of zero or below are never stored.
                if (entity.getSerialNumber() <= 0) {
                    //过滤没有流水号的
                    continue;
                }

                // Receipts are not saved as messages.
                if (entity instanceof ReceiptMessage) {
                    continue;
                }

                if (!messageEntityMap.containsKey(entity.getSerialNumber())) {
                    messageEntityMap.put(entity.getSerialNumber(), entity);
                } else { //过滤重复sn的数据
                    MessageEntity oldEntity = messageEntityMap.get(entity.getSerialNumber());
                    // The later timestamp wins; on a tie the first one read is kept.
                    if (oldEntity.getTimestamp() < entity.getTimestamp()){
                        messageEntityMap.put(entity.getSerialNumber(), entity);
                    }
                    LogUtil.w("存在重复sn消息 sn:"+ entity.getSerialNumber() +" old message:" + messageEntityMap.get(entity.getSerialNumber()).toString()
                            +" new message:" + entity.toString());
                }

            }
        }
        // Nothing to store, so no session update and no syncing event for this batch.
        if (messageEntityMap.values().size() == 0) {
            return;
        }

        List<MessageEntity> messageList = new ArrayList<>();
        List<Message> dbMessageList = new ArrayList<>();
        messageList.addAll(messageEntityMap.values());
        int count = messageList.size();
        for (int i = 0; i < count; ++i) {
            entity = messageList.get(i);
            Message dbMessage = new Message(entity, entity.getStatus().status);
            dbMessageList.add(dbMessage);
        }
        // Saved before updateRecentSessions because the unread count there is read from the
        // message table and must include this batch.
        RoomDatabaseFactory.getMessageDao().saveOrUpdate(dbMessageList); //将消息存入本地数据库

        // 按照消息所在群/P2P分组，排序更新最新会话
        updateRecentSessions(messageList);

        //通知已同步的消息
        HashMap<String, List<MessageEntity>> messageMap = new HashMap<>();
        // The whole batch goes out under a single key, the current user's cubeId.
        messageMap.put(CubeEngine.getInstance().getSession().user.cubeId, messageList);
        notifySyncing(messageMap);

        LogUtil.addRecord(TAG,"入库完成");
    }

    private void updateRecentSessions(List<MessageEntity> messageList) {
        // 按照消息所在群/P2P分组，排序更新最新会话
        Map<String, MessageEntity> recentSessionMap = new TreeMap<>();
        for (MessageEntity messageEntity : messageList) {
            // Conversation key: the group id for group messages, otherwise the other party, i.e.
            // the receiver of a sent message or the sender of a received one.
            String key = messageEntity.isGroupMessage() ? messageEntity.getGroupId() : messageEntity.isSendMessage() ? messageEntity.getReceiver().getCubeId() : messageEntity.getSender().getCubeId();
            if (!recentSessionMap.containsKey(key)) {
                recentSessionMap.put(key, messageEntity);
            } else {
                MessageEntity oldEntity = recentSessionMap.get(key);
                if (oldEntity.getTimestamp() < messageEntity.getTimestamp()) {
                    recentSessionMap.put(key, messageEntity);
                }
            }
        }

        List<RecentSessionDb> recentSessionDbList = new ArrayList<>(); // 最新会话列表
        Set<Map.Entry<String, MessageEntity>> entrySet = recentSessionMap.entrySet();
        for (Map.Entry<String, MessageEntity> entry : entrySet) {
            RecentSessionDb recentSessionDb = RoomDatabaseFactory.getRecentSessionDao().queryRecentSession(entry.getKey()); // 查询该会话
            MessageEntity messageEntity = entry.getValue();
            // 如果本地已存在比新消息还要新的，则不比较未读数，忽略该消息
            if (recentSessionDb != null && recentSessionDb.time >= messageEntity.getTimestamp()) {
                continue;
            }
            recentSessionDb = new RecentSessionDb(messageEntity, messageEntity.isGroupMessage() ? SessionType.Group : SessionType.P2P);
            // A receipted newest message gives 0 unread; otherwise the count is queried for this
            // conversation key.
            recentSessionDb.unreadCount = messageEntity.isReceipted() ? 0 : RoomDatabaseFactory.getMessageDao().queryUnreadNumber(entry.getKey(), SpUtil.getCubeId(), false);

            recentSessionDbList.add(recentSessionDb); // 添加到更新列表
        }

        // Listeners are notified only when at least one conversation changed.
        if (!recentSessionDbList.isEmpty()) {
            RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(recentSessionDbList); // 更新

            List<RecentSession> recentSessionList = new ArrayList<>();
            for (int i = 0; i < recentSessionDbList.size(); ++i) {
                recentSessionList.add(toRecentSession(recentSessionDbList.get(i)));
            }
            // 通知会话更新
            ((RecentSessionServiceImpl)CubeEngine.getInstance().getRecentSessionService()).notifyChanged(recentSessionList);
        }
    }

    /**
     * Copies by a Gson round trip, so only fields whose JSON names match RecentSession carry over.
     */
    private RecentSession toRecentSession(RecentSessionDb recentSessionDb) {
        String json = GsonUtil.toJson(recentSessionDb);
        return GsonUtil.toBean(json, RecentSession.class);
    }


    private void notifySyncBegin(){
        // The listener list is read on the calling thread, and the runnable given to UIHandler.run
        // walks it.
        final List<MessageListener> listeners = ((MessageServiceImpl)CubeEngine.getInstance().getMessageService()).getListeners();
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onMessageSyncBegin();
                }
            }
        });
        LogUtil.i("同步历史消息 ===》 开始");
    }

    private void notifySyncing(final HashMap<String, List<MessageEntity>> messages){
        final List<MessageListener> listeners = ((MessageServiceImpl)CubeEngine.getInstance().getMessageService()).getListeners();
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onMessagesSyncing(messages);
                }
            }
        });
        LogUtil.i("同步历史消息 ===》 同步中...");
    }

    private void notifySyncEnd(){
        final List<MessageListener> listeners = ((MessageServiceImpl)CubeEngine.getInstance().getMessageService()).getListeners();
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onMessageSyncEnd();
                }
            }
        });
        LogUtil.i("同步历史消息 ===》 结束");
    }

    private void notifySyncFailed(final String errorMsg){
        final List<MessageListener> listeners = ((MessageServiceImpl)CubeEngine.getInstance().getMessageService()).getListeners();
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); ++i) {
                    // Sync failure is reported with a null message and error code 0.
                    listeners.get(i).onMessageFailed(null,new CubeError(0,errorMsg));
                }
            }
        });
        LogUtil.i("同步历史消息 ===》 失败:"+errorMsg);
    }
}
