// Replacement of the vendor's base library (kd.occ.ocbase): item-class and item pickers of the rebate
// forms. An item-class row and a product group detail row of the same classes, item and material get
// the same key.
package kd.occ.ocbase.business.handle;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class RebateHandle {

    private static final String[] ITEM_CLASS_ROW_KEYS = {"firstclass", "secondclass", "thirdclass", "fourthclass",
            "productmodel", "item", "material"};
    private static final String[] PRODUCT_GROUP_ROW_KEYS = {"plv1", "plv2", "plv3", "plv4", "plv5", "item", "material"};

    public static void showItemClassF7(IFormView view, Object plugin, String actionId) {
        showF7(view, plugin, actionId, "mdr_item_class");
    }

    public static void showItemF7(IFormView view, Object plugin, String actionId) {
        showF7(view, plugin, actionId, "ocdbd_iteminfo");
    }

    private static void showF7(IFormView view, Object plugin, String actionId, String entity) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, true);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }

    public static Set<String> getEntryKeySet(String entryName, DynamicObjectCollection rows) {
        Set<String> keys = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            keys.add(getEntryKey(entryName, row));
        }
        return keys;
    }

    /** The key of an item-class row ("itemclassentity") or of a product group detail row ("entryentity"). */
    public static String getEntryKey(String entryName, DynamicObject row) {
        String[] keys = "itemclassentity".equals(entryName) ? ITEM_CLASS_ROW_KEYS : PRODUCT_GROUP_ROW_KEYS;
        StringBuilder key = new StringBuilder();
        for (String name : keys) {
            key.append(DynamicObjectUtils.getPkValue(row, name)).append('_');
        }
        return key.toString();
    }

    /** Adds a row with item and material for each picked item that the entry does not hold yet. */
    public static void addPItem(IFormView view, String entryName, List<Object> itemIds) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryName);
        Set<Long> existing = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            existing.add(DynamicObjectUtils.getPkValue(row, "item"));
        }
        DynamicObject[] items = BusinessDataServiceHelper.load("ocdbd_iteminfo", "id,material",
                new QFilter("id", "in", itemIds).toArray());
        for (DynamicObject item : items) {
            if (existing.add(DynamicObjectUtils.getPkValue(item))) {
                DynamicObject row = rows.addNew();
                row.set("item", item);
                row.set("material", item.getDynamicObject("material"));
            }
        }
        view.updateView(entryName);
    }
}
