// Replacement of the vendor's base library (kd.occ.ocbase): codes of the calculation scope type of a KPI.
package kd.occ.ocbase.common.enums.occpic;

/**
 * Calculation scope codes as the {@code calscopetype} combo of KPIs and policies holds them.
 */
public enum CalScopeType {

    /** The whole range of items: code "A". */
    ALL("A"),
    /** By condition groups: code "B". */
    GROUP("B");

    private final String value;

    CalScopeType(String value) {
        this.value = value;
    }

    /**
     * The constant whose code is {@code value} (surrounding blanks ignored), or null for a null or
     * unknown code.
     */
    public static CalScopeType parse(String value) {
        if (value == null) {
            return null;
        }
        String code = value.trim();
        for (CalScopeType type : values()) {
            if (type.value.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /** The code. */
    @Override
    public String toString() {
        return value;
    }
}
