/*
 * Wraps a style element's raw text in a final field.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.css.util.AttributeList;

/** The raw content (its attributes stay with the builder) of a <code>&lt;style&gt;</code> element. */
public class StyleToken {
    public final String content;

    public StyleToken(String content, AttributeList attributes) {
        this.content = content;
    }
}
