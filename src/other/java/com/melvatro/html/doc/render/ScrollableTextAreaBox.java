/*
 * Lays out and paints an HTML textarea as a fixed-size box with a vertical scrollbar strip. Its
 * width comes from the cols value times the width of "W", and its height from rows times the line
 * height. The scrollbar is one line height wide unless the style sets scrollbar or scrollbar-width
 * to none. Painting either hands the whole box to the renderer as a form field, or draws the
 * scrollbar strip and its up and down chevrons and then calls the superclass paint. scrollbarWidth
 * is shared state: computeHeight fills it lazily, renderToPage recomputes it, and paint reads it.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.ColorValue;
import com.melvatro.html.doc.Layout.RenderBlock;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.util.HtmlNodeInfo;
import com.melvatro.html.doc.util.Point2;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;

public final class ScrollableTextAreaBox extends Positioned implements Sized {

  /**
   * -1 means not yet computed; getScrollbarWidth reports 0 for it, and the first computeHeight or
   * renderToPage call replaces it.
   */
  public int scrollbarWidth = -1;

  public ScrollableTextAreaBox(com.melvatro.html.doc.elements.HtmlElement el) {
    super(el);
  }

  @Override
  public int getScrollbarWidth() {
    return (scrollbarWidth>=0 ? scrollbarWidth : 0);
  }

  @Override
  public int getOuterHeight(final float containerHeight) 
      throws ForcedTerminationException {
    // Adds the insets from getHorizontalInsets to the scrollbar-inclusive height from
    // computeHeight.
    return computeHeight(containerHeight) + getHorizontalInsets();
  }

  @Override
  public int computeHeight(final float containerHeight) 
      throws ForcedTerminationException { 
    int l = super.computeHeight(containerHeight);
    // Only computed while still -1; renderToPage overwrites the value on every layout pass anyway.
    if (scrollbarWidth<0) {
      final com.melvatro.html.doc.elements.TextAreaElement ta = (com.melvatro.html.doc.elements.TextAreaElement) element;
      
      boolean noSc = (ta.getStyle().getProperty("scrollbar") == CssValue.NONE || ta.getStyle().getProperty("scrollbar-width") == CssValue.NONE);
      // The line height is truncated, so a line height of 16.7 gives a 16 px scrollbar, and a
      // super height of 40 becomes 56.
      scrollbarWidth = noSc ? 0 : (int) ta.getLineHeight();
    }
    
    return l + scrollbarWidth;
  }  

  @Override
  public LayoutBreak renderToPage(Node.LayoutContext pctx) throws IOException {
    final RenderTags ctx = getRenderContext();  
    final com.melvatro.html.doc.elements.TextAreaElement ta = (com.melvatro.html.doc.elements.TextAreaElement) element;
    boolean noScrollBar = (ta.getStyle().getProperty("scrollbar") == CssValue.NONE || ta.getStyle().getProperty("scrollbar-width") == CssValue.NONE);
    // Recomputed here even when computeHeight has already set it, so the width below always uses
    // the current style.
    scrollbarWidth = noScrollBar ? 0 : (int) ta.getLineHeight();
    // Example: 20 cols with "W" 9 px wide, a 16 px scrollbar and 4 px of insets give 180 + 16 + 4
    // = 200.
    float sw = ta.getStyle().getInt("cols", 20) 
      * (int) element.getFont().stringWidth("W", ctx.getFontRenderContext())
      + scrollbarWidth
      + getHorizontalInsets();
    
    boxWidth = sw;
    // Saves the caller's fixedWidth flag and forces a fixed width so the superclass lays out
    // within exactly sw; the width is popped and the flag restored right after.
    boolean ef = ctx.fixedWidth;
    ctx.fixedWidth = true;
    ctx.pushWidth(sw);
    LayoutBreak lb = super.renderToPage(pctx);
    ctx.popWidth();
    ctx.fixedWidth = ef;
    // A non-default break from the superclass is passed up unchanged and the textarea layout is
    // skipped.
    if (lb!=LayoutBreak.DEFAULT) {
      return lb;
    }
    // The height is rows (default 2) times the line height, so 2 rows at 18 px give 36.
    LayoutBreak r = layoutTextArea(ctx,
    		sw,
    		ta.getStyle().getInt("rows", 2) 
    		  * element.getLineHeight(), false);

    return r;
  }
 
  
  @Override
  public LayoutBreak paint () throws IOException {
    
    final PageRenderer rctx = (PageRenderer) getRenderContext();
    
    rctx.setDecoration(getBoxStyle().getDecoration(), false);

    // null means left-to-right; either the box or the element being RTL selects "rtl".
    String dir = isRightToLeft() || element.isRtl() ? "rtl" : null; 
    
    if (rctx.isFormFieldMode()) {

        final CssValue readonlyFlag = this.element.getStyle().getAttribute("readonly");
        final CssValue nameAttr = this.element.getStyle().getAttribute("name");

        // The box offset, the relative left/top shift when relatively positioned, and the origin
        // are pushed as translations; the restore calls at the end of this branch match that
        // count.
        rctx.translate(new Point2(offsetX, getOffsetY()));
        boolean offset = isRelativelyPositioned();
        if (offset) {
          int tdLeft = this.element.getStyle().getLength("left").toPixels(containerSize, this.element);
          int tdTop  = this.element.getStyle().getLength("top").toPixels(containerSize, this.element);
          Point2 co = new Point2(tdLeft, tdTop);
          rctx.translate(co);
        }
        
        rctx.translate(origin);
        renderContent(rctx);
        getBorderStyle(rctx);
        final Point2 finalOffset = rctx.getTranslation();
        // The field rectangle is the box plus all its insets, moved in by 1.5 px at top and left
        // and made 2.5 px smaller in each dimension.
        HtmlNodeInfo area = new HtmlNodeInfo(finalOffset.getX()    - getLeftInset() + 1.5f,
            finalOffset.getY()                       - getTopInset() + 1.5f,
            boxWidth + getLeftInset() + getRightInset()     - 2.5f,
            boxHeight + getTopInset() + getBottomInset() - 2.5f);
      
        // 0 is left, 1 is centre and 2 is right; an RTL element is right-aligned unless it is
        // centred.
        int align = 0;
        
        if (this.element.getAlignment() == RenderBlock.Center) {
          align =1; 
        } else if (this.element.getAlignment() == RenderBlock.Right || this.element.isRtl()) {
          align = 2;
        }

        // A computed font-family wins; otherwise the family of the element's text font is used.
        String fname = getComputedStyle().getString("font-family", null);
        
        if (fname==null) {
          fname = this.element.getTextFont().getFamily();
        }

        
        // The field is only emitted when the final Y is non-negative; the restores below still run
        // either way.
        if (finalOffset.getY()>=0) {
        	rctx.renderBlock(this.element,
                           7, 
                           area, 
                           this.element.getText(), 
                           nameAttr!=null ? nameAttr.toString() : null, 
                               false, null, false, readonlyFlag != null, 0, 
                           align, fname, 
                                this.element==null ? 0 : this.element.getFontSize(), this.element.getTextFont().getFontStyle(),
                                getBorderStyle((RenderTags) rctx), getCssClass(), dir);
        }

        rctx.restore();
        rctx.restore();
        if (offset) {
          rctx.restore();
        }
        
        // Form-field mode returns here, so super.paint is not called and no scrollbar is drawn.
        return LayoutBreak.DEFAULT;
     
    }
    
    // scrollbar
    if (scrollbarWidth>0) {
      rctx.translate(origin);
      boolean arrowsAtBottom = prepareScrollbar(rctx);

      // With no anchor line the vertical shift is 0, not minus the baseline shift.
      rctx.translate(new Point2(offsetX, anchorLine == null ? 0 : anchorLine.baseY-getBaselineShift(rctx)));
      
      
      
      Point2 co = rctx.getTranslation();
      final com.melvatro.html.doc.elements.TextAreaElement ta = (com.melvatro.html.doc.elements.TextAreaElement) element;
      final ColorValue baseColor = this.element.getStyle().getColor("color", null);
      final ColorValue savedColor = rctx.getColor();
      if (baseColor!=null) {
        rctx.setColor(baseColor);
      }
      int tdl = (int) co.getX();
      int tdt = (int) co.getY();

      int  scrollbarw = (int) ta.getLineHeight();
      // bm is the margin, at least 2 px; as is the arrow size, rounded down to an even number.
      // Line height 17 gives bm 4 and as (17-8)>>1<<1 = 8.
      int  bm  = Math.max(2, scrollbarw/ 4);
      int  as  = (scrollbarw - 2*bm) >> 1; as<<=1;
      // Example for left-to-right: boxWidth 200, as 8, bm 4 and right inset 2 put the arrows at
      // 200-8-4-1+2 = 189.
      int  xaS = this.element.isRtl()
        ? 0
        : (int) boxWidth - as -bm - 1 + getRightInset();
      int  y0  = bm/2 + (as / 4);
     
      final ColorValue hColorS =this.element.getStyle().getColor("scrollbar-highlight-color", new ColorValue(defaultHighlightColor));
      final ColorValue scrollbarArrowColor =this.element.getStyle().getColor("scrollbar-arrow-color", new ColorValue(defaultArrowColor));
      rctx.setColor(hColorS);
      // The strip starts left of the content by the left inset when the style is RTL, otherwise
      // one line height before the right edge plus the right inset, and it covers the full
      // bordered height.
      rctx.fillRect(tdl + 
          (this.element.getStyle().isRightToLeft() 
              ? -getLeftInset()
              : (int) boxWidth - (int) ta.getLineHeight() + getRightInset()
              ), 
          tdt  -  getTopInset(), 
          scrollbarWidth,
          boxHeight + getTopInset() + getBottomInset()
      );

      // Antialiasing is switched on only for the arrows; the saved hint is put back after both are
      // drawn.
      final Object originalAlias = rctx.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      rctx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      rctx.setColor(scrollbarArrowColor);
      rctx.setStrokeColor( scrollbarArrowColor); // border

      rctx.setStroke(new BasicStroke( as/12f));
      // Three points form a chevron: left base, apex half an arrow width across, right base, with
      // the apex as/2 above the bases.
      int x[] = new int [] {
        xaS,  xaS + as / 2,  xaS + as  
      };
      
      int y[] = new int [] {
        y0 + as / 2, y0 , y0 + as / 2 
      };
      
      float bordw = getScrollbarStroke();
      
      
      rctx.setStroke(new BasicStroke(bordw));
    
      // The path is left open and drawn, not filled, so only the two strokes of the chevron
      // appear.
      final GeneralPath arrowUp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, x.length);
      arrowUp.moveTo(tdl + x[0], tdt + y[0]);
      for(int i=1; i<x.length; i++) {
        arrowUp.lineTo(tdl + x[i], tdt + y[i]);
      }
      
      rctx.draw(arrowUp);

      
      // The down arrow sits near the bottom, so boxHeight 40 with bm 4 and as 8 gives y0 =
      // 40-2-6-1 = 31, with its apex at 35.
      y0 = boxHeight - bm/2 - (3 * as / 4) - 1; 
      
      int yb[] = new int [] {
          y0, y0 + as / 2, y0};
      
    final GeneralPath arrowDown = new GeneralPath(GeneralPath.WIND_EVEN_ODD, x.length);
    arrowDown.moveTo(tdl + x[0], tdt + yb[0]);
    for(int i=1; i<x.length; i++) {
      arrowDown.lineTo(tdl + x[i], tdt + yb[i]);
    }

    rctx.draw(arrowDown);
    
      rctx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, originalAlias);
      rctx.setStroke(new BasicStroke(1f));
      
      
    rctx.setColor(savedColor);
    // Pops the offsetX/anchor translation; the origin translation is popped after the optional
    // bottom drawing.
    rctx.restore();
    
    if (arrowsAtBottom) {
      drawScrollbarBottom(rctx);
    }
    rctx.restore();// origin
    }
    
    
    super.paint();
    return LayoutBreak.DEFAULT;
  }

  
  @Override
  public int getBaselineShift(final RenderTags ctx) {
    // ctx is not used, which lets dumpTree pass null.
    return getMinLineSize() + getLineSpacing();
  }
  
  @Override
  public float getLayoutHeight() {   
    return boxWidth;
  }
  
  @Override
  public float getWidth() {   
    return width;
  }
  
  
  @Override
  public StringBuilder dumpTree(final int indent, int i) {
    final StringBuilder sb = indent(i);

    
    final StringBuilder sbi = new StringBuilder(sb);
    sbi.append("<")
       .append(element==null ? "anonymous" : element.getTagName());
    
    if (indent>4) {
      sbi.append("> ")
      .append(origin.getX()   + offsetX)
         .append(", ")
      .append(origin.getY() + (anchorLine == null ? 0 : anchorLine.baseY)-getBaselineShift(null))
      .append(" <-")
      .append((int)boxWidth).append("x")
      .append(boxHeight).append("->\n");
    } else {
      sbi.append(">\n");
    }
    return sbi;
  }
  
  @Override
  public void setOffsetX(float x) {
  	offsetX= x;
  }
  

	@Override
	public void setAnchorLine(Context oAnchorLine) {
		// paint and dumpTree take the vertical position from this line's baseY, or use 0 when it
		// is null.
		anchorLine = oAnchorLine;
	}
  
}
