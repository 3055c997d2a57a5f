/*
 * A fixed-size box whose width and height are set once at construction. Its padding, borders and
 * margins are all zero. It draws nothing and lays out nothing. It only reports its size and x
 * position, and uses a space as its fill character.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.RenderTags;

public class Checkbox extends PageBlockBox implements Sized {
  public float xPosition;
  public int index;

  public Checkbox(Context parent, float width, int height) {
    // No element backs this box, so the given context is stored directly as its container.
    super(null);

    this.context = parent;
    this.width = width;
    this.height = height;
  }

  @Override
  public LayoutBreak renderToPage(Node.LayoutContext b) {
    return LayoutBreak.DEFAULT;
  }

  @Override
  public int getBaselineShift(RenderTags q) {
    // The shift is the box's whole height, whatever render tags are passed in.
    return this.height;
  }

  @Override
  public float getInnerWidth() {
    return width;
  }

  @Override
  public float getWidth() {
    return width;
  }

  @Override
  public LayoutBreak render() {
    return LayoutBreak.DEFAULT;
  }

  @Override
  public String toString() {
    return "[ ]";
  }

  @Override
  public StringBuilder dump(int detail, int depth) {
    // Below detail level 5 the box is left out of the dump entirely. Otherwise it writes one line
    // with its text, x position and width.
    if (detail < 5) return new StringBuilder();

    StringBuilder b = indent(depth);
    String s = toString();
    return
        new StringBuilder(b).append("\"").append(s).append("\" x=").append(xPosition).append(", w=").append(width).append("\n");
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
  protected int getPaddingLeft() {
    return 0;
  }

  @Override
  protected int getPaddingRight() {
    return 0;
  }

  @Override
  protected int getPaddingTop() {
    return 0;
  }

  @Override
  protected int getPaddingBottom() {
    return 0;
  }

  @Override
  protected int getMinMarginWidth() {
    return 0;
  }

  @Override
  protected int getMarginTop() {
    return 0;
  }

  @Override
  protected int getBorderLeft() {
    return 0;
  }

  @Override
  protected int getBorderRight() {
    return 0;
  }

  @Override
  protected int getBorderTop() {
    return 0;
  }

  @Override
  protected int getBorderBottom() {
    return 0;
  }

  @Override
  protected int getMarginBottom() {
    return 0;
  }

  @Override
  protected int getMarginRight() {
    return 0;
  }

  @Override
  public float getXPosition() {
    return xPosition;
  }

  @Override
  public void setXPosition(float xPosition) {
    this.xPosition = xPosition;
  }

  @Override
  public void setContainer(Context ctx) {
    this.context = ctx;
  }

  @Override
  public char getFillChar() {
    return ' ';
  }
}
