/*
 * Checks that RebatePolicy2TargetConvert expands draft rebate targets into one target per member
 * and settlement period. Drafts whose beneficiary is a channel class or customer group are
 * expanded this way. Drafts that repeat a stored or already produced pair, or that have no rebate
 * class, are dropped. Fixtures go into a freshly reset TestStore. The converted targets are
 * compared as text, and the store is counted afterwards.
 */
package kd.occ.occpic.formplugin.rebate.rebatepolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.occpic.TestStore;

class RebatePolicy2TargetConvertTest {

    /**
     * Values for nrebateclass_id: the test pairs CHANNEL_CLASS with channel beneficiaries and
     * CUSTOMER_CLASS with customer groups.
     */
    private static final long CHANNEL_CLASS = 1695535217797783552L;
    private static final long CUSTOMER_CLASS = 1695535399184650240L;

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    private static Date d(String text) {
        return DateUtil.getDateFormat(text);
    }

    /**
     * Builds an unsaved target from alternating field name and value arguments; an odd count
     * throws on the missing last value.
     */
    private static DynamicObject target(Object... nameValues) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("occpic_rebatetarget");
        for (int i = 0; i < nameValues.length; i += 2) {
            target.set((String) nameValues[i], nameValues[i + 1]);
        }
        return target;
    }

    /**
     * Renders a target as name, benefit customer name (a dash when absent) and start..end, so one
     * list comparison checks every output.
     */
    private static String text(DynamicObject target) {
        DynamicObject customer = target.getDynamicObject("benifitcustomer");
        return target.getString("name") + " " + (customer == null ? "-" : customer.getString("name")) + " "
                + DateUtil.getDateFormat(target.getDate("starttime")) + ".." + DateUtil.getDateFormat(target.getDate("endtime"));
    }

    @Test
    void targetsSplitPerMemberAndPeriod() {
        DynamicObject cu1 = TestStore.save("ocdbd_customer", "name", "C1");
        DynamicObject cu2 = TestStore.save("ocdbd_customer", "name", "C2");
        DynamicObject cu3 = TestStore.save("ocdbd_customer", "name", "C3");
        // Channels A and B get class east below; channel other has no class and must not show up
        // in the result.
        DynamicObject chClass = TestStore.save("ocdbd_channel_class", "name", "east");
        DynamicObject ch1 = TestStore.save("ocdbd_channel", "name", "A", "customer", cu1);
        ch1.getDynamicObjectCollection("channelclassentity").addNew().set("channelclass", chClass);
        DynamicObject ch2 = TestStore.save("ocdbd_channel", "name", "B", "customer", cu2);
        ch2.getDynamicObjectCollection("channelclassentity").addNew().set("channelclass", chClass);
        TestStore.save("ocdbd_channel", "name", "other");
        DynamicObject group = TestStore.save("ocdbd_customgroup", "name", "g");
        // The group holds C2 and C3, so the customer-group draft expands to those two customers.
        group.getDynamicObjectCollection("commentryentity").addNew().set("customerid", cu2);
        group.getDynamicObjectCollection("commentryentity").addNew().set("customerid", cu3);
        // Class and group rows added after the first save are stored only by this second save.
        SaveServiceHelper.save(new DynamicObject[] {ch1, ch2, group});
        // P1 settles half-yearly from March, so its first half is cut to March through June; P2
        // settles quarterly, but its custom range keeps only Q2 and Q4.
        DynamicObject p1 = TestStore.save("occpic_rebatepolicy", "number", "P1", "settperiod", "H",
                "starttime", d("2024-03-01"), "endtime", d("2024-12-31"));
        DynamicObject p2 = TestStore.save("occpic_rebatepolicy", "number", "P2", "settperiod", "Q",
                "starttime", d("2024-01-01"), "endtime", d("2024-12-31"), "customdaterange", "2024-Q2,2024-Q4");
        // already generated: dropped
        TestStore.save("occpic_rebatetarget", "policy", p1, "nrebateclass_id", CHANNEL_CLASS, "benifitchl", ch2,
                "starttime", d("2024-07-01"), "endtime", d("2024-12-31"));

        DynamicObject[] result = new RebatePolicy2TargetConvert().convert("occpic_rebatetarget",
                target("policy", p1, "nrebateclass_id", CHANNEL_CLASS, "benifitchlclass", chClass),
                // same policy and beneficiary as a class member: dropped
                target("policy", p1, "nrebateclass_id", CHANNEL_CLASS, "benifitchl", ch1),
                target("policy", p2, "nrebateclass_id", CUSTOMER_CLASS, "benifitcustomerclass", group),
                // no rebate class: dropped
                target("policy", p2, "benifitcustomerclass", group));

        List<String> texts = new ArrayList<>();
        for (DynamicObject target : result) {
            texts.add(text(target));
        }
        // Names join policy number, member name and period index: channel A gets 001 and 002, B
        // gets only 001 because its second half already exists, and C2 and C3 each get 002 and
        // 004.
        assertEquals(List.of("P1A-001 C1 2024-03-01..2024-06-30", "P1A-002 C1 2024-07-01..2024-12-31",
                "P1B-001 C2 2024-03-01..2024-06-30", "P2C2-002 C2 2024-04-01..2024-06-30",
                "P2C2-004 C2 2024-10-01..2024-12-31", "P2C3-002 C3 2024-04-01..2024-06-30",
                "P2C3-004 C3 2024-10-01..2024-12-31"), texts);
        // One target stored beforehand plus the seven returned makes eight, so convert saves what
        // it returns.
        assertEquals(8, BusinessDataServiceHelper.load("occpic_rebatetarget", "id", new QFilter[0]).length);
    }
}
