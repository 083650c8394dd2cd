// Replacement of the vendor's base library (kd.occ.ocbase): channels grouped by channel class.
package kd.occ.ocbase.business.b2b;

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
 * Channels (ocdbd_channel) by class. A channel is in a class when a row of its entry
 * {@code channelclassentity} has that {@code channelclass} (ref ocdbd_channel_class), whatever the
 * row's {@code classstandard}. Channel classes form a tree through their {@code parent} reference.
 */
public final class ChannelHelper {

    private ChannelHelper() {
    }

    /**
     * For each class id, the ids of the channels in that class (an empty set when it has none); with
     * {@code includeSubClass} also those of the classes below it.
     */
    public static Map<Long, Set<Long>> queryChannelIdByClassId(Set<Long> classIds, boolean includeSubClass) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        DynamicObject[] channels = BusinessDataServiceHelper.load("ocdbd_channel", "id,channelclassentity.channelclass",
                new QFilter[0]);
        for (Long classId : classIds) {
            Set<Long> classes = HorizontChildHelper.subTree("ocdbd_channel_class", classId, includeSubClass);
            Set<Long> channelIds = new LinkedHashSet<>();
            for (DynamicObject channel : channels) {
                for (DynamicObject classRow : channel.getDynamicObjectCollection("channelclassentity")) {
                    if (classes.contains(DynamicObjectUtils.getPkValue(classRow, "channelclass"))) {
                        channelIds.add(DynamicObjectUtils.getPkValue(channel));
                    }
                }
            }
            result.put(classId, channelIds);
        }
        return result;
    }
}
