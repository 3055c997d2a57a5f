/*
 * Static helpers with no shared state: two runtime probes and three string helpers.
 */
package com.melvatro.util;

/**
 * Runtime environment checks and the plain text helpers used across the library.
 */
public final class EnvironmentUtil {

    private EnvironmentUtil() {
    }

    /** @return true on a Java 1.3 runtime */
    public static boolean isJava13() {
        // A missing property defaults to an empty string, so the check is false rather than
        // failing.
        return System.getProperty("java.specification.version", "").equals("1.3");
    }

    /**
     * @return true when a security manager forbids changing network settings (e.g. socket
     * timeouts), as in a sandboxed container
     */
    @SuppressWarnings("removal")
    public static boolean isRestrictedEnvironment() {
        try {
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                // Without a security manager the method returns false; any denied check throws
                // SecurityException and yields true.
                sm.checkPermission(new java.net.NetPermission("setDefaultAuthenticator"));
                sm.checkPropertiesAccess();
            }
            return false;
        } catch (SecurityException e) {
            return true;
        }
    }

    /** Replaces every occurrence of what in s with with; no regular expressions. */
    public static String replace(String s, String what, String with) {
        if (s == null || what == null || what.length() == 0) {
            return s;
        }
        int p = s.indexOf(what);
        if (p < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        int from = 0;
        while (p >= 0) {
            sb.append(s, from, p).append(with);
            // Searching resumes after the matched text, so the inserted text is never rescanned:
            // replace("aa", "a", "aa") gives "aaaa".
            from = p + what.length();
            p = s.indexOf(what, from);
        }
        return sb.append(s, from, s.length()).toString();
    }

    /**
     * Formats a number for PDF content: at most 5 decimals, no exponent, no trailing zeros
     * (e.g. 0.5, 12, -0.70711).
     */
    public static String formatNumber(double v) {
        // Rounding to a whole count of 1/100000 fixes the decimals: -0.707106 becomes -70711,
        // written as "-0." plus "70711". A magnitude under 0.000005 rounds to 0 and gives "0",
        // never "-0".
        long scaled = Math.round(v * 100000.0);
        if (scaled == 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        if (scaled < 0) {
            sb.append('-');
            scaled = -scaled;
        }
        sb.append(scaled / 100000);
        long frac = scaled % 100000;
        if (frac != 0) {
            // Adding 100000 and dropping the leading 1 pads to five digits and keeps leading
            // zeros: frac 5 gives "00005". Trailing zeros are then cut, so 12.5 ends as "12.5".
            String f = Long.toString(100000 + frac).substring(1);
            int end = f.length();
            while (f.charAt(end - 1) == '0') {
                end--;
            }
            sb.append('.').append(f, 0, end);
        }
        return sb.toString();
    }

    /**
     * Expands a character range spec such as "!-~" or "a-zA-Z_" into all characters it covers.
     */
    public static String expandCharRange(String spec) {
        StringBuilder sb = new StringBuilder();
        int n = spec.length();
        for (int i = 0; i < n; i++) {
            char c = spec.charAt(i);
            // A '-' forms a range only with a character on both sides: "a-c_" expands to "abc_", a
            // trailing "-" stays literal, and a reversed range such as "z-a" adds nothing.
            if (i + 2 < n && spec.charAt(i + 1) == '-') {
                char last = spec.charAt(i + 2);
                for (char x = c; x <= last; x++) {
                    sb.append(x);
                    // Stops at the last char value, where x++ would wrap to 0 and loop forever.
                    if (x == Character.MAX_VALUE) {
                        break;
                    }
                }
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
