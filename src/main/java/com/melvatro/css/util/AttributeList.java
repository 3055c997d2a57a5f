/*
 * Keeps an element's attributes in order and serves them through the SAX Attributes interface,
 * with every attribute in no namespace and typed CDATA. Names are matched without regard to case,
 * so add replaces an entry whose name differs only in case, keeping its position but taking the
 * new spelling. getKey turns the list into a string for comparing attribute sets, and clone gives
 * a copy whose list can change apart from the original.
 */
package com.melvatro.css.util;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/** The attributes of an element in document order, handed on as SAX {@link Attributes} (no namespaces). */
public class AttributeList implements Attributes, Cloneable {
    private ArrayList<AttributeEntry> entries = new ArrayList<>();

    /** Adds the attribute, replacing the value of one with the same name. */
    public void add(AttributeEntry entry) {
        int i = getIndex(entry.name);
        if (i >= 0) {
            entries.set(i, entry);
        } else {
            entries.add(entry);
        }
    }

    /** A key equal for lists with the same names and values in the same order. */
    public String getKey() {
        StringBuilder sb = new StringBuilder();
        for (AttributeEntry e : entries) {
            sb.append(e.name);
            if (e.value != null) {
                // Escaping quotes keeps a value from running into the next name, and a bare
                // attribute gets no equals sign, so x and x="" give different keys. For example,
                // id="a" then checked gives id="a" checked with a trailing space. The quoted flag
                // is not part of the key.
                sb.append("=\"").append(e.value.replace("\"", "&quot;")).append('"');
            }
            sb.append(' ');
        }
        return sb.toString();
    }

    @Override
    public Object clone() {
        try {
            AttributeList copy = (AttributeList) super.clone();
            // Entries have only final fields, so both lists can share them; only the list itself
            // needs its own copy.
            copy.entries = new ArrayList<>(entries);
            return copy;
        } catch (CloneNotSupportedException x) {
            throw new InternalError(x);
        }
    }

    @Override
    public int getLength() {
        return entries.size();
    }

    @Override
    public String getURI(int index) {
        // A valid index gets the empty string for no namespace, and any other index gets null.
        return index >= 0 && index < entries.size() ? "" : null;
    }

    @Override
    public String getLocalName(int index) {
        return getQName(index);
    }

    @Override
    public String getQName(int index) {
        return index >= 0 && index < entries.size() ? entries.get(index).name : null;
    }

    @Override
    public String getType(int index) {
        return index >= 0 && index < entries.size() ? "CDATA" : null;
    }

    @Override
    public String getValue(int index) {
        return index >= 0 && index < entries.size() ? entries.get(index).value : null;
    }

    @Override
    public int getIndex(String uri, String localName) {
        // A non-empty namespace never matches, since no attribute has one.
        return uri == null || uri.isEmpty() ? getIndex(localName) : -1;
    }

    @Override
    public int getIndex(String qName) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).name.equalsIgnoreCase(qName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getType(String uri, String localName) {
        return getType(getIndex(uri, localName));
    }

    @Override
    public String getType(String qName) {
        return getType(getIndex(qName));
    }

    @Override
    public String getValue(String uri, String localName) {
        return getValue(getIndex(uri, localName));
    }

    @Override
    public String getValue(String qName) {
        return getValue(getIndex(qName));
    }
}
