/*
 * Checks the two dealer statement lists. RbStatementDpList shows statements whose sale channel is
 * the user's login channel, and RbStatementDpmList shows those whose channel is. Both offer the
 * same three common filter columns.
 */
package kd.occ.occpic.formplugin.rebate.rebatestatement;

import static kd.occ.occpic.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.list.ListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.occ.occpic.TestStore;

class RbStatementDpListTest {

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    /**
     * Returns the common filter field names and the pks of the rows the plugin lets through.
     */
    static List<Object> shown(AbstractListPlugin plugin) {
        ListView view = ListView.open("occpic_rbstatement", plugin, false);
        return List.of(view.getCommonFilterColumns().stream().map(FilterColumn::getFieldName).toList(),
                view.getRows().stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void dealerListsShowOnlyLoginChannelsStatements() {
        DynamicObject mine = save("ocdbd_channel"), other = save("ocdbd_channel");
        save("ocdbd_b2bloginchannel", "user", TestStore.signIn(), "channel", mine);
        // Only the sale channel is the user's, so only the first list shows it.
        Object sold = save("occpic_rbstatement", "salechannel", mine, "channel", other).getPkValue();
        // Only the channel is the user's, so only the second list shows it.
        Object got = save("occpic_rbstatement", "salechannel", other, "channel", mine).getPkValue();
        // Both fields are the user's channel, so this statement appears in both lists.
        Object both = save("occpic_rbstatement", "salechannel", mine, "channel", mine).getPkValue();
        List<String> filters = List.of("areadept.name", "office.name", "billno");
        assertEquals(List.of(filters, List.of(sold, both)), shown(new RbStatementDpList()));
        assertEquals(List.of(filters, List.of(got, both)), shown(new RbStatementDpmList()));
    }
}
