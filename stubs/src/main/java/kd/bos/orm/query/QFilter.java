/*
 * Stand-in for the host platform's query filter, written from its callers in this project. A
 * condition "property cp value" with cp one of "=", "!=", "in", "not in"; and/or append a condition
 * or a whole filter (one parenthesised group) and return this filter; AND binds tighter than OR.
 * The property may be a dotted path through basedata and entry fields ("employee.empnumber",
 * "entry.field", "x.id"); a basedata field compares by its id. Values compare loosely: numbers by
 * value, booleans as "1"/"0", an empty value like "" or 0. A condition on an entry path holds when
 * it holds for one of the entry rows.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private static final String NUMBER = "-?\\d+(\\.\\d+)?";

    private final String property;

    private final String cp;

    private final Object value;

    /** The appended parts, each with "and" or "or". */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the row passes this filter. */
    public boolean test(DynamicObject row) {
        boolean any = false;
        boolean group = holds(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            if ("or".equals(nest[0])) {
                any |= group;
                group = next;
            } else {
                group &= next;
            }
        }
        return any || group;
    }

    private boolean holds(DynamicObject row) {
        List<Object> actuals = new ArrayList<>();
        collect(row, property, actuals);
        for (Object actual : actuals) {
            boolean matches = false;
            for (Object expected : expectedValues()) {
                matches |= same(actual, expected);
            }
            if (cp.startsWith("not") || cp.equals("!=") || cp.equals("<>") ? !matches : matches) {
                return true;
            }
        }
        return false;
    }

    private Collection<?> expectedValues() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    /** The values a path reaches from the row: one per entry row on an entry path. */
    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject entryRow : rows) {
                collect(entryRow, path, out);
            }
            return;
        }
        if (path == null || !(current instanceof DynamicObject)) {
            out.add(path == null ? current : null);
            return;
        }
        int dot = path.indexOf('.');
        Object next = ((DynamicObject) current).get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0 && next instanceof DynamicObjectCollection && !((DynamicObjectCollection) next).isEmpty()
            && ((DynamicObjectCollection) next).get(0).containsProperty("fbasedataid")) {
            collect(next, "fbasedataid", out);
            return;
        }
        collect(next, dot < 0 ? null : path.substring(dot + 1), out);
    }

    private static boolean same(Object actual, Object expected) {
        String a = normalize(actual);
        String e = normalize(expected);
        if (a.isEmpty() || e.isEmpty()) {
            return a.equals(e) || "0".equals(a) || "0".equals(e);
        }
        if (isNumber(actual) || isNumber(expected)) {
            return a.matches(NUMBER) && e.matches(NUMBER) && new BigDecimal(a).compareTo(new BigDecimal(e)) == 0;
        }
        return a.equals(e);
    }

    private static boolean isNumber(Object value) {
        return value instanceof Number || value instanceof DynamicObject || value instanceof Boolean;
    }

    /** Text form: a reference as its id, a boolean as "1"/"0" (also "true"/"false"), null as "". */
    private static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return "";
        }
        if (value instanceof Boolean || "true".equals(value) || "false".equals(value)) {
            return Boolean.parseBoolean(value.toString()) ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString();
    }
}
