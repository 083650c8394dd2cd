/*
 * Drives the custom push target form through CustomPushTargetPlugin, opened with the parameters
 * that RebateHelper.showCustomPushTarget sets. It checks the header and rows filled on open and
 * the rows rebuilt when the generation type or size changes. It also checks that a size leaving
 * the range is put back with a message, and that OK writes the chosen periods and pushes.
 */
package kd.occ.occpic.formplugin.rebate.rebatepolicy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.occpic.TestStore;
import kd.occ.occpic.business.rebate.RebateHelper;

class CustomPushTargetPluginTest {

    /**
     * The message expected when a size would reach outside the policy dates.
     */
    private static final String OUT_OF_RANGE = "生成周期不在有效期内，请调整周期生成方式，周期生成数量再试。";

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    private static Date d(String text) {
        return DateUtil.getDateFormat(text);
    }

    /**
     * The caller view records the form parameter the helper shows; opening that parameter with the
     * plugin passes it the same custom parameters.
     */
    private static FormView open(String settperiod, String start, String end, Object... policyIds) {
        FormView caller = FormView.open("occpic_custompushtarget", new AbstractFormPlugin());
        RebateHelper.showCustomPushTarget(caller, policyIds, settperiod, d(start), d(end));
        return FormView.open(caller.shownForms.get(0), new CustomPushTargetPlugin());
    }

    private static List<String> rows(FormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entry")) {
            rows.add(row.getString("key") + " " + DateUtil.getDateFormat(row.getDate("begindate")) + ".."
                    + DateUtil.getDateFormat(row.getDate("enddate")));
        }
        return rows;
    }

    @Test
    void openFillsHeaderAndOneRowPerPeriod() {
        FormView view = open("M", "2025-01-15", "2025-04-20", 11L, 12L);
        DynamicObject bill = view.getModel().getDataEntity();
        assertEquals("11,12", bill.getString("policyidsformatestring"));
        assertEquals("M", bill.getString("settperiod"));
        assertEquals(d("2025-01-15"), bill.getDate("starttime"));
        assertEquals(d("2025-04-20"), bill.getDate("endtime"));
        // On open the generation type is D and every month of the range is listed, with the first
        // and last clipped to the dates.
        assertEquals("D", bill.getString("generatetype"));
        assertEquals(List.of("2025-01 2025-01-15..2025-01-31", "2025-02 2025-02-01..2025-02-28",
                "2025-03 2025-03-01..2025-03-31", "2025-04 2025-04-01..2025-04-20"), rows(view));
        // Each row's splitsettperiod holds the same key as its key field.
        assertEquals("2025-02", view.getModel().getEntryRowEntity("entry", 1).getString("splitsettperiod"));
    }

    @Test
    void typeAndSizeRebuildThePeriods() {
        FormView view = open("Q", "2025-01-01", "2025-12-31", 11L);
        // Switching to C without a size clears the rows; size 2 then keeps the last two quarters
        // of the year.
        view.getModel().setValue("generatetype", "C");
        assertEquals(List.of(), rows(view));
        view.getModel().setValue("generatesize", 2);
        assertEquals(List.of("2025-Q3 2025-07-01..2025-09-30", "2025-Q4 2025-10-01..2025-12-31"), rows(view));
        // 0 under C changes nothing
        view.getModel().setValue("generatesize", 0);
        assertEquals(2, rows(view).size());

        // Under B, size 3 keeps the first three quarters.
        view.getModel().setValue("generatetype", "B");
        view.getModel().setValue("generatesize", 3);
        assertEquals(List.of("2025-Q1 2025-01-01..2025-03-31", "2025-Q2 2025-04-01..2025-06-30",
                "2025-Q3 2025-07-01..2025-09-30"), rows(view));
        // five quarters would end past the end date: put back with the message
        view.getModel().setValue("generatesize", 5);
        // The rejected size goes back to 3, one message is recorded and the rows stay as they
        // were.
        assertEquals(3, view.getModel().getValue("generatesize"));
        assertEquals(List.of(OUT_OF_RANGE), view.messages);
        assertEquals(3, rows(view).size());

        // Switching back to D resets the size to 0 and brings back all four quarters.
        view.getModel().setValue("generatetype", "D");
        assertEquals(0, view.getModel().getValue("generatesize"));
        assertEquals(4, rows(view).size());
        // a size under D changes nothing
        view.getModel().setValue("generatesize", 1);
        assertEquals(4, rows(view).size());
    }

    @Test
    void typeASpreadsAroundToday() {
        // The range is built around the current date so the test holds on any day: it runs from
        // the first of the month three months back to the last day of the month three months
        // ahead.
        LocalDate today = LocalDate.now();
        LocalDate first = today.withDayOfMonth(1);
        FormView view = open("M", first.minusMonths(3).toString(), first.plusMonths(4).minusDays(1).toString(), 11L);
        // Type A with size 1 gives one period on each side of the current month, which is the
        // middle row and starts on its first day.
        view.getModel().setValue("generatetype", "A");
        view.getModel().setValue("generatesize", 1);
        List<String> rows = rows(view);
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).startsWith(today.toString().substring(0, 7) + " " + first), rows.get(1));
        // four months before today leaves the range
        view.getModel().setValue("generatesize", 4);
        // The size goes back to 1 and the message is recorded.
        assertEquals(1, view.getModel().getValue("generatesize"));
        assertEquals(List.of(OUT_OF_RANGE), view.messages);
    }

    @Test
    void okWritesChosenPeriodsAndPushes() {
        // Two stored policies give updateRebatePolicy records to write to.
        Object p1 = TestStore.save("occpic_rebatepolicy", "number", "P1", "settperiod", "M").getPkValue();
        Object p2 = TestStore.save("occpic_rebatepolicy", "number", "P2", "settperiod", "M").getPkValue();
        FormView view = open("M", "2025-01-01", "2025-04-30", p1, p2);
        // With no row selected, OK only reports an error: nothing is pushed and the form stays
        // open.
        view.invokeOperation("dook");
        assertEquals(List.of("请选择生成周期。"), view.errors);
        assertTrue(OperationServiceHelper.CALLS.isEmpty() && !view.isClosed());

        // Rows 0 and 2 are January and March.
        view.selectRows("entry", 0, 2);
        // With pushandsave set to fail, OK adds a second error and no message, and the form stays
        // open.
        OperationServiceHelper.OUTCOMES.put("pushandsave", Boolean.FALSE);
        view.invokeOperation("dook");
        assertEquals(List.of("请选择生成周期。", "指定周期生成目标失败。"), view.errors);
        assertTrue(view.messages.isEmpty() && !view.isClosed());
        OperationServiceHelper.OUTCOMES.clear();
        view.invokeOperation("dook");
        // After a successful OK, both policies hold the selected keys joined by a comma.
        for (Object pk : new Object[] {p1, p2}) {
            assertEquals("2025-01,2025-03",
                    BusinessDataServiceHelper.loadSingle(pk, "occpic_rebatepolicy").getString("customdaterange"));
        }
        // The recorded call holds the operation name, the policy entity and the ids in the order
        // they were given.
        Object[] call = OperationServiceHelper.CALLS.get(0);
        assertEquals("pushandsave", call[0]);
        assertEquals("occpic_rebatepolicy", call[1]);
        assertArrayEquals(new Object[] {p1, p2}, (Object[]) call[2]);
        // Success ends with one completion message and a closed form.
        assertEquals(List.of("指定周期生成目标操作完成，请通过下查操作查看生成的目标。"), view.messages);
        assertTrue(view.isClosed());
    }
}
