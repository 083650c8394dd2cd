/*
 * Checks two RebatePolicyList buttons on a scripted ListView. The upgrade copies each policy's
 * rebate class onto its targets. Custom push opens the target form for a valid selection and
 * reports an error otherwise.
 */
package kd.occ.occpic.formplugin.rebate.rebatepolicy;

import static kd.occ.occpic.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.occpic.TestStore;

class RebatePolicyListTest {

    /**
     * Built when the test instance is created, so it is opened before setUp resets the store.
     */
    private final ListView view = ListView.open("occpic_rebatepolicy", new RebatePolicyList(), false);

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    /**
     * Reads a target's stored rebate class id, 0 when none was set.
     */
    private static long rebateClass(Object target) {
        return BusinessDataServiceHelper.loadSingle(target, "occpic_rebatetarget").getLong("nrebateclass_id");
    }

    @Test
    void upgradeGivesTargetsTheirPolicyRebateClass() {
        var rc = save("ocdbd_rebateclass");
        var policy = save("occpic_rebatepolicy", "rebateclass", rc);
        Object t1 = save("occpic_rebatetarget", "policy", policy).getPkValue();
        Object t2 = save("occpic_rebatetarget", "policy", save("occpic_rebatepolicy")).getPkValue();
        view.clickItem("tblrefresh");
        // Refresh alone writes no rebate class.
        assertEquals(0L, rebateClass(t1));
        view.clickItem("tblupdate");
        assertEquals(rc.getPkValue(), rebateClass(t1));
        // t2's policy has no rebate class, so its target stays 0.
        assertEquals(0L, rebateClass(t2));
    }

    private static Object policy(String status, String pushType, String period, String start, String end) {
        return save("occpic_rebatepolicy", "billstatus", status, "pushtype", pushType, "settperiod", period,
                "starttime", start, "endtime", end).getPkValue();
    }

    @Test
    void customPushOfOnePeriodOpensFormOverWholeSpan() {
        Object p1 = policy("C", "C", "M", "2026-03-01", "2026-04-30");
        Object p2 = policy("C", "C", "M", "2026-01-01", "2026-06-30");
        Object[][] refused = {{p1, policy("C", "C", "Q", "2026-01-01", "2026-06-30")},
            {policy("B", "C", "M", "2026-01-01", "2026-06-30")}, {policy("C", "A", "M", "2026-01-01", "2026-06-30")}, {}};
        view.select(p1, p2);
        view.invokeOperation("custompush");
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("occpic_custompushtarget", shown.getFormId());
        // Two policies in status C, push type C and monthly period give one form spanning the
        // earliest start and latest end of both.
        assertEquals(p1 + "," + p2 + " M 2026-01-01 2026-06-30", shown.getCustomParam("policyidsformatestring") + " "
                + shown.getCustomParam("settperiod") + " " + shown.getCustomParam("starttime") + " " + shown.getCustomParam("endtime"));
        // Mixed periods, status B, another push type and an empty selection are each refused
        // without opening a form.
        for (Object[] selection : refused) {
            view.select(selection);
            view.invokeOperation("custompush");
        }
        assertEquals("1 4", view.shownForms.size() + " " + view.errors.size());
        assertTrue(view.errors.stream().allMatch(e -> e.startsWith("需选择已审核，政策生成目标控制为手动指定结算周期生成")));
    }
}
