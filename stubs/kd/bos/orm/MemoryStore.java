// Stand-in of the host platform: the in-memory data store, one map of records per entity; ids are
// positive Longs given on save.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static long nextId = 1L;

    private MemoryStore() {
    }

    /** Empties the store. */
    public static void clear() {
        DATA.clear();
        nextId = 1L;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    private static long newId() {
        return nextId++;
    }

    /** Stores a copy of the record; the record and its new entry rows get ids. */
    public static void save(DynamicObject obj) {
        giveIds(obj);
        table(obj.getDynamicObjectType().getName()).put((Long) obj.getPkValue(), obj.copy(false));
    }

    private static void giveIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) <= 0) {
            obj.set("id", newId());
        } else if ((Long) obj.getPkValue() >= nextId && (Long) obj.getPkValue() < 1_000_000_000L) {
            nextId = (Long) obj.getPkValue() + 1;
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) v).getDynamicObjectType().getParent() != null) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                }
            }
        }
    }

    /** The stored record itself (not a copy), or null. */
    public static DynamicObject find(String entity, Object pk) {
        if (entity == null || pk == null) {
            return null;
        }
        return table(entity).get(DynamicObject.toLong(pk));
    }

    /** Copies of the stored records that pass all filters, references filled from the store. */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (QFilter.matchAll(filters, obj)) {
                result.add(fill(obj.copy(false)));
            }
        }
        return result;
    }

    /** Replaces references (also those of entry rows) by the stored records they point to. */
    public static DynamicObject fill(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = find(ref.getDynamicObjectType().getName(), ref.getPkValue());
                if (stored != null) {
                    e.setValue(stored);
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    fill(row);
                }
            }
        }
        return obj;
    }
}
