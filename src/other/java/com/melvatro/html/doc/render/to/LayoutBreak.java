/*
 * Carries the outcome of one layout step: keep flags, a kind code, the position layout continues
 * from, a required width and a new-row flag. Each constructor sets a few of these and leaves the
 * rest at Java defaults. Constructors given a RenderTags also write the computed continueFrom into
 * that object's lastBreak.
 */
package com.melvatro.html.doc.render.to;

public class LayoutBreak {
    public static final LayoutBreak DEFAULT = new LayoutBreak();
    public static final LayoutBreak KEEP_TOGETHER = new LayoutBreak(true, false);
    public static final LayoutBreak BREAK_BEFORE = new LayoutBreak(false, true);
    public boolean keepTogether;
    public boolean keepWithNext;
    public int kind;
    public int continueFrom;
    public float requiredWidth;
    public boolean needNewRow;

    public LayoutBreak() {
    }

    public LayoutBreak(boolean var1, boolean var2) {
        this.keepTogether = var1;
        this.keepWithNext = var2;
    }

    public LayoutBreak(RenderTags var1) {
        this.kind = 1;
        // Each term is truncated on its own, so spacing 10.7 and width 20.6 give 10 + 20 = 30.
        this.continueFrom = (int)var1.spacing + (int)var1.getWidth();
        var1.lastBreak = this.continueFrom;
    }

    public LayoutBreak(int var1, RenderTags var2) {
        this(var1, var2, 0);
    }

    public LayoutBreak(int var1, RenderTags var2, int var3) {
        this.kind = var1;
        // The break continues var3 past the current position, as in LayoutBreak(RenderTags), and
        // var2.lastBreak takes that position.
        this.continueFrom = (int)var2.spacing + (int)var2.getWidth() + var3;
        var2.lastBreak = this.continueFrom;
    }

    public LayoutBreak(int var1) {
        this.continueFrom = var1;
    }

    public LayoutBreak(int var1, boolean var2) {
        this(var1);
        this.needNewRow = var2;
    }

    public LayoutBreak(float var1) {
        this.requiredWidth = var1;
    }

    @Override
    public String toString() {
        // Only the shared DEFAULT instance, compared by identity, prints OK; a new no-argument
        // instance prints its fields.
        return this == DEFAULT ? "OK" : "continueFrom: " + this.continueFrom + ", requiredWidth: " + this.requiredWidth + ", needNewRow: " + this.needNewRow;
    }
}
