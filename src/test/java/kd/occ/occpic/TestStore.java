package kd.occ.occpic;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records the tests store through the host stand-in.
 */
public final class TestStore {

    private TestStore() {
    }

    /** Empties the store and the recorded operations, and signs the user out. */
    public static void reset() {
        MemoryStore.clear();
        OperationServiceHelper.CALLS.clear();
        OperationServiceHelper.OUTCOMES.clear();
        // Run before each test, so stored records and recorded operation calls never carry over
        // between tests.
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setOrgId(0L);
    }

    /** Stores a record of the entity with the given name/value pairs. */
    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments are read as name/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException, and each name must be a String.
        for (int i = 0; i < nameValues.length; i += 2) {
            record.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** Signs in a new user who may use these channels, the first one being the default. */
    public static DynamicObject signIn(DynamicObject... channels) {
        DynamicObject user = save("bos_user", "name", "user");
        // The cast expects the saved user's primary key to be a Long.
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        for (int i = 0; i < channels.length; i++) {
            // Only the first channel is flagged default; with no channels the user has no channel
            // rows.
            save("ocdbd_channeluser", "user", user, "channel", channels[i], "isdefault", i == 0);
        }
        return user;
    }
}
