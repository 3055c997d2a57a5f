/*
 * Draws one text fragment: the characters from startIndex up to endIndex of its element's style
 * text, placed at xPos on a line. renderText pushes translations for line start, vertical shift
 * and baseline. It may return a break when the fragment would pass the line limit. It then draws
 * the text either whole or word by word with extra space width, cuts it with an ellipsis when it
 * is too wide, and draws decoration lines and link or note markers. Finally it pops the
 * translations. The fields baselineOffset and cachedIndex cache computed values, and cachedIndex
 * is cleared at the end of each renderText.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssProperty;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.ColorValue;
import com.melvatro.html.doc.StyleTypes.Overflow;
import com.melvatro.html.doc.StyleTypes.RenderBlock;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.ComplexScriptRenderer;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.util.Point2;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.util.NumberUtil;

import java.awt.BasicStroke;
import java.io.IOException;

public class TextRenderer extends Inline implements Sized {

    /**
     * startIndex is inclusive and endIndex exclusive, as used by substring in getText.
     */
    public int startIndex, endIndex, spanIndex;
    public float xPos;
    public int baselineOffset;
    public boolean ignoreTrailingSpace;
    public boolean lastInLine;

    /**
     * -1 means the line index has not been fetched yet.
     */
    protected int cachedIndex = -1;
    private String text;

    public TextRenderer(Element element, PageBlockBox parent, Context ctx, int startIndex, int endIndex, int spanIndex,
                        float width, boolean trailingSpace, boolean last) {
        super(element);
        setContainer(parent);
		this.renderContext = ctx;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.spanIndex = spanIndex;
        this.width = width;
        fontInfo = ctx.getPageContext().fontInfo;
        this.ignoreTrailingSpace = trailingSpace;
        this.lastInLine = last;
        // The font size is rounded to the nearest integer: 11.7 + 0.5 = 12.2, which becomes 12.
        this.fontHeight = (int) (element.getStyle().getFontSize() + 0.5F);
    }

    /**
     * Leaves startIndex and endIndex at 0, so the fragment starts empty until the indices are set.
     */
    public TextRenderer(Element element, PageBlockBox parent, Context ctx, float width) {
        super(element);
        setContainer(parent);
        this.renderContext = ctx;
        this.width = width;
        fontInfo = ctx.getPageContext().fontInfo;
        this.ignoreTrailingSpace = true;
        this.fontHeight = (int) (element.getStyle().getFontSize() + 0.5F);
    }

    @Override
    public LayoutBreak render(Node.RenderPass model) {
        return LayoutBreak.DEFAULT;
    }

    @Override
    public float getXPos() {
        return xPos;
    }

    @Override
    public boolean isBlank() throws IOException {
        // Equal indices mean an empty fragment with no need to build the string.
        if (startIndex == endIndex) return true;
        String txt = toString();
        return txt == null || txt.trim().length() == 0;
    }

    @Override
    public int getBaselineOffset(RenderTags model) {
		if ((style == null) || (style.getFont() == null))
            return 0;
        // A stored non-zero value is reused. Zero means not yet computed.
        if (baselineOffset != 0)
            return baselineOffset;
        
        int h = 0;
        if (isPositioned())
            h = (int) style.getFontSize() +
                    ((getDecoration() & 1) > 0 ? 1 : 0);
        else h = getHeight();
        // Centers the ascent, scaled by 1.2, within the height. For example, h=12 and ascent 8
        // give (12-9.6)/2 = 1.2, which becomes 1, added to the font's ascent.
        int help = (int) ((h - style.getAscent() * 1.2) / 2);

        baselineOffset = (int) style.getFont().getAscent(model.getFontContext()) + help;
        return baselineOffset;
    }

    @Override
    public int getHeight() {
        // When not positioned, the height is the font size plus one pixel if decoration bit 1 is
        // set: size 11.7 with bit 1 gives 12.
        return isPositioned() ? fontHeight : ((int) style.getFontSize() +
				((getDecoration() & 1) > 0 ? 1 : 0));
    }

    public LayoutBreak renderText(PageRenderer mx, float spaceWdith, boolean goForward, float oldWidth) {
        String txt = getText(mx);
		if ((txt == null) || (txt.trim().length() == 0)) return LayoutBreak.DEFAULT;
		// right-to-left text is reversed unless the renderer shapes complex scripts itself
		if (getElement().isRightToLeft() && (!(mx instanceof ComplexScriptRenderer) ||
                !getElement().getDocument().getFontSet().supportComplexScripts())) {
			// Reverses character order so the text reads correctly when drawn left to right: "abc"
			// becomes "cba".
			int len = txt.length();
			char[] chs = new char[len];
			for (int i = 0; i < len; i++)
				chs[i] = txt.charAt(len - i - 1);
			txt = new String(chs);
		}
		
		boolean shift = false;
        // A visible link box is shifted by its CSS left and top. shift records that one more
        // restore is owed at the end.
        if (isLinkBox() && !style.getElement().isHidden()) {
			int left = style.getCss().getLengthProperty("left").getLength(fontInfo, style);
            int top = style.getCss().getLengthProperty("top").getLength(fontInfo, style);
			mx.setTranslation(new Point2(left, top));
            shift = true;
        }
		float left2 = measureAscent(mx);
		linePoint = new Point2(getLineStartX(), 0);
		mx.setTranslation(linePoint);
        float res2 = renderContext.getAvailableWidth() - getBaselineOffset(mx);
        // If not at line start and the fragment's bottom would pass the line limit, it returns a
        // break. It first undoes only the line-start translation and the link shift.
        if (!mx.isAtLineStart() && getOffset() < mx.getLineLimit() &&
                (int) (mx.getLayoutRect().getY() + res2 - baselineOffset + 1) > (int) mx.getLineLimit()) {
            LayoutBreak pr = new LayoutBreak(1, mx, 0);
            mx.restore();
            if (isLinkBox() && !style.getElement().isHidden())
                mx.restore();
            return pr;
        }

        // Positioned fragments get no vertical shift.
        if (isPositioned())
            res2 = 0;
        mx.setTranslation(new Point2(0, res2));
        float offset = 0;
        // offset adds spaceWdith once per space. Three spaces at 2.5 give 7.5, which widens the
        // box only while children and decorations are drawn.
        if (spaceWdith > 0 && !mx.isInlineMode()) {
            int len = txt.length();
            for (int i = 0; i < len; i++) {
                if (txt.charAt(i) == ' ')
                    offset += spaceWdith;
            }
        }

        Point2 ps = new Point2(xPos, 0);
        // Only a root-level element or a positioned fragment draws its children here, at xPos.
        if ((style != null) && (style.getElement() != null) && (style.getElement().getParent() == null) ||
                isPositioned()) {
			mx.setTranslation(ps);
			width += offset;
			renderChildren(mx);
            width -= offset;
            mx.restore();
        }
        ColorValue cl = null;
        // The old color is saved only when a text color is set, so it can be restored below.
        ColorValue clc = style.getCss().getColor("color", null);
        if (clc != null) {
            cl = mx.getColor();
            mx.setColor(clc);
        }

        mx.setFont(style.getFont());

		CssValue vaProp = style.getCss().getPropertyValue("vertical-align");
		if (vaProp != null)
			mx.onTextChunk(vaProp.toString());

		if (mx.isInlineMode() || mx.getLayoutRect().getY() >= left2 || mx.getClearance() < 0 || getBox().isStacked()) {
			// falls back to the renderer's extent when the context cannot provide one
			float h;
			if (renderContext != null) {
				try {
					h = renderContext.getContentHeight();
				} catch (ForcedTerminationException fte) {
					h = mx.getMaxExtent();
				}
			} else {
				h = mx.getMaxExtent();
			}
			mx.setTranslation(new Point2(0, getBaselineOffset(mx)));
			Point2 po = mx.getLayoutRect();
			int xp = (int) (po.getX() + xPos + getTextWidth());
			boolean drawLinkHere = false;
            int trimCount = 0;
			
			if (isLinkable(mx) || mx.isInlineMode()) {
				CssProperty fHref = style.getCss().getProperty("href");
				// In inline mode, footnote and endnote references draw a marker, not text. The
				// number comes from "nr". If that is missing, the marker is tagged "Noref" and
				// uses the negated "index" (index 3 gives -3). It then pops its three
				// translations, plus the shift, and returns.
				if (mx.isInlineMode() &&
						(getBox().getElement().getTag() == HtmlTag.ENDNOTE_REF || (getBox().getElement().getTag() == HtmlTag.FOOTNOTE_REF))) {
					int iii = getCachedIndex(mx);
					String action = "";
					if (mx.isInlineMode()) {
						iii = getBox().getElement().getCss().getIntProperty("nr", -1);
						if (iii < 0) {
							action = "Noref"; 
							iii = -1 * getBox().getElement().getCss().getIntProperty("index", 1);
						}
					}
					String nt = getBox().getElement().getTag() == HtmlTag.ENDNOTE_REF ? "endnoteRef" : "footnoteRef";
					RenderBlock b = style.getBlock();
					nt += (b == null ? "" : " a:" + b + " ");
					mx.drawText((String) null, isAnchored(), getOffset(), iii, getLineHeight(), nt + action);
					mx.restore();
					mx.restore();
					mx.restore();
					if (shift)
						mx.restore();
					return LayoutBreak.DEFAULT;
				}

				// Link text falls back to the fragment text when no link target is given.
				if (fHref != null && style.getTag() != HtmlTag.LINK) {
					String linkText = getLinkTarget(mx);
					if (linkText == null)
						linkText = txt;
					mx.drawLinkText(fHref.toString(), true, linkText, isAnchored(), getOffset(), getCachedIndex(mx),
							getLineHeight(), null);
					drawLinkHere = true;
				} else {
					if (!mx.isInlineMode()) {
						String nt = (getBox().getElement().getTag() == HtmlTag.NOTE ||
										 getBox().getElement().getTag() == HtmlTag.NOTE_SECTION) ? "note" : null;
						mx.drawText((String) null, isAnchored(), getOffset(), getCachedIndex(mx), getLineHeight(), 
								nt);
					}
				}
			}
			trimCount = 0;
			
			// Ellipsis cutting applies only with text-overflow "ellipsis" and a non-visible
			// overflow. Characters are taken from the end until their width exceeds the overflow
			// plus the width of "...". For example, with width 120, h 100 and "..." 9, the limit
			// is 29. At least one character is always kept.
			if (getTextWidth() > h) {
				String to = style.getCss().getStringProperty("text-overflow", null);
				boolean canRefuse = "ellipsis".equals(to);
				if (canRefuse && style.getCss().getOverflow() == Overflow.OVISIBLE)
					canRefuse = false;
				
				if (canRefuse) {
					float newBounds = style.getFont().measureWidth("...", mx.getFontContext());
					newBounds = getTextWidth() - h + newBounds;
					int len = txt.length();
					String t = "";
					for (int i = len - 1; i >= 0; i--) {
						t += txt.charAt(i);
						if (style.getFont().measureWidth(t, mx.getFontContext()) > newBounds)
							break;
					}
					trimCount = t.length();
					if (trimCount == len)
						trimCount--;
				}
			}
			if (trimCount > 0)
				txt = txt.substring(0, txt.length() - trimCount);
			int endXP;
			// With no extra space width, or in inline mode, the string is drawn in one call.
			// Otherwise each space-separated word is placed on its own, so the gaps can be
			// widened.
			if (spaceWdith == 0 || mx.isInlineMode()) {
				mx.drawText(txt, (int) (po.getX() + xPos), (int) po.getY());
				if (trimCount > 0) {
					endXP = (int) (po.getX() + xPos + style.getFont().measureWidth(txt, mx.getFontContext()));
					mx.drawText("...", endXP + 1, (int) po.getY());
				} else {
					endXP = (int) (po.getX() + xPos + getTextWidth());
				}
				
			} else {
				String word = "";
				float mX = xPos;
				boolean noSpaces = true;
				for (int i = 0; i < txt.length(); i++) {
					char c = txt.charAt(i);
					if (c == ' ') {
						// A space in the final position ends the loop, so it adds no gap.
						if (i == txt.length() - 1)
							break;
						mx.drawText(word, (int) (po.getX() + mX), (int) po.getY());
						mX += style.getFont().measureWidth(word + " ", mx.getFontContext()) + spaceWdith;
						word = "";
						noSpaces = false;
					} else
						word += c;
				}
				// When goForward is set and there was at least one space, the last word is
				// right-aligned so it ends at oldWidth.
				if (goForward && oldWidth > 0 && !noSpaces) {
					float aLen = style.getFont().measureWidth(word, mx.getFontContext());
					float newX = (oldWidth - aLen);
					mx.drawText(word, (int) (po.getX() + newX), (int) po.getY());
					mX = newX + aLen;
				} else {
					mx.drawText(word, (int) (po.getX() + mX), (int) po.getY());
					mX += style.getFont().measureWidth(word, mx.getFontContext());
				}
				endXP = (int) (po.getX() + mX);
			}

			endXP--;
			// The decoration end is pulled back by the extra space width, and by one space if the
			// text ends in a space, so lines do not run under trailing blanks.
			int ei = endXP - ((goForward && ignoreTrailingSpace) ? (int) spaceWdith : 0);
			
			if (goForward && txt.endsWith(" "))
				ei -= style.getFont().measureWidth(" ", mx.getFontContext());
			
			int deco = getDecoration();
			if (deco > 0)
				mx.setStroke(new BasicStroke(1));
			// Decoration bits choose each line: bit 1 draws 2 pixels below the text origin, but
			// only when y > 2. Bit 2 draws a third of the space character above it, and bit 4
			// draws five sixths above it, minus 1.
			if ((deco & 1) > 0 && po.getY() > 2) {
				int yPxPo = (int) (po.getY() + 2);
				mx.drawUnderline((int) (po.getX() + xPos), yPxPo, ei, yPxPo);
			}
			if ((deco & 2) > 0) {
				int yPxPo = (int) (po.getY() - getSpaceChar() / 3f);
				mx.drawUnderline((int) (po.getX() + xPos), yPxPo, ei, yPxPo);
			}
			if ((deco & 4) > 0) {
				int yPxPo = (int) (po.getY() - getSpaceChar() * 5f / 6f - 1);
				mx.drawUnderline((int) (po.getX() + xPos), yPxPo, ei, yPxPo);
			}
			
			// Undoes the baseline translation pushed before drawing.
			mx.restore();
			
			if (isLinkable(mx) || mx.isInlineMode()) {
				if (!mx.isInlineMode() || !(getBox().getElement().getTag() == HtmlTag.ENDNOTE_REF ||
						(getBox().getElement().getTag() == HtmlTag.FOOTNOTE_REF))) {
					// Records a link id with the cached line index, or sets an indent when no link
					// was drawn and not in inline mode.
					if (drawLinkHere)
						mx.setLinkId(false, getCachedIndex(mx));
					else {
						if (!mx.isInlineMode()) {
							mx.setIndent(getCachedIndex(mx));
						}
					}
				}
			}
		}
		
		// Inline mode always resets the color to valueOf(0). Otherwise the saved color is restored
		// if one was changed.
		if (mx.isInlineMode()) {
			if (mx.getColor() != null && !mx.getColor().equals(ColorValue.valueOf(0))) {
				mx.setColor(ColorValue.valueOf(0));
			}
		} else {
            if (cl != null)
                mx.setColor(cl);
		}
		
		mx.setTranslation(ps);

		width += offset;
		renderDecorations(mx);
		width -= offset;

		// These three restores undo the xPos, vertical-shift and line-start translations.
		mx.restore();
		mx.restore();
		mx.restore();
		if (shift)
			mx.restore();
		if (left2 != 0)
			mx.restore();
		// Cleared so the next render fetches a fresh line index.
		cachedIndex = -1;
        return LayoutBreak.DEFAULT;
    }

    @Override
    public LayoutBreak render() {
        return renderText((PageRenderer) getRenderTags(), 0, false, 0);
    }

    @Override
    public String toString() {
        return getText(null);
    }

    public String getText(RenderTags model) {
        String s = style.getText();
        if (s == null) return null;
        // endIndex is clamped to the text length: length 5 with indices 2..8 gives substring(2,5).
        // The result is also kept in text.
        text = (startIndex == endIndex) ? "" : s.substring(startIndex, s.length() < endIndex ? s.length() : endIndex);
        return text;
    }

    // with flag set, the spaces at the line-end edge of the fragment are not counted
    public int countSpaces(boolean flag) {
        if (startIndex == endIndex)
            return 0;

        String txt = style.getText();
        if (txt == null)
            return 0;
        char[] chs = txt.toCharArray();
        int cnt = 0;
        int i = startIndex;
        while (i < endIndex) {
            if (chs[i] == ' ')
                cnt++;
            i++;
        }
        if (flag) {
            if (isRightToLeft()) {
                int ix = startIndex;
                while (ix < endIndex && chs[ix] == ' ') {
                    cnt--;
                    ix++;
                }
            } else {
                int ix = endIndex - 1;
                while (ix >= startIndex && chs[ix] == ' ') {
                    cnt--;
                    ix--;
                }
            }
        }
        return cnt;
    }

    /**
     * The edge is the end for left-to-right text and the start for right-to-left text.
     */
    public boolean hasEdgeSpace() {
        String txt = toString();
        if (txt == null || startIndex == endIndex)
            return false;
        return style.isRightToLeft() ? txt.startsWith(" ") : txt.endsWith(" ");
    }

    /**
     * Counts spaces backwards from the end of the whole style text, not from endIndex. "ab  "
     * gives 2.
     */
    public int countTrailingSpaces() {
        String txt = style.getText();
        if (txt == null || startIndex == endIndex) return 0;
        int cnt = 0;
        int ix = txt.length() - 1;
        while (ix >= 0) {
            if (txt.charAt(ix) == ' ')
                cnt++;
            else break;
            ix--;
        }
        return cnt;
    }

    @Override
    public StringBuilder describe(int depth, int indent) {
        // Produces nothing unless depth is at least 5. The line shows the quoted text, x and
        // width.
        if (depth < 5) return new StringBuilder();
        StringBuilder sb = buildIndent(indent);

        String txt = toString();
        sb = new StringBuilder(sb).append("\"").append(txt).
                append("\" x=").append(xPos).append(", w=").append(width);
        sb.append("\n");
        return sb;
    }

    @Override
    protected int getLeftMargin() {
        // Only a fragment whose element has no parent uses real margins. The same rule holds for
        // all four sides.
        if (style.getElement().getParent() != null)
            return 0;
        return super.getLeftMargin();
    }

    @Override
    protected int getTrailingMargin() {
        if (style.getElement().getParent() != null)
            return 0;
        return super.getTrailingMargin();
    }

    @Override
    protected int getTopMargin() {
        if (style.getElement().getParent() != null)
            return 0;
        return super.getTopMargin();
    }

    @Override
    protected int getBottomMargin() {
        if (style.getElement().getParent() != null)
            return 0;
        return super.getBottomMargin();
    }

    @Override
    public void setXPos(float x) {
        xPos = x;
    }

    @Override
    public void setRenderContext(Context ctx) {
        this.renderContext = ctx;
    }

    public int getCachedIndex(RenderTags model) {
        // A root model always gives -1. Otherwise the first call stores the model's line index and
        // later calls reuse it.
        if (model.isRoot())return -1;
        if (cachedIndex < 0)
            cachedIndex = model.getLineIndex();
        return cachedIndex;
    }

    @Override
    public boolean isRightToLeft() {
        return style.isRightToLeft();
    }
	
	private boolean hasDestination(RenderTags mx, String anchorName) {
		// True only for a PageRenderer that reports the name as a CSS class.
		return (anchorName != null && mx instanceof PageRenderer) ? ((PageRenderer) mx).hasCssClass(anchorName) : false;
	}
	
	@Override
	public boolean hasAnchorName() {
		Element cnt = getElement();
		if (cnt == null)
			return false;
		// Looks the destination up by "melvatro-anchor-name", then "id", then
		// "melvatro-destination-name", and the first match wins.
		CssProperty bkA = cnt.getCss().getProperty("melvatro-anchor-name");
		if (bkA != null && hasDestination(getRenderTags(), bkA.toString()))
			return true;
		bkA = cnt.getCss().getProperty("id");
		if (bkA != null && hasDestination(getRenderTags(), bkA.toString()))
			return true;
		bkA = cnt.getCss().getProperty("melvatro-destination-name");
		return (bkA != null && hasDestination(getRenderTags(), bkA.toString()));
	}
	
	// drops a trailing soft hyphen (\u00AD) from the fragment
    public int trimSoftHyphen() {
        // Moving endIndex back by one and clearing text makes getText rebuild the fragment without
        // the hyphen. The result is 0 either way.
        String txt = style.getText();
		if (endIndex > 0 && txt.charAt(endIndex - 1) == 0x00AD) {
            endIndex--;
			this.text = null;
			return 0;
		}
		return 0;
	}
	
	@Override
	public char getFirstChar() {
		String txt = toString();
		// Trimmed text that is null or empty gives ' '.
		if (txt == null || "".equals(txt = txt.trim()))
			return ' ';
		char chr = txt.charAt(0);
		// Skips soft hyphens, whitespace, digits, brackets and hyphens. It stops at the first
		// character outside that set that NumberUtil does not call a word character, or else
		// returns the last character.
		for (int i = 0; i < txt.length(); i++) {
			char c = txt.charAt(i);
			chr = c;
			if (!(c == 0x00ad || Character.isWhitespace(c) || Character.isDigit(c) || c == '(' || c == ')' ||
					c == '[' || c == ']' || c == '{' || c == '}' || c == '-') && !NumberUtil.isWordChar(c))
				break;
		}
		return chr;
	}
	
	@Override
	public char getLastChar() {
		String txt = toString();
		if (txt == null || "".equals(txt)) {
			return '\uFFFF';
		}
		return txt.charAt(txt.length() - 1);
	}
    }
