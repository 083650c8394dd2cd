// Replacement of the vendor's base library (kd.occ.ocbase): null-safe text checks.
package kd.occ.ocbase.common.util;

/**
 * Null-safe checks on texts.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True when the text holds something other than blanks. */
    public static boolean isNotNull(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /** True for null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** True for a text of at least one character. */
    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
