// Stand-in of the host platform: deep copy of a record.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {

    /**
     * onlyDbProperty is ignored in this stub, whereas the platform's clone uses it to limit the
     * copy to stored properties.
     */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return dataEntity.copy(clearPrimaryKeyValue);
    }
}
