/*
 * Read-side contract of the document tree, shared by elements and text runs. Renderers and
 * builders walk parents, children and siblings through it and query style, fonts, layout flags and
 * text. Parent and container links are settable, and getNextSibling is asked of the parent with
 * the child as its argument.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.fonts.FontMetrics;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ComputedStyle.FloatSide;
import com.melvatro.html.doc.ComputedStyle.TextAlign;
import com.melvatro.html.doc.ComputedStyle.WhiteSpace;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlTag;

import java.util.List;
import java.util.Map;

/**
 * A node of the built document: elements and text runs. The renderers read the tree through it.
 */
public interface ElementNode {
    LayoutState getRenderer();

    CssDisplay getDisplay();

    String getTextContent();

    ParseContext getContext();

    ContainerElement getParent();

    void setParent(ContainerElement parent);

    void setContainer(ContainerElement container);

    ContainerElement getContainer();

    BoxElement getBoxElement();

    ElementNode getPreviousSibling();

    ComputedStyle getComputedStyle();

    FontMetrics getFontMetrics();

    float getFontSize();

    float getRootFontSize();

    float getLineHeight();

    Length getWidthLength();

    HtmlTag getTag();

    HtmlTag getType();

    String getTagName();

    List<ElementNode> getChildren();

    int getChildCount();

    ElementNode getChild(int index);

    /**
     * Asked of the parent; ContainerElement answers null for the last child or for a child it does
     * not hold.
     */
    ElementNode getNextSibling(ElementNode child);

    void removeAnchors();

    List<ElementNode> collectTargets(List<ElementNode> kids, GraphicsState ctx);

    boolean isFinished();

    void close();

    boolean isContainer();

    /**
     * ContainerElement gives its last uncommitted TextNode, skipping trailing FloatElements, or
     * null.
     */
    TextNode getTrailingText();

    /**
     * May be null when there are none, as in ContainerElement.
     */
    List<ElementNode> getPositionedElements();

    void attach(RenderElement child);

    int indexOfChild(ElementNode child);

    void applyAttribute(String name, String value);

    void propagateProperties(LayoutState rr, Map<String, String> props);

    String toIndentedString(int level);

    TextNode getOwnerBlockText();

    boolean isVoid();

    HtmlTag getKind();

    /**
     * BitmapElement, CustomTagElement, FormElement and ObjectElement answer true.
     */
    boolean isReplaced();

    boolean isRelative();

    boolean isAbsolute();

    boolean isOutOfFlow();

    boolean hasValidInsets();

    boolean isRtl();

    boolean isTextContainer();

    WhiteSpace getWhiteSpace();

    TextAlign getTextAlign();

    TextAlign resolveTextAlign(TextAlign nominalAlign);

    FloatSide getFloatSide();

    boolean isFloating();
}
