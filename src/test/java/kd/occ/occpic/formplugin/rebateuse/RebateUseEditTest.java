/*
 * Checks RebateUseEdit on the occpic_rebateuse form in two ways. The first test covers how a
 * channel and a customer fill the customer and currency fields. The second covers which
 * ocdbd_account each entry row gets from the occpic_rebateuse_btparam record of the bill type
 * current when the row was added, and that a saved bill reopened by pk keeps those accounts.
 */
package kd.occ.occpic.formplugin.rebateuse;

import static kd.occ.occpic.TestStore.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occpic.TestStore;

class RebateUseEditTest {

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    /**
     * Reads the reference key on each listed row and returns its primary key, or null where the
     * field is empty.
     */
    private static List<Object> ids(IDataModel m, String key, int... rows) {
        return Arrays.stream(rows).mapToObj(r -> (DynamicObject) m.getValue(key, r))
                .map(v -> v == null ? null : v.getPkValue()).collect(Collectors.toList());
    }

    /**
     * Saves a bill type of this form and, when an account is given, an occpic_rebateuse_btparam
     * record linking the type to it. A null account leaves the type with no such record.
     */
    private static DynamicObject billType(boolean isDefault, DynamicObject account) {
        var type = save("bos_billtype", "billformid", "occpic_rebateuse", "isdefault", isDefault);
        if (account != null) {
            save("occpic_rebateuse_btparam", "billtype", type, "account", account);
        }
        return type;
    }

    @Test
    void channelFillsCustomerAndCurrencyCustomerAloneFillsCurrency() {
        var cny = save("bd_currency");
        var usd = save("bd_currency");
        var c1 = save("ocdbd_customer", "settlementcyid", usd);
        var c2 = save("ocdbd_customer", "settlementcyid", usd);
        var m = FormView.open("occpic_rebateuse", new RebateUseEdit()).getModel();
        m.setValue("channel", save("ocdbd_channel", "customer", c1, "currency", cny).getPkValue());
        // Setting the channel by pk fills its customer c1 and its currency cny, not c1's usd.
        assertEquals(List.of(c1.getPkValue(), cny.getPkValue()), List.of(m.getValue("customer_id"), m.getValue("currency_id")));
        // with a channel the customer fills no currency
        m.setValue("customer", c2);
        assertEquals(cny.getPkValue(), m.getValue("currency_id"));
        // Clearing the channel also clears the customer and the currency it brought.
        m.setValue("channel", null);
        assertNull(m.getValue("customer"));
        assertNull(m.getValue("currency"));
        m.setValue("customer", c2.getPkValue());
        // Without a channel, the customer's settlementcyid decides the currency.
        assertEquals(usd.getPkValue(), m.getValue("currency_id"));
    }

    @Test
    void rowsOfNewBillAndAddedRowsGetAccountOfBillType() {
        var acc1 = save("ocdbd_account");
        var acc2 = save("ocdbd_account");
        billType(true, acc1);
        var type2 = billType(false, acc2);
        var bare = billType(false, null);
        // The new bill opens with the default type and already holds one row, so three
        // createNewEntryRow calls give four rows.
        var m = FormView.open("occpic_rebateuse", new RebateUseEdit()).getModel();
        m.createNewEntryRow("entryentity");
        m.setValue("billtype", type2);
        m.createNewEntryRow("entryentity");
        // bill type without parameters
        m.setValue("billtype", bare);
        m.createNewEntryRow("entryentity");
        // Each row keeps the account of the type current when it was created. Rows 0 and 1, under
        // the default type, get acc1; row 2, under type2, gets acc2; row 3, under the bare type,
        // gets none. Changing the type does not rewrite earlier rows.
        var expected = Arrays.asList(acc1.getPkValue(), acc1.getPkValue(), acc2.getPkValue(), null);
        assertEquals(expected, ids(m, "account", 0, 1, 2, 3));
        // a saved bill keeps its accounts
        SaveServiceHelper.save(new DynamicObject[]{m.getDataEntity()});
        m = FormView.open("occpic_rebateuse", m.getDataEntity().getPkValue(), new RebateUseEdit()).getModel();
        assertEquals(expected, ids(m, "account", 0, 1, 2, 3));
    }
}
