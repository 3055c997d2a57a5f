/*
 * Lays out and draws an HTML horizontal rule as a leaf block that accepts no children.
 * renderToPage reads the available width and vertical offset from the renderer, runs the shared
 * layout, splits the leftover width into left and right offsets, and stores the box position.
 * render later pushes that position and draws the background, the rule and the borders, then pops
 * it. render reads the width, leftOffset and containerWidth that layout set, so renderToPage must
 * run first.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.BlockLayout.RenderBlock;
import com.melvatro.html.doc.ColorValue;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.util.Offset;
import com.melvatro.html.doc.util.Point2;

/**
 * The horizontal line
 * (html).
 */
public class HorizontalRule extends PageBlockBox implements Sized {
  /**
   * Set by setOffsetX, returned by getOffsetX and printed by dumpTree.
   */
  public float xPos;
  public int yPos;
  public HorizontalRule(final HtmlElement element) {
    super(element);
  }

  @Override
  public LayoutBreak renderToPage(final Node.LayoutContext paramb) {

    final RenderTags stag = this.getRenderer();
    // containerWidth is kept for render, which divides the rule width by it to get a percentage
    // inside table cells.
    this.containerWidth = (int) stag.getAvailableWidth();
    this.yOffset = (int) stag.getYOffset();
    float left = 0.0F;
    float top = 0.0F;
    String blockAlign = null;

    final LayoutBreak lb = layout(stag, left, top, false);
    // handle aligned HR tags
    if (blockAlign != null && !"center".equalsIgnoreCase(blockAlign)) {
        if (blockAlign == null || "right".equalsIgnoreCase(blockAlign)) this.setLeftOffset(this.containerWidth - (int) this.getLayoutWidth());
    } else { 
        // Both offsets are cleared and then replaced by the left and right parts that
        // computeOffset returns for the element's horizontal alignment within the container width.
        this.setLeftOffset(0);
        this.setRightOffset(0);
        final Offset offset = this.computeOffset(this.getHorizontalAlign(), this.containerWidth, this.getLayoutWidth());
        this.setLeftOffset(offset.left);
        this.setRightOffset(offset.right);
    }
    // The width is truncated before insets are added, e.g. a width of 300.6 with 10 of horizontal
    // insets gives an outer width of 310.
    this.outerWidth = (int) this.width + this.getHorizontalInsets();

    this.position = new Point2(this.getPositionX(), this.getPositionY());
    
    this.finishLayout(stag);
    return lb;

  }

  @Override
  public void setOffsetX(final float value) {
    this.xPos = value;
  }
  @Override
  public float getOffsetX()
  {
        return this.xPos;
  }

  @Override
  public int getBaselineShift(final RenderTags paramstag) {
    return this.leftOffset;
  }

  @Override
  public float getLayoutWidth() { return width; };

  @Override
  public int getMinWidth(final float allowedWidth) throws ForcedTerminationException { return 0; }
  
  @Override
  public int getPreferredWidth(final float availableWidth) throws ForcedTerminationException {

    int width = 0;
    // Only a width strictly between 0 and 16383 counts: 500.7 gives 500, while 0, a negative value
    // or 20000 all give 0.
    if ((availableWidth > 0) && (availableWidth < 16383.0F)) {
      width = (int) availableWidth;
    }
    return width;
  }
  
  @Override
  public LayoutBreak render() {
    final PageRenderer rndr = (PageRenderer) this.getRenderer();
    rndr.pushPosition(this.position);

    final boolean override = beginMarkedContent(rndr);

    renderBackground(rndr);
    if (rndr.isInsideTableCell()) {
        // With a width of 150 in a 600-wide container this gives 25; a zero container width yields
        // Integer.MAX_VALUE through the float-to-int cast, or 0 when the width is also 0.
        int perc100 = (int) (this.width * 100f / this.containerWidth);
        final ColorValue cv = this.element.getStyle().getColor("border-top-color", null);
        final ColorValue bg = this.element.getStyle().getColor("background-color", null);
        
        // Inside a cell the renderer receives the percentage, the pixel width, the left offset,
        // the alignment and the border-top and background colours, each of which is null when the
        // style leaves it unset.
        rndr.drawRuleInCell(perc100, (int) this.width, this.leftOffset, this.element.getAlignment((RenderBlock) null), cv, bg);
    } else {
        rndr.drawRule(this.leftOffset, (int) this.width, this.element.getAlignment((RenderBlock) null));
    }
    
    renderBorders(rndr);
  
    // Marked content is closed only when beginMarkedContent reported that it opened it.
    if (override)
        this.endMarkedContent(rndr);
     
    // Balances the pushPosition at the start of render.
    rndr.popPosition();

    return LayoutBreak.DEFAULT;
  }

  @Override
  public char getSpaceChar() {
    return ' ';
  }

  @Override
  public String toString() {
    return "[HR]";
  }

  @Override
  public StringBuilder dumpTree(final int ownerFlags,final int indent) {
    // Below flag level 5 nothing is dumped; otherwise one line such as "[HR]" x=12.0, w=300.0 is
    // written.
    if (ownerFlags < 5) {
      return new StringBuilder();
    }
    StringBuilder sb = indentation(indent);
    final String nodeString = this.toString();
    sb = new StringBuilder(sb).append("\"").append(nodeString).append("\" x=")
        .append(this.xPos).append(", w=").append(this.width).append("\n");
    return sb;
  }

  @Override
  public Node addChild(final Node paramNode) {
    // The rule is a leaf, so every child is refused with null.
    return null;
  }

  @Override
  public int childCount() {
    return 0;
  }

  @Override
  public void setContext(final Context c) {
    this.context = c;
  }
  
}
