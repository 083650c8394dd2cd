/*
 * Drives RbStatementEdit through a form model to check several behaviours: bill type defaulting,
 * the business-org switch for three header fields, and header-to-row filling of channel, customer
 * and currency. It also checks item-to-material-to-unit filling, quantities and amounts derived
 * under the statement currency's precisions with running header totals, and lookups limited by the
 * user's channels and channel authorizations. The helpers open, set, refs and nums keep each step
 * to one line. Values are set in the order given, because each set fires the plugin's change
 * handling before the next one.
 */
package kd.occ.occpic.formplugin.rebate.rebatestatement;

import static kd.occ.occpic.TestStore.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.occ.occpic.TestStore;

class RbStatementEditTest {

    static final String F = "occpic_rbstatement";

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    /**
     * Opens a new statement and adds the given number of entry rows, so row indexes 0 to rows-1
     * exist for the test.
     */
    static FormView open(int rows) {
        FormView view = FormView.open(F, new RbStatementEdit());
        for (int i = 0; i < rows; i++) {
            view.getModel().createNewEntryRow("entryentity");
        }
        return view;
    }

    /**
     * A null argument maps the same way an empty field reads through refs, so pks(null) can stand
     * for an empty reference.
     */
    static List<Long> pks(Object... records) {
        return Arrays.stream(records).map(DynamicObject::toLong).toList();
    }

    /** Pks of the fields, "key" (header) or "key#row". */
    static List<Long> refs(IDataModel m, String... fields) {
        // The row index comes from Integer.parseInt, so a field written as "key#x" would throw
        // rather than fall back to row 0.
        return Arrays.stream(fields).map(f -> f.split("#"))
                .map(f -> DynamicObject.toLong(m.getValue(f[0], f.length > 1 ? Integer.parseInt(f[1]) : 0))).toList();
    }

    /**
     * Pairs are applied left to right on one row, so a later pair sees the results of an earlier
     * one, as when consignqty is set to 3 and then 0.
     */
    static void set(IDataModel m, int row, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            m.setValue((String) kv[i], kv[i + 1], row);
        }
    }

    static void nums(IDataModel m, int row, String... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            // compareTo ignores scale, so "8" matches 8.00, and the field name is the failure
            // message.
            assertEquals(0, new BigDecimal(kv[i + 1]).compareTo((BigDecimal) m.getValue(kv[i], row)), kv[i]);
        }
    }

    /**
     * Gathers the bill type pk, whether the model counts as changed, and whether area, office and
     * country are visible.
     */
    static List<Object> shown(FormView v) {
        return List.of(refs(v.getModel(), "billtypedata").get(0), v.getModel().getDataChanged(),
                v.isVisible("areadept"), v.isVisible("office"), v.isVisible("country"));
    }

    @Test
    void billTypeMirroredWithoutChangeAndBusinessOrgHidden() {
        // A default bill type for this form is picked on a new statement, and shown(open(0))
        // expects the model to still report no change afterwards.
        Object type = save("bos_billtype", "billformid", F, "isdefault", true).getPkValue();
        assertEquals(List.of(type, false, false, false, false), shown(open(0)));
        DynamicObject other = save("bos_billtype");
        // With the system parameter isbusinessorg on, area, office and country become visible.
        // Reopening a stored statement keeps its own bill type instead of the default.
        save("ocdbd_sysparam", "isbusinessorg", true);
        assertEquals(List.of(other.getPkValue(), false, true, true, true),
                shown(FormView.open(F, save(F, "billtype", other).getPkValue(), new RbStatementEdit())));
    }

    @Test
    void channelCustomerAndBeneficiaryFillHeaderAndRows() {
        // The customer settles in usd while the channel's currency is cny, so each assertion shows
        // which source the statement currency came from.
        DynamicObject cny = save("bd_currency"), usd = save("bd_currency");
        DynamicObject cust = save("ocdbd_customer", "settlementcyid", usd);
        DynamicObject ch = save("ocdbd_channel", "customer", cust, "currency", cny);
        IDataModel m = open(2).getModel();
        set(m, 0, "channel", ch.getPkValue());
        assertEquals(pks(cust, cny, ch, cust, ch, cust), refs(m, "chncustomer", "stmcurrency",
                "benefitcustomer#0", "echncustomer#0", "benefitcustomer#1", "echncustomer#1"));
        m = open(2).getModel();
        set(m, 0, "chncustomer", cust);
        assertEquals(pks(usd, cust, cust), refs(m, "stmcurrency", "echncustomer#0", "echncustomer#1"));
        m = open(2).getModel();
        set(m, 1, "benefitcustomer", ch);
        assertEquals(pks(null, cust, cny), refs(m, "echncustomer#0", "echncustomer#1", "stmcurrency"));
        set(m, 0, "stmcurrency", usd, "benefitcustomer", ch); // a header currency there stays
        assertEquals(pks(cust, usd), refs(m, "echncustomer#0", "stmcurrency"));
    }

    @Test
    void itemFillsMaterialAndUnitMaterialAloneItsSalesUnit() {
        // The material's sales info is saved under the material's own id, which is how its sales
        // unit is reached.
        DynamicObject unit = save("bd_measureunits"), salesUnit = save("bd_measureunits");
        DynamicObject mat = save("bd_material");
        save("bd_materialsalinfo", "id", mat.getPkValue(), "salesunit", salesUnit);
        IDataModel m = open(2).getModel();
        set(m, 0, "iteminfo", save("ocdbd_iteminfo", "material", mat, "orderunit", unit));
        set(m, 1, "material", mat);
        assertEquals(pks(mat, unit, salesUnit), refs(m, "material#0", "unitid#0", "unitid#1"));
        set(m, 0, "iteminfo", null);
        assertEquals(pks(null, null), refs(m, "material#0", "unitid#0"));
    }

    @Test
    void quantitiesAmountsUnitPricesAndTotalsFollowEachOther() {
        IDataModel m = open(2).getModel();
        // The amount precision is 1 place and the price precision is 4 places, so both kinds of
        // rounding show up below.
        m.setValue("stmcurrency", save("bd_currency", "amtprecision", 1, "priceprecision", 4));
        set(m, 0, "consignqty", 10, "adjuststatementqty", -2, "actualunitrebate", "1.237");
        nums(m, 0, "statementqty", "8", "rebateamount", "9.9");
        set(m, 1, "consignqty", 3, "consignqty", 0, "rebateamount", 10); // both parts 0: the quantity stays
        // With the quantity kept at 3, the amount 10 gives a unit rebate of 10 / 3 = 3.3333 at
        // four places.
        nums(m, 1, "statementqty", "3", "actualunitrebate", "3.3333");
        // The header totals sum the rows: 8 + 3 = 11 and 9.9 + 10 = 19.9.
        nums(m, 0, "totalstateqty", "11", "totalrebamount", "19.9");
        set(m, 0, "sourceorderid", "9", "scunitrbamount", 4, "propayunitprice", 1, "rebateamount", 40);
        nums(m, 0, "actualunitrebate", "5", "adjuststunitprice", "2");
        set(m, 0, "adjuststunitprice", 3);
        nums(m, 0, "actualunitrebate", "6", "rebateamount", "48", "totalrebamount", "58");
        // Deleting a row recomputes the totals from the rows left: 8 and 48.
        m.deleteEntryRow("entryentity", 1);
        nums(m, 0, "totalstateqty", "8", "totalrebamount", "48");
        DynamicObject cust = save("ocdbd_customer"), ch = save("ocdbd_channel", "customer", cust);
        set(m, 0, "channel", ch);
        // A row created after the header channel is set inherits the beneficiary and its customer.
        int row = m.createNewEntryRow("entryentity");
        assertEquals(pks(ch, cust), refs(m, "benefitcustomer#" + row, "echncustomer#" + row));
        // Imported rows also produce header totals: 2 + 4 = 6 and 3 + 5 = 8.
        m = FormView.openImport(F, new RbStatementEdit(), JSON.parseObject(
                "{entryentity:[{statementqty:2,rebateamount:3},{statementqty:4,rebateamount:5}]}")).getModel();
        nums(m, 0, "totalstateqty", "6", "totalrebamount", "8");
        m = open(1).getModel(); // no currency: 2 places
        set(m, 0, "statementqty", 3, "actualunitrebate", "1.235");
        nums(m, 0, "rebateamount", "3.71");
    }

    @Test
    void lookupsLimitedToUserAndAuthorisedBalanceChannels() {
        // a and b are the user's channels. o1 and o2 settle through bal, and o3 settles through b.
        DynamicObject a = save("ocdbd_channel"), b = save("ocdbd_channel"), bal = save("ocdbd_channel");
        TestStore.signIn(a, b);
        DynamicObject o1 = save("ocdbd_channel", "balancechannel", bal), o2 = save("ocdbd_channel", "balancechannel", bal);
        DynamicObject o3 = save("ocdbd_channel", "balancechannel", b);
        // Each row is sale channel, order channel, supply relation and enable flag. Only relation
        // "B" with enable "1" counts, so the third and fourth rows are ignored.
        Object[][] rows = {{a, o1, "B", "1"}, {a, o2, "B", "1"}, {a, o3, "A", "1"}, {a, o3, "B", "0"}, {b, o3, "B", "1"}};
        for (Object[] r : rows) {
            save("ocdbd_channel_authorize", "salechannel", r[0], "orderchannel", r[1], "supplyrelation", r[2], "enable", r[3]);
        }
        FormView view = open(1);
        // The sale channel lookup offers only the signed-in user's channels.
        assertEquals(pks(a, b), pks(view.lookup("salechannel").toArray()));
        // Before a sale channel is chosen, the channel lookup is unrestricted: all six saved
        // channels.
        assertEquals(6, view.lookup("channel").size());
        view.getModel().setValue("salechannel", a);
        // For sale channel a, only o1 and o2 qualify. Both settle through bal, which is listed
        // once.
        assertEquals(pks(bal), pks(view.lookup("channel").toArray()));
        // The row beneficiary lookup uses the same balance-channel filter.
        assertEquals(pks(bal), pks(view.lookup("benefitcustomer", 0).toArray()));
    }
}
