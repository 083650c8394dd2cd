// Stand-in of the host platform: a record of an entity or entry row type. Names match case-insensitively,
// "a.b" follows references (unless the record holds "a.b" itself, as a query row does), "xxx_id" reads
// and writes the primary key of reference "xxx", an entry name gives its live rows. Values are converted
// to the field's type from the form metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty.Kind;
import kd.bos.orm.MemoryStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties().values()) {
            String key = p.getName().toLowerCase();
            switch (p.getKind()) {
                case ENTRY:
                case MREF:
                    values.put(key, new DynamicObjectCollection(p.getItemType(), this));
                    break;
                case DECIMAL:
                    values.put(key, BigDecimal.ZERO);
                    break;
                case INTEGER:
                    values.put(key, 0);
                    break;
                case LONG:
                    values.put(key, 0L);
                    break;
                case BOOLEAN:
                    values.put(key, Boolean.FALSE);
                    break;
                default:
                    if (p.getDefaultValue() != null && p.getKind() != Kind.REF) {
                        values.put(key, p.getDefaultValue());
                    }
            }
        }
    }

    /** A record holding only the primary key of a record of the given type. */
    public static DynamicObject pkOnly(DynamicObjectType type, Object pk) {
        DynamicObject ref = new DynamicObject(new DynamicObjectType(type.getName()));
        ref.values.put("id", toLong(pk));
        return ref;
    }

    public boolean isPkOnly() {
        return values.size() == 1 && values.containsKey("id");
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name.toLowerCase())) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) head;
                if (ref.isPkOnly()) {
                    DynamicObject stored = MemoryStore.find(ref.getDynamicObjectType().getName(), ref.getPkValue());
                    ref = stored == null ? ref : stored;
                }
                return ref.get(name.substring(dot + 1));
            }
            return null;
        }
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        if (key.endsWith("_id") && !values.containsKey(key) && type.getProperty(key) == null) {
            String refKey = key.substring(0, key.length() - 3);
            IDataEntityProperty p = type.getProperty(refKey);
            if (p != null || values.get(refKey) instanceof DynamicObject || type.isFree()) {
                String entity = p != null && p.getRefEntity() != null ? p.getRefEntity()
                        : values.get(refKey) instanceof DynamicObject
                        ? ((DynamicObject) values.get(refKey)).getDynamicObjectType().getName() : refKey;
                long pk = toLong(value);
                values.put(refKey, pk == 0 ? null : pkOnly(new DynamicObjectType(entity), pk));
                return;
            }
        }
        if ("id".equals(key)) {
            values.put(key, value == null ? null : toLong(value));
            return;
        }
        IDataEntityProperty p = type.getProperty(key);
        if (p != null && (p.getKind() == Kind.ENTRY || p.getKind() == Kind.MREF)) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(key);
            if (value != rows) {
                rows.clear();
                if (value instanceof Collection) {
                    for (Object row : (Collection<?>) value) {
                        rows.add((DynamicObject) row);
                    }
                }
            }
            return;
        }
        values.put(key, p == null ? value : convert(p, value));
    }

    /** Converts a value to the type of a field of the form metadata. */
    public static Object convert(IDataEntityProperty p, Object value) {
        if (value == null) {
            return null;
        }
        switch (p.getKind()) {
            case TEXT:
            case COMBO:
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            case DECIMAL:
                return toBigDecimal(value);
            case INTEGER:
                return (int) toLong(value);
            case LONG:
                return toLong(value);
            case BOOLEAN:
                return toBoolean(value);
            case DATE:
                return toDate(value);
            case REF:
                if (value instanceof DynamicObject) {
                    return value;
                }
                long pk = toLong(value);
                return pk == 0 ? null : pkOnly(new DynamicObjectType(p.getRefEntity()), pk);
            default:
                return value;
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : toBigDecimal(v);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null && name.indexOf('.') < 0) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name, type, true), this);
            values.put(name.toLowerCase(), rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** A deep copy: entry rows are copied, references stay shared. */
    public DynamicObject copy(boolean clearPk) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), copy);
                IDataEntityProperty p = type.getProperty(e.getKey());
                boolean isEntry = p == null || p.getKind() == Kind.ENTRY;
                for (DynamicObject row : src) {
                    rows.add(isEntry ? row.copy(clearPk) : row.copy(false));
                }
                copy.values.put(e.getKey(), rows);
            } else if (!(clearPk && "id".equals(e.getKey()))) {
                copy.values.put(e.getKey(), v);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
