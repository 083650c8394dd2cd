// Replacement of the vendor's base library (kd.occ.ocbase): codes of the calculation status of a rebate target.
package kd.occ.ocbase.common.enums.occpic;

/**
 * Calculation status codes as the {@code calculatestatus} combo of rebate targets
 * ({@code occpic_rebatetarget}) holds them.
 */
public enum CalculateStatus {

    /** Calculation finished: code "C". */
    JISUANJIESHU("C");

    private final String value;

    CalculateStatus(String value) {
        this.value = value;
    }

    /** The code. */
    @Override
    public String toString() {
        return value;
    }
}
