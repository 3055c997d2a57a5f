package com.melvatro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    private static String selected(String ranges, int upTo) {
        StringBuilder sb = new StringBuilder();
        for (int p = 1; p <= upTo; p++) {
            if (StringUtil.inRange(p, ranges)) sb.append(p).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void pageRangesSelectPages() {
        assertEquals("1 2 5 11 12", selected("1-2, 5, 11+", 12));
        assertEquals("2 4 6", selected("even", 6));
        assertEquals("1 3 5", selected(" odd ", 6));
        assertEquals("1 2 3", selected(null, 3));
        assertEquals("4", selected("x, 4", 6));
    }

    @Test
    void pageLimitIsTheLastSelectedPage() {
        assertEquals(7, StringUtil.parsePageLimit("1-2, 7, 3-5"));
        assertEquals(Integer.MAX_VALUE, StringUtil.parsePageLimit("1, 3+"));
        assertEquals(Integer.MAX_VALUE, StringUtil.parsePageLimit(null));
    }

    @Test
    void formatsPdfNumbers() {
        assertEquals("0.5", EnvironmentUtil.formatNumber(0.5f));
        assertEquals("-12", EnvironmentUtil.formatNumber(-12.000001));
        assertEquals("0", EnvironmentUtil.formatNumber(-0.000001));
        assertEquals("0.70711", EnvironmentUtil.formatNumber(Math.sqrt(0.5)));
        assertEquals("!\"#", EnvironmentUtil.expandCharRange("!-#"));
    }

    @Test
    void urlsCompareInOneSpelling() {
        assertEquals("file:/tmp/a/b.html", StringUtil.normalizeUrl("file:///tmp/./a/b.html"));
        assertEquals("file:/c:/x", StringUtil.normalizeUrl("file://localhost/c:\\x"));
        assertEquals("http://h/p", StringUtil.normalizeUrl("http://h/./p"));
    }
}
