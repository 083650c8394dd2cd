// Replacement of the vendor's base library (kd.occ.ocbase): the channel a dealer (B2B) user is logged in for.
package kd.occ.ocbase.business.b2b;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Dealer (B2B portal) users. The channel a dealer user orders for is kept in entity
 * {@code ocdbd_b2bloginchannel}: {@code user} (ref bos_user) and {@code channel} (ref
 * ocdbd_channel), one record per user.
 */
public final class B2BUserHelper {

    /** Entity holding each dealer user's login channel. */
    public static final String LOGIN_CHANNEL_ENTITY = "ocdbd_b2bloginchannel";

    private B2BUserHelper() {
    }

    /**
     * The id of the channel the current user is logged in for (the first ocdbd_b2bloginchannel
     * record of the user with a channel), 0 when there is none.
     */
    public static long getLoginChannelId() {
        long userId = RequestContext.get().getCurrUserId();
        if (userId <= 0L) {
            return 0L;
        }
        for (DynamicObject row : QueryServiceHelper.query(LOGIN_CHANNEL_ENTITY, "id,user,channel",
                new QFilter[] {new QFilter("user", "=", userId)})) {
            long channelId = row.getLong("channel");
            if (channelId > 0L) {
                return channelId;
            }
        }
        return 0L;
    }
}
