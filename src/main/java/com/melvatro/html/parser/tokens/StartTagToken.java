/*
 * Holds a start tag's shared instance and its own attribute list. Attributes added through
 * addAttribute change only that copy.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.css.util.AttributeEntry;
import com.melvatro.css.util.AttributeList;
import com.melvatro.html.parser.HtmlTag;

/** A start tag with its own copy of the attributes. */
public class StartTagToken {
    public final HtmlTag tag;
    public final AttributeList attributes;

    public StartTagToken(String name, AttributeList attributes) {
        this.tag = HtmlTag.get(name);
        // A null argument gives an empty list, so attributes is never null and the accessors need
        // no null check.
        this.attributes = attributes == null ? new AttributeList() : (AttributeList) attributes.clone();
    }

    public String getAttribute(String name) {
        return attributes.getValue(name);
    }

    public boolean hasAttribute(String name) {
        return attributes.getIndex(name) >= 0;
    }

    public void addAttribute(AttributeEntry entry) {
        attributes.add(entry);
    }
}
