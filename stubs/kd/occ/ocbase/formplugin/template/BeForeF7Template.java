// Replacement of the vendor's base library (kd.occ.ocbase): the filters of the common lookups. Owner: the
// user's channels; customer: the customers of the channels the owner supplies (enabled
// ocdbd_channel_authorize rows with the owner as salechannel); item: audited, enabled items; unit: the
// row item's base, sale and order units; saler: the owner's salesmen (ocdbd_salesman.channel); account
// type: enabled types.
package kd.occ.ocbase.formplugin.template;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

public class BeForeF7Template {

    public static void beforeOwnerF7(OcbaseFormPlugin plugin, BeforeF7SelectEvent e) {
        F7Utils.addCustomF7Filter(e, CUserHelper.getAuthorizedChannelFilter());
    }

    public static void beforeCustomerF7(OcbaseFormPlugin plugin, BeforeF7SelectEvent e) {
        QFilter filter = new QFilter("salechannel", "=", DynamicObjectUtils.getPkValue(plugin.getF7Value("owner")))
                .and("enable", "=", "1");
        List<Long> customerIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_channel_authorize", "orderchannel.customer", filter.toArray())) {
            customerIds.add(row.getLong("orderchannel.customer"));
        }
        F7Utils.addF7Filter(e, new QFilter("id", "in", customerIds));
    }

    public static void beforeItemF7(OcbaseFormPlugin plugin, BeforeF7SelectEvent e, String entry) {
        F7Utils.addF7Filter(e, new QFilter("status", "=", "C").and("enable", "=", "1"));
    }

    public static void beforeUnitF7(OcbaseFormPlugin plugin, BeforeF7SelectEvent e, String entry) {
        DynamicObject item = plugin.getEntryF7Value(entry, "item", e.getRow());
        List<Long> unitIds = new ArrayList<>();
        for (String unit : new String[]{"baseunit", "saleunit", "orderunit"}) {
            long unitId = DynamicObjectUtils.getDynamicObjectLPkValue(item, unit);
            if (unitId > 0) {
                unitIds.add(unitId);
            }
        }
        F7Utils.addF7Filter(e, new QFilter("id", "in", unitIds));
    }

    public static void beforeSalerF7(OcbaseFormPlugin plugin, BeforeF7SelectEvent e) {
        F7Utils.addF7Filter(e, new QFilter("channel", "=", DynamicObjectUtils.getPkValue(plugin.getF7Value("owner"))));
    }

    public static void beforeAccountTypeF7(OcbaseFormPlugin plugin, BeforeF7SelectEvent e) {
        F7Utils.addF7Filter(e, new QFilter("enable", "=", "1"));
    }

    public static void beforeListAuthorizedOwnerF7(BeforeFilterF7SelectEvent e, OcbaseListPlugin plugin) {
        e.getQfilters().add(new QFilter("id", "in", CUserHelper.getAuthorizedChannelFilter()));
    }
}
