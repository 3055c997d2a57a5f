/*
 * Wraps a block box so that rendering, splitting, emptiness checks and line counting happen
 * shifted by the wrapper's own position. Each of these pushes that position onto the renderer's
 * offset stack around the delegated call and pops it afterward. Width, top, baseline and break
 * queries go straight to the wrapped box. The constructor takes the wrapped box's place in the
 * tree and becomes its parent.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.util.Point2;
import com.melvatro.html.doc.util.Spacing;

import java.io.IOException;
import java.util.List;

/**
 *
 * Wraps a box and renders it shifted by the wrapper's position.
 *
 */
class ContentWrapper extends PageBlockBox {
  public PageBlockBox wrapped;
  public com.melvatro.html.doc.util.Spacing spacing;
  public float offset;
  public Context container2;

  public ContentWrapper(Node bb, Context cont) {
    super(bb.element);

    // never nest a wrapper directly inside another wrapper
    if (bb.getParent() instanceof ContentWrapper) {
      // Taking the grandparent means a wrapper never ends up as the direct parent of another
      // wrapper.
      setParent(bb.getParent().getParent());
    }
    else {
      setParent(bb.getParent());
    }

    // bb must be a PageBlockBox. It is reparented before the cast, so a ClassCastException leaves
    // it already attached to this wrapper.
    bb.setParent(this);

    this.wrapped = (PageBlockBox)bb;
    this.container2 = cont;
    this.spacing = new Spacing();
    this.position = new com.melvatro.html.doc.util.Point2(0f, 0f);
    // A non-null container must have a page. The offset is its top margin plus the container's
    // baseline.
    offset = container2 != null ? container2.page.getTopMargin() + container2.getBaseline() : 0f;
  }

  @Override
  public int getHeight() {
    if (container2 == null || (container2 instanceof Context)) {
      // Height is position y added to the parent's height. With no parent it is position y alone,
      // or the content top when no position is set.
      if (getParent() != null) return (position != null ? (int)position.getY() : 0)+getParent().getHeight();
      return position == null ? getContentTop() : (int)position.getY();
    }
    return (position != null ? (int)position.getY() : 0)+container2.getHeight();
  }

  @Override
  protected boolean isBlockStart() {
    return wrapped.isBlockStart();
  }

  @Override
  protected boolean isInlineLevel() {
    return wrapped.isInlineLevel();
  }

  @Override
  public int computeLineCount(RenderTags.RenderPart part) throws IOException {
    PageRenderer r = (PageRenderer) getRenderTags();

    // Only a part that names another box, or a later index of the wrapped box, is passed down with
    // the offset. A null part, or the wrapped box's first part, returns the current line count
    // without descending.
    if (part != null &&
        (part.box != wrapped || part.index != 0)) {
      r.pushOffset(position);
      int n = wrapped.computeLineCount(part);
      r.popOffset();

      return n;
    }
    else {
      return r.getLineCount();
    }
  }

  @Override
  public LayoutBreak renderToPage(Node.LayoutContext b) {
    return null;
  }

  @Override
  public LayoutBreak render() throws IOException {
    PageRenderer r = (PageRenderer) getRenderTags();
    LayoutBreak bk = LayoutBreak.DEFAULT;

    if (wrapped == null) return LayoutBreak.DEFAULT;

    r.pushOffset(position);
    bk = wrapped.render();
    r.popOffset();

    return bk;
  }

  @Override
  public float getExtraHeight() {
    float extra = 0f;
    float minWidth = wrapped.getMinMarginWidth();
    float marginTop = wrapped.getMarginTop();

    // A negative min margin width and a negative top margin are added as positive amounts to the
    // wrapped width. Example: -4 and -6 on a width of 100 give 110.
    if (minWidth < 0f) {
      extra -= minWidth;
    }

    if (marginTop < 0f) {
      extra -= marginTop;
    }

    return extra+wrapped.getWidth();
  }

  @Override
  public float getWidth() {
    return wrapped.getWidth();
  }

  @Override
  public boolean isEmpty() throws IOException {
    PageRenderer r;

    if (wrapped == null) return true;

    r = (PageRenderer) getRenderTags();
    r.pushOffset(position);
    boolean is = wrapped.isEmpty();
    r.popOffset();

    return is;
  }

  @Override
  public LayoutBreak splitAcrossPage(List<RenderTags.RenderPart> recovery, int index, int offset) throws IOException {
    PageRenderer r = (PageRenderer) getRenderTags();
    LayoutBreak bk = LayoutBreak.DEFAULT;

    if (wrapped == null) return LayoutBreak.DEFAULT;

    r.pushOffset(position);
    bk = wrapped.splitAcrossPage(recovery, index, offset);
    r.popOffset();

    return bk;
  }

  @Override
  public int breakAt(float baseline) throws ForcedTerminationException {
    return wrapped.breakAt(baseline);
  }

  @Override
  public int getTop() {
    return wrapped.getTop();
  }

  @Override
  public int getBaseline() {
    return wrapped.getBaseline();
  }

  @Override
  public Node addChild(Node next) {
    return null;
  }

  @Override
  public int getSpan() {
    return 0;
  }

  @Override
  public int getFreeSpace() {
    return 0;
  }
}
