package com.melvatro.util;

/**
 * Character classes used when breaking text.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /** @return true for letters, digits, combining marks and the connector '_' */
    public static boolean isWordChar(char c) {
        if (Character.isLetterOrDigit(c) || c == '_') {
            return true;
        }
        int t = Character.getType(c);
        return t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK
                || t == Character.ENCLOSING_MARK;
    }
}
