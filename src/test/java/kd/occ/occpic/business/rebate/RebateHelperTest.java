/*
 * Checks how RebateHelper cuts a date range into settle periods and which periods a target is
 * split into. TestStore is reset before each test, so no stored record carries over between tests.
 */
package kd.occ.occpic.business.rebate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.occpic.TestStore;
import kd.occ.occpic.common.pojo.SettlePeriod;

class RebateHelperTest {

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    private static Date d(String text) {
        return DateUtil.getDateFormat(text);
    }

    /**
     * Renders each period as name#index begin..end, so whole period lists can be compared as
     * strings.
     */
    private static List<String> texts(Collection<SettlePeriod> periods) {
        List<String> texts = new ArrayList<>();
        for (SettlePeriod p : periods) {
            texts.add(p.getName() + "#" + p.getIndex() + " " + DateUtil.getDateFormat(p.getBeginDate()) + ".."
                    + DateUtil.getDateFormat(p.getEndDate()));
        }
        return texts;
    }

    private static List<String> map(String settperiod, String start, String end, String custom) {
        return texts(RebateHelper.getSettlePeriodMap(settperiod, d(start), d(end), custom).values());
    }

    @Test
    void periodCodesCutTheRangeClippingFirstAndLast() {
        assertEquals(List.of("2025-Q1#1 2025-02-10..2025-03-31", "2025-Q2#2 2025-04-01..2025-05-05"),
                map("Q", "2025-02-10", "2025-05-05", null));
        // A blank custom range places no restriction; August opens the second half of 2025, and
        // February 2026 closes the first half of 2026.
        assertEquals(List.of("2025-H2#1 2025-08-01..2025-12-31", "2026-H1#2 2026-01-01..2026-02-28"),
                map("H", "2025-08-01", "2026-02-28", " "));
        assertEquals(List.of("2024#1 2024-07-01..2024-12-31", "2025#2 2025-01-01..2025-12-31", "2026#3 2026-01-01..2026-03-31"),
                map("Y", "2024-07-01", "2026-03-31", null));
        // an unknown code or a start after the end gives no period
        assertTrue(map("X", "2025-01-01", "2025-12-31", null).isEmpty());
        assertTrue(map("M", "2025-02-01", "2025-01-31", null).isEmpty());
    }

    @Test
    void customRangeKeepsItsPeriodsElseThoseBegunByNow() {
        // The duplicate and spaced keys format to "2025-02,2025-05"; the kept periods keep their
        // positions 2 and 5 among all months, and May is clipped to the 20th.
        assertEquals(List.of("2025-02#2 2025-02-01..2025-02-28", "2025-05#5 2025-05-01..2025-05-20"),
                map("M", "2025-01-01", "2025-05-20", RebateHelper.formateCusomDateRange(new String[] {"2025-02", " 2025-05", "2025-02"})));

        DynamicObject policy = TestStore.save("occpic_rebatepolicy", "settperiod", "M", "starttime", d("2025-01-01"),
                "endtime", d("2025-12-31"));
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("occpic_rebatetarget");
        target.set("policy", policy);
        // Without a custom range, January to March have begun by 2025-03-15.
        assertEquals(3, RebateHelper.getSplitSettlePeriodList(target, d("2025-03-15"), new HashMap<>()).size());

        // the custom range stored later is read from the stored policy, also for periods still ahead
        RebateHelper.updateRebatePolicy(RebateHelper.parsePolicyIdArray(" " + policy.getPkValue() + ","), "2025-11,2025-12");
        // A new cache map makes the policy load again, so the range saved by updateRebatePolicy is
        // read. November and December are returned even though they are still ahead, with indexes
        // 11 and 12.
        assertEquals(List.of("2025-11#11 2025-11-01..2025-11-30", "2025-12#12 2025-12-01..2025-12-31"),
                texts(RebateHelper.getSplitSettlePeriodList(target, d("2025-03-15"), new HashMap<>())));
    }
}
