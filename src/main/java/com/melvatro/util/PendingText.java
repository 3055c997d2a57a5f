/*
 * Immutable pair of an HTML fragment and a flag that says where it goes. Both fields are final and
 * set once in the constructor.
 */
package com.melvatro.util;

/**
 * An HTML fragment waiting to be injected into the parsed document; header fragments go in
 * before the document body, the others as the page prelude.
 */
public class PendingText {

    public final String text;
    public final boolean header;

    public PendingText(String text, boolean header) {
        this.text = text;
        this.header = header;
    }
}
