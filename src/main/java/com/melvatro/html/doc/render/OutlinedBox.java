/*
 * Lays out a list-item box that may hold one child of kind OUTLINED, drawn over its top border
 * inside a gap. renderPass lays that content out first at a stored origin with a narrower width,
 * then raises the box's top margin and right space by about half the content height through
 * leftExtra and rightExtra before the normal pass. paint draws the box through the superclass,
 * then the content at the same origin with an extra offset. drawBorder splits the top and bottom
 * edges into two segments that skip the content's width.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.parser.HtmlParser;

import java.io.IOException;

public final class OutlinedBox extends ListItemRenderer {
  /**
   * Horizontal inset of the content, added once when painting and twice, for both sides, to the
   * minimum width.
   */
  public static final int OFFSET = 5;

  /**
   * Set by addChild for an OUTLINED child; while null the box draws and sizes like its superclass.
   */
  private RenderBox content;
  /**
   * Only ever raised, never lowered; added to the top margin.
   */
  public int leftExtra;
	/**
	 * Only ever raised; added to the right space.
	 */
	public int rightExtra;

  public OutlinedBox(ElementNode _element) {
    super(_element);
  }

  @Override
  public BlockRender addChild(BlockRender _child) {

    // A child with no element or with display none is not added and null is returned.
    if( _child != null && _child.element != null &&
        _child.element.getDisplay() != CssDisplay.NONE) {
      if( _child.element.getKind() == HtmlParser.OUTLINED) {
        _child.setParent(this);
        // A later OUTLINED child replaces the earlier one.
        content = (RenderBox)_child;
        return _child;
      }
      else
        return super.addChild(_child);
    }
    return null;
  }


  @Override
  public RenderResult renderPass(BlockRender.RenderPass pass) throws IOException {
    LayoutState c = getRenderContext();

    float width = c.getCurrentWidth();
    float contWidth = 0;

    if( content != null) {

      // Stored in the field because paint pushes the same origin again.
      origin = new LayoutBox(
        computeX(width),
        getMinTop(width));

      int extraWidth = 10;
      int t = getBorderLeft(width);

      // Narrows the width by 10 less the left border, e.g. width 300 and border 2 give 292.
      c.pushWidth(c.getCurrentWidth() - (extraWidth-t));
      c.pushPosition( origin);
      RenderResult r = content.renderPass( pass);
      c.popPosition();
      c.popWidth();

      // When the content is not done and the context is not fixed, the own pass is skipped and
      // that result returned.
      if( r != RenderResult.DONE && !c.fixed) return r;

      int contentHeight = content.getHeight();
      contWidth = extraWidth + content.getOuterWidth();

      // Example: content height 20, top border 3 gives right 10 - 1 = 9 and left 10 - 2 = 8; with
      // border 4 both are 8.
      expandRight(
          contentHeight / 2 - getBorderTop(width) / 2,
          width);
      expandLeft(
          contentHeight / 2 -
          (getBorderTop( width) + 1) / 2,
          width);
    }

    RenderResult r = super.renderPass(pass);
    // Keeps the box at least as wide as the content plus 10.
    this.width = Math.max( this.width, contWidth);
    return r;
  }

  @Override
  public RenderResult paint() throws IOException {
    GraphicsState c = (GraphicsState)getRenderContext();

    // draw outer box
    float width = this.width;
    RenderResult r = super.paint();
    // When the box itself is not done, the content is not painted.
    if( r != RenderResult.DONE) return r;

    // draw inner box
    if( content != null) {
      int contentHeight = content.getHeight();

      float opacity = element.getComputedStyle().getFloatOrDefault("opacity", 1f);
      // Reduced opacity covers only the content and is reset right after.
      if( opacity < 1f) c.setAlpha( opacity);

      c.pushPosition( origin);
      // Centres the content on the top border: the group height minus the baseline, the top
      // margin, which includes leftExtra, half the border and half the content height.
      c.pushPosition(
        new LayoutBox(
          getX() + OFFSET,
          group.contentHeight - baselineOf(c) -
            getMarginTop( width) - getBorderTop(width)/2-contentHeight/2));
      r = content.paint();
      if( opacity < 1f) c.resetAlpha();
      c.popPosition();
      c.popPosition();
    }
    return r;
  }

  @Override
  public int getMinWidth( final float containerWidth) throws ForcedTerminationException {
    // E.g. content preferred width 40 gives at least 50.
    return Math.round(Math.max(super.getMinWidth(containerWidth),
        content == null ? 0 :
          content.getPreferredWidth( containerWidth) + (OFFSET*2)));
  }

  @Override
  protected void drawBorder(int[] x, int[] y, GraphicsState c,
      Color2 color, float width) {

    // use superBox draw for simple cases
    if( content == null) {
      super.drawBorder( x, y, c, color, width);
      return;
    }

    // the border leaves a gap for the content
    int padding = 2;

    // Style type 0 fills each segment as a polygon; any other type draws its two long edges as
    // lines.
    int type = parseBorderStyle(
        element.getComputedStyle().getStringValue("border-top-style", null));
    if( color != null) c.setColor(color);

    int count = 4, contentWidth = content.getOuterWidth();
    int paddingLeft = getPaddingLeft( width);

    // Gap origin, e.g. x[1] 50 and paddingLeft 4 give gapStart 57, and contentWidth 40 gives gapEnd 101.
    int gapStart = x[1] + OFFSET - padding + paddingLeft, gapEnd = gapStart + contentWidth + padding + padding;
    int[] xPoints = new int[ count];
    int[] yPoints = new int[ count];

    yPoints[0] = y[0];
    yPoints[1] = y[0];
    yPoints[2] = y[1];
    yPoints[3] = y[1];

    xPoints[0] = x[0];
    xPoints[1] = gapStart;
    xPoints[2] = gapStart;
    xPoints[3] = x[1];

    // A border one pixel high is drawn as a single line.
    if( y[0]+1 == y[1]) c.drawLine(xPoints[0], yPoints[0], xPoints[2], yPoints[0]);
    else
    if( type == 0) {
      c.drawPolygon(xPoints, yPoints, count);
    }
    else {
      c.drawLine( xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
      c.drawLine( xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
    }

    // The right segment runs from gapEnd to the box's right corners.
    xPoints[0] = gapEnd;
    xPoints[1] = x[3];
    xPoints[2] = x[2];
    xPoints[3] = gapEnd;

    if( y[0]+1 == y[1]) c.drawLine(xPoints[0], yPoints[0], xPoints[2], yPoints[0]);
    else
    if( type == 0) {
      c.drawPolygon(xPoints, yPoints, count);
    }
    else {
      c.drawLine( xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
      c.drawLine( xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
    }
  }

  /**
   * currentWidth does not affect the result.
   */
  public void expandLeft(int value, float currentWidth) {
    leftExtra = Math.max( leftExtra, value);
  }

  @Override
  public int getMarginTop(float _width) {
		return super.getMarginTop(_width) + leftExtra;
  }

	public void expandRight(int value, float currentWidth) {
    rightExtra = Math.max( rightExtra, value);
  }

  @Override
  public int getRightSpace(float _width) {
		return super.getRightSpace(_width) + rightExtra;
  }
}
