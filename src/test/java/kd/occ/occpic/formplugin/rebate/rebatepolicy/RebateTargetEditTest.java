/*
 * Tests RebateTargetEdit on stored rebate targets: which fields show or lock on open, and what
 * save and submit check. It also covers how signing channels, ladder rows, the office lookup and
 * role picking fill entries. open saves a target with the KPI, highest percent and formula rows,
 * then opens it, so each call replaces view and model. The kpi, channel and pks helpers come from
 * RebatePolicyBaseEditTest.
 */
package kd.occ.occpic.formplugin.rebate.rebatepolicy;

import static kd.occ.occpic.TestStore.save;
import static kd.occ.occpic.formplugin.rebate.rebatepolicy.RebatePolicyBaseEditTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.occ.occpic.TestStore;

class RebateTargetEditTest {

    FormView view;
    IDataModel model;

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    // opens a stored target; rows of min, max
    void open(DynamicObject kpi, int percent, String col, int... rows) {
        // col is the column suffix and rows holds min and max pairs, so 0, 10, 10, 20 makes two
        // rows.
        var target = save("occpic_rebatetarget", "kpi", kpi, "highestpercent", percent);
        for (int r = 0; r < rows.length; r += 2) {
            var row = target.getDynamicObjectCollection("formulaentity").addNew();
            row.set("min" + col, rows[r]);
            row.set("max" + col, rows[r + 1]);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{target});
        view = FormView.open("occpic_rebatetarget", target.getPkValue(), new RebateTargetEdit());
        model = view.getModel();
    }

    @Test
    void openSetsBusinessOrgFieldsHighestPercentCopyAndFormulaRows() {
        open(kpi(1003, "A", "A"), 12, "amount", 0, 0);
        // With ladder 1003 and no business-org setting, area, country and the formula entry are
        // hidden and the stored percent is copied.
        assertFalse(view.isVisible("areadept") || view.isVisible("country") || view.isVisible("formulaentity"));
        assertEquals("12", model.getDataEntity().getString("highestpercent_copy"));
        assertTrue(!model.getDataChanged() && view.isEnabled("highestpercent"));
        // Turning the business-org parameter on makes the area field show.
        save("ocdbd_sysparam", "isbusinessorg", true);
        open(kpi(1002, "A", "A"), 12, "amount", 0, 10, 10, 20, 20, 0);
        assertTrue(view.isVisible("areadept") && !view.isEnabled("highestpercent"));
        // A middle row's maximum is open while its minimum, following the row above, is closed, as
        // is the last row's maximum.
        assertTrue(view.isEnabled("maxqty", 1) && !view.isEnabled("minqty", 1) && !view.isEnabled("maxqty", 2));
    }

    String tip(String op) {
        view.tips.clear();
        // Returns the first tip when the operation is refused with a null result, else ok.
        return view.invokeOperation(op) == null ? view.tips.get(0) : "ok";
    }

    @Test
    void saveAndSubmitCheckFormulaRowsAndHighestPercent() {
        open(kpi(1002, "A", "A"), 0, "amount");
        assertEquals("公式详情没有数据，请检查返利政策。", tip("save"));
        open(kpi(1003, "A", "A"), 12, "amount", 0, 0);
        model.setValue("highestpercent", 13);
        // Highest percent may not rise above the stored 12 nor drop to 0; 11 passes.
        assertEquals("最高百分比不能超过原值12。", tip("submit"));
        model.setValue("highestpercent", 0);
        assertEquals("最高百分比不能小于等于0。", tip("save"));
        model.setValue("highestpercent", 11);
        assertEquals("ok", tip("submit"));
        // The two targets saved so far appear in the list.
        assertEquals(2, ListView.open("occpic_rebatetarget", new RebateTargetList(), false).getRows().size());
        open(kpi(1002, "A", "A"), 0, "amount", 0, 10, -1, 0);
        // Row 2, from -1 to 0, is not a valid range, so the amount prompt names it.
        assertEquals("公式详情第2行，请填写金额最小值、最大值。", tip("save"));
        open(kpi(1002, "B", "A"), 0, "qty", 20, 10, 10, 0);
        // Target type B checks the qty columns, and row 1's minimum 20 above its maximum 10 is
        // refused.
        assertEquals("第1行数量最小值不允许超过数量最大值。", tip("submit"));
        open(kpi(1001, "A", "A"), 0, "achive", 0, 0, 0, 0);
        // Ladder 1001 uses the achievement-rate columns and rejects a first row of 0, 0.
        assertEquals("公式详情第1行，请填写达成率最小值、最大值。", tip("save"));
    }

    @Test
    void signChannelMaxPickedRolesAndOfficeLookup() {
        open(kpi(1002, "A", "A"), 0, "amount", 0, 0, 0, 0);
        var first = save("ocdbd_channel_class");
        var parent = save("ocdbd_channel");
        var ch = channel(save("ocdbd_channel_class", "parent", first), parent);
        for (int r = 0; r < 2; r++) {
            model.createNewEntryRow("signcustentity");
            model.setValue("signchannel", ch, r);
        }
        var rows = model.getEntryEntity("signcustentity");
        // The sign customer is ch's parent channel; the second row, given the same channel, stays
        // empty.
        assertEquals(pks(parent, null), pks(rows, "signcustomer"));
        assertEquals(first.getPkValue(), rows.get(0).get("schannelfirstclass_id"));
        model.setValue("maxamount", 30, 0);
        // Row 0's maximum of 30 becomes row 1's minimum.
        assertEquals("30", model.getEntryEntity("formulaentity").get(1).getString("minamount"));
        assertNull(view.lookup("rptoffice"));
        var area = save("ocdbd_regionorg");
        var office = save("ocdbd_regionorg", "parent", area);
        model.setValue("areadept", area);
        // Offices are looked up under the chosen area only.
        assertEquals(pks(office), pks(view.lookup("rptoffice"), null));
        model.setValue("rptoffice", office);
        model.setValue("country", save("bd_country"));
        model.createNewEntryRow("benifitcustentity");
        view.clickItem("customergroup");
        // Index 1 is the role list opened by the customer-group button.
        var roles = (ListShowParameter) view.shownForms.get(1);
        assertEquals("ocdbd_regclient_role", roles.getBillFormId());
        var r1 = save("ocdbd_regclient_role");
        var r2 = save("ocdbd_regclient_role");
        view.closeShownForm(roles, FormView.picked(r1.getPkValue(), r2.getPkValue()));
        // Picked roles fill the customer column, one row each.
        assertEquals(pks(r1, r2), pks(model.getEntryEntity("benifitcustentity"), "customer"));
    }
}
