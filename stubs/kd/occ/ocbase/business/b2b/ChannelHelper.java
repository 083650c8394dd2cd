// Replacement of the vendor's base library (kd.occ.ocbase): channels grouped by channel class.
package kd.occ.ocbase.business.b2b;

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
 * Channels (ocdbd_channel) by class. A channel is in a class when a row of its entry
 * {@code channelclassentity} has that {@code channelclass} (ref ocdbd_channel_class), whatever the
 * row's {@code classstandard}. Channel classes form a tree through their {@code parent} reference.
 */
public final class ChannelHelper {

    private static final String CHANNEL_ENTITY = "ocdbd_channel";
    private static final String CHANNEL_CLASS_ENTITY = "ocdbd_channel_class";

    private ChannelHelper() {
    }

    /**
     * For each class id, the ids of the channels in that class (an empty set when it has none).
     * With {@code includeSubClass} true a class also gathers the channels of every class below it
     * (following {@code parent} of ocdbd_channel_class): a target set on a first-level class reaches
     * the channels filed under its second-level classes. With false only channels filed under the
     * class itself count.
     */
    public static Map<Long, Set<Long>> queryChannelIdByClassId(Set<Long> classIds, boolean includeSubClass) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        if (classIds == null || classIds.isEmpty()) {
            return result;
        }
        // class id -> the classes it covers (itself, plus its descendants when asked)
        Map<Long, Set<Long>> coveredClasses = new LinkedHashMap<>();
        Map<Long, List<Long>> children = includeSubClass ? loadChildren() : new HashMap<>();
        for (Long classId : classIds) {
            if (classId == null) {
                continue;
            }
            coveredClasses.put(classId, collectSubTree(classId, children));
            result.put(classId, new LinkedHashSet<>());
        }
        DynamicObject[] channels = BusinessDataServiceHelper.load(CHANNEL_ENTITY, "id,channelclassentity.channelclass",
                new QFilter[0]);
        if (channels == null) {
            return result;
        }
        for (DynamicObject channel : channels) {
            long channelId = DynamicObjectUtils.getPkValue(channel);
            DynamicObjectCollection classRows = channel.getDynamicObjectCollection("channelclassentity");
            if (channelId <= 0L || classRows == null) {
                continue;
            }
            Set<Long> channelClassIds = new LinkedHashSet<>();
            for (DynamicObject classRow : classRows) {
                long channelClassId = DynamicObjectUtils.getPkValue(classRow, "channelclass");
                if (channelClassId > 0L) {
                    channelClassIds.add(channelClassId);
                }
            }
            for (Map.Entry<Long, Set<Long>> entry : coveredClasses.entrySet()) {
                for (Long channelClassId : channelClassIds) {
                    if (entry.getValue().contains(channelClassId)) {
                        result.get(entry.getKey()).add(channelId);
                        break;
                    }
                }
            }
        }
        return result;
    }

    private static Map<Long, List<Long>> loadChildren() {
        Map<Long, List<Long>> children = new HashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(CHANNEL_CLASS_ENTITY, "id,parent", new QFilter[0]);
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
