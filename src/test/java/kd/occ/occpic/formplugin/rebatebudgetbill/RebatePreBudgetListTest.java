/*
 * Opens RebatePreBudgetList through ListView.open and checks two things: the combo items it puts
 * into the rpareadep.name and rprepresentoffice.name common filters, and the getVisible value of
 * each list column. On a normal list without isbusinessorg, only ocdbd_regionorg records with
 * status C, enable 1 and the ORG_TYPE org type are offered, split between the two filters by org
 * level. With the lookup flag and isbusinessorg both on, the area filter gets no items and every
 * column reports -1.
 */
package kd.occ.occpic.formplugin.rebatebudgetbill;

import static kd.occ.occpic.TestStore.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListColumn;
import kd.bos.list.ListView;
import kd.occ.occpic.TestStore;

class RebatePreBudgetListTest {

    private static final long AREA = 1028344295926689792L;
    private static final long OFFICE = 1028344796441274368L;
    private static final long ORG_TYPE = 1031250616636331008L;

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    private static String region(String status, String enable, long level, long type) {
        return save("ocdbd_regionorg", "status", status, "enable", enable, "orglevel_id", level, "orgtype_id", type)
                .getPkValue().toString();
    }

    /**
     * Collects, in order, the combo item values of the common filter columns whose field name
     * equals the given one.
     */
    private static List<String> items(ListView list, String field) {
        return list.getCommonFilterColumns().stream().filter(c -> c.getFieldName().equals(field))
                .flatMap(c -> ((CommonFilterColumn) c).getComboItems().stream()).map(ComboItem::getValue)
                .collect(Collectors.toList());
    }

    /**
     * Joins each list column's getVisible value in column order into one comma-separated string.
     */
    private static String visibility(ListView list) {
        return list.getListColumns().stream().map(IListColumn::getVisible).map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    @Test
    void areaAndOfficeDropDownsAndColumnsWithoutBusinessOrg() {
        var north = region("C", "1", AREA, ORG_TYPE);
        region("A", "1", AREA, ORG_TYPE);
        region("C", "0", AREA, ORG_TYPE);
        region("C", "1", AREA, 1L);
        var south = region("C", "1", AREA, ORG_TYPE);
        var office = region("C", "1", OFFICE, ORG_TYPE);
        var list = ListView.open("occpic_rebateprebudget", new RebatePreBudgetList(), false);
        // Regions failing status C, enable 1 or the ORG_TYPE type are left out, and the two that
        // qualify keep the order they were saved in.
        assertEquals(List.of(north, south), items(list, "rpareadep.name"));
        assertEquals(List.of(office), items(list, "rprepresentoffice.name"));
        // Without isbusinessorg, the second to fourth columns report 0 and the rest -1.
        assertEquals("-1,0,0,0,-1,-1,-1,-1", visibility(list));
    }

    @Test
    void lookupListAndBusinessOrgOnLeaveFiltersAndColumns() {
        region("C", "1", AREA, ORG_TYPE);
        save("ocdbd_sysparam", "isbusinessorg", true);
        var list = ListView.open("occpic_rebateprebudget", new RebatePreBudgetList(), true);
        assertEquals(List.of(), items(list, "rpareadep.name"));
        assertEquals("-1,-1,-1,-1,-1,-1,-1,-1", visibility(list));
    }
}
