/*
 * Converts page lengths given in px, pt or mm to points for the unit constructors of PageSize and
 * PageMargins.
 */
package com.melvatro;

/**
 * Units of the page geometry. Points are the internal unit of page sizes and margins.
 */
public final class Dimensions {

    private Dimensions() {
    }

    public enum Units {
        /** layout pixels: 1.35 px per point, as the renderers scale */
        PX,
        PT,
        MM;

        /** Converts a value in this unit to points. */
        public float toPoints(float value) {
            switch (this) {
                case PX:
                    // e.g. 135 px gives 100 pt.
                    return value / 1.35f;
                case MM:
                    // e.g. 10 mm gives 28.35 pt.
                    return value * 2.835f;
                default:
                    return value;
            }
        }
    }
}
