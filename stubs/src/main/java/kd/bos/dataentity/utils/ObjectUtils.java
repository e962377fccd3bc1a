// Stand-in for the platform's object utilities.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ObjectUtils {

    /** Equal when both are null, or equal (arrays by their elements). */
    public static boolean nullSafeEquals(Object o1, Object o2) {
        return Objects.deepEquals(o1, o2);
    }
}
