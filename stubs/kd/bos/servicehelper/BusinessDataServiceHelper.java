// Stand-in of the host platform: loads whole records from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** A new record of the entity, typed by its form metadata when it has one. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type.getName(), "id", new QFilter("id", "in", pks).toArray());
    }

    /**
     * selectProperties is ignored in this stub, so whole records come back, unlike the platform,
     * which loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return MemoryStore.select(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] found = load(entity, "id", new QFilter("id", "=", pk).toArray());
        return found.length == 0 ? null : found[0];
    }

    /**
     * The property list is dropped here too, so the whole record is loaded.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    /** Fills references that hold only their primary key from the store, in the records and their rows. */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        List<Object> list = new ArrayList<>(Arrays.asList(objs));
        for (Object o : list) {
            DynamicObject obj = (DynamicObject) o;
            for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObject && ((DynamicObject) e.getValue()).isPkOnly()) {
                    DynamicObject ref = (DynamicObject) e.getValue();
                    DynamicObject stored = MemoryStore.find(ref.getDynamicObjectType().getName(), ref.getPkValue());
                    if (stored != null) {
                        e.setValue(stored.copy(false));
                    }
                } else if (e.getValue() instanceof DynamicObjectCollection) {
                    loadRefence(((DynamicObjectCollection) e.getValue()).toArray(), type);
                }
            }
        }
    }
}
