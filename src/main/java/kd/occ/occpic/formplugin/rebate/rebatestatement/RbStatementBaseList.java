/*
 * Shared list plugin for rebate statements that fills the options of a chosen common filter column
 * with region-org records. The area and office entry points each build a filter for region orgs
 * with status "C", enabled, and a fixed org type. The two filters differ only in the org level id.
 * Both pass their filter to initFilterComboItem, which finds the column by field name and replaces
 * its options with the query results.
 */
package kd.occ.occpic.formplugin.rebate.rebatestatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

public class RbStatementBaseList extends OcbaseListPlugin {

    /**
     * Selects region orgs at the org level used for areas. The office variant below differs only
     * in its orglevel id.
     */
    protected void initAreaFilterComboItem(FilterContainerInitArgs e, String areaFilterkey) {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("orglevel", "=", 1028344295926689792L));
        filter.and(new QFilter("orgtype", "=",1031250616636331008L));
        initFilterComboItem(e, areaFilterkey, filter);

    }

    protected void initOfficeFilterComboItem(FilterContainerInitArgs e, String officeFilterkey) {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("orglevel", "=", 1028344796441274368L));
        filter.and(new QFilter("orgtype", "=",1031250616636331008L));
        initFilterComboItem(e, officeFilterkey ,filter);

    }

    private void initFilterComboItem(FilterContainerInitArgs e, String filterkey, QFilter filter) {
        // 用查询到的区域组织动态填充常用过滤的下拉选项
        if (this.isLookup()) {
            return;
        }
        List<FilterColumn> columns = e.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> iterator = columns.iterator();

        while(iterator.hasNext()) {
            FilterColumn column = iterator.next();
            // Every column whose field name equals the key gets the options, and each match runs
            // its own query. When no column matches, nothing changes.
            if (filterkey.equals(column.getFieldName())) {
                CommonFilterColumn col = (CommonFilterColumn)column;
                List<ComboItem> comboItems = getAresComboItem(filter);
                col.setComboItems(comboItems);
            }
        }
    }

    protected List<ComboItem> getAresComboItem(QFilter filter) {
        List<ComboItem> comboItems = new ArrayList<>();
        // Each region org becomes one item, with its id string as both id and value and its name
        // as the caption. An empty result sets an empty option list.
        DynamicObjectCollection areas = QueryServiceHelper.query("ocdbd_regionorg", "id,name", filter.toArray());
        ComboItem item = null;
        for (DynamicObject area : areas) {
            item = new ComboItem();
            item.setId(String.valueOf(area.get("id")));
            item.setValue(String.valueOf(area.get("id")));
            item.setCaption(new LocaleString(area.getString("name")));
            comboItems.add(item);
        }
        return comboItems;
    }
}
