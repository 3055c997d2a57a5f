/*
 * Wraps an absolutely positioned render box, placing it by the CSS left, right, top and bottom of
 * the child's element and, once set, by its containing block. The constructor gives the wrapper
 * and the child the same parent and points the child's absoluteOwner back at the wrapper.
 * Painting, the emptiness check and layer rendering each push positions onto the graphics state,
 * delegate to the child, then pop the same number. The render pass records the child's z-index
 * after the child lays out.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.LayoutBox;

import java.io.IOException;
import java.util.List;

public class AbsoluteBox extends BlockRender {

  /**
   * The wrapped box; its element's computed style supplies every offset and the z-index, since the
   * wrapper has no element of its own.
   */
  public RenderBox child;
  /**
   * Stays null until setContainingBlock is called; while it is null, or its group is null,
   * computeOffset starts from 0, 0.
   */
  public RenderOwner containingBlock;

  /**
   * Stays 0 until renderPass runs, and stays 0 when the style sets no z-index.
   */
  public int zIndex;

  public AbsoluteBox(RenderBox renderBox, RenderBox parent) {
    super( null); // no element of its own

    this.setParent( parent);
    renderBox.setParent(parent);

    // Back-reference so the child can reach its wrapper.
    renderBox.absoluteOwner = this;
    child = renderBox;
  }

  @Override
  public RenderResult paint() throws IOException {

    GraphicsState g = (GraphicsState)getRenderContext();
    // One push here matches the single pop after the child paints.
    pushOffset();
    int topSpacing = child.getLeft();
    float currentOffsetY = g.getCurrentY();
    // offset is computed but not pushed here
    new LayoutBox( 0, topSpacing - currentOffsetY);
    RenderResult d = child.paint();
    g.popPosition();
    return d;
  }


  @Override
  public boolean isEmpty() throws IOException {
    GraphicsState g = (GraphicsState)getRenderContext();

    // A null child counts as empty before anything is pushed, so nothing is left to pop.
    if( child == null) return true;
    float currentOffsetY = g.getCurrentY();
    // The first push cancels the current Y and the second adds the CSS offset; both are popped
    // before returning.
    g.pushPosition( new LayoutBox( 0, - currentOffsetY));
    pushOffset();
    boolean _b = child.isEmpty();
    g.popPosition();
    g.popPosition();
    return _b;
  }

  @Override
  public RenderResult renderPass(RenderPass pass) throws IOException {
    RenderResult _r = child.renderPass( pass);
    zIndex = child.element.getComputedStyle().getIntOrDefault( "z-index", 0);

    return _r;
  }

  @Override
  public RenderResult renderLayers(List<LayoutState.BreakPoint> layers, int layer, int page) throws IOException {

    GraphicsState g = (GraphicsState)getRenderContext();

    // The x term cancels the baseline point's Y only when a containing block is set, otherwise 0;
    // the y term cancels the current Y.
    g.pushPosition(
      new LayoutBox(
        containingBlock == null ? 0
            : -g.getBaselinePoint().getY(),
        - g.getCurrentY()));

    pushOffset();
    RenderResult d = child.renderLayers( layers, layer, page);
    g.popPosition(); // offset
    g.popPosition(); // topOffset
    return d;
  }


  private void pushOffset() {
    getRenderContext().pushPosition( computeOffset());
  }

  /**
   * Starts from the containing block's position, then right and bottom override it, then left and
   * top override those, so left beats right and top beats bottom. Example: parent width 200 with
   * padding 10 and 10, child outer width 50, right 20 gives 220 - 50 - 20 = 150; adding left 30
   * makes it 30.
   */
  private LayoutBox computeOffset() {
    GraphicsState g = (GraphicsState)getRenderContext();

    float currentWidth = g.getCurrentWidth();

    float offsetX = 0, offsetY = 0;
    if( containingBlock != null && containingBlock.group != null) {
      offsetY = containingBlock.getLeft() - g.getCurrentY();
      offsetX = containingBlock.getX();
    }

    Length l;

    l = child.element.getComputedStyle().getLengthValue("right");
    if( !l.isNull()) {
      final float pW0 = child.getParentBox().width +
          child.getParentBox().getPaddingLeft(currentWidth) +
          child.getParentBox().getPaddingRight(currentWidth);
      final int rPx = l .toPixels( currentWidth, child.element);
      offsetX = pW0 - child.getOuterWidth() - rPx;
    }
    l = child.element.getComputedStyle().getLengthValue("bottom");
    if( !l.isNull()) {
      // Bottom edge uses the parent's height plus its vertical padding, minus child height and
      // bottom.
      final float pH0 = child.getParentBox().height +
          child.getParentBox().getPaddingTop(currentWidth) +
          child.getParentBox().getPaddingBottom(currentWidth);
      final int bPx = l .toPixels( currentWidth, child.element);
      // Example: parent height plus padding 300, child height 40, bottom 10 gives offsetY 250.
      offsetY = pH0 - child.getHeight() - bPx;
    }

    l = child.element.getComputedStyle().getLengthValue("left");
    if( !l.isNull()) offsetX = l .toPixels( currentWidth, child.element);
    l = child.element.getComputedStyle().getLengthValue("top");
    if( !l.isNull()) offsetY = l .toPixels( currentWidth, child.element);

    return new LayoutBox( offsetX, offsetY);
  }


  @Override
  public int getLeft() {
    // Recomputed on every call from the current graphics state, then truncated to int.
    return (int)computeOffset().getX();
  }

  @Override
  public int getTop() {
    return (int)computeOffset().getY();
  }

  @Override
  public StringBuilder dump(int childId, int indentLevel) {
    StringBuilder sb = indent(indentLevel);

    // Shows only left and top, converted against a container width of 0.
    int offsetX = child.element.getComputedStyle().getLengthValue("left").toPixels(0, child.element);
    int offsetY = child.element.getComputedStyle().getLengthValue("top").toPixels(0, child.element);

    StringBuilder chA = new StringBuilder( sb);
    chA.append( "<abs " + offsetX + ", " + offsetY + ">\n");

    chA.append( child.dump( childId, indentLevel+1));

    return chA;
  }

  @Override
  public String toString() {
    return "[abs " + child.toString() + "]";
  }

  public void setContainingBlock(RenderOwner _owner) {
    containingBlock = _owner;
  }

  /**
   * Uses getTop, which includes the CSS offset, less the current Y; one push matches the one pop.
   */
  public void renderLayer(LayoutState.BreakPoint bp) throws IOException {
    GraphicsState g = (GraphicsState)getRenderContext();

    int topOffset = getTop();

    g.pushPosition(
      new LayoutBox(
        0,
        topOffset - g.getCurrentY()));

    child.renderPart( bp);
    g.popPosition(); // offset
  }
}
