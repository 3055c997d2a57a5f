/*
 * Named page sizes as public static Dimension instances, width by height in points. All are
 * portrait except LEDGER, which has the numbers of TABLOID swapped. In each series, a size's
 * longer side equals the shorter side of the next larger size: A4 is 842 long and A3 is 842 wide.
 * PD4ConfigHandler finds these fields by their upper-case names when it converts a Dimension
 * setting.
 */
package org.wellarel.melvatro;

import java.awt.Dimension;

/**
 * Page formats of the facade, in points (1/72 inch). The facade compares them by reference, so
 * only these instances count as sizes already in points.
 */
public class PD4Constants {
    public static final Dimension A0 = new Dimension(2384, 3370);
    public static final Dimension A1 = new Dimension(1684, 2384);
    public static final Dimension A2 = new Dimension(1191, 1684);
    public static final Dimension A3 = new Dimension(842, 1191);
    public static final Dimension A4 = new Dimension(595, 842);
    public static final Dimension A5 = new Dimension(420, 595);
    public static final Dimension A6 = new Dimension(298, 420);
    public static final Dimension A7 = new Dimension(210, 298);
    public static final Dimension A8 = new Dimension(148, 210);
    public static final Dimension A9 = new Dimension(105, 148);
    public static final Dimension A10 = new Dimension(74, 105);

    /**
     * Same chaining as the A series: the long side of ISOB1, 2835, is the short side of ISOB0.
     */
    public static final Dimension ISOB0 = new Dimension(2835, 4008);
    public static final Dimension ISOB1 = new Dimension(2004, 2835);
    public static final Dimension ISOB2 = new Dimension(1417, 2004);
    public static final Dimension ISOB3 = new Dimension(1001, 1417);
    public static final Dimension ISOB4 = new Dimension(709, 1001);
    public static final Dimension ISOB5 = new Dimension(499, 709);

    public static final Dimension HALFLETTER = new Dimension(396, 612);
    public static final Dimension LETTER = new Dimension(612, 792);
    public static final Dimension TABLOID = new Dimension(792, 1224);
    /**
     * Landscape: the same numbers as TABLOID with width and height swapped.
     */
    public static final Dimension LEDGER = new Dimension(1224, 792);
    public static final Dimension NOTE = new Dimension(540, 720);
    public static final Dimension LEGAL = new Dimension(612, 1008);
}
