/*
 * List plugin that removes the org, rebate type, customer and channel filters from the common
 * filter bar. It also limits listed rows to those whose "channel" equals the logged-in ordering
 * channel id.
 */
package kd.occ.occpic.formplugin.rebate.rebatestatement;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

public class RbStatementDpmList extends OcbaseListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // The unwanted columns are removed before the base init runs, so the base plugin only sees
        // the trimmed list.
        commonFilterColumns.removeIf(
                r -> "org.name".equals(r.getFieldName()) || "rebatetype".equals(r.getFieldName())||
                        "chncustomer.name".equals(r.getFieldName()) || "channel.name".equals(r.getFieldName())
        );
        super.filterContainerInit(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        //当前登录的订货渠道
        long orderChannelId= B2BUserHelper.getLoginChannelId();
        List<QFilter> filters=new ArrayList<>();
        // This list filters on "channel" rather than "salechannel", which is its only difference
        // from the other list plugin.
        QFilter filter=new QFilter("channel","=",orderChannelId);
        filters.add(filter);
        // The custom filters are replaced with a list that holds only this condition, and then the
        // base setFilter runs.
        e.setCustomQFilters(filters);
        super.setFilter(e);
    }
}
