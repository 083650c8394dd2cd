// Replacement of the vendor's base library (kd.occ.ocbase): codes of the target calculation type of a KPI.
package kd.occ.ocbase.common.enums;

/**
 * Target calculation type codes as the {@code targetcaltype} combo of KPIs, policies and targets
 * holds them.
 */
public enum TargetCalTypeEnum {

    /** Calculated on amounts: code "A". */
    AMOUNT("A"),
    /** Calculated on quantities: code "B". */
    QTY("B");

    private final String value;

    TargetCalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
