// Stand-in of the host platform: queries whole records from the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(MemoryStore.select(entity, filters));
        return rows;
    }

    public DynamicObject queryOne(String entity, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
