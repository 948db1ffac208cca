// Stand-in for the platform's QFilter: a condition on a property, evaluated over the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Operators: "=", "!=", "in", "is null", "&gt;=", "&lt;=". A reference compares by its id, a
 * boolean as "1"/"0", numbers by value, dates by time; an empty value compared with a number reads
 * as 0, as an empty reference column does.
 */
public class QFilter {

    private final String property;

    private final String op;

    private final Object value;

    private final List<QFilter> others = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op;
        this.value = value;
    }

    /** Adds a condition that must hold too. */
    public QFilter and(QFilter other) {
        others.add(other);
        return this;
    }

    /**
     * True when the row meets every condition. Conditions on one entry ("entry.material") must all
     * hold on the same entry row.
     */
    public static boolean matches(DynamicObject row, QFilter[] filters) {
        Map<String, List<QFilter>> byEntry = new LinkedHashMap<>();
        for (QFilter filter : flatten(filters)) {
            String head = filter.property.split("\\.")[0];
            if (row.get(head) instanceof DynamicObjectCollection) {
                byEntry.computeIfAbsent(head, key -> new ArrayList<>()).add(filter);
            } else if (!filter.test(row.get(filter.property))) {
                return false;
            }
        }
        for (Map.Entry<String, List<QFilter>> entry : byEntry.entrySet()) {
            int cut = entry.getKey().length() + 1;
            if (((DynamicObjectCollection) row.get(entry.getKey())).stream().noneMatch(entryRow -> entry.getValue().stream()
                    .allMatch(f -> f.test(entryRow.get(f.property.substring(cut)))))) {
                return false;
            }
        }
        return true;
    }

    private static List<QFilter> flatten(QFilter[] filters) {
        List<QFilter> all = new ArrayList<>();
        for (QFilter filter : filters) {
            all.add(filter);
            all.addAll(flatten(filter.others.toArray(new QFilter[0])));
        }
        return all;
    }

    private boolean test(Object actual) {
        switch (op) {
            case "is null":
                return actual == null;
            case "=":
                return equal(actual, value);
            case "!=":
                return !equal(actual, value);
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return options.stream().anyMatch(option -> equal(actual, option));
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            default:
                // Any operator beyond these six, such as "like", ">" or "not in", throws here,
                // whereas the platform's QFilter accepts them.
                throw new IllegalArgumentException("unsupported operator " + op);
        }
    }

    private static boolean equal(Object actual, Object expected) {
        if (expected == null) {
            return actual == null;
        }
        return compare(actual, expected) == 0;
    }

    private static int compare(Object actual, Object expected) {
        Object left = normalize(actual);
        Object right = normalize(expected);
        if (right instanceof BigDecimal) {
            left = left == null ? BigDecimal.ZERO : left;
            try {
                return new BigDecimal(left.toString()).compareTo((BigDecimal) right);
            } catch (NumberFormatException e) {
                return left.toString().compareTo(right.toString());
            }
        }
        return left == null ? -1 : left.toString().compareTo(right.toString());
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : value;
    }
}
