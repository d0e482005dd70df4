/*
 * Stateless static predicates over single characters and strings.
 */
package zdd.support.utils;

/**
 * Character and string checks used by paint selection and text layout.
 */
public class StringUtils {
    /**
     * True for null and for text that is only white space, so a single space counts as empty.
     */
    public static boolean isEmpty(String str) {
        // trim strips every character up to U+0020, so tabs and line feeds alone also count as
        // empty.
        return str == null || str.trim().isEmpty();
    }

    /**
     * True for the line feed that ends a text value.
     */
    public static boolean nextLine(char c) {
        // Only '\n' matches; a '\r' is not treated as a break.
        return c == '\n';
    }

    /**
     * True only for the English letters a-z and A-Z, so CJK characters may break anywhere.
     */
    public static boolean isLetter(char c) {
        // Accented letters and digits return false.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
