/*
 * Holds one attribute in three immutable public fields; the shorter constructors leave the value
 * null, which marks a bare attribute, and leave the quoted flag false.
 */
package com.melvatro.css.util;

/** One attribute of an element: a name, its value (null for a bare attribute) and whether the value was quoted. */
public class AttributeEntry {
    public final String name;
    public final String value;
    public final boolean quoted;

    public AttributeEntry(String name) {
        this(name, null, false);
    }

    public AttributeEntry(String name, String value) {
        this(name, value, false);
    }

    public AttributeEntry(String name, String value, boolean quoted) {
        this.name = name;
        this.value = value;
        this.quoted = quoted;
    }
}
