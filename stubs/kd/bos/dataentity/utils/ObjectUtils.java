// Stand-in of the host platform: emptiness of a value.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class ObjectUtils {

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty()
                || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                || (value instanceof Object[] && ((Object[]) value).length == 0);
    }
}
