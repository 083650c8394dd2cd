package kd.occ.occpic.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Row helpers of the rebate pre-budget bill.
 */
public class RebatePreHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private RebatePreHelper() {
    }

    /**
     * Payout rate of a row: hasbudgetamount / rebateamount * 100, two decimals, 0 when the rebate
     * amount is 0.
     */
    public static void setRate(DynamicObject row) {
        if (row == null) {
            return;
        }
        BigDecimal rebateAmount = row.getBigDecimal("rebateamount");
        BigDecimal hasBudgetAmount = row.getBigDecimal("hasbudgetamount");
        // The rate stays 0.00 when the rebate amount is null or zero, at the same scale as a
        // computed rate.
        BigDecimal rate = BigDecimal.ZERO.setScale(2);
        // Example: 30 budgeted of 120 gives 3000 / 120 = 25.00. A null budgeted amount counts as
        // 0.
        if (rebateAmount != null && rebateAmount.signum() != 0) {
            if (hasBudgetAmount == null) {
                hasBudgetAmount = BigDecimal.ZERO;
            }
            // Multiplied before dividing, so the two decimals kept are those of the percentage.
            rate = hasBudgetAmount.multiply(HUNDRED).divide(rebateAmount, 2, RoundingMode.HALF_UP);
        }
        row.set("rate", rate);
    }

}
