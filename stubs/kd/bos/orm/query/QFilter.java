// Stand-in of the host platform: a query condition (=, !=, in, not in) on a property path, joined with and.
// References are compared by primary key, numbers by value, other values by their text.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public boolean match(DynamicObject obj) {
        Object actual = key(obj.get(property));
        boolean ok;
        switch (cp) {
            case "=":
                ok = same(actual, key(value));
                break;
            case "!=":
            case "<>":
                ok = !same(actual, key(value));
                break;
            case "in":
                ok = contains(actual);
                break;
            case "not in":
                ok = !contains(actual);
                break;
            // Compare types other than =, !=, <>, in and not in throw here, unlike the platform's
            // QFilter, which also accepts others such as > and like.
            default:
                throw new UnsupportedOperationException("QFilter compare type " + cp);
        }
        for (QFilter and : ands) {
            ok = ok && and.match(obj);
        }
        return ok;
    }

    public static boolean matchAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.match(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean contains(Object actual) {
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            items = Arrays.asList(Arrays.stream((long[]) value).boxed().toArray());
        } else {
            items = value == null ? new ArrayList<>() : Arrays.asList(value);
        }
        for (Object item : items) {
            if (same(actual, key(item))) {
                return true;
            }
        }
        return false;
    }

    private static Object key(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v == null ? null : v.toString();
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof String) {
            return b.toString().matches("-?\\d+(\\.\\d+)?") && ((BigDecimal) a).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (b instanceof BigDecimal && a instanceof String) {
            return same(b, a);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
