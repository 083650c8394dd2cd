// Stand-in of the host platform: flat rows of the selected names, references given as their pk.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : MemoryStore.select(entity, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String name : selectFields.split(",")) {
                name = name.trim();
                Object v = obj.get(name);
                row.getValues().put(name.toLowerCase(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
