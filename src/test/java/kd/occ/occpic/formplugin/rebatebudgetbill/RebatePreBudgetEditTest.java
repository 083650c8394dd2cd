/*
 * Drives RebatePreBudgetEdit through FormView.open and FormView.openImport, and checks what the
 * plug-in writes into the model and view. The tests cover the bill type picked for a new bill and
 * whether the three area fields show, depending on the isbusinessorg system parameter. They also
 * cover header and row values filled from a customer, a channel or a rebate policy target, the
 * four header totals after edits, deletion and import, and the unit driven by the material.
 * Reference values are compared by primary key through the ids and pks helpers.
 */
package kd.occ.occpic.formplugin.rebatebudgetbill;

import static kd.occ.occpic.TestStore.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occpic.TestStore;

class RebatePreBudgetEditTest {

    private static final String FORM = "occpic_rebateprebudget";

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    private static FormView open() {
        return FormView.open(FORM, new RebatePreBudgetEdit());
    }

    /**
     * Reads each key at the given row and maps a reference to its primary key, keeping null for an
     * empty field, so a list of fields can be compared in one assertion.
     */
    private static List<Object> ids(IDataModel m, int row, String... keys) {
        return Arrays.stream(keys).map(k -> (DynamicObject) m.getValue(k, row))
                .map(v -> v == null ? null : v.getPkValue()).collect(Collectors.toList());
    }

    private static List<Object> pks(DynamicObject... records) {
        return Arrays.stream(records).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Saves a bos_billtype for this form with the given status, enable flag and default flag.
     */
    private static DynamicObject billType(String status, String enable, boolean isDefault) {
        return save("bos_billtype", "billformid", FORM, "status", status, "enable", enable, "isdefault", isDefault);
    }

    @Test
    void newBillGetsDefaultBillTypeAndHidesBusinessOrg() {
        // Of these four types, the one with status A and the disabled one are passed over. With
        // none flagged default, the first of the two remaining C/1 types is expected, not the
        // later one.
        billType("C", "0", false);
        billType("A", "1", false);
        var first = billType("C", "1", false).getPkValue();
        billType("C", "1", false);
        var view = open();
        assertEquals(List.of(first), ids(view.getModel(), 0, "billtype"));
        // No ocdbd_sysparam record exists here, and all three area fields are expected hidden.
        assertFalse(view.isVisible("rpareadep") || view.isVisible("rprepresentoffice") || view.isVisible("rparea"));
    }

    @Test
    void billTypeFlaggedOrNoneAndBusinessOrgOn() {
        save("ocdbd_sysparam", "isbusinessorg", true);
        var view = open();
        // With no bill type stored at all, the new bill's billtype stays null.
        assertNull(view.getModel().getValue("billtype"));
        assertTrue(view.isVisible("rpareadep") && view.isVisible("rprepresentoffice") && view.isVisible("rparea"));
        billType("C", "1", false);
        // A type flagged isdefault wins over an unflagged one saved before it.
        var flagged = billType("C", "1", true).getPkValue();
        assertEquals(List.of(flagged), ids(open().getModel(), 0, "billtype"));
    }

    @Test
    void channelCustomerAndPolicyTargetFillTheBill() {
        var cny = save("bd_currency");
        var usd = save("bd_currency");
        var cust = save("ocdbd_customer", "settlementcyid", usd);
        var ch1 = save("ocdbd_channel", "customer", cust, "currency", cny);
        var ch2 = save("ocdbd_channel");
        var m = open().getModel();
        m.setValue("rebatecustomer", cust);
        // A customer alone brings its settlement currency (usd). A channel then sets its own
        // customer and replaces the currency with its own (cny).
        assertEquals(pks(usd), ids(m, 0, "rpprecurrency"));
        m.setValue("channel", ch1);
        assertEquals(pks(cust, cny), ids(m, 0, "rebatecustomer", "rpprecurrency"));

        var ladder = save("ocdbd_laddertype");
        var org = save("bos_org");
        var party = save("ocdbd_contparties", "frepresentativeorg", org);
        var kpi = save("ocdbd_kpi", "inspiretype", "A", "childtype", "B", "targetcaltype", "A", "laddertype", ladder);
        // Only this third formula matches the kpi's ladder type, the target's rebate type A and
        // the kpi's target calculation type A. The two saved before it each differ in one of
        // these.
        save("ocdbd_formula", "laddertype", ladder, "rebatetype", "C", "targetcaltype", "A");
        save("ocdbd_formula", "laddertype", ladder, "rebatetype", "A", "targetcaltype", "B");
        var formula = save("ocdbd_formula", "laddertype", ladder, "rebatetype", "A", "targetcaltype", "A");
        var model1 = save("mdr_item_class").getPkValue();
        var model2 = save("mdr_item_class").getPkValue();
        var target = save("occpic_rebatetarget", "currency", usd, "signparty", party, "kpi", kpi,
                "settleperiod", "M", "rebatetype", "A");
        // The first sign row pairs ch2 as channel with ch1 stored under signcustomer; the second
        // row has only a channel.
        var sign = target.getDynamicObjectCollection("signcustentity").addNew();
        sign.set("signchannel", ch2);
        sign.set("signcustomer", ch1);
        target.getDynamicObjectCollection("signcustentity").addNew().set("signchannel", ch1);
        // The first item class row holds a sub row with model1 and an empty sub row, and the
        // second holds one sub row with model2, three sub rows in all.
        var subRows = target.getDynamicObjectCollection("itemclassentity").addNew()
                .getDynamicObjectCollection("subentryentity");
        subRows.addNew().set("subproductmodel_id", model1);
        subRows.addNew();
        target.getDynamicObjectCollection("itemclassentity").addNew()
                .getDynamicObjectCollection("subentryentity").addNew().set("subproductmodel_id", model2);
        SaveServiceHelper.save(new DynamicObject[]{target});

        m.createNewEntryRow("entryentity");
        m.setValue("rebatepolicytarget", target.getPkValue());
        // Channel and customer are expected from the first sign row, currency and contract subject
        // from the target, and org from the signing party's frepresentativeorg. Ladder type comes
        // from the kpi, and the formula is the one matched above.
        assertEquals(pks(ch2, ch1, usd, party, org, ladder, formula), ids(m, 0, "channel", "customer",
                "rpprecurrency", "rpcontractsubject", "org", "laddertype", "rppdestformula"));
        // The rebate customer set earlier is cleared once a target is chosen.
        assertNull(m.getValue("rebatecustomer"));
        // The five codes join to ABAMA: kpi inspiretype A, kpi childtype B, kpi targetcaltype A,
        // target settleperiod M and target rebatetype A.
        assertEquals("ABAMA", "" + m.getValue("rpincentivetype") + m.getValue("rpincentivesubtyp")
                + m.getValue("rpdestcaculatetype") + m.getValue("rpbudgetcycle") + m.getValue("rebatetype"));
        // rows rebuilt per sub-entry product model
        assertEquals(List.of(model1, 0L, model2), m.getEntryEntity("entryentity").stream()
                .map(r -> r.getLong("productmodel_id")).collect(Collectors.toList()));
        // The middle row, built from the empty sub row and so holding productmodel_id 0, still
        // gets the target and ch2 as benefit customer.
        assertEquals(pks(target, ch2), ids(m, 1, "repolicytarget", "benefitcustomer"));

        // Clearing the target empties channel, customer and repolicytarget again.
        m.setValue("rebatepolicytarget", null);
        assertEquals(Arrays.asList(null, null, null), ids(m, 0, "channel", "customer", "repolicytarget"));
    }

    @Test
    void totalsFollowEditsDeletionAndImport() {
        var m = open().getModel();
        String[] cols = {"consignqty", "saleamount", "rebateamount", "hasbudgetamount"};
        String[] totals = {"totalproconsignqty", "totalsaleamount", "totalrebateamount", "totalhasbudgetamount"};
        // Row r, column c gets r + c + 1, so rows 0, 1 and 2 hold c + 1, c + 2 and c + 3.
        for (int row = 0; row < 3; row++) {
            m.createNewEntryRow("entryentity");
            for (int c = 0; c < 4; c++) {
                m.setValue(cols[c], new BigDecimal(row + c + 1), row);
            }
        }
        // Deleting row 1 leaves (c + 1) + (c + 3) = 2c + 4 for each total, e.g. 4 for consignqty
        // and 10 for hasbudgetamount.
        m.deleteEntryRow("entryentity", 1);
        var row = new JSONObject();
        for (int c = 0; c < 4; c++) {
            row.put(cols[c], c + 0.5);
        }
        // Importing two identical rows of c + 0.5 must give totals of 2c + 1, e.g. 1 for
        // consignqty and 7 for hasbudgetamount, so the totals are also computed on import.
        var data = new JSONObject(Map.of("entryentity", new JSONArray(List.of(row, row))));
        var imported = FormView.openImport(FORM, new RebatePreBudgetEdit(), data).getModel();
        for (int c = 0; c < 4; c++) {
            assertEquals(0, new BigDecimal(2 * c + 4).compareTo((BigDecimal) m.getValue(totals[c])));
            assertEquals(0, new BigDecimal(2 * c + 1).compareTo((BigDecimal) imported.getValue(totals[c])));
        }
    }

    @Test
    void materialFillsSalesUnitAndLimitsUnitLookup() {
        var base = save("bd_measureunits");
        var box = save("bd_measureunits");
        var mat = save("bd_material", "baseunit", base);
        save("bd_materialsalinfo", "id", mat.getPkValue(), "salesunit", box);
        save("bd_multimeasureunit", "material", mat, "measureunit", box, "converttype", "1");
        var view = open();
        var m = view.getModel();
        m.createNewEntryRow("entryentity");
        m.createNewEntryRow("entryentity");
        // Before a material is chosen, the unit lookup is refused and exactly one tip is shown.
        assertNull(view.lookup("unitid", 0));
        assertEquals(List.of("请先选择物料。"), view.tips);
        m.setValue("material", mat, 0);
        // The unit comes from the bd_materialsalinfo record that shares the material's pk (box).
        // The lookup offers the base unit followed by box from bd_multimeasureunit.
        assertEquals(pks(box), ids(m, 0, "unitid"));
        assertEquals(pks(base, box), pks(view.lookup("unitid", 0).toArray(new DynamicObject[0])));
        // an item on the row: the unit is emptied
        m.setValue("iteminfo", save("ocdbd_iteminfo"), 1);
        // A unit is set first so the test can see the material change clear it on a row that
        // carries item info.
        m.setValue("unitid", base, 1);
        m.setValue("material", mat, 1);
        assertNull(m.getValue("unitid", 1));
    }
}
