package com.melvatro.html.doc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.melvatro.html.doc.util.Length.Kind;
import com.melvatro.html.doc.util.Length.Unit;

class LengthTest {
    private static float px(Length l) {
        return l.toFloat(200, 10, 20, Length.PIXELS_PER_POINT); // reference 200, font size 10, root font size 20, 1.35 px/pt
    }

    @Test
    void resolvesEachUnitAgainstItsReference() {
        assertEquals(12f, px(Length.of(12)), 1e-4);
        assertEquals(12f * 1.35f, px(Length.ofUnit(Kind.Fixed, 12, Unit.PT)), 1e-4);
        assertEquals(px(Length.ofUnit(Kind.Fixed, 1, Unit.PA)), px(Length.ofUnit(Kind.Fixed, 12, Unit.PT)), 1e-4);
        assertEquals(72f * 1.35f, px(Length.ofUnit(Kind.Fixed, 1, Unit.IN)), 1e-3);
        assertEquals(px(Length.ofUnit(Kind.Fixed, 10, Unit.MM)), px(Length.ofUnit(Kind.Fixed, 1, Unit.CM)), 1e-3);
        assertEquals(15f, px(Length.of(Kind.Relative, 1.5)), 1e-4);       // 1.5em
        assertEquals(5f, px(Length.of(Kind.Relative, 1.0 / 2)), 1e-4);    // 1ex, held as half an em
        assertEquals(40f, px(Length.of(Kind.RootRelative, 2)), 1e-4);     // 2rem
        assertEquals(50f, px(Length.of(Kind.Percent, 0.25)), 1e-4);        // 25%
        assertEquals(0f, px(Length.of(Kind.Fraction, 1)), 1e-4);
        // without an element, em lengths take the default font size
        assertEquals(24f, Length.of(Kind.Relative, 1.5).toFloat(0, null), 1e-4);
        assertEquals(8, Length.of(Kind.Percent, 0.075).toPixels(100, null));
    }

    @Test
    void calcEvaluatesWithPrecedenceAndParentheses() {
        Length percentMinusEm = new CalcLength(new Length[] {Length.of(Kind.Percent, 0.5), new CalcLength.Operator("-"),
                Length.of(Kind.Relative, 2)});
        assertEquals(80f, px(percentMinusEm), 1e-4);
        assertTrue(percentMinusEm.isComputed());
        Length grouped = new CalcLength(new Length[] {new CalcLength.Operator("("), Length.of(10), new CalcLength.Operator("+"),
                Length.of(2), new CalcLength.Operator(")"), new CalcLength.Operator("*"), Length.of(3),
                new CalcLength.Operator("-"), Length.of(6), new CalcLength.Operator("/"), Length.of(2)});
        assertEquals(33f, px(grouped), 1e-4);
        assertEquals(0f, px(new CalcLength(new Length[] {Length.of(5), new CalcLength.Operator("/"), Length.of(0)})), 0);
        assertEquals("calc(50% - 2em)", percentMinusEm.toString());
    }
}
