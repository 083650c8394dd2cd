// Replacement of the vendor's base library (kd.occ.ocbase): the enable flag code of base data records.
package kd.occ.ocbase.common.enums;

/**
 * Enable state of a base data record as its {@code enable} field holds it.
 */
public enum Enable {

    /** Enabled: code "1". */
    ENABLE("1");

    private final String value;

    Enable(String value) {
        this.value = value;
    }

    /** The code, so the constant can be used directly as a filter or parameter value. */
    @Override
    public String toString() {
        return value;
    }
}
