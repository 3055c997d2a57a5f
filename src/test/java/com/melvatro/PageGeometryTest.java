package com.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PageGeometryTest {

    @Test
    void namedSizesAreFoundByCssAndTaglibNames() throws Exception {
        PageSize a4 = PageSize.getInstance(" a4 ");
        assertSame(PageSize.A4, a4);
        assertEquals(595, a4.width);
        assertEquals(842, a4.height);
        assertSame(PageSize.LETTER, PageSize.getInstance("us-letter"));
        assertThrows(IllegalArgumentException.class, () -> PageSize.getInstance("a11"));
    }

    @Test
    void rotationSwapsSidesAndKeepsTheConstant() {
        PageSize landscape = PageSize.A4.rotate();
        assertEquals(842, landscape.width);
        assertEquals(595, landscape.height);
        assertEquals(595, PageSize.A4.width);
        PageMargins m = new PageMargins(1, 2, 3, 4).rotate();
        assertEquals("PageMargins[left=4.0, top=1.0, right=2.0, bottom=3.0]", m.toString());
    }

    @Test
    void unitsConvertToPoints() {
        PageSize px = new PageSize(810, 270, Dimensions.Units.PX);
        assertEquals(600, px.width, 1e-3);
        assertEquals(200, px.height, 1e-3);
        PageMargins mm = new PageMargins(10, 20, 0, 100, Dimensions.Units.MM);
        assertEquals(28.35, mm.left, 1e-3);
        assertEquals(56.7, mm.top, 1e-3);
        assertEquals(0, mm.right);
        assertEquals(283.5, mm.bottom, 1e-3);
        PageMargins pt = new PageMargins(10, 20, 30, 40, Dimensions.Units.PT);
        assertEquals(30, pt.right);
    }
}
