/*
 * Sums four quantity and amount fields over the bill's entryentity rows into the matching header
 * totals, overwriting whatever totals the header held.
 */
package kd.occ.occpic.common.rebateprebudge;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Recalculates the rebate pre-budget bill: the header totals are summed from the detail rows.
 */
public class CalculatorHelper {

    private CalculatorHelper() {
    }

    /**
     * A null bill is left alone; a bill with no entry collection or no rows gets zero in every
     * total. Totals are replaced, not accumulated, so calling calc twice gives the same header.
     */
    public static void calc(DynamicObject bill) {
        if (bill == null) {
            return;
        }
        BigDecimal totalProConsignQty = BigDecimal.ZERO;
        BigDecimal totalSaleAmount = BigDecimal.ZERO;
        BigDecimal totalRebateAmount = BigDecimal.ZERO;
        BigDecimal totalHasBudgetAmount = BigDecimal.ZERO;
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
        if (entryEntity != null) {
            // Each row adds into all four sums in a single pass.
            for (DynamicObject entry : entryEntity) {
                totalProConsignQty = totalProConsignQty.add(entry.getBigDecimal("consignqty"));
                totalSaleAmount = totalSaleAmount.add(entry.getBigDecimal("saleamount"));
                totalRebateAmount = totalRebateAmount.add(entry.getBigDecimal("rebateamount"));
                totalHasBudgetAmount = totalHasBudgetAmount.add(entry.getBigDecimal("hasbudgetamount"));
            }
        }
        bill.set("totalproconsignqty", totalProConsignQty);
        bill.set("totalsaleamount", totalSaleAmount);
        bill.set("totalrebateamount", totalRebateAmount);
        bill.set("totalhasbudgetamount", totalHasBudgetAmount);
    }

}
