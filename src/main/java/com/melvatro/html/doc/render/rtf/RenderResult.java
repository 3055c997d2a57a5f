/*
 * Carries the result of a layout, paint or pagination step back to its caller. The constructors
 * fill only the fields of their own case and leave the rest at zero or false.
 */
package com.melvatro.html.doc.render.rtf;

/**
 * Outcome of a layout, paint or pagination step. {@link #DONE} is the one normal result; any other
 * result is a new instance telling the caller to stop: a break at a position (kind 1) or a width
 * the box needs (requiredWidth) for another layout pass.
 */
public class RenderResult {
    public static final RenderResult DONE = new RenderResult();

    public int kind;
    public int continueFrom;
    public int requiredWidth;
    public boolean needNewRow;

    public RenderResult() {
    }

    /** A break where the state's baseline stands now. */
    public RenderResult(LayoutState state) {
        this(1, state, 0);
    }

    public RenderResult(int kind, LayoutState state) {
        this(kind, state, 0);
    }

    public RenderResult(int kind, LayoutState state, int offset) {
        this.kind = kind;
        // A baseline y of 412.7 with offset 5 gives (int) 412.7 + 5 = 417.
        this.continueFrom = (int) state.getBaselinePoint().getY() + offset;
    }

    public RenderResult(int continueFrom, boolean needNewRow) {
        this.continueFrom = continueFrom;
        this.needNewRow = needNewRow;
    }

    /** The width the box needs; the driver lays out again with it. */
    public RenderResult(float requiredWidth) {
        // Rounded up so the box is never made narrower: 120.2 becomes 121.
        this.requiredWidth = (int) Math.ceil(requiredWidth);
    }

    @Override
    public String toString() {
        // DONE is recognised by identity, so another instance with zero fields still prints its
        // fields.
        return this == DONE ? "DONE" : "continueFrom: " + continueFrom + ", requiredWidth: " + requiredWidth + ", needNewRow: " + needNewRow;
    }
}
