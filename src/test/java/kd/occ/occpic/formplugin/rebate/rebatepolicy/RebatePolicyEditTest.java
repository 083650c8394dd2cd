/*
 * Exercises RebatePolicyEdit on the rebate policy form. It covers what a chosen KPI sets up and
 * how ladder and item-formula rows chain their minimums and maximums. It also covers grouped item
 * formulas and exclusive, distinct lookups. The rest are customer-group picking, save and submit,
 * custom push and quick change. Each test starts from an empty TestStore and opens the form
 * through open, which binds view and model for the helpers. Most checks compare joined text built
 * by col or rows.
 */
package kd.occ.occpic.formplugin.rebate.rebatepolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.occ.occpic.TestStore.save;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occpic.TestStore;

class RebatePolicyEditTest {

    /**
     * Short names for the item-formula, benefit-customer and ladder entries.
     */
    private static final String IF = "itemformulaentity", IC = "incomecusentity", EN = "entryentity";
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    /**
     * Sets a field on the given row, or row 0 when none is given.
     */
    private void set(String key, Object value, int... row) {
        model.setValue(key, value, row.length == 0 ? 0 : row[0]);
    }

    private Object op(String key) {
        return view.invokeOperation(key);
    }

    private void open(Object pk) {
        view = pk == null ? FormView.open("occpic_rebatepolicy", new RebatePolicyEdit())
                : FormView.open("occpic_rebatepolicy", pk, new RebatePolicyEdit());
        model = view.getModel();
    }

    /**
     * Saves a KPI with a rebate class named rc and fixed target and bill types, varying only scope
     * and ladder type, and sets it on the form.
     */
    private void kpi(String scope, long ladderType) {
        set("kpi", save("ocdbd_kpi", "rebateclass", save("ocdbd_rebateclass", "name", "rc"),
                "laddertype_id", ladderType, "targetcaltype", "1", "calscopetype", scope, "calbilltype", "3"));
    }

    /**
     * Row counts of the benefit, ladder, item-class and item-formula entries, in that order.
     */
    private String rows() {
        return Stream.of(IC, EN, "itemclassentity", IF)
                .map(e -> String.valueOf(model.getEntryRowCount(e))).collect(Collectors.joining(","));
    }

    /**
     * Reads a decimal field as an int, counting an empty field as 0, so cleared and zeroed values
     * compare alike.
     */
    private int num(String key, int row) {
        Object v = model.getValue(key, row);
        return v == null ? 0 : ((BigDecimal) v).intValue();
    }

    private Object pk(String key, int row) {
        return ((DynamicObject) model.getValue(key, row)).getPkValue();
    }

    private List<Object> ids(String key, int row) {
        return view.lookup(key, row).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private String col(String entry, String key) {
        return model.getEntryEntity(entry).stream().map(r -> String.valueOf(r.get(key))).collect(Collectors.joining(","));
    }

    @Test
    void newPolicyGetsSettlementOrgAndUnit() {
        save("bd_measureunits", "id", 11L, "name", "pcs");
        var settleOrg = save("bos_org", "name", "settle");
        var saleOrg = save("bos_org", "name", "sale", "settleorg", settleOrg);
        RequestContext.get().setOrgId(saleOrg.getLong("id"));
        open(null);
        // The sale org's settlement org becomes the balance org, and the unit comes from the saved
        // measure unit.
        assertEquals("settle pcs", model.getDataEntity().getString("balanceorg.name") + " " + model.getDataEntity().getString("unit.name"));
        RequestContext.get().setOrgId(settleOrg.getLong("id"));
        open(null);
        // An org with no settlement org of its own leaves balance org empty.
        assertNull(model.getValue("balanceorg"));
    }

    @Test
    void kpiStartsEntriesAndCopiesHeader() {
        open(null);
        kpi("A", 1002L);
        // Scope A starts one benefit, ladder and item-class row, no item-formula row, and copies
        // KPI fields onto the header.
        assertEquals("1,1,1,0", rows());
        var bill = model.getDataEntity();
        assertEquals("rc 1002 A 1 3", Stream.of("rebateclass.name", "laddertype", "calscopetype", "targetcaltype",
                "calbilltype").map(bill::getString).collect(Collectors.joining(" ")));
        kpi("B", 1002L);
        // Scope B swaps the ladder and item-class rows for one item-formula row in group 1.
        assertEquals("1,0,0,1", rows());
        assertEquals("1", col(IF, "group"));
        kpi("X", 1002L);
        // An unknown scope keeps only the benefit row.
        assertEquals("1,0,0,0", rows());
        set("kpi", null);
        // Clearing the KPI empties every entry and the copied header fields.
        assertEquals("0,0,0,0", rows());
        assertNull(model.getValue("rebateclass"));
        assertNull(model.getValue("calscopetype"));
    }

    @Test
    void laddersCheckMinAndMax() {
        open(null);
        kpi("A", 1002L);
        model.createNewEntryRow(EN);
        model.createNewEntryRow(EN);
        set("maxamount", 100, 0);
        set("maxamount", 300, 1);
        // Each minimum follows the previous row's maximum: 0, then 100, then 300.
        assertEquals("0,100,300", col(EN, "minamount"));
        set("maxamount", 50, 1);
        set("minamount", 90, 1);
        set("minamount", 400, 2);
        // Row 1's maximum of 50 and its linked minimum of 90 are refused; row 2's minimum of 400,
        // above the previous maximum, is kept.
        assertEquals("0,100,400 100,300,0", col(EN, "minamount") + " " + col(EN, "maxamount"));
        set("minqty", 5, 0);
        set("maxqty", 5, 0);
        // A maximum equal to its row's minimum is refused and becomes 0.
        assertEquals(0, num("maxqty", 0));
        set("maxamount", 500, 2);
        set("maxamount", 600, 1);
        // Row 1's 600, above row 2's maximum of 500, clears row 1's maximum and row 2's minimum.
        assertEquals(0, num("maxamount", 1) + num("minamount", 2));
        set("maxamount", 700, 2);
        // With row 2's minimum cleared, 700 is accepted.
        assertEquals(700, num("maxamount", 2));
        // A fresh form with item formulas in groups 1, 1, 2.
        openGroups();
        assertEquals("1,1,2", col(IF, "group"));
        set("itemmaxqty", 10, 0);
        set("itemmaxqty", 20, 1);
        set("itemminqty", 5, 1);
        set("itemminqty", 5, 2);
        // Within group 1, row 1's minimum follows row 0's maximum of 10, so a typed 5 is refused;
        // row 2 starts group 2 and keeps its 5.
        assertEquals("0,10,5", col(IF, "itemminqty"));
        set("itemmaxqty", 20, 0);
        // Row 0's maximum of 20 equals row 1's maximum, so it is refused and row 1's linked
        // minimum is cleared too.
        assertEquals(0, num("itemmaxqty", 0) + num("itemminqty", 1));
    }

    /** Scope B with groups 1, 1, 2. */
    private void openGroups() {
        open(null);
        kpi("B", 1002L);
        // groupadd appends a group-2 row; leveladd with row 0 current adds another group-1 row.
        op("groupadd");
        model.setEntryCurrentRowIndex(IF, 0);
        op("leveladd");
    }

    @Test
    void conditionGroupsShareValuesAndNumberRows() {
        openGroups();
        var cg = save("ocdbd_conditongroup");
        set("conditongroup", cg, 1);
        set("itemblamount", 7, 0);
        // A condition group set on row 1 is copied to every row of group 1 but not group 2; the
        // base amount spreads the same way.
        assertEquals(cg.getPkValue() + "," + cg.getPkValue() + ",null", col(IF, "conditongroup_id"));
        assertEquals("7,7,0", col(IF, "itemblamount"));
        set("itemmaxamount", 30, 1);
        model.setEntryCurrentRowIndex(IF, 0);
        op("leveladd");
        assertEquals("1,1,1,2", col(IF, "group"));
        // The new level row joins group 1 at index 2, with minimum 30 from the previous maximum
        // plus the shared base amount 7 and condition group.
        assertEquals(30 + 7, num("itemminamount", 2) + num("itemblamount", 2));
        assertEquals(cg.getPkValue(), pk("conditongroup", 2));
        op("productadd");
        // productadd asks for a condition group in a form; returning cg2 adds a row as group 3.
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("ocdbd_conditongroup", shown.getFormId());
        Object cg2 = save("ocdbd_conditongroup").getPkValue();
        view.closeShownForm(shown, cg2);
        assertEquals("1,1,1,2,3", col(IF, "group"));
        assertEquals(cg2, pk("conditongroup", 4));
        model.setEntryCurrentRowIndex(IF, 1);
        op("itemformuladelete");
        // Deleting a row removes its whole group, here three rows, and renumbers the rest from 1.
        assertEquals("1,2", col(IF, "group"));
        op("newformularow");
        set("maxamount", 100, 0);
        set("maxqty", 8, 0);
        op("newformularow");
        // A new ladder row's minimums take the previous maximums: 100 plus 8 is 108.
        assertEquals(108, num("minamount", 1) + num("minqty", 1));
        // With ladder 1003 each added group has one row; deleting group 2 leaves groups 1 and 2
        // after renumbering.
        kpi("B", 1003L);
        op("groupadd");
        op("groupadd");
        model.setEntryCurrentRowIndex(IF, 1);
        op("itemformuladelete");
        assertEquals("1,2", col(IF, "group"));
        set("kpi", null);
        op("groupadd");
        op("itemformuladelete");
        // The group-1 row added after clearing the KPI is still there after the delete.
        assertEquals("1", col(IF, "group"));
    }

    @Test
    void lookupsExclusiveAndDistinct() {
        open(null);
        kpi("A", 1002L);
        var ch1 = save("ocdbd_channel");
        var ch2 = save("ocdbd_channel");
        set("channel", ch1, 0);
        model.createNewEntryRow(IC);
        // With a channel on row 0, the class lookup returns nothing and prompts that only one of
        // class or channel may be kept.
        assertNull(view.lookup("channelclass", 0));
        // Row 1's channel lookup leaves out ch1, already used on row 0.
        assertEquals(List.of(ch2.getPkValue()), ids("channel", 1));
        set("item", save("ocdbd_iteminfo"), 0);
        assertNull(view.lookup("itemclass", 0));
        // The only item is already on row 0, so even that row's lookup is empty.
        assertEquals(List.of(), view.lookup("item", 0));
        assertEquals(List.of("渠道分类与渠道只能维护一个。", "商品分类与商品只能维护一个。"), view.messages);
        var cg = save("ocdbd_conditongroup");
        var cg2 = save("ocdbd_conditongroup");
        kpi("B", 1002L);
        set("conditongroup", cg, 0);
        // Condition groups are distinct too: row 0, holding cg, is offered only cg2.
        assertEquals(List.of(cg2.getPkValue()), ids("conditongroup", 0));
    }

    /**
     * Saves a customer group with one row per channel and returns its id.
     */
    private static Object customerGroup(DynamicObject... channels) {
        var group = BusinessDataServiceHelper.newDynamicObject("ocdbd_customgroup");
        for (DynamicObject channel : channels) {
            group.getDynamicObjectCollection("commentryentity").addNew().set("channelid", channel);
        }
        SaveServiceHelper.save(new DynamicObject[]{group});
        return group.getPkValue();
    }

    @Test
    void customerGroupsAddTheirChannelsOnce() {
        open(null);
        kpi("A", 1002L);
        var ch1 = save("ocdbd_channel");
        var ch2 = save("ocdbd_channel");
        var ch3 = save("ocdbd_channel");
        var g1 = customerGroup(ch1, ch2);
        var g2 = customerGroup(ch2, ch3);
        model.createNewEntryRow(IC);
        set("channel", ch1, 1);
        op("customergroup");
        FormShowParameter shown = view.shownForms.get(0);
        // The group picker opens with enable set to 1.
        assertEquals("1", shown.getCustomParam("enable"));
        view.closeShownForm(shown, FormView.picked(g1, g2));
        // Picking both groups drops the blank row 0 and adds ch2 and ch3 after ch1, repeating
        // neither ch1 nor ch2.
        assertEquals(ch1.getPkValue() + "," + ch2.getPkValue() + "," + ch3.getPkValue(), col(IC, "channel_id"));
        view.closeShownForm(shown, FormView.picked(g2));
        // Picking g2 again adds nothing and warns that its channels already exist.
        assertEquals("3,1,1,0", rows());
        assertEquals(List.of("选中客户组渠道在返利对象中已存在。"), view.messages);
    }

    @Test
    void saveLeavesStarterRowsAndCustomPushOpensForm() {
        open(null);
        kpi("A", 1002L);
        // Empties three entries so save must restore them.
        model.deleteEntryData(IC);
        model.deleteEntryData("itemclassentity");
        model.deleteEntryData(EN);
        set("settperiod", "Q");
        set("starttime", "2026-01-01");
        set("endtime", "2026-06-30");
        op("save");
        // Save puts back one starter row in each emptied entry.
        assertEquals("1,1,1,0", rows());
        model.deleteEntryData(IC);
        model.deleteEntryData(EN);
        set("calscopetype", "B");
        op("submit");
        // Under scope B submit restores the benefit row but not the ladder row; the item-class row
        // was never deleted.
        assertEquals("1,0,1,0", rows());
        op("custompush");
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("occpic_custompushtarget", shown.getFormId());
        // Custom push passes the policy id, settlement period and both dates as text parameters.
        assertEquals(model.getDataEntity().getPkValue() + " Q 2026-01-01 2026-06-30", Stream.of("policyidsformatestring",
                "settperiod", "starttime", "endtime").map(k -> (String) shown.getCustomParam(k)).collect(Collectors.joining(" ")));
    }

    @Test
    void quickChangeLocksSavedBenefitRows() {
        open(null);
        kpi("A", 1002L);
        model.createNewEntryRow(IC);
        op("audit");
        open(model.getDataEntity().getPkValue());
        op("quickchange");
        // Quick change locks the saved benefit row's channel and the KPI.
        assertFalse(view.isEnabled("channel", 1) || view.isEnabled("kpi"));
        model.createNewEntryRow(IC);
        model.createNewEntryRow(IC);
        // Rows added during quick change stay editable.
        assertTrue(view.isEnabled("channel", 2));
        view.selectRows(IC, 0, 2);
        // A selection that includes a saved row is refused: the operation returns null and no row
        // is removed.
        assertNull(op("deleteincomecus"));
        assertEquals(3, model.getEntryRowCount(IC));
        view.selectRows(IC, 2);
        // Deleting only a new row is allowed.
        op("deleteincomecus");
        assertEquals(2, model.getEntryRowCount(IC));
        op("unaudit");
        // Unaudit opens the fields again.
        assertTrue(view.isEnabled("channel", 1) && view.isEnabled("kpi"));
    }
}
