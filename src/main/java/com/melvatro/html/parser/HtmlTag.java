/*
 * Keeps one shared instance per lower-cased element name in a concurrent map, so callers can
 * compare tags with ==. get lower-cases the name, returns an instance already in the map, and only
 * on a miss builds one through computeIfAbsent. The constructor checks three fixed name sets once
 * and stores the void, head and boundary flags, which never change afterwards.
 */
package com.melvatro.html.parser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An element name. Instances are interned, one per (lower-case) name, so tags are compared with
 * <code>==</code>; {@link #toString()} gives the name back.
 */
public class HtmlTag implements HtmlTags {
    private static final ConcurrentHashMap<String, HtmlTag> registry = new ConcurrentHashMap<>();
    private static final Set<String> VOID = new HashSet<>(Arrays.asList("area", "base", "basefont", "br", "col",
            "embed", "frame", "hr", "img", "input", "keygen", "link", "meta", "param", "source", "track", "wbr"));
    private static final Set<String> HEAD_ONLY = new HashSet<>(Arrays.asList("base", "link", "meta", "title"));
    private static final Set<String> SCOPE = new HashSet<>(Arrays.asList("applet", "button", "caption", "html",
            "marquee", "object", "table", "td", "template", "th"));

    private final String name;
    private final boolean empty;
    private final boolean headTag;
    private final boolean boundary;

    protected HtmlTag(String name) {
        this.name = name.intern(); // names compare by identity too
        // The sets hold lower-case names, so a flag is set only for a lower-case name. get always
        // passes one, so get("BR") still gives a void tag.
        this.empty = VOID.contains(name);
        this.headTag = HEAD_ONLY.contains(name);
        this.boundary = SCOPE.contains(name);
    }

    /** The one instance for the name (case-insensitive); unknown names get one on first use. */
    public static HtmlTag get(String name) {
        // Locale.ROOT keeps the key the same whatever the default locale is, so "TITLE" always
        // becomes "title".
        String key = name.toLowerCase(Locale.ROOT);
        HtmlTag tag = registry.get(key);
        // The plain get serves the usual hit. computeIfAbsent makes threads that race on a new
        // name all receive the same instance, which identity comparison needs.
        return tag != null ? tag : registry.computeIfAbsent(key, HtmlTag::new);
    }

    /** A void element: it has no content and no end tag. */
    public boolean isEmpty() {
        return empty;
    }

    /** An element that belongs in the document head. */
    public boolean isHeadTag() {
        return headTag;
    }

    /** An element that bounds the scope in which open elements are looked for (tables, cells, objects). */
    public boolean isBoundary() {
        return boundary;
    }

    @Override
    public String toString() {
        return name;
    }
}
