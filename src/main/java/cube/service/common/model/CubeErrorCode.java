/*
 * Fixed error codes 1001 through 1006, each with message text equal to its constant name; code and
 * message are final per constant.
 */
package cube.service.common.model;

/**
 * 错误码。
 */
public enum CubeErrorCode {

    ContentError(1001, "ContentError"),
    OutOfLimit(1002, "OutOfLimit"),
    NoReceiver(1003, "NoReceiver"),
    MessageNotExist(1004, "MessageNotExist"),
    MessageTimeout(1005, "MessageTimeout"),
    RecallError(1006, "RecallError");

    public final int code;
    public final String message;

    CubeErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
