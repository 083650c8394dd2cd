/*
 * Drives RebatePolicyBaseEdit on a policy-template form through a scripted FormView. It checks
 * lookups, entry pickers, KPI-driven field rules and class filling. setUp gives each test an empty
 * store holding a country, an area tied to it and an office under the area, then opens the form.
 * The static helpers build records and compare them by primary key. RebateTargetEditTest imports
 * them as well.
 */
package kd.occ.occpic.formplugin.rebate.rebatepolicy;

import static kd.occ.occpic.TestStore.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occpic.TestStore;

class RebatePolicyBaseEditTest {

    FormView view;
    IDataModel model;
    DynamicObject country;
    DynamicObject area;
    DynamicObject office;

    @BeforeEach
    void setUp() {
        TestStore.reset();
        country = save("bd_country");
        area = save("ocdbd_regionorg", "countryarea", country);
        office = save("ocdbd_regionorg", "parent", area);
        view = FormView.open("occpic_policytemplate", new RebatePolicyBaseEdit());
        model = view.getModel();
    }

    /**
     * Maps each row to its id, or to the key_id column when a key is given; null rows stay null so
     * gaps show in comparisons.
     */
    static List<Object> pks(List<DynamicObject> rows, String key) {
        return rows.stream().map(r -> r == null ? null : r.get(key == null ? "id" : key + "_id")).toList();
    }

    static List<Object> pks(DynamicObject... records) {
        return pks(Arrays.asList(records), null);
    }

    /**
     * Saves a channel under parent and classifies it in sec under the basic class standard; the
     * second save stores the class row added after the first.
     */
    static DynamicObject channel(DynamicObject sec, DynamicObject parent) {
        var ch = save("ocdbd_channel", "parent", parent);
        var row = ch.getDynamicObjectCollection("channelclassentity").addNew();
        row.set("classstandard_id", RebatePolicyBaseEdit.basicClassId);
        row.set("channelclass", sec);
        SaveServiceHelper.save(new DynamicObject[]{ch});
        return ch;
    }

    // ladder type 1001 achievement, 1002 normal, 1003 MBO, 1004 unconditional
    static DynamicObject kpi(long ladder, String calType, String childType) {
        return save("ocdbd_kpi", "laddertype", save("ocdbd_laddertype", "id", ladder), "targetcaltype", calType,
                "childtype", childType);
    }

    // levels 1 to 4, two of level 5 below
    static DynamicObject[] classes() {
        // c[0] to c[3] chain levels 1 to 4; c[4] and c[5] are both level 5 under c[3], since
        // Math.min(i, 4) - 1 is 3 for i of 4 and 5.
        var c = new DynamicObject[6];
        for (int i = 0; i < 6; i++) {
            c[i] = save("mdr_item_class", "level", Math.min(i + 1, 5), "parent", i == 0 ? null : c[Math.min(i, 4) - 1]);
        }
        return c;
    }

    /**
     * Clicks the item, then answers the form it opened, the last in shownForms, with the given
     * records picked.
     */
    void pick(String item, DynamicObject... picked) {
        view.clickItem(item);
        view.closeShownForm(view.shownForms.get(view.shownForms.size() - 1), FormView.picked(pks(picked).toArray()));
    }

    List<Object> entry(String entry, String key) {
        return pks(model.getEntryEntity(entry), key);
    }

    @Test
    void lookupsAndAddsNeedAreaOfficeAndCountry() {
        assertNull(view.lookup("rptoffice"));
        assertNull(view.lookup("rebateformula"));
        view.clickItem("addincomecus");
        model.setValue("areadept", area);
        // Offices are looked up among regions whose parent is the chosen area.
        assertEquals(pks(office), pks(view.lookup("rptoffice"), null));
        assertNull(view.lookup("country"));
        model.setValue("rptoffice", office);
        // The country lookup offers the country linked to the area.
        assertEquals(pks(country), pks(view.lookup("country"), null));
        view.clickItem("additem");
        // Five prompts in call order: area for the office lookup, deduction type for the formula
        // lookup, area for the add, office for the country lookup and country for additem.
        assertEquals("[请先选择地区部。, 请先选择激励扣减类型。, 请先选择地区部。, 请先选择代表处。, 请先选择国家。]", view.messages.toString());
        model.setValue("country", country);
        view.clickItem("addincomecus");
        // With area, office and country set, the add succeeds.
        assertEquals(1, model.getEntryRowCount("incomecusentity"));
        var f = save("ocdbd_formula", "id", 1032493019611635712L);
        save("ocdbd_formula");
        model.setValue("reducetype", save("ocdbd_reducetype", "id", 1031886917450578944L));
        // Of the two saved formulas, only the one with that id is offered for this deduction type.
        assertEquals(pks(f), pks(view.lookup("rebateformula"), null));
    }

    @Test
    void pickersFillEntriesWithoutRepeats() {
        model.setValue("kpi", save("ocdbd_kpi", "childtype", "B"));
        model.setValue("areadept", area);
        model.setValue("rptoffice", office);
        model.setValue("country", country);
        var ch1 = save("ocdbd_channel");
        var ch2 = save("ocdbd_channel");
        view.clickItem("addincomecus");
        model.setValue("benefitchannel", ch1, 0);
        var g = save("ocdbd_customgroup");
        // ch2 appears twice in the group to check that picking adds it once.
        for (var ch : List.of(ch1, ch2, ch2)) {
            var row = g.getDynamicObjectCollection("commentryentity").addNew();
            row.set("channelid", ch);
            row.set("customerid", ch);
        }
        SaveServiceHelper.save(new DynamicObject[]{g});
        pick("customergroup", g);
        // The group picker receives the chosen area as a custom parameter.
        assertEquals(area.getPkValue(), view.shownForms.get(0).getCustomParam("areadept"));
        // Both group channels land in the sign entry once each; ch2's repeated group row adds
        // nothing.
        assertEquals(pks(ch1, ch2), entry("incomecusentity1", "signchannel"));
        view.selectRows("incomecusentity", 0);
        view.clickItem("deleteincomecus");
        // Deleting benefit row 0 also removes ch1 from the sign entry, leaving ch2.
        assertEquals(pks(ch2), entry("incomecusentity1", "signchannel"));
        var c = classes();
        var pg = save("ocdbd_productgroup");
        // Row n holds c[n] to c[n+3] as levels 1 to 4: row 0 is c[0]..c[3], row 1 is c[1]..c[4].
        for (int n = 0; n < 2; n++) {
            var row = pg.getDynamicObjectCollection("entryentity").addNew();
            for (int l = 1; l <= 4; l++) {
                row.set("plv" + l, c[l - 1 + n]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{pg});
        pick("additemclass", c[3]);
        pick("secitemgroup", pg);
        var rows = model.getEntryEntity("itemclassentity");
        // Two rows with fourth classes c[3] and c[4]: the group's c[3] row does not repeat the
        // directly picked c[3], whose row lists its level-5 children c[4] and c[5] as sub-rows.
        assertEquals(pks(c[3], c[4]), pks(rows, "fourthclass"));
        assertEquals(pks(c[4], c[5]), pks(rows.get(0).getDynamicObjectCollection("subentryentity"), "subproductmodel"));
        var item = save("ocdbd_iteminfo");
        pick("additem", item);
        // The item goes into a new third row; the class rows keep no item.
        assertEquals(pks(null, null, item), pks(rows, "item"));
    }

    /**
     * Reports whether the field control is marked required.
     */
    boolean must(String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    /**
     * Lists one ladder column as text such as [100, 0, 0].
     */
    String col(String key) {
        return model.getEntryEntity("entryentity").stream().map(r -> r.get(key)).toList().toString();
    }

    @Test
    void kpiRulesAndLadders() {
        // An enabled formula in status C whose ladder type, rebate type and target type match the
        // KPI set next, so the form can fill it in.
        var formula = save("ocdbd_formula", "laddertype_id", 1002L, "rebatetype", "A", "targetcaltype", "A", "enable",
                "1", "status", "C");
        model.setValue("kpi", kpi(1002, "A", "A"));
        assertTrue(must("formulalevel") && "A".equals(model.getValue("rebatetype")));
        ComboEdit type = view.getControl("rebatetype");
        assertFalse(view.isEnabled("rebatetype") || type.getComboItems().get(2).isItemVisible());
        assertEquals(formula.getPkValue(), model.getDataEntity().get("formula_id"));
        model.setValue("formulalevel", "3");
        // Level 3 gives three ladder rows; only the first minimum is open, as later minimums
        // follow the previous maximum, and the last maximum is closed.
        assertTrue(view.isEnabled("minqty", 0) && !view.isEnabled("minqty", 1) && !view.isEnabled("maxamount", 2));
        model.setValue("maxamount", 100, 0);
        model.setValue("maxamount", 50, 1);
        // Row 1's maximum of 50 is below its minimum of 100, so it is refused and stays 0.
        assertEquals("[100, 0, 0]", col("maxamount"));
        model.setValue("maxamount", 200, 1);
        model.setValue("maxamount", 300, 0);
        // Row 1's 200 becomes row 2's minimum; row 0's 300, above row 1's maximum, clears row 0's
        // maximum and row 1's minimum to null.
        assertEquals("[0, null, 200][null, 200, 0]", col("minamount") + col("maxamount"));
        model.setValue("minamount", 300, 1);
        model.setValue("maxamount", 100, 1);
        // A maximum of 100 on row 1 is refused and 200 stays.
        assertEquals("[null, 200, 0]", col("maxamount"));
        model.setValue("target", "B");
        // Changing target clears every ladder maximum.
        assertEquals("[null, null, null]", col("maxamount"));
        assertFalse(view.isEnabled("minamount", 0));
        model.createNewEntryRow("incomecusentity");
        model.setValue("kpi", kpi(1004, "A", "B"));
        // Ladder 1004 clears the benefit rows, resets maximums to 0, shows the third rebate type
        // item and closes the sign-customer buttons.
        assertEquals("0[0, 0, 0]", model.getEntryRowCount("incomecusentity") + col("maxamount"));
        assertTrue(type.getComboItems().get(2).isItemVisible());
        assertFalse(view.isEnabled("addsigncus") || view.isEnabled("deletesigncus"));
        model.setValue("kpi", kpi(1001, "A", "A"));
        assertTrue(must("baselineamount") && !must("formulalevel") && !view.isEnabled("rebatetype"));
        model.setValue("kpi", kpi(1001, "B", "A"));
        assertTrue(must("baselineqty") && view.isEnabled("rebatetype"));
        model.setValue("rebatetype", "B");
        model.setValue("formulalevel", "2");
        model.setValue("kpi", kpi(1003, "A", "A"));
        assertTrue(must("highestrebate") && !view.isEnabled("rebatetype"));
        // After this KPI, rebate type is back to A, formula level is empty text and the ladder
        // entry has no rows, giving A[].
        assertEquals("A[]", model.getValue("rebatetype") + "" + model.getValue("formulalevel") + col("minqty"));
    }

    @Test
    void channelAndProductModelFillClasses() {
        // Class tree of two levels; the channel belongs to the lower one.
        var first = save("ocdbd_channel_class");
        var ch = channel(save("ocdbd_channel_class", "parent", first), null);
        for (int r = 0; r < 2; r++) {
            model.createNewEntryRow("incomecusentity");
            model.setValue("benefitchannel", ch, r);
        }
        // Having no parent channel, ch fills its own benefit customer on row 0; row 1, given the
        // same channel, stays empty.
        assertEquals(pks(ch, null), entry("incomecusentity", "benefitcustomer"));
        // The first-level class is found by walking up from the channel's class.
        assertEquals(pks(first, null), entry("incomecusentity", "bchannelfirstclass"));
        var c = classes();
        // A level-6 child of c[5], which does not become a sub-row: only c[5] itself is listed.
        save("mdr_item_class", "level", 6, "parent", c[5]);
        model.createNewEntryRow("itemclassentity");
        model.setValue("productmodel", c[5], 0);
        assertEquals(pks(c[0]), entry("itemclassentity", "firstclass"));
        assertEquals(pks(c[3]), entry("itemclassentity", "fourthclass"));
        assertEquals(pks(c[5]), entry("subentryentity", "subproductmodel"));
        assertEquals(pks(c[0]), entry("subentryentity", "subfirstclass"));
    }
}
