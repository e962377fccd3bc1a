// Stand-in for the platform's string checks.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static String join(Object[] parts, String separator) {
        return parts == null ? null : Arrays.stream(parts).map(part -> part == null ? "" : part.toString()).collect(Collectors.joining(separator));
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
