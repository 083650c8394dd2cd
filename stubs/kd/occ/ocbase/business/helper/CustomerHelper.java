// Replacement of the vendor's base library (kd.occ.ocbase): customers grouped by customer group.
package kd.occ.ocbase.business.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.handle.HorizontChildHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * Customers by customer group. A customer group ({@code ocdbd_customgroup}) lists its members in
 * entry {@code commentryentity}, each row with {@code customerid} (ref ocdbd_customer); groups may
 * sit under a {@code parent} group.
 */
public final class CustomerHelper {

    private CustomerHelper() {
    }

    /**
     * For each group id, the ids of the customers in that group (an empty set when it has none); with
     * {@code includeSubGroup} also those of the groups below it.
     */
    public static Map<Long, Set<Long>> queryCustomerIdByCustomerGroupId(Set<Long> groupIds, boolean includeSubGroup) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        for (Long groupId : groupIds) {
            Set<Long> groups = HorizontChildHelper.subTree("ocdbd_customgroup", groupId, includeSubGroup);
            Set<Long> customerIds = new LinkedHashSet<>();
            for (DynamicObject group : BusinessDataServiceHelper.load("ocdbd_customgroup", "id,commentryentity.customerid",
                    new QFilter("id", "in", groups).toArray())) {
                for (DynamicObject row : group.getDynamicObjectCollection("commentryentity")) {
                    long customerId = DynamicObjectUtils.getPkValue(row, "customerid");
                    if (customerId > 0L) {
                        customerIds.add(customerId);
                    }
                }
            }
            result.put(groupId, customerIds);
        }
        return result;
    }
}
