/*
 * Checks that RbStatementList fills the area and office drop-downs, the fifth and sixth common
 * filters, from region orgs of the matching level. Only orgs with status "C" and enable "1" are
 * used. In lookup mode both drop-downs stay empty. The business-org parameter decides whether two
 * list columns are visible.
 */
package kd.occ.occpic.formplugin.rebate.rebatestatement;

import static kd.occ.occpic.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListView;
import kd.occ.occpic.TestStore;

class RbStatementListTest {

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    static List<Object> shown(boolean lookUp) {
        ListView view = ListView.open("occpic_rbstatement", new RbStatementList(), lookUp);
        List<Object> shown = new ArrayList<>();
        // Indexes 4 and 5 are the area and office filters, which are read as combo captions.
        for (int f = 4; f < 6; f++) {
            shown.add(((CommonFilterColumn) view.getCommonFilterColumns().get(f)).getComboItems().stream()
                    .map(i -> i.getCaption().toString()).toList());
        }
        // Each list column's getVisible value is appended after the two caption lists, so
        // positions 8 and 9 in the result are columns 6 and 7.
        view.getListColumns().forEach(c -> shown.add(((ListColumn) c).getVisible()));
        return shown;
    }

    @Test
    void areaAndOfficeDropDownsAndColumnsWithoutBusinessOrg() {
        // The org levels and the org type are saved under the fixed ids the plugin is expected to
        // filter on.
        Object area = save("ocdbd_orglevel", "id", 1028344295926689792L);
        Object office = save("ocdbd_orglevel", "id", 1028344796441274368L);
        // Draft has status "A" and Off is disabled, so only North and South reach the area
        // drop-down, and Harbour is the only office.
        Object[][] orgs = {{"North", area, "C", "1"}, {"South", area, "C", "1"}, {"Draft", area, "A", "1"},
            {"Off", area, "C", "0"}, {"Harbour", office, "C", "1"}};
        for (Object[] o : orgs) {
            save("ocdbd_regionorg", "name", o[0], "orglevel", o[1], "status", o[2], "enable", o[3],
                    "orgtype_id", 1031250616636331008L);
        }
        // Without business org two columns read 0 and the rest read -1.
        assertEquals(List.of(List.of("North", "South"), List.of("Harbour"), -1, -1, -1, -1, -1, -1, 0, 0, -1, -1), shown(false));
        assertEquals(List.of(List.of(), List.of()), shown(true).subList(0, 2));
        save("ocdbd_sysparam", "isbusinessorg", true);
        // With isbusinessorg on, those two columns read -1 like the others.
        assertEquals(List.of(-1, -1), shown(false).subList(8, 10));
    }
}
