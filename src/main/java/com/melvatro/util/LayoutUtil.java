/*
 * Holds no state itself; Layout is a small mutable carrier whose only flag, set at construction,
 * says whether renderers must add the watermark.
 */
package com.melvatro.util;

/**
 * Document-wide layout settings.
 */
public final class LayoutUtil {

    private LayoutUtil() {
    }

    /**
     * The layout flags a parse context carries to the renderers.
     */
    public static class Layout {
        /** true while the licence obliges the output to carry the demo or evaluation watermark */
        public boolean watermarkRequired;

        public Layout(boolean watermarkRequired) {
            this.watermarkRequired = watermarkRequired;
        }
    }
}
