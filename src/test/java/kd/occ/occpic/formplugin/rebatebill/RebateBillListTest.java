/*
 * Checks RebateBillList. Outside lookup mode, the owner drop-down and the rows are limited to the
 * signed-in user's channels. The two settlement operations run only for exactly one selected bill,
 * and the list refreshes only after a successful call. The down-view operation opens a detail list
 * chosen by the bill's settmenttype, or shows a tip or message. Tips, messages, shown forms and
 * operation calls are collected on the view and in OperationServiceHelper for the assertions.
 */
package kd.occ.occpic.formplugin.rebatebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.occpic.TestStore;

class RebateBillListTest {

    private static final String BILL = "occpic_rebatebill";

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    private static List<Object> ids(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static Object bill(DynamicObject owner, String settmentType) {
        return TestStore.save(BILL, "owner", owner, "settmenttype", settmentType).getPkValue();
    }

    private static DynamicObject ch(String name) {
        return TestStore.save("ocdbd_channel", "name", name);
    }

    /**
     * select replaces the selection, and select() with no pks clears it. The operation's result is
     * returned, and it is null when the plugin refuses.
     */
    private static Object downView(ListView list, Object... pks) {
        list.select(pks);
        return list.invokeOperation("downview");
    }

    @Test
    void ownerFiltersAndRowsLimitedToUsersChannels() {
        DynamicObject ch1 = ch("c1"), ch2 = ch("c2"), ch3 = ch("c3");
        Object b1 = bill(ch1, "1"), b2 = bill(ch2, "1"), b3 = bill(ch3, "1");
        TestStore.signIn(ch1, ch2);

        ListView list = ListView.open(BILL, new RebateBillList(), false);
        CommonFilterColumn owner = (CommonFilterColumn) list.getCommonFilterColumns().get(0);
        // Combo items are the user's channels, captioned by name and valued by id.
        assertEquals(List.of("c1=" + ch1.getPkValue(), "c2=" + ch2.getPkValue()), owner.getComboItems().stream()
                .map(i -> i.getCaption() + "=" + i.getValue()).collect(Collectors.toList()));
        assertEquals(List.of(b1, b2), ids(list.getRows()));
        // An explicit owner.id filter for ch3 still finds b3, so such a filter is not narrowed to
        // the user's channels.
        assertEquals(List.of(b3), ids(list.getRows(new QFilter("owner.id", "=", ch3.getPkValue()))));
        // An owner.name filter is still narrowed, so only c2's bill b2 remains.
        assertEquals(List.of(b2), ids(list.getRows(new QFilter("owner.name", "in", List.of("c2", "c3")))));
        assertEquals(List.of(ch1.getPkValue(), ch2.getPkValue()), ids(list.filterLookup("owner.id")));

        // In lookup mode no channel limit applies, so all three bills show.
        assertEquals(List.of(b1, b2, b3), ids(ListView.open(BILL, new RebateBillList(), true).getRows()));
    }

    @Test
    void settlementNeedsOneBillAndRefreshesOnSuccess() {
        DynamicObject ch1 = ch("c1");
        Object b1 = bill(ch1, "2");
        Object b2 = bill(ch1, "3");
        ListView list = ListView.open(BILL, new RebateBillList(), false);
        // No selection or two selections are refused with the batch-settlement tip, giving four
        // tips in all and no operation call.
        for (String op : new String[]{"toadvanceact", "torebateact"}) {
            list.select();
            assertNull(list.invokeOperation(op));
            list.select(b1, b2);
            assertNull(list.invokeOperation(op));
        }
        assertEquals(Collections.nCopies(4, "暂不支持批量结算"), list.tips);
        assertTrue(OperationServiceHelper.CALLS.isEmpty());

        // One bill runs the operation, and its success triggers one refresh.
        list.select(b1);
        assertNotNull(list.invokeOperation("toadvanceact"));
        assertEquals(1, list.getRefreshCount());
        // A failed outcome still returns a result but adds no refresh, so the count stays 1.
        OperationServiceHelper.OUTCOMES.put("torebateact", Boolean.FALSE);
        assertNotNull(list.invokeOperation("torebateact"));
        assertEquals(1, list.getRefreshCount());

        // toout is refused with a not-implemented tip, and the two settlement calls remain the
        // only operation calls.
        assertNull(list.invokeOperation("toout"));
        assertEquals("功能暂未实现", list.tips.get(4));
        assertEquals(2, OperationServiceHelper.CALLS.size());
    }

    @Test
    void downViewOpensDetailsByType() {
        DynamicObject ch1 = ch("c1");
        Object b2 = bill(ch1, "2");
        Object b3 = bill(ch1, "3");
        ListView list = ListView.open(BILL, new RebateBillList(), false);
        // Type "2" opens the account detail list in a new main tab, passing sourcebillid and
        // frompage. Type "3" opens the receiving list, passing orderid.
        downView(list, b2);
        downView(list, b3);
        assertEquals(2, list.shownForms.size());
        ListShowParameter account = (ListShowParameter) list.shownForms.get(0);
        assertEquals("ocdbd_account_detail", account.getBillFormId());
        assertEquals(b2.toString(), account.getCustomParam("sourcebillid"));
        assertEquals(BILL, account.getCustomParam("frompage"));
        assertEquals(ShowType.MainNewTabPage, account.getOpenStyle().getShowType());
        ListShowParameter receiving = (ListShowParameter) list.shownForms.get(1);
        assertEquals("bbc_recevingbill4rebate", receiving.getBillFormId());
        assertEquals(b3.toString(), receiving.getCustomParam("orderid"));
        assertTrue(list.tips.isEmpty());

        // Type "1", the unknown type "9", a pk that was never saved, two bills and no bill each
        // add a tip in the asserted order, and type "4" adds a message instead. None of them opens
        // a form.
        downView(list, bill(ch1, "1"));
        downView(list, bill(ch1, "4"));
        downView(list, bill(ch1, "9"));
        downView(list, 999L);
        assertNull(downView(list, b2, b3));
        assertNull(downView(list));
        assertEquals(List.of("待兑付的单据没有下查数据", "数据异常：非法的兑付方式【9】", "单据已不存在，请刷新试试",
                "只能选择一条数据进行操作", "只能选择一条数据进行操作"), list.tips);
        assertEquals(List.of("下查出库单功能暂未实现，请关注后续更新"), list.messages);
        assertEquals(2, list.shownForms.size());
    }
}
