/*
 * Runs the messaging side of the client. Outgoing messages are checked, given a sender and stored,
 * then either handed to the file-transfer dispatcher or queued for a single push worker that sends
 * a PUSH command, tracks the message in two in-memory maps and starts a timeout sweeper. Server
 * replies arrive through dispatchMessageEvent. There, acks and notifies are merged with the stored
 * record, saved, reflected in the recent-session table and reported to listeners on the UI thread.
 * start must run before any file send or download, because fileTransfer is only assigned there and
 * stop sets it back to null.
 */
package cube.message;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import cube.core.CubeService;
import cube.core.manager.LoginListener;
import cube.core.manager.LoginManager;
import cube.core.utils.Utils;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.common.ResponseState;
import cube.data.model.db.ApiLog;
import cube.data.model.db.Message;
import cube.data.model.db.RecentSessionDb;
import cube.data.model.mapper.MessageMapper;
import cube.data.repository.CubeRepository;
import cube.data.sync.SyncDataModel;
import cube.data.sync.SyncDataType;
import cube.impl.connection.ConnectionListener;
import cube.impl.connection.ConnectionService;
import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.message.FileMessageStatus;
import cube.service.message.MessageDirection;
import cube.service.message.MessageListener;
import cube.service.message.MessageOperate;
import cube.service.message.MessageService;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;
import cube.service.message.SessionType;
import cube.service.message.model.CardMessage;
import cube.service.message.model.CustomMessage;
import cube.service.message.model.FileMessage;
import cube.service.message.model.HistoryMessage;
import cube.service.message.model.HistoryMessageQuery;
import cube.service.message.model.ImageMessage;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.ReceiptMessage;
import cube.service.message.model.Sender;
import cube.service.message.model.TextMessage;
import cube.service.message.model.VideoClipMessage;
import cube.service.recent.RecentSession;
import cube.utils.GsonUtil;
import cube.utils.SpUtil;
import cube.utils.ThreadUtil;
import cube.utils.TimeUtils;
import cube.utils.UIHandler;
import cube.utils.log.LogUtil;

import genie.api.TalkError;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MessageService核心实现
 */
public class MessageServiceImpl implements CubeService, LoginListener, ConnectionListener, MessageService {

    private static final String TAG = "MessageService";

    /**
     * Changed only through setState, which reports a change to stateListener just when the new
     * value differs from the current one.
     */
    private MessageSyncState state = MessageSyncState.NORMAL;

    /**
     * Messages waiting to be pushed, filled by enqueueSend and drained in FIFO order by whichever
     * PushQueueWorker is currently scheduled.
     */
    private ConcurrentLinkedQueue<MessageEntity> pendingQueue = new ConcurrentLinkedQueue<>();
    /**
     * True while a PushQueueWorker is scheduled or running. It is volatile so the unlocked fast
     * check in enqueueSend sees the worker's reset without taking the lock.
     */
    private volatile boolean queueScheduled;

    /**
     * 发送中的消息
     */
    private ConcurrentHashMap<Long, MessageEntity> sendingMessages = new ConcurrentHashMap<>();
    /**
     * Messages that can be pushed again, keyed by serial number. sendPushMessage adds every pushed
     * message here, and a 200 ack or a timeout removes it, so an in-flight message sits in both
     * maps at once.
     */
    private ConcurrentHashMap<Long, MessageEntity> failedMessages = new ConcurrentHashMap<>();

    /**
     * 消息监听器
     */
    @VisibleForTesting
    public List<MessageListener> listeners = new ArrayList<>();

    /**
     * 同步状态
     */
    private SyncStateListener stateListener;

    /**
     * 文件传输远程通道
     */
    @VisibleForTesting
    public FileTransferDispatcher fileTransfer;

    /**
     * Time of the last timeout sweep. trackSendingMessage resets it when it starts a checker, so
     * the first sweep comes one full interval later.
     */
    private long lastCheckTime = 0;
    /**
     * True while a TimeoutChecker loop is alive. The checker clears it once sendingMessages is
     * empty, and trackSendingMessage sets it under the lock before scheduling a new one.
     */
    private volatile boolean checkerRunning = false;

    /**
     * 检测间隔（毫秒）
     */
    private long checkIntervalMs = 5000;

    /**
     * 发送超时（毫秒）
     */
    public static long sendTimeout = 60 * 3 * 1000;

    /**
     * Created in the constructor and registered or unregistered by start and stop. The
     * constructor's context argument is not kept.
     */
    private MessageLogListener logListener = null;

    public MessageServiceImpl(Context context) {
        LogUtil.i(TAG, "MessageService:new");
        logListener = new MessageLogListener();
    }

    /**
     * Passes the license to the FileTransferManager singleton and touches no state of this
     * instance, so it does not depend on start having run.
     */
    public void setLicense(CubeLicense license) {
        FileTransferManager.getInstance().applyLicense(license);
    }

    @Override
    public void start() {

        logListener.register();

        // A new dispatcher is built on every start. sendMessage and acceptMessage call this field
        // directly, so file sends need start to have run first.
        this.fileTransfer = new DefaultFileTransferDispatcher();

        // stop clears stateListener before it moves the state to STOP. As a result, a listener
        // only ever sees the START transition from this pair.
        setState(MessageSyncState.START);

        LoginManager.getInstance().addListener(this);

        // The same "MessageService" key is used here, for removal in stop, and for every command
        // this class sends.
        ConnectionService.getInstance().addConnectionListener("MessageService", this);
    }

    @Override
    public void stop() {
        // Only in-memory state is dropped here. Rows already saved with Sending status stay in the
        // database, where resendFailedMessages can find them again.
        this.fileTransfer = null;

        // Listeners do not survive a stop, so callers must add them again after the next start.
        this.listeners.clear();

        // 清空发送队列、失败队列、发送中队列
        this.pendingQueue.clear();
        this.failedMessages.clear();
        this.sendingMessages.clear();

        this.stateListener = null;

        logListener.unregister();

        setState(MessageSyncState.STOP);

        LoginManager.getInstance().removeListener(this);

        ConnectionService.getInstance().removeConnectionListener("MessageService", this);
    }

    @Override
    public void addListener(MessageListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called at most once per
        // event. The list is iterated on the UI thread by every notification.
        if (null != listener) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(MessageListener listener) {
        if (null != listener) {
            this.listeners.remove(listener);
        }
    }

    /**
     * 配置状态监听器。
     *
     * @param listener
     */
    public void setStateListener(SyncStateListener listener) {
        // Replaces any earlier listener. The new one only hears about state changes made after
        // this call.
        this.stateListener = listener;
    }

    @Override
    public void resendAsync(final long messageId) {
        // 异步处理
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                resendMessage(messageId);
            }
        });
    }

    /**
     * A message already in sendingMessages is skipped. Otherwise the stored row is reloaded and
     * sent through the full sendMessage path again, including sender filling, validation and
     * saving.
     */
    private void resendMessage(long sn) {
        LogUtil.i(TAG, "reSendMessage:" + sn);
        // A serial number of 0 or below throws inside the runnable rather than reporting through
        // listeners.
        if (sn <= 0) {
            throw new IllegalArgumentException("sn must be greater than 0!");
        }

        if (!sendingMessages.containsKey(sn)) {

            Message message = queryMessage(sn);
            final MessageEntity entity = null != message ? message.getMessageEntity() : null;

            if (null != entity) {
                // A fresh send time restarts the timeout clock in checkTimeouts. Without it, a
                // message first sent long ago would fail on the very next sweep.
                entity.setSendTimestamp(TimeUtils.currentTimeMillis());
                sendMessage(entity);
            }
            else {
                // This branch is reached only when no stored row or entity exists, so listeners
                // receive MessageNotExist with a null entity.
                sendingMessages.remove(sn);
                notifyFailed(entity, CubeErrorCode.MessageNotExist.code, "MessageNotExist");
            }
        }
        else {
            LogUtil.i(TAG, "message is sending. sn:" + sn);
        }
    }

    /**
     * Posts one runnable to the UI thread that calls onMessageFailed on every listener. entity may
     * be null for errors not tied to one message, and nothing is posted if the list is empty when
     * this runs.
     */
    private void notifyFailed(final MessageEntity entity, final int code, final String desc) {
        if (!listeners.isEmpty()) {
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener listener : listeners) {
                        listener.onMessageFailed(entity, new CubeError(code, desc));
                    }
                }
            });
        }
    }

    @Override
    public void sendMessage(final MessageEntity message) {
        if (null == message) {
            throw new NullPointerException("message is null");
        }
        // The sender must be set before saving, since the stored row and the pushed JSON both
        // carry it.
        fillSender(message);

        // Sending is set before validation, and the failure paths below overwrite it. Every
        // message that passes validation is therefore stored with Sending status.
        message.setStatus(MessageStatus.Sending);
        message.setDirection(MessageDirection.Sent);

        // A message without a receiver is never saved; it is only reported with NoReceiver.
        if (null == message.getReceiver()) {
            message.setStatus(MessageStatus.Failed);

            sendingMessages.remove(message.getSerialNumber());
            notifyFailed(message, CubeErrorCode.NoReceiver.code, "NoReceiver");
            return;
        }

        // File messages have three outcomes. An existing URL means the content is already on the
        // server, so the message is pushed directly. A missing local file fails with ContentError.
        // Otherwise the size is capped: the limit is 1024 × 1024 × 100 = 104,857,600 bytes, so a
        // file of 104,857,601 bytes fails with OutOfLimit.
        boolean isFileMsg = message instanceof FileMessage;
        boolean hasUrl = false;
        if (isFileMsg) {
            long limit = 1024 * 1024 * 100L;
            final FileMessage fileMessage = (FileMessage) message;

            if (!TextUtils.isEmpty(fileMessage.getUrl())) {
                // Set the flag for having a file URL
                hasUrl = true;
            }
            else if (null == fileMessage.getFile() || !fileMessage.getFile().exists()) {
                // empty file
                fileMessage.setFileStatus(FileMessageStatus.Failed);

                sendingMessages.remove(message.getSerialNumber());
                notifyFailed(message, CubeErrorCode.ContentError.code, CubeErrorCode.ContentError.message);
                return;
            }
            else {
                File file = fileMessage.getFile();

                // 判断发送的文件大小
                if (null != file && file.exists()) {
                    long size = file.length();
                    if (size > limit) {
                        fileMessage.setFileStatus(FileMessageStatus.Failed);

                        sendingMessages.remove(message.getSerialNumber());
                        notifyFailed(message, CubeErrorCode.OutOfLimit.code, CubeErrorCode.OutOfLimit.message);
                        return;
                    }
                }

                // Uploading is the status that gets stored with the record below. The push itself
                // is left to the upload dispatcher rather than this method.
                fileMessage.setFileStatus(FileMessageStatus.Uploading);
            }
        }

        // Save message
        this.saveMessageRecord(new Message(message, message.getStatus().status));

        // The record is saved on the calling thread before dispatch, so acks and resends can find
        // it through queryMessage by serial number.
        if (isFileMsg && !hasUrl) {
            // Dispatch file upload
            this.fileTransfer.dispatchUpload((FileMessage) message);
        }
        else {
            // Enqueue message
            this.enqueueSend(message);
        }
    }

    /**
     * Sets the sender to the stored current user id and display name. The only exception is an
     * anonymous message that already has a sender with a non-empty id; an anonymous message
     * without a sender id still gets the current user.
     */
    private void fillSender(MessageEntity message) {
        final String currentId = SpUtil.getCubeId();
        final String currentName = SpUtil.getDisplayName();
        if (null == message.getSender() || TextUtils.isEmpty(message.getSender().getCubeId())) {
            message.setSender(new Sender(currentId, currentName));
        }

        if (!message.isAnonymous()) {
            message.setSender(new Sender(currentId, currentName));
        }
    }

    @Override
    public void forwardAsync(final List<String> cubeIdList, final List<Long> snList) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                forwardMessages(cubeIdList, snList);
            }
        });
    }

    /**
     * Builds one HistoryMessage per receiver, all carrying the same list of stored messages, so N
     * receivers produce N separate sends. Serial numbers with no stored row are left out of the
     * list.
     */
    private void forwardMessages(List<String> cubeIdList, List<Long> snList) {
        // A null or empty receiver list is reported with code 0 and a null entity. snList is
        // iterated directly, so it must not be null.
        if (null == cubeIdList || cubeIdList.isEmpty()) {
            notifyFailed(null, 0, "param is error");
            return;
        }
        List<MessageEntity> msgList = new ArrayList<>();
        for (Long sn : snList) {
            Message msg = queryMessage(sn);

            if (null != msg) {
                msgList.add(msg.getMessageEntity());
            }
        }

        // The sender id comes from the engine's session user rather than from SpUtil. sendMessage
        // then runs fillSender over it again.
        String sender = CubeEngine.getInstance().getSession().user.cubeId;
        for (String receiver : cubeIdList) {

            HistoryMessage historyMessage = new HistoryMessage(msgList, receiver, sender);
            historyMessage.setSendTimestamp(TimeUtils.currentTimeMillis());

            sendMessage(historyMessage);
        }

    }

    @Override
    public void recallMessage(long sn) {
        // Only sends the RECALL command. The local record changes later, when a RECALL_ACK with
        // code 200 or a recall sync or notify arrives through dispatchMessageEvent.
        LogUtil.i(TAG, "recallMessage:" + sn);

        JSONObject content = new JSONObject();

        try {
            content.put("sn", sn);
        } catch (Exception e) {
            // If building the JSON fails, the command is still sent with whatever the content
            // object holds.
            LogUtil.e(TAG, e.getMessage());
        }

        ConnectionService.getInstance().send("MessageService", MessageCommand.RECALL, content);
    }

    @Override
    public void pauseTransfer(final long sn) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                doPauseTransfer(sn);
            }
        });
    }

    /**
     * Only file messages with a stored row are affected. A Received direction pauses the download
     * queue, and every other direction pauses the upload queue.
     */
    private void doPauseTransfer(long sn) {
        Message message = queryMessage(sn);
        final MessageEntity messageEntity = null != message ? message.getMessageEntity() : null;
        if (null != messageEntity && messageEntity instanceof FileMessage) {

            if (messageEntity.getDirection() == MessageDirection.Received) {
                FileQueueDispatcher.getInstance().pauseDownload((FileMessage) messageEntity);
            }
            else {
                FileQueueDispatcher.getInstance().pauseUpload((FileMessage) messageEntity);
            }
        }
    }

    @Override
    public void resumeTransfer(final long sn) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                doResumeTransfer(sn);
            }
        });
    }

    /**
     * Uses the same selection as doPauseTransfer: received files resume their download, all other
     * file messages resume their upload.
     */
    private void doResumeTransfer(long sn) { // 查询消息
        Message message = queryMessage(sn);
        final MessageEntity messageEntity = null != message ? message.getMessageEntity() : null;
        if (null != messageEntity && messageEntity instanceof FileMessage) {

            if (messageEntity.getDirection() == MessageDirection.Received) {
                FileQueueDispatcher.getInstance().resumeDownload((FileMessage) messageEntity);
            }
            else {
                FileQueueDispatcher.getInstance().resumeUpload((FileMessage) messageEntity);
            }
        }
    }

    @Override
    public void syncOfflineMessages() {
        syncOffline(SyncDataType.Tcp);
    }

    /**
     * Asks the sync queue for the span from the last recorded response time of the offline-message
     * API up to now. With no log row the span starts at 0.
     */
    private void syncOffline(SyncDataType dataType) {
        // 获取上次同步时间点
        ApiLog apiLog = RoomDatabaseFactory.getApiLogDao().queryApiLog(SyncDataModel.OFFLINE_MESSAGE);

        long timestamp = 0;
        if (null != apiLog) {
            timestamp = apiLog.lastResponseTimestamp;
        }

        // 当前时间戳
        final long current = System.currentTimeMillis();

        SyncDataQueue.getInstance().submitSync(SyncDataModel.OFFLINE_MESSAGE,
                timestamp,
                current,
                dataType,
                true);
    }

    public void queryHistoryMessages(String cubeId, long startDate, long endDate, int startIndex, int count, CubeCallback<HistoryMessageQuery> listener) {
        // Returns silently, without calling the callback, when cubeId is empty or the callback is
        // null.
        if (TextUtils.isEmpty(cubeId) || null == listener) {
            return;
        }

        CubeRepository.getInstance().queryHistoryMessage(cubeId, startDate, endDate, startIndex, count, listener);
    }

    @Override
    public void cancelTransfer(final long sn) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                doCancelTransfer(sn);
            }
        });
    }

    /**
     * Received files cancel their download and other file messages cancel their upload. A non-file
     * message is only logged as a warning.
     */
    private void doCancelTransfer(long sn) {
        // 查询消息
        Message message = queryMessage(sn);
        final MessageEntity messageEntity = null != message ? message.getMessageEntity() : null;
        if (null != messageEntity) {
            if (messageEntity instanceof FileMessage) {

                if (messageEntity.getDirection() == MessageDirection.Received) {
                    FileQueueDispatcher.getInstance().cancelDownload((FileMessage) messageEntity);
                }
                else {
                    FileQueueDispatcher.getInstance().cancelUpload((FileMessage) messageEntity);
                }
            }
            else {
                LogUtil.w("非文件消息不能取消");
            }
        }
    }

    @Override
    public void deleteMessage(final long sn) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                doDeleteMessage(sn);
            }
        });
    }

    /**
     * Works in a fixed order: the local file, then the database row, then the DELETE command to
     * the server. The local deletions happen whatever the server replies, and DELETE_ACK is only
     * logged.
     */
    private void doDeleteMessage(long sn) {
        if (sn <= 0) {
            return;
        }

        // 查询消息
        Message message = queryMessage(sn);
        final MessageEntity entity = null != message ? message.getMessageEntity() : null;

        if (null != entity && entity instanceof FileMessage) {
            FileMessage fileMessage = (FileMessage) entity;

            // Only messages that still point at a local file have it deleted; the boolean result
            // of File.delete is ignored.
            if (null != fileMessage.getFile()) {
                // 删除文件。
                fileMessage.getFile().delete();
            }
        }

        // 删除消息记录。
        deleteMessageRecord(sn);

        JSONObject content = new JSONObject();

        try {
            content.put("sn", sn);
        } catch (JSONException e) {
            LogUtil.e(TAG, "delete:" + e.getMessage());
        }
        ConnectionService.getInstance().send("MessageService", MessageCommand.DELETE, content);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void dispatchMessageEvent(String module, String action, JSONObject state, JSONObject data) {

        // Routes server actions by name, with SYNC and NOTIFY variants sharing one handler.
        // Unknown actions fall through to the default and are ignored, and the module argument is
        // not used.
        switch (action) {
        case MessageCommand.PUSH_ACK:
            this.processPushAck(state, data);
            break;

        case MessageCommand.PUSH_SYNC:
        case MessageCommand.PUSH_NOTIFY:
            this.processPushSync(state, data);
            break;

        case MessageCommand.RECALL_ACK:
            this.processRecallAck(state, data);
            break;

        case MessageCommand.RECALL_SYNC:
        case MessageCommand.RECALL_NOTIFY:
            this.processRecallNotify(data);
            break;
        case MessageCommand.DELETE_ACK:
            this.processDeleteAck(state, data);
            break;

        case MessageCommand.MESSAGE_SYNC_ACK:
            this.processMessageSyncAck(state, data);
            break;

        case MessageCommand.MESSAGE_PULL_ACK:
            this.processMessagePullAck(state, data);
            break;

        default:
            break;
        }
    }

    /**
     * These connection callbacks are left empty; all message traffic is handled in
     * dispatchMessageEvent.
     */
    @Override
    public void onServerEvent(String module, String action, JSONObject state, JSONObject data) {

    }

    @Override
    public void onServerNotify(String module, String action, JSONObject state, JSONObject data) {

    }

    @Override
    public void onUsersChanged(List<String> presentUsers) {

    }

    @Override
    public void onConnectError(String module, TalkError error) {

    }

    /**
     * Only logs the ack. data is dereferenced, so a null data here throws.
     */
    private void processDeleteAck(JSONObject state, JSONObject data) {
        LogUtil.i(TAG, "processDeleteAck:" + data.toString());
    }

    /**
     * A 200 ack is treated as the recall itself and goes through the same merge-and-save path as a
     * recall notify. Other codes report a failure with no entity, and parsing exceptions are
     * logged and swallowed.
     */
    private void processRecallAck(JSONObject state, JSONObject data) {
        try {
            ResponseState resState = MessageMapper.getResponseState(state);
            LogUtil.e(TAG, "processRecallAck:" + resState.code);
            if (resState.code == 200) {
                this.processRecallNotify(data);
            }
            else {
                notifyFailed(null, resState.code, resState.desc);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    /**
     * A 200 ack finalises the send. A 401 ack only moves the message into failedMessages for a
     * later resend, and it stays in sendingMessages until timeout. Any other code marks the stored
     * message Failed and notifies the listeners; if data is null, nothing more happens beyond
     * the log line.
     */
    private void processPushAck(JSONObject state, JSONObject data) {
        try {
            ResponseState responseState = MessageMapper.getResponseState(state);

            if (responseState.code == 200) {
                this.processSentNotify(data);
            }
            else if (responseState.code == 401) {

                if (null != data) {
                    // A missing sn becomes 0, which the sn > 0 check below rejects.
                    long sn = data.has("sn") ? data.getLong("sn") : 0;
                    MessageEntity message = this.sendingMessages.get(sn);

                    if (sn > 0 && null != message) {
                        this.failedMessages.put(sn, message);
                    }
                }
            }
            else {
                LogUtil.e(TAG, "processPushAck"  + responseState.code + " " + state.toString());

                // 解析消息
                if (null == data) {
                    return;
                }

                // The stored row supplies the full content. If no row matches the ack's serial
                // number, nothing is saved or reported.
                MessageEntity errorMessage = MessageMapper.convertToMessageEntity(data);

                Message message = queryMessage(errorMessage.getSerialNumber());
                if (null != message) {
                    errorMessage = this.mergeMessage(message.getMessageEntity(), errorMessage);

                    errorMessage.setStatus(MessageStatus.Failed);

                    this.removeSendingMessage(errorMessage.getSerialNumber());

                    this.saveMessage(errorMessage);

                    // 通知
                    notifyFailed(errorMessage, responseState.code, responseState.desc);
                }
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    /**
     * 消息推送
     *
     * @param state
     * @param data
     */
    private void processPushSync(JSONObject state, JSONObject data) {
        // Incoming messages go through a fixed sequence: convert, reattach any matching file
        // already downloaded, mark as received and succeeded, store, update the recent session,
        // then notify listeners on the UI thread.
        final MessageEntity message = MessageMapper.convertToMessageEntity(data);
        if (null == message) {
            LogUtil.e(TAG, "Message Null");
            return;
        }
        // 恢复本地文件
        this.restoreLocalFile(message);

        // A file already present locally is marked Succeed, and any other is marked Downloading.
        // No download is started here; acceptMessage is what dispatches downloads.
        if (Utils.isFileMessage(message)) {
            FileMessage fileMessage = (FileMessage) message;
            File file = fileMessage.getFile();
            if (null != file && file.exists()) {
                fileMessage.setFileStatus(FileMessageStatus.Succeed);
            }
            else {
                fileMessage.setFileStatus(FileMessageStatus.Downloading);
            }
        }

        message.setStatus(MessageStatus.Succeed);
        message.setDirection(MessageDirection.Received);

        // Receipt messages are not stored but still reach updateRecentSession. For an existing
        // session there, a receipt recomputes the unread count.
        if (message instanceof ReceiptMessage) {
            // 接收到回执消息通知。
            LogUtil.i(TAG, "接收到回执消息通知！");
        }else {
            this.saveMessage(message);
        }

        // Update recent session
        this.updateRecentSession(message);

        if (!listeners.isEmpty()) {
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onMessageReceived(message);
                    }
                }
            });
        }
    }

    /**
     * 处理消息同步应答
     *
     * @param state
     * @param data
     */
    private void processMessageSyncAck(JSONObject state, JSONObject data) {
        // On any code other than 200, the sync manager is told of the failure and the sync is
        // finished, and then listeners get onMessageFailed with a null entity.
        ResponseState response = GsonUtil.toBean(state, ResponseState.class);
        if (response.code == 200) {
            MessageSyncManager.getInstance().onMessageSyncAck(data);
            return;
        }

        LogUtil.e("processMessageSyncAck failed:" + response);

        MessageSyncManager.getInstance().notifySyncFailed(response.desc);
        MessageSyncManager.getInstance().finishSync();  // 同步消息失败。

        notifyFailed(null, response.code, response.desc);
    }

    /**
     * 处理消息拉取应答
     *
     * @param state
     * @param data
     */
    private void processMessagePullAck(JSONObject state, JSONObject data) {
        // Mirrors processMessageSyncAck for pull replies: 200 hands the data to the sync manager,
        // and anything else ends the sync and reports failure.
        ResponseState response = GsonUtil.toBean(state, ResponseState.class);
        if (response.code == 200) {
            MessageSyncManager.getInstance().onMessagePullAck(data);
            return;
        }

        LogUtil.e("processMessagePullAck failed:" + response);

        MessageSyncManager.getInstance().notifySyncFailed(response.desc);
        MessageSyncManager.getInstance().finishSync(); // 拉取消息失败。

        notifyFailed(null, response.code, response.desc);
    }

    /**
     * 发送消息通知
     *
     * @param data
     */
    private void processSentNotify(JSONObject data) {
        // Runs for a 200 push ack. The ack data is the base and the stored record fills in the
        // content through mergeMessage.
        LogUtil.i(TAG, "notifyOnSendMessage - > " + data);

        MessageEntity newMessage = MessageMapper.convertToMessageEntity(data);

        Message msg = this.queryMessage(newMessage.getSerialNumber());
        if (null == msg) {
            LogUtil.e(TAG, "notifyOnSentMessage null");
            return;
        }

        MessageEntity message = msg.getMessageEntity();

        final MessageEntity entity = this.mergeMessage(message, newMessage);

        // File messages keep their current status here. onUploadCompleted at the end sets their
        // file status to Succeed and saves again.
        if (!Utils.isFileMessage(entity)) {
            entity.setStatus(MessageStatus.Succeed);
        }

        // 本地文件恢复
        this.restoreLocalFile(entity);

        // This test uses the stored message, not the merged one. For a receipt, the conversation's
        // rows returned by queryMessages for the peer or group id and the receipt timestamp are
        // flagged receipted in one batch, and the receipt row itself is deleted instead of saved.
        if (message instanceof ReceiptMessage) {
            ReceiptMessage receiptMessage = (ReceiptMessage)message;
            // 更新已回执标识
            List<Message> notReceiptList;
            if (receiptMessage.isGroupMessage()) {
                notReceiptList = queryConversationMessages(
                    receiptMessage.getGroupId(), receiptMessage.getTimestamp());
            }
            else {
                notReceiptList = queryConversationMessages(
                        receiptMessage.getReceiver().getCubeId(), receiptMessage.getTimestamp());
            }
            // When there are no rows to flag, the method returns here. The recent session, both
            // maps and the listeners are then left as they were, and the receipt stays in
            // sendingMessages until checkTimeouts handles it.
            if (null == notReceiptList || notReceiptList.size() == 0) {
                LogUtil.i("未查询到需要更新已读回执的消息 ---");
                return;
            }
            for (Message unRead : notReceiptList) {
                unRead.receipted = true;
            }
            // 批量更新回执状态
            saveMessageRecords(notReceiptList);
            // 删除已读回执消息
            this.deleteMessageRecord(msg.sn);
        }
        else {
            this.saveMessage(entity);
        }

        // Update recent session
        this.updateRecentSession(entity);

        // Removing the message from both maps ends its tracking, so the timeout sweep ignores it
        // and resendFailedMessages will not push it again.
        failedMessages.remove(entity.getSerialNumber());

        sendingMessages.remove(entity.getSerialNumber());

        if (listeners.size() > 0) {
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onMessageSent(entity);
                    }
                }
            });
        }

        if (Utils.isFileMessage(entity)) {
            this.onUploadCompleted((FileMessage) entity);
        }
    }

    /**
     * The session key is the group id for group messages, and otherwise the peer: the receiver for
     * sent messages and the sender for received ones. A receipt with an existing session only
     * refreshes the unread count; it never replaces the row.
     */
    private void updateRecentSession(MessageEntity message) {
        String groupOrContactId = message.isGroupMessage() ? message.getGroupId() :
                message.isSendMessage() ? message.getReceiver().getCubeId() : message.getSender().getCubeId();
        RecentSessionDb sessionDb = RoomDatabaseFactory.getRecentSessionDao().queryRecentSession(groupOrContactId);
        if (null != sessionDb && message instanceof ReceiptMessage) {
            int unread = RoomDatabaseFactory.getMessageDao().queryUnreadNumber(groupOrContactId, SpUtil.getCubeId(), false);
            sessionDb.unreadCount = unread;
            RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(sessionDb);
            ((RecentSessionServiceImpl) CubeEngine.getInstance().getRecentSessionService())
                    .notifyChanged(Collections.singletonList(toRecentSession(sessionDb)));
        }
        else {
            // The row is rewritten only when there is no session yet or the message is newer. For
            // example, a message with timestamp 100 against a stored session time of 120 changes
            // nothing.
            if (null == sessionDb || sessionDb.time < message.getTimestamp()) {
                RecentSessionDb newRecentSession = new RecentSessionDb(message,
                        message.isGroupMessage() ?
                                SessionType.Group : SessionType.P2P);


                if (message.isReceipted()) { // 已回执消息，未读数记为零。
                    newRecentSession.unreadCount = 0;
                }
                else {
                    // 同步最新未读数目
                    int unread = RoomDatabaseFactory.getMessageDao().queryUnreadNumber(groupOrContactId, SpUtil.getCubeId(), false);
                    newRecentSession.unreadCount = unread;
                }

                // The pin time and extension exist only on the old row, so they are copied across;
                // otherwise the save would reset them.
                if (null != sessionDb) {
                    newRecentSession.topTime = sessionDb.topTime;
                    newRecentSession.extension = sessionDb.extension;
                }

                RoomDatabaseFactory.getRecentSessionDao().saveOrUpdate(newRecentSession);
                // 回调最新会话信息
                ((RecentSessionServiceImpl) CubeEngine.getInstance().getRecentSessionService())
                    .notifyChanged(Collections.singletonList(toRecentSession(newRecentSession)));
            }
        }
    }

    /**
     * Converts through a JSON round trip, so only fields whose JSON names match in RecentSessionDb
     * and RecentSession carry over.
     */
    private RecentSession toRecentSession(RecentSessionDb recentSessionDb) {
        String json = GsonUtil.toJson(recentSessionDb);
        return GsonUtil.toBean(json, RecentSession.class);
    }

    /**
     * 完成上传
     *
     * @param entity
     */
    private void onUploadCompleted(final FileMessage entity) {
        sendingMessages.remove(entity.getSerialNumber());

        // Processed is set to the full file size so that progress reads complete.
        entity.setProcessed(entity.getFileSize());
        entity.setFileStatus(FileMessageStatus.Succeed);

        // saveMessage posts the write to a worker when called on the main thread. Otherwise it
        // writes synchronously.
        this.saveMessage(entity);

        if (!listeners.isEmpty()) {
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener listener : listeners) {
                        listener.onMessageUploadCompleted(entity);
                    }
                }
            });
        }
    }

    /**
     * 消息撤回
     *
     * @param data
     *
     */
    private void processRecallNotify(JSONObject data) {
        // When a stored record exists it supplies the content through mergeMessage. Without one,
        // the server's entity alone is saved as recalled.
        MessageEntity entity = MessageMapper.convertToMessageEntity(data);

        Message message = this.queryMessage(entity.getSerialNumber());
        MessageEntity originMessage = null != message ? message.getMessageEntity() : null;

        final MessageEntity newMessage = this.mergeMessage(originMessage, entity);
        if (null != newMessage) {
            // 恢复本地文件
            this.restoreLocalFile(newMessage);

            try {
                // The recall time comes from the "recall" field and is 0 when that field is
                // absent.
                long timestamp = data.has("recall") ? data.getLong("recall") : 0;

                newMessage.setRecallTimestamp(timestamp);
                newMessage.setRecalled(true);
            } catch (JSONException e) {
                LogUtil.e(TAG, e.getMessage());
            }

            // A recalled message is stored as Succeed regardless of the status it had before.
            newMessage.setStatus(MessageStatus.Succeed);

            this.saveMessage(newMessage);

            if (listeners.size() > 0) {
                UIHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < listeners.size(); ++i) {
                            listeners.get(i).onMessageRecalled(newMessage);
                        }
                    }
                });
            }
        }
        else {
            if (listeners.size() > 0) {
                notifyFailed(newMessage, CubeErrorCode.RecallError.code, "RecallError");
            }
            LogUtil.e(TAG, "notifyOnRecalledMessage :" + newMessage);
        }
    }

    /**
     * Reattaches a file from the resource directory only when the message has no existing local
     * file and the candidate's length equals the recorded size. For example, a 2048-byte file is
     * attached to a message of size 2048, while one of 2000 bytes is not.
     */
    private void restoreLocalFile(MessageEntity message) {
        if (Utils.isFileMessage(message)) {
            FileMessage fileMessage = (FileMessage) message;
            if (null == fileMessage.getFile() || !fileMessage.getFile().exists()) {
                File file = MessageFileUtils.getResourceFile(fileMessage.getType(), fileMessage.getFileName());
                if (null != file && file.exists()) {
                    if (file.length() == fileMessage.getFileSize()) {
                        fileMessage.setFile(file);
                    }
                }
            }
        }
    }

    @Override
    public MessageEntity parseMessage(String json) {
        if (null != json) {
            try {

                JSONObject jsonObject = new JSONObject(json);

                MessageEntity msg = MessageMapper.convertToMessageEntity(jsonObject);

                if (msg != null) {
                    this.restoreLocalFile(msg);
                }

                return msg;
            } catch (JSONException e) {
                LogUtil.i(TAG, "parseMessage error:" + e.getMessage() + " parseMessage:" + json);
                return null;
            }
        }
        return null;
    }

    /**
     * dest, the newer or server copy, is the base, and origin, usually the stored record, supplies
     * content. If either is null the other is returned, and if the types differ dest is returned
     * unchanged. Text takes origin's text, custom messages take origin's headers, body and expiry,
     * file types take origin's file metadata and local files, and cards take four card fields. Any
     * other type returns origin.
     */
    private MessageEntity mergeMessage(MessageEntity origin, MessageEntity dest) {
        if (origin == null || dest == null || origin.getType() != dest.getType()) {
            if (null == origin) {
                return dest;
            }
            else if (null == dest) {
                return origin;
            }
            return dest;
        }

        MessageType type = origin.getType();

        // 消息内容
        if (type == MessageType.Text) {
            TextMessage newMsg = (TextMessage) dest;
            newMsg.setContent(((TextMessage) origin).getContent());
            return newMsg;
        }
        else if (type == MessageType.Custom) {
            // Merge header
            try {
                CustomMessage customMessage = (CustomMessage) dest;

                JSONObject jsonObject = origin.toJSON();
                JSONObject headerJson = jsonObject.has("header") ? jsonObject.getJSONObject("header") : null;
                // Without a header in origin the loop runs over an empty key set, and dest's
                // headers are kept as they are.
                Iterator<String> it = null != headerJson ? headerJson.keys() : new HashMap<String, String>().keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    customMessage.setHeader(key, headerJson.getString(key));
                }

                String body = jsonObject.has("body") ? jsonObject.getString("body") : null;
                if (null != body) {
                    customMessage.setBody(body);
                }
                // expires is always overwritten, becoming 0 when origin's JSON lacks it.
                int expires = jsonObject.has("expires") ? jsonObject.getInt("expires") : 0;
                customMessage.setExpires(expires);

                return customMessage;
            } catch (JSONException e) {
                LogUtil.e(TAG, "" + e.getMessage());
                origin.resetSerialNumber(dest.getSerialNumber());
                origin.setTimestamp(dest.getTimestamp());
                return origin;
            }
        }
        else if (Utils.isFileMessage(type)) {
            FileMessage destBase = (FileMessage) dest;
            FileMessage originBase = (FileMessage) origin;

            // dest's key wins when present. File name, size, last-modified time and MD5 always
            // come from origin.
            if (!TextUtils.isEmpty(destBase.getKey())) {
                destBase.presetInfo(originBase.getFileName(), originBase.getFileSize(),
                        originBase.getFileLastModified(), originBase.getMd5(), destBase.getKey());
            }
            else {
                destBase.presetInfo(originBase.getFileName(), originBase.getFileSize(),
                        originBase.getFileLastModified(), originBase.getMd5(), originBase.getKey());
            }

            // The local file is copied only if it still exists on disk.
            if (null != originBase.getFile() && originBase.getFile().exists()) {
                destBase.setFile(originBase.getFile());
            }

            if (dest instanceof ImageMessage) {
                // Thumbnail
                ImageMessage destImage = (ImageMessage) destBase;
                ImageMessage originImage = (ImageMessage) originBase;

                if (null != originImage.getThumbFile() && originImage.getThumbFile().exists()) {
                    destImage.setThumbFile(originImage.getThumbFile());
                }

                int iw = originImage.getWidth();
                int ih = originImage.getHeight();
                // Dimensions are copied only when both are positive, so an origin of 0 × 0 leaves
                // dest's values alone.
                if (iw > 0 && ih > 0) {
                    destImage.setWidth(iw);
                    destImage.setHeight(ih);
                }
                // Thumbnail download url
                if (destImage.getThumbUrl() == null) {
                    destImage.setThumbUrl(originImage.getThumbUrl());
                }
            }

            if (dest instanceof VideoClipMessage) {
                // Thumbnail
                VideoClipMessage destVideo = (VideoClipMessage) destBase;
                VideoClipMessage originVideo = (VideoClipMessage) originBase;

                if (null != originVideo.getThumbFile() && originVideo.getThumbFile().exists()) {
                    destVideo.setThumbFile(originVideo.getThumbFile());
                }

                int iw = originVideo.getWidth();
                int ih = originVideo.getHeight();
                // Videos use the same rule as images: both dimensions must be positive before they
                // are copied.
                if (iw > 0 && ih > 0) {
                    destVideo.setWidth(iw);
                    destVideo.setHeight(ih);
                }

                // Thumbnail download url
                if (destVideo.getThumbUrl() == null) {
                    destVideo.setThumbUrl(originVideo.getThumbUrl());
                }
            }

            // Download URLs from origin fill in only when dest has none, so a URL sent by the
            // server is kept.
            if (destBase.getUrl() == null) {
                destBase.setUrl(originBase.getUrl());
            }

            return destBase;
        }
        else if (type == MessageType.Card) {
            CardMessage destMessage = (CardMessage) dest;
            CardMessage originMessage = (CardMessage) origin;

            destMessage.setTitle(originMessage.getTitle());
            destMessage.setContent(originMessage.getContent());
            destMessage.setIcon(originMessage.getIcon());
            destMessage.setCardContent(originMessage.getCardContent());

            return destMessage;
        }

        return origin;
    }

    /**
     * True when the URL relevant to the message is empty. Images and videos in thumb mode check
     * their thumbnail URL, and everything else checks the main URL.
     */
    private boolean isContentEmpty(FileMessage fileMessage) {
        boolean isEmpty = false;
        if (fileMessage.getType() == MessageType.Image) {
            ImageMessage image = ((ImageMessage) fileMessage);
            if (image.isThumb()) {
                isEmpty = TextUtils.isEmpty(image.getThumbUrl());
            }
            else {
                isEmpty = TextUtils.isEmpty(image.getUrl());
            }
        }
        else if (fileMessage.getType() == MessageType.VideoClip) {
            VideoClipMessage video = ((VideoClipMessage) fileMessage);
            if (video.isThumb()) {
                isEmpty = TextUtils.isEmpty(video.getThumbUrl());
            }
            else {
                isEmpty = TextUtils.isEmpty(video.getUrl());
            }
        }
        else {
            isEmpty = TextUtils.isEmpty(fileMessage.getUrl());
        }
        return isEmpty;
    }

    /**
     * Returns the live list itself, so changes made by the caller affect every later notification.
     */
    public List<MessageListener> getListeners() {
        return listeners;
    }

    private void setState(MessageSyncState state) {
        if (this.state != state) {
            this.state = state;

            if (null != this.stateListener) {
                this.stateListener.onStateChanged(this.state);
            }
        }
    }

    /**
     * Returns false for a null entity or a serial number of 0 or below. On the main thread the
     * write is posted to a worker, and true is returned before it happens; elsewhere the write is
     * synchronous.
     */
    public boolean saveMessage(final MessageEntity entity) {
        if (null != entity && entity.getSerialNumber() > 0) {

            // 主线程中转到工作线程执行
            if (Looper.myLooper() == Looper.getMainLooper()) {

                ThreadUtil.request(new Runnable() {
                    @Override
                    public void run() {
                        saveMessageRecord(new Message(entity, entity.getStatus().status));
                    }
                });
            }
            else {
                saveMessageRecord(new Message(entity, entity.getStatus().status));
            }

            return true;
        }
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean acceptMessage(final long sn, final MessageOperate operate) {
        // A true result only means the lookup was scheduled, and a negative sn returns false while
        // 0 is accepted. The download itself starts on the worker thread once the stored row is
        // found.
        LogUtil.i(TAG, "acceptMessage:" + sn);
        if (sn < 0) {
            return false;
        }

        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                // 获取本地消息
                Message message = queryMessage(sn);

                if (message != null) {

                    MessageEntity msg = message.getMessageEntity();
                    if (null != msg) {

                        // A thumbnail request on a matching image or video switches it to thumb
                        // mode and downloads that, but only when the message's string form
                        // contains "thumb".
                        if ((operate == MessageOperate.VideoThumbnail && msg instanceof VideoClipMessage)
                                || (operate == MessageOperate.ImageThumbnail && msg instanceof ImageMessage)) {

                            if (msg.toString().contains("thumb")) {
                                LogUtil.i(TAG, "acceptMessage local go:thumb =>" + message.toString());
                                if (msg instanceof ImageMessage) {
                                    ((ImageMessage) msg).setThumb(true);
                                }
                                else if (msg instanceof VideoClipMessage) {
                                    ((VideoClipMessage) msg).setThumb(true);
                                }
                                ((FileMessage) msg).setFileStatus(FileMessageStatus.Downloading);

                                fileTransfer.dispatchDownload((FileMessage) msg);
                                return;
                            }
                        }

                        // Any other file message is downloaded in full when its string form
                        // contains "url". Messages that match neither test are left untouched.
                        if (msg instanceof FileMessage && msg.toString().contains("url")) {
                            ((FileMessage) msg).setFileStatus(FileMessageStatus.Downloading);
                            fileTransfer.dispatchDownload((FileMessage) msg);
                            LogUtil.i(TAG, "acceptMessage local go:url =>" + message.toString());
                        }
                    }
                }
            }
        });
        return true;
    }

    @Override
    public void enqueueSend(MessageEntity message) {
        // The message is offered before the flag is read, so a worker that is just finishing
        // either drains it in its loop or sees it in the re-check after clearing the flag.
        pendingQueue.offer(message);

        // Double-checked start: the unlocked read skips the lock while a worker is scheduled, and
        // the locked re-read stops two callers from both starting one.
        if (!queueScheduled) {
            synchronized (this) {
                if (!queueScheduled) {
                    queueScheduled = true;

                    ThreadUtil.request(new PushQueueWorker());
                }
            }
        }
    }

    @Override
    public void enqueueFileSend(FileMessage fileMessage) {
        // File messages join the same push queue as everything else; nothing file-specific happens
        // here.
        this.enqueueSend(fileMessage);
    }

    @Override
    public void onLoginSync(JSONObject userJson) {

        // Runs on a worker. Offline sync happens only when auto-sync is configured, and
        // resendFailedMessages is called either way, applying its own configuration check.
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                // 如果同步数据
                if (CubeEngine.getInstance().getCubeConfig().isAutoSyncMsg()) {
                    // 同步离线消息
                    syncOfflineMessages();
                }

                resendFailedMessages();
            }
        });
    }

    @Override
    public void onLogout() {

    }

    /**
     * Drains pendingQueue on a worker thread; enqueueSend starts at most one worker at a time by
     * checking queueScheduled under the lock. The flag is cleared only after the queue reads
     * empty, so a message offered between the final isEmpty check and the reset gets a new worker
     * from the check after the reset.
     */
    class PushQueueWorker implements Runnable {

        @Override
        public void run() {
            queueScheduled = true;

            while (!pendingQueue.isEmpty()) {
                MessageEntity message = pendingQueue.poll();

                // Messages are pushed one at a time in queue order, on this worker's thread.
                sendPushMessage(message);
            }

            queueScheduled = false;
            if (!pendingQueue.isEmpty()) {
                synchronized (MessageServiceImpl.this) {
                    if (!queueScheduled) {
                        queueScheduled = true;
                        ThreadUtil.request(new PushQueueWorker());
                    }
                }
            }
        }
    }

    private void sendPushMessage(MessageEntity message) {
        // Sends the PUSH command without waiting, then records the message for resend and timeout
        // tracking. Its fate is decided later, by processPushAck or by checkTimeouts.
        LogUtil.i(TAG, "message:" + message.toJSON());

        JSONObject jsonContent = new JSONObject();
        try {
            jsonContent.put("message", message.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ConnectionService.getInstance().send("MessageService", MessageCommand.PUSH, jsonContent);

        // An existing entry is kept, so a resend does not replace the entity already stored under
        // that serial number.
        if (!failedMessages.containsKey(message.getSerialNumber())) {
            failedMessages.put(message.getSerialNumber(), message);
        }
        trackSendingMessage(message.getSerialNumber(), message);

        LogUtil.i(TAG, "sendMessage:success");
    }

    @Override
    public void trackSendingMessage(long serialNumber, MessageEntity message) {
        sendingMessages.put(serialNumber, message);
        if (!checkerRunning) {
            synchronized (this) {
                if (!checkerRunning) {
                    checkerRunning = true;
                    lastCheckTime = System.currentTimeMillis();
                    ThreadUtil.request(new TimeoutChecker());
                }
            }
        }
    }

    /**
     * Loops while sendingMessages has entries, sweeping at most once per checkIntervalMs, and ends
     * by clearing checkerRunning once the map is empty. The loop has no sleep; it re-reads the
     * clock on every pass.
     */
    class TimeoutChecker implements Runnable {

        @Override
        public void run() {
            checkerRunning = true;
            while (checkerRunning) {

                if (sendingMessages.size() > 0) {
                    long current = System.currentTimeMillis();

                    // For example, with lastCheckTime at 10,000 and the clock at 15,001, the 5,001
                    // ms gap exceeds 5,000. A sweep then runs and lastCheckTime becomes 15,001.
                    if (current - lastCheckTime > checkIntervalMs) {
                        lastCheckTime = current;

                        //检测超时的消息
                        checkTimeouts();
                    }
                }
                else {
                    checkerRunning = false;
                }
            }
            // A message tracked after the empty check saw the flag still set: check it too.
            if (sendingMessages.size() > 0) {
                synchronized (MessageServiceImpl.this) {
                    if (!checkerRunning) {
                        checkerRunning = true;
                        ThreadUtil.request(new TimeoutChecker());
                    }
                }
            }
        }
    }

    /**
     * A message times out once more than sendTimeout (180,000 ms as initialised) has passed since
     * its send timestamp. A message sent at 1,000,000 fails on the first sweep after 1,180,000, is
     * saved as Failed, leaves both maps, and every listener gets MessageTimeout.
     */
    private void checkTimeouts() {

        Iterator<Map.Entry<Long, MessageEntity>> it = this.sendingMessages.entrySet().iterator();

        while (it.hasNext()) {
            LogUtil.i("checkMessageIsTimeOut:---");

            Map.Entry<Long, MessageEntity> entry = it.next();
            final MessageEntity message = entry.getValue();

            // 检测超时
           if (TimeUtils.currentTimeMillis() - message.getSendTimestamp() > sendTimeout) {

                // 更新消息状态为发送失败
                message.setStatus(MessageStatus.Failed);

                this.saveMessage(message);

                // Iterator removal is supported on ConcurrentHashMap, so the sweep can drop
                // entries while other threads keep adding to the map.
                it.remove();
                this.failedMessages.remove(message.getSerialNumber());
                this.removeSendingMessage(message.getSerialNumber());

                // 提示用户
                UIHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < listeners.size(); ++i) {
                            listeners.get(i).onMessageFailed(message, new CubeError(CubeErrorCode.MessageTimeout.code, CubeErrorCode.MessageTimeout.message));
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing unless auto-resend is configured. If the database returns this user's stale
     * Sending rows, they replace the in-memory failedMessages; otherwise the in-memory entries are
     * used. Each entry is then queued again.
     */
    public void resendFailedMessages() {
        LogUtil.i(TAG, "autoSendFailedMessage==>");
        if (CubeEngine.getInstance().getCubeConfig().isAutoSendFailedMsg()) {
            // 查询失败的消息
            List<Message> messageList = this.queryFailedMessages(CubeEngine.getInstance().getSession().user.cubeId != null ? CubeEngine.getInstance().getSession().user.cubeId : SpUtil.getCubeId() );
            if (null != messageList && messageList.size() > 0) {
                this.failedMessages.clear();

                for (Message message : messageList) {
                    MessageEntity entity = message.getMessageEntity();
                    if (null != entity) {
                        this.failedMessages.put(entity.getSerialNumber(), entity);
                    }
                }
            }

            // 如果存在此类消息
            if (this.failedMessages.size() > 0) {
                LogUtil.i(TAG, "autoSendFailedMessage:");

                Iterator<Map.Entry<Long, MessageEntity>> it = this.failedMessages.entrySet().iterator();
                while (it.hasNext()) {
                    MessageEntity message = it.next().getValue();

                    // Each entry is removed before it is queued, and sendPushMessage adds it back,
                    // so a message that fails again is picked up on the next login.
                    it.remove();

                    this.enqueueSend(message);
                }
            }
        }
    }

    /**
     * 从发送列表中移除指定消息。
     *
     * @param sn
     */
    public void removeSendingMessage(long sn) {
        // Drops only the in-memory entry. The stored status and failedMessages are left alone, and
        // the timeout sweep stops seeing the message.
        this.sendingMessages.remove(sn);
    }

    /**
     * A database read by serial number that returns null when no row exists. Each caller in this
     * class checks for that null.
     */
    private Message queryMessage(long sn) {
        return RoomDatabaseFactory.getMessageDao().queryMessage(sn);
    }

    private List<Message> queryMessagesBySn(List<Long> snList) {
        return RoomDatabaseFactory.getMessageDao().queryMessageList(snList);
    }

    private List<Message> queryConversationMessages(String cubeId, long timestamp) {
        return RoomDatabaseFactory.getMessageDao().queryMessages(cubeId, timestamp, false);
    }

    /**
     * Passes this sender, Sending status, and now minus sendTimeout as the time bound. That bound
     * is the age at which checkTimeouts would already have failed the message.
     */
    private List<Message> queryFailedMessages(String sender) {
        return RoomDatabaseFactory.getMessageDao().queryMessages(sender, MessageStatus.Sending.status, TimeUtils.currentTimeMillis() - MessageServiceImpl.sendTimeout);
    }

    private void deleteMessageRecord(long sn) {
        RoomDatabaseFactory.getMessageDao().delete(sn);
    }

    /**
     * A synchronous upsert on the calling thread, so callers on the main thread go through
     * saveMessage instead.
     */
    private void saveMessageRecord(Message message) {
        RoomDatabaseFactory.getMessageDao().saveOrUpdate(message);
    }

    /**
     * Batch upsert, used to store all receipted flags from one receipt in a single call.
     */
    private void saveMessageRecords(List<Message> list) {
        RoomDatabaseFactory.getMessageDao().saveOrUpdate(list);
    }
}
