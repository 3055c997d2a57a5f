/*
 * Places a block box at an absolute position by pushing an offset onto the shared render tags,
 * delegating the rendering pass to the content, and popping the offset again. The offset comes
 * from computeOffset. It starts at the anchor's position and then applies the content's right,
 * bottom, left and top style lengths. Each push is paired with a pop in the same method, so the
 * offset stack is left as it was found.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point2;

import java.io.IOException;
import java.util.List;

public class AbsolutePosition extends Node {
  public PageBlockBox content;
  public Anchor anchor;
  public int zIndex;

  public AbsolutePosition(PageBlockBox c, PageBlockBox anchor) {
    super(null);
    
    // Both this node and the content get the anchoring box as parent, and the content's container
    // points back to this wrapper.
    this.setParent(anchor);
    c.setParent(anchor);
    c.container = this;
    this.content = c;
  }

  @Override
  public LayoutBreak render() throws IOException {
    PageRenderer r = (PageRenderer)getRenderTags();
    applyOffset();
    LayoutBreak bk = content.render();
    r.popOffset();

    return bk;
  }

  @Override
  public boolean isEmpty() throws IOException {
    RenderTags q =  getRenderTags();
    if (content == null) return true;

    // Two offsets are pushed, this one and the one from applyOffset, so both pops below are needed
    // to keep the offset stack balanced.
    q.pushOffset(new Point2(0f, this.getHeight()-q.getBaseOffset()));
    this.applyOffset();
    boolean is = content.isEmpty();
    q.popOffset();
    q.popOffset();

    return is;
  }

  @Override
  public LayoutBreak renderToPage(Node.LayoutContext b) throws IOException {
    LayoutBreak n = content.renderToPage(b);
    // The z-index is read only after the content has been laid out, and defaults to 0 when the
    // style sets none.
    zIndex = content.element.getStyle().getIntProperty("z-index", 0);
    return n;
  }

  @Override
  public LayoutBreak splitAcrossPage(List<RenderTags.RenderPart> recovery, int length, int index) throws IOException {
    RenderTags q =  getRenderTags();
    int height = this.getHeight();
    float baseOffset = q.getBaseOffset();
    // With an anchor set, the x offset is the negated current origin x. The y offset is this
    // node's height less the base offset.
    q.pushOffset(new Point2(anchor == null ? 0f : -q.getOrigin().getX(), height-baseOffset));
    LayoutBreak n = content.splitAcrossPage(recovery, length, index);
    q.popOffset();

    return n;
  }

  private void applyOffset() {
    this.getRenderTags().pushOffset(computeOffset());
  }

  private Point2 computeOffset() {
    RenderTags p = this.getRenderTags();
    float X = p.getPageWidth();
    float ox = 0f;
    float oy = 0f;

    if (anchor != null && anchor.context != null) {
      oy = anchor.getHeight() - p.getBaseOffset();
      ox = anchor.offsetX;
    }

    // Right and bottom are applied first and are then overridden by left and top, so left and top
    // win when both sides are set. All four are resolved against the page width. Example: parent
    // width 200, padding 10 and 10, content width 50 and right 20 give ox = 220 - 50 - 20 = 150.
    // Adding left 30 changes ox to 30.
    Length right = content.element.getStyle().getLength("right");

    if (!right.isAuto()) {
      float elementWidth = content.getParent().width + content.getParent().getPaddingLeft() + content.getParent().getPaddingRight();
      int r = Length.resolve(right, X, content.element);

      ox = elementWidth-content.getWidth()-r;
    }

    Length bottom = content.element.getStyle().getLength("bottom");

    if (!bottom.isAuto()) {
      float elementHeight = content.getParent().height + content.getParent().getPaddingTop() + content.getParent().getPaddingBottom();
      int b = Length.resolve(bottom, X, content.element);

      oy = elementHeight-content.getTop()-b;
    }

    Length left = content.element.getStyle().getLength("left");

    if (!left.isAuto()) {
      ox = Length.resolve(left, X, content.element);
    }

    Length top = content.element.getStyle().getLength("top");

    if (!top.isAuto()) {
      oy = Length.resolve(top, X, content.element);
    }

    return new Point2(ox, oy);
  }

  @Override
  public int getHeight() {
    return (int)this.computeOffset().getY();
  }

  @Override
  public int getNodeCount() {
    return (int)this.computeOffset().getX();
  }

  @Override
  public StringBuilder dump(int detail, int depth) {
    StringBuilder prefix = indent(depth);
    int l = Length.resolve(content.element.getStyle().getLength("left"), 0f, content.element);
    int t = Length.resolve(content.element.getStyle().getLength("top"), 0f, content.element);

    StringBuilder str = new StringBuilder(prefix)
        .append("<abs "+l+", "+t+">\n")
        .append(content.dump(detail, depth+1));

    return str;
  }

  @Override
  public String toString() {
    return "[abs "+content.toString()+"]";
  }

  public void setAnchor(Anchor anchor) {
    this.anchor = anchor;
  }

  public void renderPart(RenderTags.RenderPart part) throws IOException {
    PageRenderer q = (PageRenderer) getRenderTags();
    q.pushOffset(new Point2(0f, this.getHeight()-q.getBaseOffset()));
    content.computeLineCount(part);
    q.popOffset();
  }
}
