/*
 * Conversion plugin for the rebate pre-budget bill. A target row with no new row to match is
 * flagged for deletion. Before save, CalculatorHelper recalculates the bill, and then the entry
 * rows are re-sorted and renumbered. Each row also gets its rate from RebatePreHelper and a
 * product id looked up from its material. The product lookup is one query for all rows, and its
 * material-to-product map is read while the rows are renumbered.
 */
package kd.occ.occpic.formplugin.rebatebudgetbill;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.formplugin.botp.AbstractConvertPlugin;
import kd.occ.ocbase.formplugin.botp.ConvertArgs;
import kd.occ.ocbase.formplugin.botp.ConvertRowArgs;
import kd.occ.occpic.business.helper.RebatePreHelper;
import kd.occ.occpic.common.rebateprebudge.CalculatorHelper;

public class RebatePreAutoCalcConvertPlugin extends AbstractConvertPlugin {
    @Override
    public void compareBill(DynamicObject newDataObject, DynamicObject existDataObject, ConvertArgs args) {

    }

    @Override
    public void compareRow(DynamicObject newRowDataObject, DynamicObject existRowDataObject, ConvertRowArgs args) {
        if (newRowDataObject == null) {//明细删除
            args.setDelete(true);
        }

    }

    @Override
    public void beforeSave(DynamicObject dynamicObject) {
        CalculatorHelper.calc(dynamicObject);
        // 按组别升序、发货时间降序重排明细
        sortAndSetRowDetail(dynamicObject);
    }

    private void sortAndSetRowDetail(DynamicObject dynamicObject) {
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        // Rows sort by repolicytgtgroup ascending, and within one group by deliveytime descending.
        // For example, rows (group 2, Jan), (group 1, Jan) and (group 1, Mar) end up as (1, Mar),
        // (1, Jan), (2, Jan).
        List<DynamicObject> sortedList = entryEntity
                .stream()
                .sorted(Comparator.comparing((DynamicObject v) -> v.getInt("repolicytgtgroup")).thenComparing(Comparator.comparing((DynamicObject v) -> v.getDate("deliveytime"))
                        .reversed()))
                .collect(Collectors.toList());
        // The same row objects are cleared and added back in sorted order, so the collection's
        // order becomes the sorted order.
        entryEntity.clear();
        int i = 0;
        Map<String, Long> itemIdFromMaterialData = this.loadItemIdFromMaterial(sortedList);
        for (DynamicObject sortedRow : sortedList) {
            // seq starts at 0 and follows the sorted order.
            sortedRow.set("seq", i++);
            //设置明细兑付率
            RebatePreHelper.setRate(sortedRow);

            // The map is keyed by the material id as a string, matching the keys built from the
            // query. A material with no product gets 0.
            sortedRow.set("iteminfo_Id", itemIdFromMaterialData.getOrDefault(sortedRow.getString("material_Id"), 0L));
            entryEntity.add(sortedRow);
        }
    }

    /**
     * 按明细物料查询商品，返回 物料ID -> 商品ID
     */
    private Map<String, Long> loadItemIdFromMaterial(List<DynamicObject> entryEntity) {
        Map<String, Long> itemMaps = new HashMap<>();
        // An empty entry list returns an empty map without running a query.
        if (entryEntity.size() == 0) {
            return itemMaps;
        }
        List<Long> itemIds = entryEntity.stream().map(v -> v.getLong("material_Id")).collect(Collectors.toList());
        QFilter filter = new QFilter("material", "in", itemIds);
        DynamicObjectCollection materialIdList = QueryServiceHelper.query("ocdbd_iteminfo", "material,id", filter.toArray());
        if (materialIdList != null && materialIdList.size() != 0) {
            // If several products share one material, the last row returned overwrites the earlier
            // ones in the map.
            materialIdList.forEach(v -> itemMaps.put(v.getString("material"), v.getLong("id")));
        }
        return itemMaps;
    }
}
