// Replacement of the vendor's base library (kd.occ.ocbase): defaults of a new bill. The owner is the
// current user's channel (CUserHelper), the account type the enabled ocdbd_accounttype flagged isdefault.
package kd.occ.ocbase.formplugin.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

public class FormTemplate {

    public static final String ACCOUNT_TYPE_ENTITY = "ocdbd_accounttype";

    public static void initDefaultOwner(OcbaseFormPlugin plugin) {
        long channelId = CUserHelper.getDefaultChannelId();
        if (channelId > 0) {
            plugin.getModel().setValue("owner", channelId);
        }
    }

    public static void initAccountType(OcbaseFormPlugin plugin, String key) {
        QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE).and("enable", "=", "1");
        DynamicObject accountType = QueryServiceHelper.queryOne(ACCOUNT_TYPE_ENTITY, "id", filter.toArray());
        if (accountType != null) {
            plugin.getModel().setValue(key, accountType.getLong("id"));
        }
    }
}
