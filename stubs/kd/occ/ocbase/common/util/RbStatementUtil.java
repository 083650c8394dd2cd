// Replacement of the vendor's base library (kd.occ.ocbase): sums over rebate statement entries.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Totals of rebate statement entries.
 */
public final class RbStatementUtil {

    private RbStatementUtil() {
    }

    /** The sum of column {@code key} over the rows (empty values count 0); 0 for no rows. */
    public static BigDecimal sumByKey(DynamicObjectCollection rows, String key) {
        BigDecimal sum = BigDecimal.ZERO;
        if (rows == null) {
            return sum;
        }
        for (DynamicObject row : rows) {
            if (row == null) {
                continue;
            }
            BigDecimal value = row.getBigDecimal(key);
            if (value != null) {
                sum = sum.add(value);
            }
        }
        return sum;
    }
}
