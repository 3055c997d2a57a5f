package com.melvatro.html.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class Color2Test {
    @Test
    void namesAndHexValues() {
        assertEquals(0xff8c00, Color2.getColor("DarkOrange").getRGB() & 0xffffff);
        assertEquals(0x336699, Color2.getColor("#369").getRGB() & 0xffffff);
        assertEquals(0x102030, Color2.getColor(" #102030 ").getRGB() & 0xffffff);
        assertEquals(0, Color2.getColor("transparent").getAlpha());
        assertEquals(255, Color2.getColor(0xece9d8).getAlpha());
        assertNull(Color2.getColor("#12"));
        assertNull(Color2.getColor("nocolor"));
    }
}
