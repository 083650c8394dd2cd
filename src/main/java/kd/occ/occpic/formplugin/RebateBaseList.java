/*
 * Gives rebate list plugins one helper: filling a common filter column's dropdown with the
 * channels the current user is authorized for.
 */
package kd.occ.occpic.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

/**
 * Base of the rebate lists.
 */
public class RebateBaseList extends OcbaseListPlugin {

    /**
     * Makes the common filter column of that field list the channels the user may use, by id and name.
     */
    protected void initAuthoriedOwnerFilterComboItem(FilterContainerInitArgs e, String fieldName) {
        List<ComboItem> comboItems = new ArrayList<>();
        // Channel ids come from CUserHelper.getAuthorizedChannelFilter and are used as the values
        // of an in filter; the query reads only id and name.
        QFilter filter = new QFilter("id", "in", CUserHelper.getAuthorizedChannelFilter());
        for (DynamicObject channel : QueryServiceHelper.query("ocdbd_channel", "id,name", filter.toArray())) {
            ComboItem item = new ComboItem();
            // Id and value are both the channel id text, so a choice filters by id while the
            // channel name is shown.
            item.setId(channel.getString("id"));
            item.setValue(channel.getString("id"));
            item.setCaption(new LocaleString(channel.getString("name")));
            comboItems.add(item);
        }
        // The same item list is set on every common filter column whose field name equals
        // fieldName; other columns keep their items.
        for (FilterColumn column : e.getCommonFilterColumns()) {
            if (fieldName.equals(column.getFieldName())) {
                ((CommonFilterColumn) column).setComboItems(comboItems);
            }
        }
    }
}
