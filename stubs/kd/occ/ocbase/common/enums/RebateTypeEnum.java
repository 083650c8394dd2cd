// Replacement of the vendor's base library (kd.occ.ocbase): codes of the rebate type combo of policies and KPIs.
package kd.occ.ocbase.common.enums;

/**
 * Rebate type codes as the {@code rebatetype} combo of the policy, policy template, target and KPI
 * holds them. Percentage is "A": the policy template forces "A" for achievement and MBO ladders,
 * which are percentage rebates, and sets {@code percentage} for normal ladders on amounts.
 * Fixed amount is "C"; "B" stays free for the per-quantity amount kind that achievement ladders on
 * quantities may choose (no caller names it, so it has no constant here).
 */
public enum RebateTypeEnum {

    /** Percentage of the base: code "A". */
    percentage("A"),
    /** Fixed amount: code "C". */
    fixedamount("C");

    private final String value;

    RebateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
