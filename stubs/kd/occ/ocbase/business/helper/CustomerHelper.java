// Replacement of the vendor's base library (kd.occ.ocbase): customers grouped by customer group.
package kd.occ.ocbase.business.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * Customers by customer group. A customer group ({@code ocdbd_customgroup}) lists its members in
 * entry {@code commentryentity}, each row with {@code customerid} (ref ocdbd_customer); groups may
 * sit under a {@code parent} group.
 */
public final class CustomerHelper {

    private static final String CUSTOMER_GROUP_ENTITY = "ocdbd_customgroup";

    private CustomerHelper() {
    }

    /**
     * For each group id, the ids of the customers in that group (an empty set when it has none).
     * With {@code includeSubGroup} true a group also gathers the customers of every group below it
     * (following {@code parent}); with false only its own rows count.
     */
    public static Map<Long, Set<Long>> queryCustomerIdByCustomerGroupId(Set<Long> groupIds, boolean includeSubGroup) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        if (groupIds == null || groupIds.isEmpty()) {
            return result;
        }
        Map<Long, List<Long>> children = includeSubGroup ? loadChildren() : new HashMap<>();
        Map<Long, Set<Long>> coveredGroups = new LinkedHashMap<>();
        Set<Long> allGroupIds = new LinkedHashSet<>();
        for (Long groupId : groupIds) {
            if (groupId == null) {
                continue;
            }
            Set<Long> subTree = collectSubTree(groupId, children);
            coveredGroups.put(groupId, subTree);
            allGroupIds.addAll(subTree);
            result.put(groupId, new LinkedHashSet<>());
        }
        if (allGroupIds.isEmpty()) {
            return result;
        }
        DynamicObject[] groups = BusinessDataServiceHelper.load(CUSTOMER_GROUP_ENTITY, "id,commentryentity.customerid",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(allGroupIds))});
        Map<Long, Set<Long>> customersOfGroup = new HashMap<>();
        if (groups != null) {
            for (DynamicObject group : groups) {
                Set<Long> customerIds = new LinkedHashSet<>();
                DynamicObjectCollection rows = group.getDynamicObjectCollection("commentryentity");
                if (rows != null) {
                    for (DynamicObject row : rows) {
                        long customerId = DynamicObjectUtils.getPkValue(row, "customerid");
                        if (customerId > 0L) {
                            customerIds.add(customerId);
                        }
                    }
                }
                customersOfGroup.put(DynamicObjectUtils.getPkValue(group), customerIds);
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : coveredGroups.entrySet()) {
            for (Long groupId : entry.getValue()) {
                result.get(entry.getKey()).addAll(customersOfGroup.getOrDefault(groupId, new LinkedHashSet<>()));
            }
        }
        return result;
    }

    private static Map<Long, List<Long>> loadChildren() {
        Map<Long, List<Long>> children = new HashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(CUSTOMER_GROUP_ENTITY, "id,parent", new QFilter[0]);
        if (rows == null) {
            return children;
        }
        for (DynamicObject row : rows) {
            long parentId = row.getLong("parent");
            if (parentId > 0L) {
                children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(row.getLong("id"));
            }
        }
        return children;
    }

    private static Set<Long> collectSubTree(long rootId, Map<Long, List<Long>> children) {
        Set<Long> subTree = new LinkedHashSet<>();
        Deque<Long> pending = new ArrayDeque<>();
        pending.push(rootId);
        while (!pending.isEmpty()) {
            Long id = pending.pop();
            if (subTree.add(id)) {
                for (Long child : children.getOrDefault(id, new ArrayList<>(0))) {
                    pending.push(child);
                }
            }
        }
        return subTree;
    }
}
