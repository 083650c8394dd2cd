// Stand-in of the host platform: one imported bill as JSON, and how its values reach a record: a reference
// given as {"id": ..} or {"number": ..} is found in the store, an entry as an array of rows.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty.Kind;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class ImportBillData {

    private final int startIndex;
    private final JSONObject data;

    public ImportBillData(int startIndex, JSONObject data) {
        this.startIndex = startIndex;
        this.data = data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    /** Writes the JSON values into the record, by its fields. */
    public static void fill(DynamicObject target, JSONObject json) {
        for (String key : json.keySet()) {
            Object value = json.get(key);
            IDataEntityProperty p = target.getDynamicObjectType().getProperty(key);
            if (p == null) {
                target.set(key, value);
            } else if (p.getKind() == Kind.ENTRY && value instanceof JSONArray) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else if (p.getKind() == Kind.REF && value instanceof JSONObject) {
                target.set(key, findRef(p.getRefEntity(), (JSONObject) value));
            } else {
                target.set(key, value);
            }
        }
    }

    private static DynamicObject findRef(String entity, JSONObject ref) {
        if (ref.get("id") != null) {
            DynamicObject found = MemoryStore.find(entity, ref.get("id"));
            return found != null ? found : DynamicObject.pkOnly(new kd.bos.dataentity.entity.DynamicObjectType(entity), ref.get("id"));
        }
        if (ref.get("number") != null) {
            for (DynamicObject found : MemoryStore.select(entity, new QFilter("number", "=", ref.getString("number")).toArray())) {
                return found;
            }
        }
        return null;
    }
}
