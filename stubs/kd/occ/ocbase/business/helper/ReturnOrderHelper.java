// Replacement of the vendor's base library (kd.occ.ocbase): the settlement organisation of a sale organisation.
package kd.occ.ocbase.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisations as returns and settlements need them. A sale organisation's settlement
 * organisation is field {@code settleorg} (ref bos_org) of its own {@code bos_org} record.
 */
public final class ReturnOrderHelper {

    private static final String ORG_ENTITY = "bos_org";

    private ReturnOrderHelper() {
    }

    /** The id of the settlement organisation of sale organisation {@code saleOrgId}, 0 when none. */
    public static long getSettleOrgIdBySaleOrg(long saleOrgId) {
        if (saleOrgId <= 0L) {
            return 0L;
        }
        DynamicObject org = QueryServiceHelper.queryOne(ORG_ENTITY, "id,settleorg",
                new QFilter[] {new QFilter("id", "=", saleOrgId)});
        return org == null ? 0L : org.getLong("settleorg");
    }
}
