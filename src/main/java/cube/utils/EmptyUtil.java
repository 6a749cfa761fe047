/*
 * Null-tolerant check: null and empty collections both count as empty.
 */
package cube.utils;

import java.util.Collection;

public class EmptyUtil {

    public static boolean isNotEmpty(Collection<?> collection) {
        return null != collection && !collection.isEmpty();
    }
}
