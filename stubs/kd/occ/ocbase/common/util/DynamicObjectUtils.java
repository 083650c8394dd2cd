// Replacement of the vendor's base library (kd.occ.ocbase): null-safe reading and writing of records and their references.
package kd.occ.ocbase.common.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Null-safe access to records ({@link DynamicObject}): primary keys as {@code long} (0 when there
 * is none), references read and written by primary key, and multi-select base data fields.
 */
public final class DynamicObjectUtils {

    /** Name of the column of a multi-select row that holds the selected record. */
    private static final String MULTI_F7_KEY = "fbasedataid";

    private DynamicObjectUtils() {
    }

    /** The record's primary key, 0 for a null record or one without a key. */
    public static long getPkValue(DynamicObject obj) {
        if (obj == null) {
            return 0L;
        }
        return toLong(obj.getPkValue());
    }

    /**
     * The primary key of the record that reference {@code refKey} of {@code obj} points to; 0 when
     * obj is null or the reference is empty. A flat query row holding the key itself works too.
     */
    public static long getPkValue(DynamicObject obj, String refKey) {
        if (obj == null) {
            return 0L;
        }
        return toLong(obj.get(refKey));
    }

    /** The record that reference {@code key} of {@code obj} points to; null when obj is null or the reference empty. */
    public static DynamicObject getDynamicObject(DynamicObject obj, String key) {
        if (obj == null) {
            return null;
        }
        Object value = obj.get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The primary key of reference {@code key} of {@code obj} as long, 0 when there is none. */
    public static long getDynamicObjectLPkValue(DynamicObject obj, String key) {
        return getPkValue(obj, key);
    }

    /**
     * Points reference {@code key} of {@code obj} at the record with primary key {@code id}
     * (written as {@code key + "_id"}, so the reference holds that key until it is loaded); an id of
     * 0 or less empties the reference. A reference already holding a record with that key is kept
     * as it is.
     */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String key, long id) {
        if (obj == null) {
            return;
        }
        if (id <= 0L) {
            obj.set(key, null);
            return;
        }
        DynamicObject current = getDynamicObject(obj, key);
        if (current != null && getPkValue(current) == id) {
            return;
        }
        obj.set(key + "_id", id);
    }

    /**
     * Copies reference {@code sourceKey} of {@code source} into reference {@code targetKey} of
     * {@code target}: the referenced record itself when source holds one, otherwise its key; an
     * empty source reference empties the target one. Nothing happens when source or target is null.
     */
    public static void copyDynamicObjectLPkValue(DynamicObject source, String sourceKey, DynamicObject target,
            String targetKey) {
        if (source == null || target == null) {
            return;
        }
        DynamicObject reference = getDynamicObject(source, sourceKey);
        if (reference != null && getPkValue(reference) > 0L) {
            target.set(targetKey, reference);
            return;
        }
        setDynamicObjectLPkValue(target, targetKey, getPkValue(source, sourceKey));
    }

    /** The text of field {@code key} of {@code obj}; null when obj is null or the field empty. */
    public static String getString(DynamicObject obj, String key) {
        if (obj == null) {
            return null;
        }
        return obj.getString(key);
    }

    /**
     * Fills multi-select base data field {@code key} of {@code target} with the records of entity
     * {@code entity} whose ids are given, in that order: the field's rows are replaced by one row per
     * distinct positive id, holding the record loaded from the store in {@code fbasedataid} (and so
     * its id in {@code fbasedataid_id}); an id missing from the store is written by key only.
     * A null or empty id array empties the field.
     */
    public static void setMultiF7Value(DynamicObject target, String key, String entity, Long[] ids) {
        if (target == null) {
            return;
        }
        DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
        rows.clear();
        Set<Long> idSet = new LinkedHashSet<>();
        if (ids != null) {
            for (Long id : ids) {
                if (id != null && id > 0L) {
                    idSet.add(id);
                }
            }
        }
        if (idSet.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> recordMap = new LinkedHashMap<>(idSet.size());
        for (DynamicObject record : QueryUtil.loadArray(idSet.toArray(), entity, new String[0])) {
            recordMap.put(getPkValue(record), record);
        }
        for (Long id : idSet) {
            DynamicObject row = rows.addNew();
            DynamicObject record = recordMap.get(id);
            if (record != null) {
                row.set(MULTI_F7_KEY, record);
            } else {
                row.set(MULTI_F7_KEY + "_id", id);
            }
        }
    }

    /** A key value as long: numbers by value, records by their key, texts parsed; 0 otherwise. */
    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
