/*
 * Delivery states, each carrying the int code that MessageEntity writes as "status".
 */
package cube.service.message;

public enum MessageStatus {
    None(0),
    Sending(1),
    Succeed(2),
    Failed(3),
    Receiving(4);

    public final int status;

    MessageStatus(int status) {
        this.status = status;
    }

    /**
     * Linear scan over the five constants; an unknown code such as 9 returns None, and a missing
     * status, which readJSON reads as 0, also gives None.
     */
    public static MessageStatus parse(int status) {
        for (MessageStatus value : values()) {
            if (value.status == status) {
                return value;
            }
        }
        return None;
    }
}
