/*
 * Container that passes its display through unchanged and holds no frame state; the frame's body
 * arrives later as an ordinary child through attach and follows addChild's ordering.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * An iframe; the frame's document body is attached to it when the frame closes.
 */
public class FrameElement extends ContainerElement {
    public FrameElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, CssDisplay display, ParseContext context) {
        super(parent, init, tag, display, context);
    }
}
