/*
 * Splits a list into consecutive copied pieces.
 */
package cube.utils;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtil {

    /**
     * 按 size 把列表切成若干段，最后一段可以较短。
     */
    public static <T> List<List<T>> getSubList(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        // Expects a positive size; for example, 5 items with size 2 give pieces of 2, 2 and 1, and
        // an empty list gives an empty result.
        for (int i = 0; i < list.size(); i += size) {
            // Each piece is copied out of the subList view, so the pieces stay valid if the source
            // list later changes.
            result.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return result;
    }
}
