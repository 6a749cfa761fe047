/*
 * Singleton message repository that answers serial-number queries from either the local Room
 * database or the remote API, and loads a conversation's history off the calling thread. Both
 * serial-number queries take a since/until range and return the same MessageSnListData shape.
 * History loading runs the database query on a ThreadUtil worker and hands the result to the
 * callback through UIHandler.
 */
package cube.data.repository;

import cube.data.api.ApiFactory;
import cube.data.db.RoomDatabaseFactory;
import cube.data.model.db.Message;
import cube.data.model.reponse.MessageSnListData;
import cube.service.common.CubeCallback;
import cube.service.message.model.HistoryMessageQuery;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.MessageSyncData;
import cube.utils.ThreadUtil;
import cube.utils.UIHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息数据仓库：本地数据库与远程接口。
 */
public class CubeRepository {

    /**
     * Created eagerly at class load, so getInstance needs no locking and always returns this one
     * object.
     */
    private static final CubeRepository instance = new CubeRepository();

    private CubeRepository() {
    }

    public static CubeRepository getInstance() {
        return instance;
    }

    public MessageSnListData queryMessageIdListFromLocal(long since, long until) {
        MessageSnListData data = new MessageSnListData();
        data.messages = new ArrayList<>();
        // Runs synchronously on the calling thread; each row's sn and timestamp are copied into a
        // new MessageSn, and a query with no rows yields an empty list.
        for (MessageSyncData.SnsEntity entity : RoomDatabaseFactory.getMessageDao().queryMessagesForTcp(since, until)) {
            data.messages.add(new MessageSnListData.MessageSn(entity.sn, entity.timestamp));
        }
        return data;
    }

    /**
     * Blocking network call; an IOException reaches the caller instead of being caught here.
     */
    public MessageSnListData queryMessageIdListFromRemote(long since, long until) throws IOException {
        return ApiFactory.getInstance().queryMessageSnList(since, until);
    }

    /**
     * 在工作线程查询会话的历史消息，结果在主线程回调。
     */
    public void queryHistoryMessage(final String cubeId, final long start, final long end, final int startIndex, final int count,
                                    final CubeCallback<HistoryMessageQuery> callback) {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                final List<MessageEntity> messages = new ArrayList<>();
                // startIndex and count are passed straight to the DAO for paging.
                for (Message message : RoomDatabaseFactory.getMessageDao().queryHistoryMessages(cubeId, start, end, startIndex, count)) {
                    MessageEntity entity = message.getMessageEntity();
                    // Rows whose entity cannot be rebuilt (getMessageEntity returns null) are
                    // skipped, so the list can be shorter than count.
                    if (null != entity) {
                        messages.add(entity);
                    }
                }
                UIHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        // This method calls only onSucceed; an empty result is also reported as
                        // success.
                        callback.onSucceed(new HistoryMessageQuery(messages));
                    }
                });
            }
        });
    }
}
