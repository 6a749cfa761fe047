/*
 * Status code and description of a server reply; LoginManager accepts a login only when the code
 * is 200.
 */
package cube.data.model.common;

/**
 * 应答状态。
 */
public class ResponseState {

    public int code;
    public String desc;

    @Override
    public String toString() {
        return "ResponseState{code=" + code + ", desc='" + desc + "'}";
    }
}
