/*
 * Checks that RebatePreAutoCalcConvertPlugin.convert, given the bill entity name and one or more
 * bills, recalculates them and stores them. The first test passes a bill that carries the pk of a
 * stored bill. It then reloads the stored bill and checks which rows survive, their order and seq,
 * the item info found for each material, the row rates and the header totals. The second test
 * converts a bill with no pk and a bill with no rows in one call, and reads both back by the pk
 * each bill holds afterwards.
 */
package kd.occ.occpic.formplugin.rebatebudgetbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occpic.TestStore;

class RebatePreAutoCalcConvertPluginTest {

    private static final String BILL = "occpic_rebateprebudget";

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    /**
     * Appends one entryentity row whose consignqty is always 1, so totalproconsignqty ends up
     * equal to the number of rows kept.
     */
    private static void row(DynamicObject bill, String src, int group, String date, DynamicObject material,
            int rebate, int budget) {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("sourceentryid", src);
        row.set("repolicytgtgroup", group);
        row.set("deliveytime", date);
        row.set("material", material);
        row.set("rebateamount", rebate);
        row.set("hasbudgetamount", budget);
        row.set("consignqty", 1);
    }

    @Test
    void reconvertDeletesGoneRowsCalculatesSortsAndFillsRows() {
        DynamicObject m1 = TestStore.save("bd_material", "number", "M1");
        DynamicObject m2 = TestStore.save("bd_material", "number", "M2");
        DynamicObject noItem = TestStore.save("bd_material", "number", "M3");
        DynamicObject i1 = TestStore.save("ocdbd_iteminfo", "material", m1);
        DynamicObject i2 = TestStore.save("ocdbd_iteminfo", "material", m2);
        DynamicObject stored = BusinessDataServiceHelper.newDynamicObject(BILL);
        stored.set("billno", "PB-1");
        row(stored, "s1", 2, "2024-01-10", m1, 200, 50);
        row(stored, "s2", 1, "2024-02-10", m2, 100, 100);
        row(stored, "s3", 1, "2024-01-10", m2, 400, 100);
        SaveServiceHelper.save(new DynamicObject[]{stored});

        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(BILL);
        // Giving the target the stored bill's pk makes convert work on the stored bill. Its billno
        // PB-1 survives although the target never sets one, and its row s2, which the target
        // lacks, is dropped.
        target.set("id", stored.getPkValue());
        row(target, "s1", 2, "2024-01-10", m1, 400, 50);
        row(target, "s3", 1, "2024-01-10", m2, 400, 100);
        row(target, "s4", 1, "2024-03-10", noItem, 0, 0);
        new RebatePreAutoCalcConvertPlugin().convert(BILL, target);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(stored.getPkValue(), BILL);
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("entryentity");
        assertEquals(3, rows.size());
        // Expected order: group 1 before group 2, and within group 1 the later delivery date first
        // (s4 on 2024-03-10 before s3 on 2024-01-10). seq is renumbered from 0 in that order.
        String[] order = {"s4", "s3", "s1"};
        for (int i = 0; i < 3; i++) {
            assertEquals(order[i], rows.get(i).getString("sourceentryid"));
            assertEquals(i, rows.get(i).getInt("seq"));
        }
        // M3 has no ocdbd_iteminfo record, so s4 gets no item info, while M2 and M1 resolve to i2
        // and i1.
        assertNull(rows.get(0).get("iteminfo"));
        assertEquals(i2.getPkValue(), rows.get(1).get("iteminfo_id"));
        assertEquals(i1.getPkValue(), rows.get(2).get("iteminfo_id"));
        // The rate is hasbudgetamount / rebateamount × 100. For s3 that is 100 / 400 × 100 = 25,
        // for s1 it is 50 / 400 × 100 = 12.5, and s4, whose rebate amount is 0, gets 0.
        assertEquals(0, new BigDecimal("0").compareTo(rows.get(0).getBigDecimal("rate")));
        assertEquals(0, new BigDecimal("25").compareTo(rows.get(1).getBigDecimal("rate")));
        assertEquals(0, new BigDecimal("12.5").compareTo(rows.get(2).getBigDecimal("rate")));
        // Totals come from the target's rows, not the stored ones: rebate 400 + 400 + 0 = 800 (s1
        // was stored with 200), budget 50 + 100 + 0 = 150.
        assertEquals(0, new BigDecimal("800").compareTo(saved.getBigDecimal("totalrebateamount")));
        assertEquals("PB-1", saved.getString("billno"));
        assertEquals(0, new BigDecimal("150").compareTo(saved.getBigDecimal("totalhasbudgetamount")));
        assertEquals(0, new BigDecimal("3").compareTo(saved.getBigDecimal("totalproconsignqty")));
    }

    @Test
    void firstConversionAndEmptyBillAreCalculatedAndStored() {
        DynamicObject m1 = TestStore.save("bd_material", "number", "M1");
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject(BILL);
        row(fresh, "s1", 1, "2024-01-10", m1, 10, 5);
        row(fresh, "s2", 1, "2024-05-10", m1, 10, 10);
        DynamicObject empty = BusinessDataServiceHelper.newDynamicObject(BILL);
        // The preset 99 must be replaced by the total of no rows, which is zero.
        empty.set("totalrebateamount", 99);
        new RebatePreAutoCalcConvertPlugin().convert(BILL, fresh, empty);

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(fresh.getPkValue(), BILL)
                .getDynamicObjectCollection("entryentity");
        // s2 (2024-05-10) sorts before s1 (2024-01-10) in the same group. s1's rate is 5 / 10 ×
        // 100 = 50, and M1 has no item info in this test.
        assertEquals("s2", rows.get(0).getString("sourceentryid"));
        assertEquals(0, new BigDecimal(50).compareTo(rows.get(1).getBigDecimal("rate")));
        assertNull(rows.get(1).get("iteminfo"));
        assertEquals(0, BusinessDataServiceHelper.loadSingle(empty.getPkValue(), BILL)
                .getBigDecimal("totalrebateamount").signum());
    }
}
