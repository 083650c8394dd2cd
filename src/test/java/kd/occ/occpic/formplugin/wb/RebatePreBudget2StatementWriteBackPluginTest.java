/*
 * Checks RebatePreBudget2StatementWriteBackPlugin.writeBack, which takes an operation key, the
 * source entity name and the bills. For an audit of occpic_rebateprebudget bills, the test expects
 * new billstatus values, a stored totalhasbudgetamount and a calculatestatus on the rebate target
 * used by the bills. Submit, audit from another entity and unaudit of a bill already in E are
 * expected to leave status as it was. Results are read back from the store through the status and
 * load helpers.
 */
package kd.occ.occpic.formplugin.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.occpic.TestStore;

class RebatePreBudget2StatementWriteBackPluginTest {

    private static final String BILL = "occpic_rebateprebudget";
    private static final String TARGET = "occpic_rebatetarget";

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    /** A pre-budget bill of the given status with one row per "rowstatus:rebateamount:hasbudgetamount". */
    private static DynamicObject bill(String status, DynamicObject target, String... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billstatus", status);
        for (String r : rows) {
            String[] v = r.split(":");
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("rowstatus", v[0]);
            row.set("rebateamount", v[1]);
            row.set("hasbudgetamount", v[2]);
            row.set("repolicytarget", target);
        }
        return bill;
    }

    /**
     * Reads calculatestatus for a rebate target and billstatus for any other record, taken from
     * the stored copy rather than the object passed in.
     */
    private static String status(DynamicObject record) {
        String entity = record.getDynamicObjectType().getName();
        return load(record).getString(TARGET.equals(entity) ? "calculatestatus" : "billstatus");
    }

    private static DynamicObject load(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDynamicObjectType().getName());
    }

    @Test
    void auditSetsBillStatusTotalAndFinishesTargets() {
        DynamicObject t1 = TestStore.save(TARGET, "name", "T1");
        DynamicObject t2 = TestStore.save(TARGET, "name", "T2");
        // audited and complete both reference t1, and open references t2.
        DynamicObject audited = bill("F", t1, "C:100:100", "A:50:50");
        DynamicObject complete = bill("F", t1, "C:0:30", "E:20:20");
        DynamicObject open = bill("E", t2, "C:100:10", "E:0:0");
        new RebatePreBudget2StatementWriteBackPlugin().writeBack("audit", BILL, audited, complete, open);

        // Under audit, the F bill with rows C and A becomes C, the F bill with rows C and E
        // becomes E, and the E bill becomes F.
        assertEquals("C", status(audited));
        assertEquals("E", status(complete));
        assertEquals("F", status(open));
        // The stored total sums hasbudgetamount over every row whatever its status: 100 + 50 = 150
        // and 30 + 20 = 50.
        assertEquals(0, load(audited).getBigDecimal("totalhasbudgetamount").compareTo(new BigDecimal(150)));
        assertEquals(0, load(complete).getBigDecimal("totalhasbudgetamount").compareTo(new BigDecimal(50)));
        // t1, used by the two bills that left F, gets calculatestatus C. t2, used only by the bill
        // moved to F, is left with none.
        assertEquals("C", status(t1));
        assertNull(status(t2));
    }

    @Test
    void onlyAuditOrUnauditOfPreBudgetSourcesWriteBack() {
        DynamicObject t1 = TestStore.save(TARGET, "name", "T1");
        DynamicObject stayE = bill("E", t1, "F:10:0");
        // A submit leaves the bill's status untouched.
        new RebatePreBudget2StatementWriteBackPlugin().writeBack("submit", BILL, stayE);
        assertEquals("E", status(stayE));
        DynamicObject other = TestStore.save("occpic_rebatebill", "billstatus", "E");
        // An audit sent for another entity, occpic_rebatebill, does not change that record's
        // status.
        new RebatePreBudget2StatementWriteBackPlugin().writeBack("audit", "occpic_rebatebill", other);
        assertEquals("E", status(other));

        // unaudit: a bill already in E is not moved again, so its targets stay as they are
        DynamicObject alreadyE = bill("E", t1, "E:0:0");
        new RebatePreBudget2StatementWriteBackPlugin().writeBack("unaudit", BILL, alreadyE, stayE);
        assertEquals("E", status(alreadyE));
        // stayE, whose row is in F, is moved to F in the same unaudit call.
        assertEquals("F", status(stayE));
        assertNull(status(t1));
    }
}
