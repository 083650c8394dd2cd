/*
 * Checks that importing rebate statements turns the area and office number references into region
 * orgs of level "01" and "02" respectively. A number shared by both levels shows that the level,
 * not the number, picks the record. The store is reset before each test, so saved orgs never leak
 * between tests.
 */
package kd.occ.occpic.formplugin.rebate.rebatestatement;

import static kd.occ.occpic.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.occ.occpic.TestStore;

class RbSatementImportPluginTest {

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    @Test
    void areaAndOfficeNumbersResolvedToLevelOneAndTwoOrgs() {
        // The office and area orgs share number R1 and differ only in level, 02 against 01, so a
        // lookup that ignores the level could return the wrong one.
        Object office = save("ocdbd_regionorg", "number", "R1", "orglevel", save("ocdbd_orglevel", "number", "02")).getPkValue();
        Object area = save("ocdbd_regionorg", "number", "R1", "orglevel", save("ocdbd_orglevel", "number", "01")).getPkValue();
        // This org's level 03 matches neither the area nor the office level, and its number X is
        // unique.
        Object other = save("ocdbd_regionorg", "number", "X", "orglevel", save("ocdbd_orglevel", "number", "03")).getPkValue();
        // Each JSON row is one statement, with area and office given as number references the
        // import has to resolve to ids.
        new RbSatementImportPlugin().importData("occpic_rbstatement", List.of(
                JSON.parseObject("{billno:'S1',areadept:{number:'R1'},office:{number:'R1'}}"),
                JSON.parseObject("{billno:'S2',areadept:{number:'X'},office:{number:'X'}}")), new ImportLogger());
        // X: no level 01/02 org, the number stays
        assertEquals(List.of("S1", area, office, "S2", other, other), MemoryStore.select("occpic_rbstatement", new QFilter[0])
                .stream().flatMap(s -> List.of(s.get("billno"), s.get("areadept_id"), s.get("office_id")).stream()).toList());
    }
}
