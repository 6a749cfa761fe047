// Stand-in for the transport library's error type (genie.api.TalkError).
package genie.api;

public class TalkError {
    public int code;
    public String desc;

    public TalkError(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return "TalkError{code=" + code + ", desc=" + desc + "}";
    }
}
