/*
 * Drives RebateBillEdit through its form model and view to check five behaviours. A new bill gets
 * the first signed-in channel as owner and the enabled default account type, though an import
 * keeps its given owner and gets no account type. Toolbar items and detail columns follow bill
 * status and rebate type. Detail edits clear the fields that depend on them. Date pairs in the
 * wrong order are reverted with a tip. Each lookup is narrowed by its own rule.
 */
package kd.occ.occpic.formplugin.rebatebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.occ.occpic.TestStore;

class RebateBillEditTest {

    private static final String BILL = "occpic_rebatebill";

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    private static Date day(int d) {
        // Dates are whole days after the epoch, for example day(10) is 864,000,000 ms, so only
        // their order matters.
        return new Date(d * 86_400_000L);
    }

    private static List<Object> ids(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static List<Object> ids(DynamicObject... records) {
        return ids(List.of(records));
    }

    private static Object pk(Object record) {
        // Empty references stay null, so assertNull and pk comparisons can share one helper.
        return record == null ? null : ((DynamicObject) record).getPkValue();
    }

    private static boolean zero(Object value) {
        // The cast fails loudly if a field holds something other than a BigDecimal, and compareTo
        // ignores scale.
        return BigDecimal.ZERO.compareTo((BigDecimal) value) == 0;
    }

    private static DynamicObject channel() {
        return TestStore.save("ocdbd_channel", "name", "c");
    }

    @Test
    void newBillGetsOwnerAndAccountType() {
        DynamicObject ch1 = channel(), ch2 = channel();
        // A non-default type is saved first, so taking the first enabled type would pick the wrong
        // one.
        TestStore.save("ocdbd_accounttype", "isdefault", false, "enable", "1");
        DynamicObject type = TestStore.save("ocdbd_accounttype", "isdefault", true, "enable", "1");
        TestStore.signIn(ch1, ch2);

        IDataModel model = FormView.open(BILL, new RebateBillEdit()).getModel();
        // The owner defaults to the first channel passed to signIn.
        assertEquals(ch1.getPkValue(), pk(model.getValue("owner")));
        assertEquals(type.getPkValue(), pk(model.getValue("accounttype")));

        // Imported data that brings its own owner keeps it, and no account type is filled in.
        JSONObject data = new JSONObject().fluentPut("owner", new JSONObject().fluentPut("id", ch2.getPkValue()));
        model = FormView.openImport(BILL, new RebateBillEdit(), data).getModel();
        assertEquals(ch2.getPkValue(), pk(model.getValue("owner")));
        assertNull(model.getValue("accounttype"));
    }

    /**
     * Saves a bill through the save operation, so it gets a pk that can be reopened with the given
     * status and rebate type.
     */
    private static Object storedBill(String status, String rebateType) {
        FormView view = FormView.open(BILL, new RebateBillEdit());
        IDataModel model = view.getModel();
        model.setValue("rebatetype", rebateType);
        model.createNewEntryRow("detail");
        model.setValue("amount", 7, 1);
        model.setValue("billstatus", status);
        view.invokeOperation("save");
        return model.getDataEntity().getPkValue();
    }

    @Test
    void openShowsItemsByStatusAndColumnsByRebateType() {
        FormView view = FormView.open(BILL, storedBill("D", "1"), new RebateBillEdit());
        // Status D with rebate type "1" hides save, audit and delete along with the unit and qty
        // columns, and shows toaccount, new and amount.
        for (String key : new String[]{"bar_save", "bar_audit", "bar_del", "unit", "qty"}) {
            assertFalse(view.isVisible(key), key);
        }
        assertTrue(view.isVisible("toaccount") && view.isVisible("bar_new") && view.isVisible("amount"));

        // Status E with type "2" hides toaccount, save and amount, and shows close, item and
        // itemmodel.
        view = FormView.open(BILL, storedBill("E", "2"), new RebateBillEdit());
        assertFalse(view.isVisible("toaccount") || view.isVisible("bar_save") || view.isVisible("amount"));
        assertTrue(view.isVisible("bar_close") && view.isVisible("item") && view.isVisible("itemmodel"));
        IDataModel model = view.getModel();
        // Changing the rebate type resets the detail to one empty row and switches the columns
        // back to amount.
        model.setValue("rebatetype", "1");
        assertEquals(1, model.getEntryRowCount("detail"));
        assertTrue(zero(model.getValue("amount", 0)));
        assertTrue(view.isVisible("amount") && !view.isVisible("item"));
    }

    @Test
    void detailEditsResetDependentFields() {
        DynamicObject unit = TestStore.save("bd_measureunits");
        DynamicObject item = TestStore.save("ocdbd_iteminfo", "saleunit", unit);
        DynamicObject attr = TestStore.save("ocdbd_attrvalue");
        FormView view = FormView.open(BILL, new RebateBillEdit());
        IDataModel model = view.getModel();
        model.createNewEntryRow("detail");
        model.createNewEntryRow("detail");

        // An item fills the row unit from its sale unit.
        model.setValue("item", item, 0);
        assertEquals(unit.getPkValue(), pk(model.getValue("unit", 0)));
        model.setValue("attrvalue", attr, 0);
        model.setValue("qty", 3, 0);
        // Clearing the item also clears unit and attrvalue and zeroes qty.
        model.setValue("item", null, 0);
        assertNull(model.getValue("unit", 0));
        assertNull(model.getValue("attrvalue", 0));
        assertTrue(zero(model.getValue("qty", 0)));

        model.setValue("item", item, 1);
        // After outqty and then amount are set on a row that has an item, the item, unit and
        // outqty are cleared while the amount 5 stays.
        model.setValue("outqty", 2, 1);
        model.setValue("amount", 5, 1);
        assertNull(model.getValue("item", 1));
        assertNull(model.getValue("unit", 1));
        assertTrue(zero(model.getValue("outqty", 1)));
        assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) model.getValue("amount", 1)));
        // Choosing the item again restores its unit and zeroes the amount, so item and amount
        // exclude each other on a row.
        model.setValue("item", item, 1);
        assertEquals(item.getPkValue(), pk(model.getValue("item", 1)));
        assertEquals(unit.getPkValue(), pk(model.getValue("unit", 1)));
        assertTrue(zero(model.getValue("amount", 1)));

        DynamicObject cust = TestStore.save("ocdbd_customer");
        model.setValue("owner", channel());
        model.setValue("customer", cust);
        model.createNewEntryRow("detail");
        // Changing the owner clears the customer and cuts the detail back to one row.
        model.setValue("owner", channel());
        assertNull(model.getValue("customer"));
        assertEquals(1, model.getEntryRowCount("detail"));
        model.createNewEntryRow("detail");
        // Changing the customer also cuts the detail back to one row.
        model.setValue("customer", cust);
        assertEquals(1, model.getEntryRowCount("detail"));
    }

    @Test
    void datesOutOfOrderAreRevertedWithTip() {
        FormView view = FormView.open(BILL, new RebateBillEdit());
        IDataModel model = view.getModel();
        model.createNewEntryRow("detail");
        model.createNewEntryRow("detail");
        model.setValue("fromdate", day(10), 1);
        // A todate before the fromdate is reverted to its earlier empty value and adds the first
        // tip.
        model.setValue("todate", day(5), 1);
        assertNull(model.getValue("todate", 1));
        assertEquals(List.of("失效日期不能早于生效日期"), view.tips);

        model.setValue("todate", day(20), 1);
        // A fromdate after the todate is reverted to its earlier day(10) and adds the second tip.
        model.setValue("fromdate", day(30), 1);
        assertEquals(day(10), model.getValue("fromdate", 1));
        assertEquals("生效日期不能晚于失效日期", view.tips.get(1));

        // With todate empty there is nothing to compare, so the fromdate is kept and no tip is
        // added.
        model.setValue("todate", null, 1);
        model.setValue("fromdate", day(30), 1);
        assertEquals(day(30), model.getValue("fromdate", 1));
        assertEquals(2, view.tips.size());
    }

    @Test
    void lookupsAreLimitedByTheirTemplates() {
        DynamicObject ch1 = channel(), ch2 = channel();
        DynamicObject cust1 = TestStore.save("ocdbd_customer"), cust2 = TestStore.save("ocdbd_customer");
        // Each signed-in channel gets an enabled authorization to a new order channel whose
        // customer is cust1 or cust2.
        for (DynamicObject[] pair : new DynamicObject[][]{{ch1, cust1}, {ch2, cust2}}) {
            TestStore.save("ocdbd_channel_authorize", "salechannel", pair[0], "enable", "1",
                    "orderchannel", TestStore.save("ocdbd_channel", "customer", pair[1]));
        }
        DynamicObject u1 = TestStore.save("bd_measureunits"), u2 = TestStore.save("bd_measureunits");
        // A unit that belongs to no item, which must not appear in the unit lookup.
        TestStore.save("bd_measureunits");
        DynamicObject item = TestStore.save("ocdbd_iteminfo", "baseunit", u1, "saleunit", u2, "status", "C", "enable", "1");
        // Status "A" keeps this item out of the item lookup.
        TestStore.save("ocdbd_iteminfo", "status", "A", "enable", "1");
        DynamicObject s1 = TestStore.save("ocdbd_salesman", "channel", ch1);
        TestStore.save("ocdbd_salesman", "channel", ch2);
        DynamicObject type = TestStore.save("ocdbd_accounttype", "enable", "1");
        TestStore.save("ocdbd_accounttype", "enable", "0");
        TestStore.signIn(ch1, ch2);

        FormView view = FormView.open(BILL, new RebateBillEdit());
        view.getModel().createNewEntryRow("detail");
        view.getModel().createNewEntryRow("detail");
        // The owner lookup lists both signed-in channels. Customer and salesman come only from
        // ch1, the owner the new bill defaults to, and the account type only from enabled types.
        assertEquals(ids(ch1, ch2), ids(view.lookup("owner")));
        assertEquals(ids(cust1), ids(view.lookup("customer")));
        assertEquals(ids(s1), ids(view.lookup("saler")));
        assertEquals(ids(type), ids(view.lookup("accounttype")));
        assertEquals(ids(item), ids(view.lookup("item", 1)));
        // The unit lookup is empty until the row has an item, and then offers that item's base and
        // sale units.
        assertTrue(view.lookup("unit", 1).isEmpty());
        view.getModel().setValue("item", item, 1);
        assertEquals(ids(u1, u2), ids(view.lookup("unit", 1)));
    }
}
