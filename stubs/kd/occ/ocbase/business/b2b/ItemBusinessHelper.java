// Replacement of the vendor's base library (kd.occ.ocbase): the items a dealer may pick.
package kd.occ.ocbase.business.b2b;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Items (ocdbd_iteminfo) offered to dealers. The items a channel may order are kept in entity
 * {@code ocdbd_channelitem}: {@code channel} (ref ocdbd_channel) and {@code item} (ref
 * ocdbd_iteminfo), one record per channel and item.
 */
public final class ItemBusinessHelper {

    /** Entity listing the items each channel may order. */
    public static final String CHANNEL_ITEM_ENTITY = "ocdbd_channelitem";

    private ItemBusinessHelper() {
    }

    /**
     * A filter on item ids passing only the items listed in ocdbd_channelitem for the current
     * dealer's login channel ({@link B2BUserHelper#getLoginChannelId()}); without a login channel or
     * listed items nothing passes.
     */
    public static QFilter getDpItemFilter() {
        Set<Long> itemIds = new LinkedHashSet<>();
        long channelId = B2BUserHelper.getLoginChannelId();
        if (channelId > 0L) {
            for (DynamicObject row : QueryServiceHelper.query(CHANNEL_ITEM_ENTITY, "id,channel,item",
                    new QFilter[] {new QFilter("channel", "=", channelId)})) {
                long itemId = row.getLong("item");
                if (itemId > 0L) {
                    itemIds.add(itemId);
                }
            }
        }
        return new QFilter("id", "in", new ArrayList<>(itemIds));
    }
}
