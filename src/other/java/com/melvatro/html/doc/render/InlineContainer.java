/*
 * Holds an ordered list of Fragment children under a TableBox2 parent, with a span count taken
 * from the element's "span" style, which is 1 when the style is unset or there is no element.
 * addChild is the only place children are added. Each fragment it accepts marks the parent box as
 * having inline content and as not collapsible, so the parent must already be a TableBox2.
 * dumpTree prints the tag and recurses into the children one level deeper.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssValue;
import com.melvatro.html.doc.elements.HtmlElement;

import java.util.ArrayList;

/**
 * A container of fragment children; the span count is read from the element's style.
 */
public class InlineContainer extends PageBlockBox {
  
  /**
   * Created lazily on the first accepted child, so null means no children, and the count and
   * first-child getters treat null as empty.
   */
  ArrayList<Fragment> children;
  public int spanCount = 1;
  
  public InlineContainer() {
    this(null);
  }

  public InlineContainer(final HtmlElement element) {
    super(element);
    if (element != null) {
      this.spanCount = element.getStyle().getInt("span", 1);
    }
  }

  @Override
  public Node addChild(final Node paramNode) {

    Node added = null;
    // The node is returned only when it is a non-null Fragment whose element is null or not
    // display none; in every other case the node is dropped and null is returned.
    if (paramNode != null)
        if (paramNode.element == null || paramNode.element.getDisplay() != CssValue.NONE) {
            if (paramNode instanceof Fragment) {
              if (this.children == null) {this.children = new ArrayList<Fragment>();
              }
              this.children.add((Fragment) paramNode);
              this.getBox().hasInlineContent = true;
              this.getBox().setCollapsible(false);
              paramNode.setParent(this);
              added = paramNode;
            }
        }
    return added;
  }

  public TableBox2 getBox() {
    // A parent of another type throws ClassCastException, and a null parent makes addChild fail
    // when it touches the box.
    return (TableBox2)this.getParent();
  }

  public int getChildCount() {
    return (this.children == null) ? 0 : this.children.size();
  }

  @Override
  public int childCount() {
    return getChildCount();
  }

  public Fragment getFirstChild() {
      if ((this.children == null) || (this.children.size() == 0)) return null;
      return this.children.get(0);
  }
  @Override
  public StringBuilder dumpTree(final int ownerFlags, final int yPos) {

    // The second argument is the indent depth; children are dumped one level deeper under a line
    // of the form <tag>, or <anonymous> when there is no element.
    StringBuilder sb = indentation(yPos);
    sb = new StringBuilder(sb);
    sb.append("<").append(this.element == null ? "anonymous" : (Object) this.element.getTag()).append(">\n");

    if (this.children != null) {
      for (final Fragment child : this.children) {
        sb.append(child.dumpTree(ownerFlags, yPos + 1));
      }
    }
    return sb;
  }

}
