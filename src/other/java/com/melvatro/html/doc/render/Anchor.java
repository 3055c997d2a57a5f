/*
 * Anchors a positioned box at a point in the flow. The anchor lays out nothing itself and reports
 * zero size. Its render, splitAcrossPage and computeLineCount methods push the offset from
 * getAnchorOffset, delegate to the anchored box, and pop the offset again. Each of these returns a
 * default result when no box has been set through setAnchoredBox.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point2;

import java.io.IOException;
import java.util.List;

/**
 *
 * Marks the place of a positioned box and renders that box relative to it.
 *
 */
public final class Anchor extends Positioned {

  private PageBlockBox anchoredBox;

  public Anchor(com.melvatro.html.doc.elements.w elem) {
    super(elem);
  }

  @Override
  public Node addChild(Node b) {
    // An anchor takes no children and returns null for any added node.
    return null;
  }

  @Override
  public LayoutBreak renderToPage(Node.LayoutContext b) {
    // Page layout is a no-op for the anchor itself; its box is drawn through render instead.
    return LayoutBreak.DEFAULT;
  }

  /**
   * Propagates rendering request to the underlying box.
   */
  @Override
  public LayoutBreak render() throws IOException {
    if (anchoredBox == null) return LayoutBreak.DEFAULT;
    Point2 offset = getAnchorOffset();
    com.melvatro.html.doc.render.to.RenderTags q = getRenderTags();
    q.pushOffset(offset);
    LayoutBreak p = anchoredBox.render();
    q.popOffset();
    return p;
  }

  @Override
  public LayoutBreak splitAcrossPage(List<RenderTags.RenderPart> recovery, int index, int offset) throws IOException{
    if (anchoredBox == null) return LayoutBreak.DEFAULT;
    Point2 q = getAnchorOffset();
    com.melvatro.html.doc.render.to.RenderTags rt = getRenderTags();
    rt.pushOffset(q);
    LayoutBreak p = anchoredBox.splitAcrossPage(recovery, index, offset);
    rt.popOffset();
    return p;
  }

  @Override
  public int computeLineCount(RenderTags.RenderPart part) throws IOException{
    com.melvatro.html.doc.render.to.RenderTags rt = getRenderTags();
    if (anchoredBox == null) {
      // Without an anchored box, the renderer's current line count is returned unchanged.
      return rt.getLineCount();
    }

    rt.pushOffset(getAnchorOffset());
    int p = anchoredBox.computeLineCount(part);
    rt.popOffset();
    return p;
  }

  /**
   * Requires a non-null anchored box, and resolves all lengths against that box's container width.
   * Right and bottom are measured back from the parent's padded size, and left and top override
   * them when set. Left is taken relative to this anchor's offsetX. Top is taken relative to the
   * page's top margin, and only when a context with a page exists. Example: left 40 with offsetX
   * 15 gives ox = 25.
   */
  public Point2 getAnchorOffset() {
    float ox = 0f;
    float oy = 0f;

    float X = anchoredBox.containerWidth;

    Length right = anchoredBox.element.getStyle().getLength("right");

    if (!right.isAuto()) {
      float elementWidth = anchoredBox.getParent().width + anchoredBox.getParent().getPaddingLeft() + anchoredBox.getParent().getPaddingRight();
      int r = Length.resolve(right, X, anchoredBox.element);

      ox = elementWidth - anchoredBox.getWidth() - r;
    }

    Length bottom = anchoredBox.element.getStyle().getLength("bottom");

    if (!bottom.isAuto()) {
      float elementHeight = anchoredBox.getParent().height + anchoredBox.getParent().getPaddingTop() + anchoredBox.getParent().getPaddingBottom();
      int b = Length.resolve(bottom, X, anchoredBox.element);

      oy = elementHeight - anchoredBox.getTop() - b;
    }

    Length left = anchoredBox.element.getStyle().getLength("left");

    if (!left.isAuto()) {

      int l = Length.resolve(left, X, anchoredBox.element);
      ox = l-offsetX;
    }

    Length top = anchoredBox.element.getStyle().getLength("top");

    if (!top.isAuto() && context != null && context.page != null) {
      int t = Length.resolve(top, X, anchoredBox.element);
      oy = t-context.page.getTopMargin();
    }

    Point2 p = new Point2(ox, oy);

    return p;
  }

  public PageBlockBox getAnchoredBox() {
    return anchoredBox;
  }

  public void setAnchoredBox(PageBlockBox anchoredBox) {
    this.anchoredBox = anchoredBox;
  }

  @Override
  public boolean isFloating() {
    return false;
  }

  @Override
  public int breakAt(float width) {
    return 0;
  }

  @Override
  public float getInnerWidth() {
    return 0;
  }

  @Override
  public float getWidth() {
    // Zero width, top and baseline keep the anchor from taking any space in a line.
    return 0;
  }

  @Override
  public int getBaseline() {
    return 0;
  }

  @Override
  public int getBaselineShift(RenderTags q) {
    return 0;
  }

  @Override
  public int getTop() {
    return 0;
  }


  @Override
  public int getNodeCount() {
    int nodeCount = 0;

    // The count is the parent's count plus this anchor's count in its context, when a context is
    // set.
    nodeCount += getParent().getNodeCount();

    if (context != null) {
      nodeCount += context.getCount(this);
    }

    return nodeCount;
  }

  @Override
  public StringBuilder dump(int detail, int indent) {
    StringBuilder s = indent(indent);

    s = new StringBuilder(s).append("<markup-anchor>\n");

    return s;
  }
}
