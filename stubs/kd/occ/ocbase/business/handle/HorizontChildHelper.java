// Replacement of the vendor's base library (kd.occ.ocbase): chains of ids from the lowest classes of a class tree up to its top.
package kd.occ.ocbase.business.handle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Walks class trees whose records point at their upper class through a {@code parent} reference
 * (such as item classes, mdr_item_class).
 */
public class HorizontChildHelper {

    /**
     * For each lowest class (one without classes below it) at or under class {@code classId} of
     * entity {@code entity}, the ids from that class up to the top class: index 0 is the lowest
     * class, the last index the top. A class without classes below gives one chain starting with
     * itself. Chains come in order of the class ids, depth first; empty when the class is not in
     * the store.
     */
    public List<List<Long>> ShowHighLevels(String entity, long classId) {
        List<List<Long>> chains = new ArrayList<>();
        if (classId <= 0L) {
            return chains;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,parent", new QFilter[0]);
        if (rows == null || rows.isEmpty()) {
            return chains;
        }
        Map<Long, Long> parentOf = new HashMap<>();
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            long parentId = row.getLong("parent");
            parentOf.put(id, parentId);
            if (parentId > 0L && parentId != id) {
                children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(id);
            }
        }
        if (!parentOf.containsKey(classId)) {
            return chains;
        }
        for (List<Long> list : children.values()) {
            list.sort(null);
        }
        // depth first over the sub-tree, lowest classes in id order
        Set<Long> visited = new HashSet<>();
        Deque<Long> pending = new ArrayDeque<>();
        pending.push(classId);
        while (!pending.isEmpty()) {
            Long id = pending.pop();
            if (!visited.add(id)) {
                continue;
            }
            List<Long> below = children.get(id);
            if (below == null || below.isEmpty()) {
                chains.add(chainToTop(id, parentOf));
                continue;
            }
            for (int i = below.size() - 1; i >= 0; i--) {
                pending.push(below.get(i));
            }
        }
        return chains;
    }

    /** The class and, with subClasses, every class below it (from the chains of ShowHighLevels). */
    public static Set<Long> subTree(String entity, long classId, boolean subClasses) {
        Set<Long> ids = new HashSet<>();
        ids.add(classId);
        if (subClasses) {
            for (List<Long> chain : new HorizontChildHelper().ShowHighLevels(entity, classId)) {
                ids.addAll(chain.subList(0, chain.indexOf(classId) + 1));
            }
        }
        return ids;
    }

    private List<Long> chainToTop(long lowestId, Map<Long, Long> parentOf) {
        List<Long> chain = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        long current = lowestId;
        while (current > 0L && parentOf.containsKey(current) && seen.add(current)) {
            chain.add(current);
            current = parentOf.get(current);
        }
        return chain;
    }
}
