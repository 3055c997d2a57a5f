/*
 * Lays out and paints HTML form controls: text, password and textarea fields, reset, submit and
 * plain buttons, radio buttons, checkboxes and hidden inputs. layout sizes the box from the size
 * attribute, the font metrics, the CSS width or the button label, and baselineOf places that box
 * on the line. paint takes one of three paths: in text mode it draws a bracketed text picture of
 * the control; a hidden input only registers a zero-size form field; every other control is drawn
 * as graphics and registered as a form field at the baseline point. The baseline field, set
 * through setBaseline, is the control's horizontal offset in its line and is used by getX,
 * dumpNode and paint.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.FormElement;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.PageLayout;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Rectangle2;
import com.melvatro.html.parser.HtmlParser;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public final class InputRenderer extends RenderBox implements RenderNode {

    /**
     * Stroke color for the radio circle and the checkbox square.
     */
    private static final Color2 outlineColor = new Color2(0x69, 0x69, 0x69);
    /**
     * Fill and stroke color for the radio dot and the checkbox tick.
     */
    private static final Color2 checkColor = new Color2(0x00, 0x00, 0x00);

    /**
     * Horizontal offset of the control within its line: returned by getX, added to origin in
     * dumpNode, and used as the x position both in text mode and in paint's second pushed
     * position.
     */
    private float baseline;

    public InputRenderer(ElementNode node) {
        super(node);
    }

    @Override
    public int getPreferredWidth(float containerWidth) {
        // Content width from computeWidth plus the horizontal margins.
        return computeWidth(containerWidth) + getMarginWidth(containerWidth);
    }

    @Override
    public int computeWidth(float containerWidth) {
        // The CSS width wins when it is set and not auto; otherwise a set, non-auto CSS height is
        // used as the width, so width auto and height 16px give 16.
        int increment = 0;
        Length wid = getCssWidth();
        if (!wid.isNull() && !wid.isAuto()) {
            increment = wid.toPixels(containerWidth, element);
        }
        Length height = getCssHeight();
        if (increment == 0 && !height.isNull() && !height.isAuto()) {
            increment = height.toPixels(containerWidth, element);
        }
        // When shrink-wrapped, a non-null CSS width sets a lower bound on the result.
        if (isShrinkWrapped()) {
            Length minWidth = getCssWidth();
            if (!minWidth.isNull()) {
                increment = Math.max(increment, minWidth.toPixels(containerWidth, element));
            }
        }
        return increment;
    }

    @Override
    public float getX() {
        return baseline;
    }

    @Override
    public int baselineOf(LayoutState rc) {
        FormElement estyle = (FormElement) element;
        // Text-like controls center the font vertically: offset = (contentHeight - round(fontSize)
        // - 1) / 2 + ascent, so contentHeight 20, font size 13 and ascent 12 give 3 + 12 = 15.
        if (estyle.getDisplay() != CssDisplay.RADIO && estyle.getDisplay() != CssDisplay.CHECKBOX) {
            int textHeight = (int) estyle.getFontMetrics().getAscent(element.getFontSize());
            int baselineOffset = (((int) contentHeight - (int) (estyle.getFontSize() + 0.5f) - 1) / 2) + textHeight;
            return getMinTop(boxWidth) + baselineOffset;
        }
        // Radio buttons and checkboxes sit with the bottom of their content on the baseline.
        return getMinTop(boxWidth) + (int) contentHeight;
    }

    public float getBoxWidth() {
        return boxWidth;
    }

    /** The width the control takes in its line: margins, borders and paddings included. */
    @Override
    public float getWeight() {
        return extent;
    }

    public int getHeight() {
        return height;
    }

    public BlockRender getParentRenderer(BlockRender renderer) {
        return null;
    }

    public int getRowSpan() {
        return 0;
    }

    @Override
    public StringBuilder dumpNode(int parentX, int indent) {
        StringBuilder sb = indent(indent);
        StringBuilder result = new StringBuilder(sb);
        result.append("<").append(element == null ? "anonymous" : element.getTag());
        // Position and size are appended only when parentX exceeds 4; otherwise only the tag is
        // written.
        if (parentX > 4) {
            result.append("> ").append(origin.getX() + baseline).append(", ").append(origin.getY()).append(" <-")
                    .append((int) boxWidth).append("x").append((int) contentHeight).append("->").append("\n");
        } else {
            result.append(">\n");
        }
        return result;
    }

    public void setBaseline(float baseline) {
        this.baseline = baseline;
    }

    @Override
    public void attach(AnnotationGroup group) {
        this.group = group;
    }

    @Override
    public RenderResult layout(BlockRender.RenderPass mode) {
        LayoutState rc = getRenderContext();
        // The container size comes from the current layout context and is stored for later use by
        // this box.
        containerWidth = (int) rc.getCurrentWidth();
        containerHeight = (int) rc.getAvailable();
        origin = new LayoutBox(computeX(containerWidth), getMinTop(containerWidth));
        FormElement estyle = (FormElement) element;
        float width = 0;
        // Height starts at the font size; width stays 0 unless one of the cases below sets it.
        float height = element.getFontSize();
        if (estyle.getDisplay() == CssDisplay.TEXT || estyle.getDisplay() == CssDisplay.PASSWORD
                || estyle.getDisplay() == CssDisplay.TEXTAREA) {
            // Width is size characters (11 when size is absent) times the width of "W", plus the
            // margins; with size 11 and a 9-pixel "W" that is 99 plus margins, which a CSS width
            // of 80 would then cap to 80.
            width = estyle.getComputedStyle().getIntOrDefault("size", 11)
                    * (int) element.getFontMetrics().stringWidth("W", element.getFontSize())
                    + getMarginWidth(containerWidth);
            Length engineWidth = getCssWidth();
            if (!engineWidth.isNull()) {
                float maxWidth = engineWidth.toFloat(containerWidth, element);
                if (width > maxWidth) {
                    width = maxWidth;
                }
            }
        }
        String buttonText = getButtonText();
        // A hidden input gets zero height and keeps width 0. A button's width is set from its
        // label width and replaces any text-field width.
        if (estyle.getDisplay() == CssDisplay.HIDDEN) {
            height = 0;
        } else if (buttonText != null) {
            width = estyle.getFontMetrics().stringWidth(buttonText, element.getFontSize());
        } else if (estyle.getDisplay() == CssDisplay.RADIO || estyle.getDisplay() == CssDisplay.CHECKBOX) {
            // a square of the font size, the size paint draws it at
            width = height;
        }
        // layoutContent must run before finishLayout, and its result is what layout returns.
        RenderResult result = layoutContent(rc, width, height);
        finishLayout(rc);
        return result;
    }

    /** The URL the control's form is submitted to: the form's action against the document's URL. */
    public String getFormAction() {
        // Walks up from this control to the nearest FORM ancestor and resolves its action against
        // the document's URL. A malformed result falls back to the raw action, or null if there is
        // none; with no FORM ancestor the result is null.
        for (ElementNode e = element; e != null; e = e.getParent()) {
            if (e.getTag() == HtmlParser.FORM) {
                try {
                    return new URL(element.getContext().getUrl(), e.getComputedStyle().getStringValue("action", "")).toString();
                } catch (MalformedURLException x) {
                    return e.getComputedStyle().getStringValue("action", null);
                }
            }
        }
        return null;
    }

    public String getButtonText() {
        // Null means the control is not a button. A plain BUTTON without a value gets an empty,
        // non-null label, so it still takes the button branches in layout and paint.
        String txt = null;
        FormElement estyle = (FormElement) element;
        if (estyle.getDisplay() == CssDisplay.RESET) {
            txt = estyle.getComputedStyle().getStringValue("value", "Reset");
        }
        if (estyle.getDisplay() == CssDisplay.SUBMIT) {
            txt = estyle.getComputedStyle().getStringValue("value", "Submit Query");
        }
        if (estyle.getDisplay() == CssDisplay.BUTTON) {
            txt = estyle.getComputedStyle().getStringValue("value", "");
        }
        return txt;
    }

    public boolean isCheckable() throws IOException {
        FormElement estyle = (FormElement) element;
        return estyle.getDisplay() == CssDisplay.RADIO || estyle.getDisplay() == CssDisplay.CHECKBOX;
    }

    @Override
    public RenderResult paint() {
        FormElement estyle = (FormElement) element;
        GraphicsState grc = (GraphicsState) getRenderContext();
        final CssDisplay name = this.element.getComputedStyle().getCssName("name");
        CssValue val = this.element.getComputedStyle().getCssValue("value");
        String buttonText = getButtonText();
        Color2 fontColor = this.element.getComputedStyle()
                .getColorOrDefault("color", Color2.getColor(0));
        String valueString = prepareText(val == null ? "" : val.toString());
        String buttonTextString = prepareText(buttonText);
        if (grc.isTextMode()) {
            // The flag passed is true when the control has no disabled attribute.
            grc.setFlag(element.getComputedStyle().getCssValue("disabled") == null, false);
            String rep = null;
            if (estyle.getDisplay() == CssDisplay.TEXT
                    || estyle.getDisplay() == CssDisplay.PASSWORD
                    || estyle.getDisplay() == CssDisplay.TEXTAREA
                    || buttonTextString != null) {
                // A size of -1 means no padding. An empty value becomes one space, and then the
                // size is capped at 20.
                int size = this.element.getComputedStyle().getIntOrDefault("size", -1);
                if (valueString == null || valueString.length() == 0) {
                    valueString = " ";
                    if (size > 20) {
                        size = 20;
                    }
                }
                rep = "[ ";
                // A password shows one bullet per value character, then spaces until size + 1
                // characters in all; value "ab" with size 5 gives two bullets and four spaces
                // inside "[ " and " ]".
                if (estyle.getDisplay() == CssDisplay.PASSWORD) {
                    int i = 0;
                    for (; i < valueString.length(); i++) {
                        rep += '•';
                    }
                    if (size > 0 && size > i) {
                        for (; i < size + 1; i++) {
                            rep += " ";
                        }
                    }
                } else if (buttonTextString != null) {
                    rep += buttonTextString;
                } else {
                    // A plain text value is padded with spaces to size characters, so "hi" with
                    // size 5 becomes "hi" followed by three spaces.
                    if (size > 0 && size > valueString.length()) {
                        for (int i = valueString.length(); i < size; i++) {
                            valueString += " ";
                        }
                    }
                    rep += valueString;
                }
                rep += " ]";
            } else if (estyle.getDisplay() == CssDisplay.RADIO) {
                // A radio button appears as "(•) " when checked and "( ) " when not; a checkbox
                // appears as "[x] " or "[ ] ".
                rep = "(";
                if (estyle.isChecked()) {
                    rep += '•';
                } else {
                    rep += " ";
                }
                rep += ") ";
            } else if (estyle.getDisplay() == CssDisplay.CHECKBOX) {
                rep = "[";
                if (estyle.isChecked()) {
                    rep += "x";
                } else {
                    rep += " ";
                }
                rep += "] ";
            }
            if (rep != null) {
                grc.setColor(fontColor);
                grc.setFont(this.element.getFontMetrics());
                // The text picture is drawn at the control's baseline offset on the x axis.
                grc.drawStringAt(rep, baseline, 0);
            }
        } else if (estyle.getDisplay() == CssDisplay.HIDDEN) {
            // A hidden input is registered as a kind-0 field with a zero-size rectangle, using its
            // value label and, when it has no name, the fixed name written in the call.
            grc.addFormField(0, new Rectangle2(0, 0, 0, 0), valueString != null ? valueString : "", name != null ? name.toString() : "ABCD", false, null, false, true, 0, 0, element.getComputedStyle().getFontFamily(), getValueLabel(grc), null, null, null);
        } else {
            // Two positions are pushed here and both are popped by the two popPosition calls at
            // the end, so any early exit must still pop twice.
            grc.pushPosition(origin);
            // Offsets by the control's baseline offset horizontally and, inside a group, moves
            // down by the group's content height minus this control's baseline, so the control
            // sits on the line's baseline.
            grc.pushPosition(new LayoutBox(baseline, group == null ? 0.0F : group.contentHeight - baselineOf(grc)));
            // When the control has an autofocus attribute, paintOverlay runs again after all
            // drawing.
            boolean markHide = needsValueLabel(grc);
            LayoutBox baselinePoint = grc.getBaselinePoint();
            Color2 color = grc.getColor();
            final CssDisplay readonly = this.element.getComputedStyle().getCssName("readonly");
            String valueLabel = null;
            // In the hidden case the value label is drawn as a form value first; the group this
            // opens is closed by endGroup near the end.
            boolean hidden = isHidden(grc);
            if (hidden) {
                valueLabel = getValueLabel(grc);
                grc.drawFormValue(valueLabel, getHeight(), getBaseline(), pageBreakInside(), null);
            }
            if (estyle.getDisplay() == CssDisplay.TEXT || estyle.getDisplay() == CssDisplay.PASSWORD
                    || estyle.getDisplay() == CssDisplay.TEXTAREA
                    || buttonTextString != null) {
                // For text fields (not buttons) inside a parent narrower than the control height,
                // height and box width both shrink by the difference: a parent width of 10 and
                // height 14 take 4 off each.
                if (getParentBox().boxWidth < getHeight() && buttonTextString == null) {
                    final float delta = getHeight() - getParentBox().boxWidth;
                    height -= delta;
                    boxWidth -= delta;
                }
                applyStyle(grc);
                grc.setColor(fontColor);
                String s = buttonTextString != null ? buttonTextString : valueString;
                int textHeight = (int) estyle.getFontMetrics().getAscent(grc.getFontSize());
                // Same vertical centering as baselineOf, but the ascent is taken at the graphics
                // state's current font size.
                int baselineOffset = (((int) contentHeight - (int) (estyle.getFontSize() + 0.5f) - 1) / 2) + textHeight;
                grc.setFont(this.element.getFontMetrics());
                // In a hidden graphics state a password's text is dropped; otherwise each
                // character becomes a bullet.
                if (estyle.getDisplay() == CssDisplay.PASSWORD) {
                    String stars = "";
                    if (grc.isHidden()) {
                        s = null;
                    } else {
                        for (int i = 0; i < s.length(); i++) {
                            stars += "•";
                        }
                        s = stars;
                    }
                }
                // Buttons always draw their label; other controls draw text only when the graphics
                // state is not hidden, so a password dropped above is never drawn.
                if (!grc.isHidden() ||
                        estyle.getDisplay() == CssDisplay.SUBMIT
                        || estyle.getDisplay() == CssDisplay.BUTTON
                        || estyle.getDisplay() == CssDisplay.RESET) {
                    // Centered text is shifted by half the leftover width and right-aligned or RTL
                    // text by all of it; a 100-pixel box with 40-pixel text gives 30 or 60.
                    float offset = 0;
                    if (this.element.getTextAlign() == ComputedStyle.TextAlign.Center) {
                        offset = (getBoxWidth() - this.element.getFontMetrics().stringWidth(s, grc.getFontSize())) / 2;
                    } else if ((this.element.getTextAlign() == ComputedStyle.TextAlign.Right) || this.element.isRtl()) {
                        offset = getBoxWidth() - this.element.getFontMetrics().stringWidth(s, grc.getFontSize());
                    }
                    grc.drawString(s, (int) (baselinePoint.getX() + offset), (int) baselinePoint.getY() + baselineOffset);
                }
                paintOverlay(grc);
                // Buttons other than submit and select elements get no form field, only the painted
                // label; a submit button becomes a push button that submits the form.
                boolean submit = estyle.getDisplay() == CssDisplay.SUBMIT;
                // The field rectangle covers the content plus its insets, pulled in by one pixel
                // on each side.
                if (this.element.getTag() != HtmlParser.SELECT && (buttonTextString == null || submit)) {
                    float base = boxWidth;
                    Rectangle2 rectangle2 = new Rectangle2(
                            baselinePoint.getX() - getLeftInset(base) + 1, baselinePoint.getY() - getTopInset(base) + 1,
                            boxWidth + getLeftInset(base) + getRightInset(base) - 2,
                            (int) contentHeight + getTopInset(base) + getBottomInset(base) - 2
                    );
                    // Alignment code: 0 left, 1 center, 2 right or RTL.
                    int align = 0;
                    if (this.element.getTextAlign() == ComputedStyle.TextAlign.Center) {
                        align = 1;
                    } else if ((this.element.getTextAlign() == ComputedStyle.TextAlign.Right) || this.element.isRtl()) {
                        align = 2;
                    }
                    // form field kind: 14 for text areas, 5 for password fields, 6 for submit buttons, 0 for plain text fields
                    grc.addFormField(estyle.getDisplay() == CssDisplay.TEXTAREA
                            ? 14
                            : (
                            estyle.getDisplay() == CssDisplay.PASSWORD
                                    ? 5
                                    : submit ? 6 : 0
                    ), rectangle2, submit ? buttonTextString : valueString != null ? valueString : "", name != null ? name.toString() : null, estyle.isChecked(), null, false, readonly != null, 0, align, element.getComputedStyle().getFontFamily(), valueLabel, null, submit ? getFormAction() : null, null);
                }
            } else if (estyle.getDisplay() == CssDisplay.RADIO) {
                // the shapes are given in page coordinates, shapes draw relative to the position
                grc.pushPosition(new LayoutBox(-baselinePoint.getX(), -baselinePoint.getY()));
                // Antialiasing is turned on for the circle and restored to its previous value
                // after the dot is drawn.
                final Object oldAntialiasing = grc.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                grc.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                // Stroke width is a tenth of the size, at least 1: height 13 gives 1.3 and height
                // 8 gives 1.
                float size = (int) contentHeight;
                float strokeWidth = size / 10;
                if (strokeWidth < 1.0f) {
                    strokeWidth = 1.0f;
                }
                grc.setStroke(new BasicStroke(strokeWidth));
                Color2 bg = this.element.getComputedStyle()
                        .getColorOrNull("background-color", Color2.getColor("white"));
                // The background is filled only when the background color has a nonzero alpha.
                if (bg != null && bg.getAlpha() > 0) {
                    grc.setColor(bg);
                    grc.fillShape(baselinePoint.getX() + strokeWidth / 2, baselinePoint.getY() + strokeWidth / 2, size, size);
                }
                grc.setColor(outlineColor);
                grc.drawOval((int) baselinePoint.getX(), (int) baselinePoint.getY(), (int) size, (int) size);
                if (estyle.isChecked() && !grc.isHidden()) {
                    grc.setColor(checkColor);
                    // On a PageLayout the dot's inset steps with height: 0 below 8, 3 below 20, 4
                    // below 32, then twice the stroke width; height 16 gives a side of 16 - 6 + 1
                    // = 11 at an inset of 3.
                    if (grc instanceof PageLayout) {
                        int border;
                        if ((int) contentHeight < 8) {
                            border = 0;
                        } else if ((int) contentHeight < 20) {
                            border = 3;
                        } else if ((int) contentHeight < 32) {
                            border = 4;
                        } else {
                            border = ((int) strokeWidth) * 2;
                        }
                        int x1 = (int) (baselinePoint.getX() + border);
                        int y1 = (int) (baselinePoint.getY() + border);
                        float side = (size - 2 * border + 1);
                        grc.fillShape(x1, y1, side, side);
                    } else {
                        // Elsewhere the dot is inset by two and a half stroke widths with side
                        // size - 4 strokes; size 20 with stroke 2 gives an inset of 5 and a side
                        // of 12.
                        grc.fillShape(baselinePoint.getX() + strokeWidth / 2 + 2 * strokeWidth,
                                baselinePoint.getY() + strokeWidth / 2 + 2 * strokeWidth,
                                size - 4 * strokeWidth,
                                size - 4 * strokeWidth);
                    }
                }
                grc.setStroke(new BasicStroke(1.0f));
                grc.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        oldAntialiasing);
                // Kind 3 registers a radio field slightly larger than the drawn circle; the
                // popPosition below undoes the offset pushed for the shapes.
                grc.addFormField(3, new Rectangle2(baselinePoint.getX(), baselinePoint.getY(), size + 1.4f, size + 1.4f), valueString != null ? valueString : "", name != null ? name.toString() : null, estyle.isChecked(), null, false, readonly != null, 0, 0, element.getComputedStyle().getFontFamily(), valueLabel, null, null, null);
                grc.popPosition();
            } else if (estyle.getDisplay() == CssDisplay.CHECKBOX) {
                grc.pushPosition(new LayoutBox(-baselinePoint.getX(), -baselinePoint.getY()));
                Color2 bg = this.element.getComputedStyle()
                        .getColorOrNull("background-color", Color2.getColor("white"));
                if (bg != null && bg.getAlpha() > 0) {
                    grc.setColor(bg);
                    // The background is offset by contentHeight / 28 in integer division, so it
                    // starts shifted only for heights of 28 and more.
                    grc.fill((int) (baselinePoint.getX() + (int) contentHeight / 28), (int) (baselinePoint.getY() + (int) contentHeight / 28), (int) contentHeight, (int) contentHeight);
                }
                grc.setColor(outlineColor);
                // The outline stroke is contentHeight / 14, for example 1 for a height of 14.
                grc.setStroke(new BasicStroke((int) contentHeight / 14f));
                grc.drawRect((int) baselinePoint.getX(), (int) baselinePoint.getY(), (int) contentHeight, (int) contentHeight);
                if (estyle.isChecked() && !grc.isHidden()) {
                    final Object oldAntialiasing = grc.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                    grc.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    grc.setColor(checkColor);
                    grc.setStroke(new BasicStroke((int) contentHeight / 8f));
                    grc.setStrokeColor(checkColor);
                    int x1 = (int) baselinePoint.getX();
                    int y1 = (int) baselinePoint.getY();
                    // The tick runs through points at 1/4, 5/12 and 3/4 of the height across and
                    // 1/2, 2/3 and 1/4 down; a height of 12 gives (3,6), (5,8) and (9,3), stroked
                    // at a width of height / 8.
                    int xp[] = new int[]{
                            (int) contentHeight / 4, (int) contentHeight * 5 / 12, (int) contentHeight * 3 / 4
                    };
                    int yp[] = new int[]{
                            (int) contentHeight / 2, (int) contentHeight * 2 / 3, (int) contentHeight / 4
                    };
                    GeneralPath path = new GeneralPath(Path2D.WIND_EVEN_ODD, xp.length);
                    path.moveTo(x1 + xp[0], y1 + yp[0]);
                    for (int i = 1; i < xp.length; i++) {
                        path.lineTo(x1 + xp[i], y1 + yp[i]);
                    }
                    grc.draw(path);
                    grc.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            oldAntialiasing);
                    grc.setStroke(new BasicStroke(1.0f));
                }
                // Kind 4 registers the checkbox field one pixel larger than the drawn square, then
                // the shape offset is popped.
                grc.addFormField(4, new Rectangle2(baselinePoint.getX(), baselinePoint.getY(), (int) contentHeight + 1, (int) contentHeight + 1), valueString != null ? valueString : "", name != null ? name.toString() : null, estyle.isChecked(), null, false, readonly != null, 0, 0, element.getComputedStyle().getFontFamily(), valueLabel, null, null, null);
                grc.popPosition();
            }
            // Restores the color saved before drawing, since every branch changes it.
            grc.setColor(color);
            if (hidden) {
                grc.endGroup();
            }
            if (markHide) {
                paintOverlay(grc);
            }
            // Pops the baseline position and then the origin, in the reverse order of the pushes
            // at the top of this branch.
            grc.popPosition();
            grc.popPosition();
        }
        return RenderResult.DONE;
    }

    /** The control's value as displayed: the value attribute with text-transform applied. */
    private String getValueLabel(GraphicsState g) {
        // Returns the value attribute passed through prepareText, or an empty string when there is
        // none.
        CssValue v = element.getComputedStyle().getCssValue("value");
        return v == null ? "" : prepareText(v.toString());
    }

    /** An autofocus control gets its focus outline painted over it. */
    private boolean needsValueLabel(GraphicsState g) {
        // True only when the autofocus attribute is present; paint then runs paintOverlay a second
        // time.
        return element.getComputedStyle().getCssValue("autofocus") != null;
    }
}
