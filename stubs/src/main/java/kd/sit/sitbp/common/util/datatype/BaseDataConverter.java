// Stand-in for the shared tax library's value converter: brings a value to the asked type (numbers, texts, dates, lists).
package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class BaseDataConverter {

    /** The value as the type: numbers and number texts to Long, Integer or BigDecimal, anything to String, collections and arrays to List. */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null || type.isInstance(value) && !List.class.equals(type)) {
            return (T) value;
        }
        if (String.class.equals(type)) {
            return (T) value.toString();
        }
        if (List.class.equals(type)) {
            if (value instanceof Collection) {
                return (T) new ArrayList<>((Collection<?>) value);
            }
            return (T) new ArrayList<>(value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value));
        }
        if (Date.class.equals(type)) {
            return (T) toDate(value);
        }
        BigDecimal number = value instanceof Number ? new BigDecimal(value.toString()) : new BigDecimal(value.toString().trim());
        if (Long.class.equals(type)) {
            return (T) Long.valueOf(number.longValue());
        }
        if (Integer.class.equals(type)) {
            return (T) Integer.valueOf(number.intValue());
        }
        if (BigDecimal.class.equals(type)) {
            return (T) number;
        }
        throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
    }

    /** A number as milliseconds; a text written yyyy-MM-dd, yyyy/MM/dd or yyyy-MM-dd HH:mm:ss. */
    private static Date toDate(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        throw new IllegalArgumentException("Cannot convert " + value + " to a date");
    }

    /** The date in the pattern, e.g. yyyyMMdd; null for no date. */
    public static String formats(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
