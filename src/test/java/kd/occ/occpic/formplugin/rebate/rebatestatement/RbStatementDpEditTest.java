/*
 * Checks what a newly opened dealer-side statement gets from the signed-in user's B2B login
 * channel: rebate type "B", that channel as sale channel, the channel's sale org as org, and an
 * item lookup on the first row limited to the channel's items. A second sign-in without a login
 * channel shows that the rebate type is still set while the channel, org and items stay empty.
 */
package kd.occ.occpic.formplugin.rebate.rebatestatement;

import static kd.occ.occpic.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.occ.occpic.TestStore;

class RbStatementDpEditTest {

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    /**
     * Opens a new form with one entry row and returns the rebate type, the channel and org ids,
     * and the pks offered by row 0's item lookup.
     */
    static List<Object> opened() {
        FormView v = FormView.open("occpic_rbstatement", new RbStatementDpEdit());
        v.getModel().createNewEntryRow("entryentity");
        // An empty reference reads as 0L through toLong, which is what the second assertion relies
        // on.
        return List.of(v.getModel().getValue("rebatetype"), DynamicObject.toLong(v.getModel().getValue("salechannel")),
                DynamicObject.toLong(v.getModel().getValue("org")),
                v.lookup("iteminfo", 0).stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void dealerStatementGetsTypeLoginChannelOrgAndItemFilter() {
        DynamicObject org = save("bos_org"), ch = save("ocdbd_channel", "saleorg", org), item = save("ocdbd_iteminfo");
        // This item has no channel-item link, so it must not appear in the lookup.
        save("ocdbd_iteminfo");
        save("ocdbd_channelitem", "channel", ch, "item", item);
        save("ocdbd_b2bloginchannel", "user", TestStore.signIn(), "channel", ch);
        assertEquals(List.of("B", ch.getPkValue(), org.getPkValue(), List.of(item.getPkValue())), opened());
        TestStore.signIn(); // no login channel: no channel, org or items
        assertEquals(List.of("B", 0L, 0L, List.of()), opened());
    }
}
