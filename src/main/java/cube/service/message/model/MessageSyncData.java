/*
 * One page of sync results: serial-number and timestamp pairs, the current and total page numbers,
 * and a page count.
 */
package cube.service.message.model;

import java.util.List;

/**
 * message-sync 应答数据。
 */
public class MessageSyncData {

    public List<SnsEntity> sns;
    public int pageCurrent;
    public int pageTotal;
    public Page page;

    /**
     * Pairs one message serial number with its timestamp.
     */
    public static class SnsEntity {
        public long sn;
        public long timestamp;

        public SnsEntity(long sn, long timestamp) {
            this.sn = sn;
            this.timestamp = timestamp;
        }
    }

    public static class Page {
        public int count;
    }
}
