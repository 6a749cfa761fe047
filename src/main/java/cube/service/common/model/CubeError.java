/*
 * Error value pairing a numeric code with a description; both fields are public and mutable, and
 * toString shows both.
 */
package cube.service.common.model;

public class CubeError {

    public int code;
    public String desc;

    public CubeError(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    @Override
    public String toString() {
        return "CubeError{code=" + code + ", desc='" + desc + "'}";
    }
}
