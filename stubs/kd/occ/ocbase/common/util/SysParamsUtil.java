// Replacement of the vendor's base library (kd.occ.ocbase): system parameters read from the store.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * System parameters of the module. They are the fields of the record of entity
 * {@code ocdbd_sysparam} (the first one when several exist); a missing record means every switch
 * is off.
 */
public final class SysParamsUtil {

    /** Entity holding the system parameters. */
    public static final String SYS_PARAM_ENTITY = "ocdbd_sysparam";

    /** Boolean field: whether the business organisation (area, office, country) is used. */
    public static final String IS_BUSINESS_ORG = "isbusinessorg";

    private SysParamsUtil() {
    }

    /** Whether the business organisation parameter is on (field isbusinessorg of ocdbd_sysparam). */
    public static boolean isBusinessOrg() {
        DynamicObject param = QueryServiceHelper.queryOne(SYS_PARAM_ENTITY, "id," + IS_BUSINESS_ORG, new QFilter[0]);
        return param != null && param.getBoolean(IS_BUSINESS_ORG);
    }
}
