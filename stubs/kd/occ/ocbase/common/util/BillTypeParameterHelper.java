// Replacement of the vendor's base library (kd.occ.ocbase): parameters kept per bill type.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Bill type parameters: for a bill form, the parameter form {@code paramFormId} is an entity whose
 * records each hold a {@code billtype} reference (bos_billtype) and the parameter fields that
 * apply to bills of that type.
 */
public final class BillTypeParameterHelper {

    private BillTypeParameterHelper() {
    }

    /**
     * The value of field {@code param} of the {@code paramFormId} record whose {@code billtype} is
     * {@code billTypeId} (the first such record): a whole record for a reference field, otherwise
     * the plain value. Null when the bill type is 0 or no record exists. {@code formId} is the
     * bill form the parameters belong to; it names no store entity and only explains the call.
     */
    public static Object getBillTypeParameterValue(String formId, String paramFormId, long billTypeId, String param) {
        if (billTypeId <= 0L || StringUtils.isEmpty(paramFormId) || StringUtils.isEmpty(param)) {
            return null;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(paramFormId, "id,billtype," + param,
                new QFilter[] {new QFilter("billtype", "=", billTypeId)});
        if (records == null || records.length == 0) {
            return null;
        }
        // loaded records come with their references filled from the store
        return records[0].get(param);
    }
}
