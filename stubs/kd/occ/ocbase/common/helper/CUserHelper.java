// Replacement of the vendor's base library (kd.occ.ocbase): the channels the current user may work for.
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The current user's channels. Which user may use which channel is kept in entity
 * {@code ocdbd_channeluser}: one record per user and channel, with {@code user} (ref bos_user),
 * {@code channel} (ref ocdbd_channel) and {@code isdefault} (boolean, the user's default channel).
 * The current user is {@code RequestContext.get().getCurrUserId()}.
 */
public final class CUserHelper {

    /** Entity linking users to the channels they may use. */
    public static final String CHANNEL_USER_ENTITY = "ocdbd_channeluser";

    private CUserHelper() {
    }

    /**
     * Ids of the channels the current user may use, in store order and without repeats; usable as
     * the value of an "in" filter on a channel reference. Empty when the user has none.
     */
    public static List<Long> getAuthorizedChannelFilter() {
        Set<Long> channelIds = new LinkedHashSet<>();
        for (DynamicObject row : queryCurrentUserRows()) {
            long channelId = row.getLong("channel");
            if (channelId > 0L) {
                channelIds.add(channelId);
            }
        }
        return new ArrayList<>(channelIds);
    }

    /**
     * The current user's default channel: the channel of the row marked isdefault, else the first
     * authorised channel, 0 when the user has none.
     */
    public static long getDefaultChannelId() {
        long firstChannelId = 0L;
        for (DynamicObject row : queryCurrentUserRows()) {
            long channelId = row.getLong("channel");
            if (channelId <= 0L) {
                continue;
            }
            if (row.getBoolean("isdefault")) {
                return channelId;
            }
            if (firstChannelId == 0L) {
                firstChannelId = channelId;
            }
        }
        return firstChannelId;
    }

    private static List<DynamicObject> queryCurrentUserRows() {
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> rows = new ArrayList<>();
        if (userId <= 0L) {
            return rows;
        }
        DynamicObjectCollection found = QueryServiceHelper.query(CHANNEL_USER_ENTITY, "id,user,channel,isdefault",
                new QFilter[] {new QFilter("user", "=", userId)});
        if (found != null) {
            rows.addAll(found);
        }
        return rows;
    }
}
