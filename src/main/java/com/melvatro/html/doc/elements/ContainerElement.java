/*
 * Tree node that owns an ordered child list and derives its answers from it. addChild places every
 * new child before any trailing FloatElement and records absolutely positioned children in a
 * lazily created side list; attach routes through addChild as well. Text joining and end-of-block
 * trimming depend on uncommitted trailing TextNodes. List numbering and depth scan the siblings or
 * children again on every call.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * An element that holds child elements and text. The display given to the constructor is the
 * kind of box the builder chose for it (NONE: no box of its own, its children join the parent).
 */
public class ContainerElement extends RenderElement {
    protected final CssDisplay boxDisplay;
    protected final Vector<ElementNode> children = new Vector<ElementNode>();
    /**
     * Null until the first absolutely positioned non-text child arrives; getPositionedElements
     * returns that null as it is.
     */
    private List<ElementNode> positioned;

    public ContainerElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, CssDisplay display, ParseContext context) {
        super(parent, init, tag, context);
        this.boxDisplay = display;
    }

    /**
     * Appends the child; generated ::after content (a FloatElement) stays the last child.
     * Absolutely positioned and fixed children are also listed in getPositionedElements.
     */
    public void addChild(ElementNode child) {
        int at = children.size();
        // With children [A, F] and F a FloatElement, adding B gives [A, B, F], while a new
        // FloatElement G is appended, giving [A, F, G].
        if (!(child instanceof FloatElement)) {
            while (at > 0 && children.get(at - 1) instanceof FloatElement) at--;
        }
        children.add(at, child);
        // Text nodes are never checked for positioning.
        if (!(child instanceof TextNode) && child.isAbsolute()) {
            if (positioned == null) positioned = new ArrayList<ElementNode>();
            positioned.add(child);
        }
    }

    @Override
    public Vector<ElementNode> getChildren() {
        return children;
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    @Override
    public List<ElementNode> getPositionedElements() {
        return positioned;
    }

    /**
     * Adds an element built apart from the tree (a note's text holder, a frame's document body).
     */
    @Override
    public void attach(RenderElement child) {
        addChild(child);
    }

    /**
     * The last text child that is still open for more text, or null.
     */
    @Override
    public TextNode getTrailingText() {
        // Only the last non-float child counts: any other kind of node, or a committed text node,
        // ends the search with null.
        for (int q = children.size() - 1; q >= 0; q--) {
            ElementNode cur = children.get(q);
            if (cur instanceof FloatElement) continue;
            if (cur instanceof TextNode && !((TextNode) cur).isCommitted()) return (TextNode) cur;
            return null;
        }
        return null;
    }

    @Override
    public ElementNode getNextSibling(ElementNode child) {
        // indexOf matches with equals, and the scan is linear in the child count.
        int q = children.indexOf(child);
        return (q < 0 || q + 1 >= children.size()) ? null : children.get(q + 1);
    }

    public boolean isLastChild(ElementNode child) {
        return !children.isEmpty() && children.lastElement() == child;
    }

    /**
     * Called when the end tag is reached: white space left at the end of a block is dropped.
     */
    public void finish() {
        // Generated content keeps its trailing white space.
        if (this instanceof GeneratedContentElement) return;
        // Works backwards, committing each trailing text node and removing those left empty; it
        // stops at the first non-text child or at text with content.
        for (int q = children.size() - 1; q >= 0; q--) {
            ElementNode cur = children.get(q);
            if (!(cur instanceof TextNode)) break;
            TextNode t = (TextNode) cur;
            t.commit(null, true);
            if (t.getTextContent().length() > 0) break;
            children.remove(q);
        }
    }

    /**
     * The 0-based number of this list item: the list's start, counted on over the items before
     * it, where an item's value restarts the count.
     */
    public int nextOrdinal() {
        ContainerElement list = getParent();
        if (list == null) return 0;
        // 0-based counter: start=3 makes the first item 2, an item with value=10 resets it to 9,
        // and the item after that gets 10.
        int n = list.getComputedStyle().getIntOrDefault("start", 1) - 1;
        for (ElementNode cur : list.getChildren()) {
            // Only siblings whose tag is the same object as this one's are counted.
            if (cur.getTag() != tag) continue;
            int value = cur.getComputedStyle().getIntOrDefault("value", -1);
            if (value >= 1) n = value - 1;
            if (cur == this) return n;
            n++;
        }
        // Reached only when this item is not among the list's children.
        return n;
    }

    public int getDepth() {
        int depth = 0;
        // A container without container children has depth 1; text nodes add no level.
        for (ElementNode cur : children) {
            if (cur instanceof ContainerElement) depth = Math.max(depth, ((ContainerElement) cur).getDepth());
        }
        return depth + 1;
    }

    @Override
    public String getTextContent() {
        StringBuilder sb = new StringBuilder();
        for (ElementNode cur : children) {
            sb.append(cur.getTextContent());
        }
        return sb.toString();
    }
}
