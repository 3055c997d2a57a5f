/*
 * Defines the callbacks the stream parser makes while it tokenizes, plus a log filtered by level.
 * For each start tag the parser calls setCurrentTag, then addStyle or addStyleWithFlag once per
 * attribute, then processCurrentToken. For end tags it calls setCurrentTag with isEnd true,
 * followed directly by processCurrentToken.
 */
package com.melvatro.html.parser;

import java.io.IOException;

import com.melvatro.util.LoggingResourceBase;

/**
 * The receiving end of {@link HtmlStreamParser}: the parser reports tags, attributes, text and raw
 * element content through these callbacks. Holds the tag constants and the log.
 */
public abstract class HtmlParser implements HtmlTags {
    /** Messages up to this level are logged. */
    public short debugLevel;

    public void log(int level, String message) {
        // A message prints only when its level is at or below debugLevel, so with the default of 0
        // only levels of 0 and below pass.
        if (level <= debugLevel) {
            LoggingResourceBase.printLog(level, debugLevel, "HTML PARSER", message);
        }
    }

    /** Called once before the first token. */
    public abstract void setHtmlParser(HtmlStreamParser parser);

    /** Starts a tag: an end tag when <code>isEnd</code>. Attributes follow, then {@link #processCurrentToken()}. */
    public abstract void setCurrentTag(String name, boolean isEnd) throws IOException;

    /** An attribute of the current start tag; the value is null for a bare attribute. */
    public abstract void addStyle(String name, String value);

    /** An attribute whose value was written in quotes. */
    public abstract void addStyleWithFlag(String name, String value, boolean quoted);

    /**
     * Acts on the tag and attributes collected since setCurrentTag. It may call insert on the
     * stream parser to have other input read before the rest of the document.
     */
    public abstract void processCurrentToken() throws IOException;

    public abstract void appendCharacters(String text) throws IOException;

    /** The raw content of the current <code>&lt;style&gt;</code> element. */
    public abstract void processStyleElement(String content) throws IOException;

    /** Whether the tag's content is raw markup handed over whole to {@link #addCustomTagElement}. */
    public abstract boolean isCustomTag(String name);

    /** The source of a custom tag element, from its start tag to its end tag; returns whether the tag is empty. */
    public abstract boolean addCustomTagElement(String tag, String template);

    /**
     * Called by the stream parser once finishPendingText reports nothing pending. Input inserted
     * during this call is still parsed before parsing ends.
     */
    public abstract void closeAllElements() throws IOException;

    /** Returns false when it has inserted more input to parse. */
    public abstract boolean finishPendingText() throws IOException;
}
