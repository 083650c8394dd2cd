package kd.occ.occpic.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

/**
 * Base of the rebate edit forms: import state, control visibility, unit lookups and the customer field.
 */
public class RebateBaseEdit extends OcbaseFormPlugin {

    /**
     * One handler per plugin instance. The handler has no fields, so sharing it across calls
     * carries no state.
     */
    private final UnitFormHandler unitFormHandler = new UnitFormHandler();

    /**
     * True while the form is filled by an import, which opens it with the custom parameter "importtype".
     */
    protected boolean isFromImport() {
        return this.getView().getFormShowParameter().getCustomParam("importtype") != null;
    }

    /**
     * Hides the given controls; setVisible shows them again.
     */
    protected void setDisVisible(String[] keys) {
        this.getView().setVisible(Boolean.FALSE, keys);
    }

    protected void setVisible(String[] keys) {
        this.getView().setVisible(Boolean.TRUE, keys);
    }

    protected UnitFormHandler getUnitFormHandler() {
        return unitFormHandler;
    }

    protected void setCustomerF7Value(Object value) {
        this.setValue("customer", value);
    }

    /**
     * Reads the units of items.
     */
    public static class UnitFormHandler {

        /**
         * The sale unit id of the item, or null when the item has none.
         */
        public Object getSaleUnitId(Object itemPk) {
            DynamicObject item = QueryServiceHelper.queryOne("ocdbd_iteminfo", "saleunit",
                    new QFilter("id", "=", itemPk).toArray());
            // A missing item also gives null, as does a null itemPk matching no row.
            return item == null ? null : item.get("saleunit");
        }
    }
}
