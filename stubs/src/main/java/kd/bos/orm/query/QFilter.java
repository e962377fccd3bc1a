// Stand-in for the platform's query filter. and/or change the filter itself and return it; the
// chain is read with SQL's precedence (and before or). test evaluates the filter in Java against
// an object: a dotted path follows references and entries, and any one value that matches is a
// match. As in SQL, a comparison with an empty value (null) never matches, but is null does.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ObjectStore;

public class QFilter {

    private final String property;
    private final String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private Object constant;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    /** Whether the object passes this filter with everything joined to it. */
    public boolean test(DynamicObject object) {
        boolean result = false;
        boolean term = matches(object);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(object);
            if ("and".equals(nest[0])) {
                term = term && next;
            } else {
                result = result || term;
                term = next;
            }
        }
        return result || term;
    }

    private boolean matches(DynamicObject object) {
        if (constant != null) {
            return matchesValue(constant);
        }
        List<Object> values = ObjectStore.values(object, property);
        if (values.isEmpty()) {
            values = new ArrayList<>();
            values.add(null);
        }
        for (Object actual : values) {
            if (matchesValue(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesValue(Object actual) {
        switch (cp) {
            case QCP.is_null:
                return actual == null;
            case QCP.is_notnull:
                return actual != null;
            case QCP.in:
            case QCP.not_in:
                if (actual == null) {
                    return false;
                }
                boolean found = false;
                for (Object expected : asList(value)) {
                    found |= Integer.valueOf(0).equals(compare(actual, expected));
                }
                return found == QCP.in.equals(cp);
            case QCP.like:
            case QCP.not_like:
                return actual != null && likePattern(String.valueOf(value)).matcher(normalize(actual).toString()).matches() == QCP.like.equals(cp);
            default:
                Integer order = compare(actual, value);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case "=":
                        return order == 0;
                    case "!=":
                    case "<>":
                        return order != 0;
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException("Unknown compare operator " + cp);
                }
        }
    }

    private static List<Object> asList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            Arrays.stream((long[]) value).forEach(list::add);
            return list;
        }
        List<Object> list = new ArrayList<>();
        list.add(value);
        return list;
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof String) {
            return ((String) value).replaceAll("\\s+$", "");
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    /** The order of two values after they are brought to one type; null when either is empty. */
    public static Integer compare(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal toDecimal(Object value) {
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Replaces the value compared with, in place. */
    public void __setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    /** A filter written as an expression; the ones known here compare two constants, e.g. "1 != 1" (nothing passes). */
    public static QFilter of(String expression, Object... params) {
        // Only a three-word expression with no params is accepted, and its first word is compared
        // as a literal rather than looked up as a property. The platform's QFilter.of parses
        // fuller expressions and fills ? placeholders from params.
        String[] words = expression.trim().split("\\s+");
        if (words.length != 3 || params.length != 0) {
            throw new IllegalArgumentException("Unsupported filter expression " + expression);
        }
        QFilter filter = new QFilter(words[0], words[1], words[2]);
        filter.constant = words[0];
        return filter;
    }
}
