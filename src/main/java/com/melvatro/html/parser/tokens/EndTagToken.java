/*
 * Stores an end tag's shared instance, looked up case-insensitively, and prints it as lower-case
 * markup such as "</p>".
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.html.parser.HtmlTag;

public class EndTagToken {
    public final HtmlTag tag;

    public EndTagToken(String name) {
        this.tag = HtmlTag.get(name);
    }

    @Override
    public String toString() {
        return "</" + tag + ">";
    }
}
