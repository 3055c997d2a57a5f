/*
 * Static helpers with no shared state. inRange and parsePageLimit read the same comma-separated
 * page range syntax: one tests a single page and the other finds the last selected page. The other
 * helpers normalise URLs and text, convert HSL colors, strip quotes and read streams.
 */
package com.melvatro.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * String helpers: page range selection, URL and text normalisation, stream reading.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Tells whether a page belongs to a page range list such as "1", "3-7", "1-2, 5, 11+",
     * "odd" or "even". A null or empty list selects every page.
     * @param page the page number, one based
     * @param ranges the comma separated ranges
     */
    public static boolean inRange(int page, String ranges) {
        if (ranges == null || ranges.trim().length() == 0) {
            return true;
        }
        // Parts are checked in order, and the first one that matches returns true.
        for (String part : ranges.split(",")) {
            String r = part.trim().toLowerCase();
            if (r.length() == 0) {
                continue;
            }
            // Keywords are compared after trimming and lower-casing, so " ODD " works as well.
            if (r.equals("odd")) {
                if (page % 2 == 1) return true;
                continue;
            }
            if (r.equals("even")) {
                if (page % 2 == 0) return true;
                continue;
            }
            try {
                // An open range such as "11+" selects 11 and every later page.
                if (r.endsWith("+")) {
                    if (page >= Integer.parseInt(r.substring(0, r.length() - 1).trim())) return true;
                } else {
                    // The search starts at index 1, so a leading minus belongs to the number: "-3"
                    // is read as page -3, while "3-7" splits into from 3 and to 7.
                    int dash = r.indexOf('-', 1);
                    if (dash > 0) {
                        int from = Integer.parseInt(r.substring(0, dash).trim());
                        int to = Integer.parseInt(r.substring(dash + 1).trim());
                        // A reversed range such as "7-3" selects no page.
                        if (page >= from && page <= to) return true;
                    } else if (page == Integer.parseInt(r)) {
                        return true;
                    }
                }
            } catch (NumberFormatException e) {
                // a malformed part selects no page
            }
        }
        return false;
    }

    /**
     * @return the last page a page range list (see inRange) selects, or Integer.MAX_VALUE when it
     * is open ended, null or empty
     */
    public static int parsePageLimit(String ranges) {
        if (ranges == null || ranges.trim().length() == 0) {
            return Integer.MAX_VALUE;
        }
        int max = 0;
        for (String part : ranges.split(",")) {
            String r = part.trim().toLowerCase();
            if (r.length() == 0) {
                continue;
            }
            // An open-ended, odd or even part has no last page, so the whole list counts as
            // unbounded.
            if (r.endsWith("+") || r.equals("odd") || r.equals("even")) {
                return Integer.MAX_VALUE;
            }
            try {
                int dash = r.indexOf('-', 1);
                // Only the upper bound of each part counts: "1-2, 5" gives 5. A list made only of
                // malformed parts gives 0.
                max = Math.max(max, Integer.parseInt((dash > 0 ? r.substring(dash + 1) : r).trim()));
            } catch (NumberFormatException e) {
                // a malformed part selects no page
            }
        }
        return max;
    }

    /** Reads a stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        // The stream is closed even when a read throws. As in ReaderSource, a read that returns 0
        // ends the loop.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Brings a URL to one spelling for prefix comparison: '/' as separator, "file:///" and
     * "file://localhost/" as "file:/", and no "/./" segments.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String u = url.replace('\\', '/');
        // The scheme is matched ignoring case, but the rebuilt URL always starts with a lower-case
        // "file:".
        if (u.regionMatches(true, 0, "file:", 0, 5)) {
            String rest = u.substring(5);
            if (rest.regionMatches(true, 0, "//localhost/", 0, 12)) {
                rest = rest.substring(11);
            }
            int i = 0;
            while (i < rest.length() && rest.charAt(i) == '/') {
                i++;
            }
            u = "file:" + (i > 0 ? "/" : "") + rest.substring(i);
        }
        int p;
        while ((p = u.indexOf("/./")) >= 0) {
            // Removes the two characters "/." and keeps the following slash, so "a/./b" gives
            // "a/b". The loop also reduces repeats: "a/././b" gives "a/b".
            u = u.substring(0, p) + u.substring(p + 2);
        }
        return u;
    }

    /**
     * Converts HSL to RGB.
     * @param h hue, 0..1 for 0..360 degrees
     * @param s saturation 0..1
     * @param l lightness 0..1
     * @return red, green and blue, 0..255 each
     */
    public static int[] hslToRgb(float h, float s, float l) {
        // q and p are the upper and lower bounds of the channel values, and the three channels
        // sample the hue shifted by a third of a turn. Example: h 0, s 1 and l 0.5 give q 1 and p
        // 0, so red is 255, green 0 and blue 0.
        float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
        float p = 2 * l - q;
        return new int[]{
                Math.round(hueToRgb(p, q, h + 1f / 3) * 255),
                Math.round(hueToRgb(p, q, h) * 255),
                Math.round(hueToRgb(p, q, h - 1f / 3) * 255)};
    }

    private static float hueToRgb(float p, float q, float t) {
        // Wraps t into 0..1 once, which is enough for offsets of a third either way on a hue in
        // 0..1.
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1f / 6) return p + (q - p) * 6 * t;
        if (t < 1f / 2) return q;
        if (t < 2f / 3) return p + (q - p) * (2f / 3 - t) * 6;
        return p;
    }

    /** Removes one pair of matching enclosing quotes (single or double). */
    public static String unquote(String s) {
        if (s != null && s.length() >= 2) {
            char c = s.charAt(0);
            if ((c == '"' || c == '\'') && s.charAt(s.length() - 1) == c) {
                return s.substring(1, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * Turns element text into one line of HTML-safe text: white space runs become one space,
     * the ends are trimmed, and &amp; &lt; &gt; &quot; are escaped.
     */
    public static String toPlainText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        boolean space = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A no-break space counts as white space too. Setting space only when text has already
            // been written drops leading white space. Because a pending space is written only
            // before the next character, trailing white space is dropped as well.
            if (Character.isWhitespace(c) || c == '\u00a0') {
                space = sb.length() > 0;
                continue;
            }
            if (space) {
                sb.append(' ');
                space = false;
            }
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Single quotes are left as they are.
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
