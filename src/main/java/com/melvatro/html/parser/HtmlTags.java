/*
 * Holds the shared tag instances as interface constants, which are implicitly public static final.
 * Each one is fetched through HtmlTag.get when the interface is initialized, so it is the same
 * instance that any later lookup of that name returns, and == between a parsed tag and a constant
 * holds. HtmlTag implements the interface, so its code and its subclasses can use the constants
 * unqualified.
 */
package com.melvatro.html.parser;

/**
 * The tag constants as one set: the HTML elements the program treats specially, the pseudo-tags the
 * document builder creates (notes, generated content, markers) and the element type codes the
 * renderers compare with {@code getType()}. Pseudo-tag names start with '#' where no markup may name them.
 */
public interface HtmlTags {
    /**
     * The flags follow from the name sets. HTML is a boundary, BR is void, and BASE, META and LINK
     * are both void and head tags.
     */
    HtmlTag HTML = HtmlTag.get("html");
    HtmlTag HEAD = HtmlTag.get("head");
    /**
     * The title tag is a head tag but not void, so unlike meta it keeps content and an end tag.
     */
    HtmlTag TAG_TITLE = HtmlTag.get("title");
    HtmlTag BASE = HtmlTag.get("base");
    HtmlTag META = HtmlTag.get("meta");
    HtmlTag LINK = HtmlTag.get("link");
    HtmlTag STYLE = HtmlTag.get("style");
    HtmlTag NOSCRIPT = HtmlTag.get("noscript");
    HtmlTag BODY = HtmlTag.get("body");
    HtmlTag DIV = HtmlTag.get("div");
    HtmlTag SPAN = HtmlTag.get("span");
    HtmlTag P = HtmlTag.get("p");
    HtmlTag BR = HtmlTag.get("br");
    HtmlTag FONT = HtmlTag.get("font");
    HtmlTag BASEFONT = HtmlTag.get("basefont");
    HtmlTag CENTER = HtmlTag.get("center");
    HtmlTag BLOCKQUOTE = HtmlTag.get("blockquote");
    HtmlTag ANCHOR = HtmlTag.get("a");
    HtmlTag AREA = HtmlTag.get("area");
    HtmlTag IMG = HtmlTag.get("img");
    HtmlTag OBJECT = HtmlTag.get("object");
    HtmlTag SVG = HtmlTag.get("svg");
    HtmlTag IFRAME = HtmlTag.get("iframe");
    HtmlTag H1 = HtmlTag.get("h1");
    HtmlTag H2 = HtmlTag.get("h2");
    HtmlTag H3 = HtmlTag.get("h3");
    HtmlTag H4 = HtmlTag.get("h4");
    HtmlTag H5 = HtmlTag.get("h5");
    HtmlTag H6 = HtmlTag.get("h6");
    HtmlTag UL = HtmlTag.get("ul");
    HtmlTag OL = HtmlTag.get("ol");
    HtmlTag LI = HtmlTag.get("li");
    HtmlTag DIR = HtmlTag.get("dir");
    HtmlTag MENU = HtmlTag.get("menu");
    HtmlTag DD = HtmlTag.get("dd");
    HtmlTag DT = HtmlTag.get("dt");
    /**
     * TABLE, TD and TH are boundaries. TR, THEAD, TBODY and TFOOT are not, so a scope search
     * passes through rows and row groups but stops at a cell or table.
     */
    HtmlTag TABLE = HtmlTag.get("table");
    HtmlTag CAPTION = HtmlTag.get("caption");
    HtmlTag THEAD = HtmlTag.get("thead");
    HtmlTag TBODY = HtmlTag.get("tbody");
    HtmlTag TFOOT = HtmlTag.get("tfoot");
    HtmlTag TR = HtmlTag.get("tr");
    HtmlTag TD = HtmlTag.get("td");
    HtmlTag TH = HtmlTag.get("th");
    HtmlTag FORM = HtmlTag.get("form");
    HtmlTag FIELDSET = HtmlTag.get("fieldset");
    /** The name of the legend tag, the same instance as the tag's {@link HtmlTag#toString()}. */
    String LEGEND_TAG = "legend";
    HtmlTag INPUT = HtmlTag.get("input");
    HtmlTag SELECT = HtmlTag.get("select");
    HtmlTag OPTION = HtmlTag.get("option");
    HtmlTag OPTGROUP = HtmlTag.get("optgroup");
    HtmlTag TEXTAREA = HtmlTag.get("textarea");
    HtmlTag HEADER = HtmlTag.get("header");
    HtmlTag FOOTER = HtmlTag.get("footer");
    // the program's own elements
    HtmlTag TOC = HtmlTag.get("toc");
    HtmlTag BOOKMARKS = HtmlTag.get("bookmarks");
    /**
     * The colon and dot are just part of the registry key; get only lower-cases it.
     */
    HtmlTag PAGE_HEADER = HtmlTag.get("melvatro:page.header");
    HtmlTag PAGE_FOOTER = HtmlTag.get("melvatro:page.footer");
    HtmlTag PAGE_BACKGROUND = HtmlTag.get("melvatro:page.background");
    HtmlTag WATERMARK = HtmlTag.get("melvatro:watermark");
    HtmlTag BOOKMARK = HtmlTag.get("bookmark");
    HtmlTag FOOTNOTE = HtmlTag.get("footnote");
    HtmlTag ENDNOTE = HtmlTag.get("endnote");
    HtmlTag PASSTHROUGH_TAG = HtmlTag.get("passthrough");
    // pseudo-tags of elements the builder and renderers create
    HtmlTag FOOTNOTE_REF = HtmlTag.get("footnote-ref");
    HtmlTag FOOTNOTE_TEXT = HtmlTag.get("footnote-text");
    HtmlTag ENDNOTE_REF = HtmlTag.get("endnote-ref");
    HtmlTag ENDNOTE_TEXT = HtmlTag.get("endnote-text");
    HtmlTag GENERATED_CONTENT = HtmlTag.get("#generated");
    HtmlTag MARKER = HtmlTag.get("#marker");
    HtmlTag TEXT = HtmlTag.get("#text");
    HtmlTag TEXT_PARENT = HtmlTag.get("#text-parent");
    HtmlTag TEXT_PARENT_ALT = HtmlTag.get("#text-parent-alt");
    /**
     * "#empty" is not in the void set, so EMPTY_TAG.isEmpty() is false.
     */
    HtmlTag NO_TAG = HtmlTag.get("#none");
    HtmlTag EMPTY_TAG = HtmlTag.get("#empty");
    HtmlTag BLOCK_END = HtmlTag.get("#block-end");
    HtmlTag HEADING = HtmlTag.get("#heading");
    // element kinds and type codes
    HtmlTag INLINE = HtmlTag.get("#inline");
    HtmlTag FLOAT = HtmlTag.get("#float");
    HtmlTag OUTLINED = HtmlTag.get("#outlined");
    HtmlTag NESTED = HtmlTag.get("#nested");
    HtmlTag FLOW_MODE = HtmlTag.get("#flow");
    HtmlTag LEFT_FLOAT = HtmlTag.get("#left-float");
    HtmlTag RIGHT_FLOAT = HtmlTag.get("#right-float");
    HtmlTag TOP_FLOAT = HtmlTag.get("#top-float");
    HtmlTag BOTTOM_FLOAT = HtmlTag.get("#bottom-float");
    HtmlTag ABSOLUTE = HtmlTag.get("#absolute");
    HtmlTag FIXED = HtmlTag.get("#fixed");
    HtmlTag NOTE_TYPE = HtmlTag.get("#note");
    HtmlTag FOOTNOTE_TYPE = HtmlTag.get("#footnote");
    HtmlTag NO_LINK_TYPE = HtmlTag.get("#no-link");
}
