/*
 * Checks RebatePre2RbStatementConvert on statements built from rebate pre-budget bills. It sums
 * the row quantities and amounts into the header totals and copies the source bill's sale
 * attributes into salesattrs, finding the source through each row's sourceorderid. The results are
 * read back from the store, so they count only once convert has saved the statements. A source
 * that was never stored leaves the totals computed and the attributes empty.
 */
package kd.occ.occpic.formplugin.rebate.rebatestatement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occpic.TestStore;

class RebatePre2RbStatementConvertTest {

    private static final String STATEMENT = "occpic_rbstatement";

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    private static DynamicObject preBudget(DynamicObject... saleAttrs) {
        // The pre-budget bill is saved so that convert can load it by the pk the rows point to.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("occpic_rebateprebudget");
        for (DynamicObject attr : saleAttrs) {
            bill.getDynamicObjectCollection("rpgoodsalepropertys").addNew().set("fbasedataid", attr);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** A converted statement with one row per "statementqty:rebateamount", all from the source bill. */
    private static DynamicObject statement(DynamicObject source, String... rows) {
        // The statement is only built here, not saved.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(STATEMENT);
        for (String r : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            // Quantities and amounts are set as strings and later read back as BigDecimal.
            row.set("statementqty", r.split(":")[0]);
            row.set("rebateamount", r.split(":")[1]);
            row.set("sourceorderid", source.getPkValue());
        }
        return bill;
    }

    private static List<Object> saleAttrs(DynamicObject statement) {
        // The statement is reloaded so the check sees what was stored, and each attribute is named
        // through "fbasedataid.name".
        return BusinessDataServiceHelper.loadSingle(statement.getPkValue(), STATEMENT)
                .getDynamicObjectCollection("salesattrs").stream()
                .map(r -> r.get("fbasedataid.name")).collect(Collectors.toList());
    }

    @Test
    void statementsGetTotalsAndSourceSaleAttributes() {
        DynamicObject red = TestStore.save("ocdbd_item_saleattr", "name", "red");
        DynamicObject big = TestStore.save("ocdbd_item_saleattr", "name", "big");
        // Expected totals are 2 + 3 = 5 and 10.5 + 4.5 = 15.
        DynamicObject first = statement(preBudget(red, big), "2:10.5", "3:4.5");
        DynamicObject second = statement(preBudget(), "1:7");
        // Both statements go through a single convert call.
        new RebatePre2RbStatementConvert().convert(STATEMENT, first, second);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(first.getPkValue(), STATEMENT);
        // stripTrailingZeros keeps the check independent of the scale the total is stored with.
        assertEquals("5", saved.getBigDecimal("totalstateqty").stripTrailingZeros().toPlainString());
        assertEquals("15", saved.getBigDecimal("totalrebamount").stripTrailingZeros().toPlainString());
        assertEquals(List.of("red", "big"), saleAttrs(first));
        // a source bill without sale attributes leaves the field empty
        assertEquals(List.of(), saleAttrs(second));
    }

    @Test
    void sourceGoneKeepsTotalsOnly() {
        // Id 99 is set on a bill that is never saved, so convert finds no source for the row.
        DynamicObject gone = BusinessDataServiceHelper.newDynamicObject("occpic_rebateprebudget");
        gone.set("id", 99L);
        DynamicObject statement = statement(gone, "4:8");
        new RebatePre2RbStatementConvert().convert(STATEMENT, statement);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(statement.getPkValue(), STATEMENT);
        assertEquals(0, saved.getBigDecimal("totalrebamount").compareTo(BigDecimal.valueOf(8)));
        assertEquals(List.of(), saleAttrs(statement));
    }
}
