/*
 * Compares objects by their Gson JSON text; two nulls are equal.
 */
package cube.utils;

public class EqualsUtil {

    /**
     * 两个对象的 JSON 文本相同。
     */
    public static boolean toJsonEquals(Object a, Object b) {
        return GsonUtil.toJson(a).equals(GsonUtil.toJson(b));
    }
}
