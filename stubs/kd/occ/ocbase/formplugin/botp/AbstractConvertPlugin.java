// Replacement of the vendor's base library (kd.occ.ocbase): base of conversions that can run again onto a
// bill they made before. A target bill handed over with the id of a stored bill is merged into it:
// compareBill, then the stored header takes each value the new bill holds; compareRow for each stored row with
// its new row of the same source row ("sourceentryid", null when the source row is gone), which the stored row
// then takes the values of; rows set to delete are removed, new rows without a partner added.
// Then beforeSave runs on each bill, which the host stores.
package kd.occ.ocbase.formplugin.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty.Kind;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractConvertPlugin extends AbstractConvertPlugIn {

    public static final String SOURCE_ROW_KEY = "sourceentryid";

    public abstract void compareBill(DynamicObject newDataObject, DynamicObject existDataObject, ConvertArgs args);

    public abstract void compareRow(DynamicObject newRowDataObject, DynamicObject existRowDataObject, ConvertRowArgs args);

    public void beforeSave(DynamicObject dynamicObject) {
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet set = e.getTargetExtDataEntitySet();
        String entity = getTgtMainType().getName();
        List<ExtendedDataEntity> result = new ArrayList<>();
        for (ExtendedDataEntity extended : set.FindByEntityKey(entity)) {
            DynamicObject bill = extended.getDataEntity();
            DynamicObject exist = bill.getPkValue() == null ? null : BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity);
            if (exist != null) {
                merge(bill, exist, entity);
                bill = exist;
            }
            beforeSave(bill);
            result.add(new ExtendedDataEntity(bill, extended.getDataEntityIndex(), extended.getRowIndex()));
        }
        set.getExtDataEntityMap().put(entity, result);
    }

    private void merge(DynamicObject bill, DynamicObject exist, String entity) {
        compareBill(bill, exist, new ConvertArgs(entity));
        takeValues(bill, exist);
        for (IDataEntityProperty p : exist.getDynamicObjectType().getProperties().values()) {
            if (p.getKind() != Kind.ENTRY) {
                continue;
            }
            Map<String, DynamicObject> newRows = new LinkedHashMap<>();
            for (DynamicObject row : bill.getDynamicObjectCollection(p.getName())) {
                newRows.put(row.getString(SOURCE_ROW_KEY), row);
            }
            DynamicObjectCollection existRows = exist.getDynamicObjectCollection(p.getName());
            List<DynamicObject> deleted = new ArrayList<>();
            for (DynamicObject existRow : existRows) {
                ConvertRowArgs args = new ConvertRowArgs(p.getName());
                DynamicObject newRow = newRows.remove(existRow.getString(SOURCE_ROW_KEY));
                compareRow(newRow, existRow, args);
                if (args.isDelete()) {
                    deleted.add(existRow);
                } else if (newRow != null) {
                    takeValues(newRow, existRow);
                }
            }
            existRows.removeAll(deleted);
            existRows.addAll(newRows.values());
        }
    }

    /** The stored record takes each value the new one holds, but its id and its entries. */
    private static void takeValues(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> e : from.getValues().entrySet()) {
            IDataEntityProperty p = from.getDynamicObjectType().getProperty(e.getKey());
            if (e.getValue() != null && !"id".equals(e.getKey()) && (p == null || p.getKind() != Kind.ENTRY)) {
                to.set(e.getKey(), e.getValue());
            }
        }
    }
}
