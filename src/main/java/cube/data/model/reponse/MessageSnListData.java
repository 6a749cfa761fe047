/*
 * Carries message serial numbers with their timestamps, filled either from the local database or
 * from the remote API.
 */
package cube.data.model.reponse;

import java.util.List;

/**
 * 流水号列表。
 */
public class MessageSnListData {

    public List<MessageSn> messages;

    public static class MessageSn {
        public long sn;
        public long timestamp;

        public MessageSn(long sn, long timestamp) {
            this.sn = sn;
            this.timestamp = timestamp;
        }
    }
}
