/*
 * Turns a raw text run into the text that is shown. getTextContent does three steps: it puts in
 * page or placeholder text, collapses white space as the parent's white-space value asks, and
 * applies transformText. Collapsing depends on the neighbours. A leading space goes when
 * startsLine finds a line start or a space before it, and a trailing one goes once commit has set
 * trimEnd. Creating a node commits the run before it. A committed result is cached in processed
 * until applyAttribute, setPageNumber or another commit clears it. isBreakable is a separate
 * static test of whether a line may break between two characters.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ComputedStyle.WhiteSpace;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.util.EnvironmentUtil;

/**
 * A run of text. It takes its style from its parent element; white space is collapsed as the
 * parent's white-space property says, across neighbouring runs and at the edges of blocks
 * (any container but an inline one, a GeneratedContentElement).
 */
public class TextNode extends RenderElement {
    private final String text;
    private final TextNode previous;
    private boolean committed;
    private boolean trimEnd;
    /**
     * The cached result of getTextContent; null means it must be worked out again.
     */
    private String processed;
    /**
     * When set, it replaces text as the source for getTextContent.
     */
    private String pageText;
    /**
     * Marker text that stands where a table-of-contents page number goes; getTextContent and
     * setPageNumber replace it.
     */
    private static final String PAGE_PLACEHOLDER = "XxYy84";

    public TextNode(ContainerElement parent, HtmlTag tag, String text, ParseContext context, TextNode previous) {
        super(parent, null, tag, context);
        this.text = text == null ? "" : text;
        this.previous = previous;
        // Once a following run exists the earlier one can no longer change, so it is committed
        // without trimming its end (next is null and end is false).
        if (previous != null) {
            previous.commit(null, false);
        }
    }

    /**
     * Closes the run for further text. Before a block element, or at the end of the block that
     * holds it (end set), collapsible white space at its end is dropped.
     */
    public void commit(RenderElement next, boolean end) {
        committed = true;
        // At a block's end the trim happens unless the parent is a GeneratedContentElement, whose
        // text continues inline. Otherwise only a following box that is not an inline block ends
        // the line.
        if (end ? !(getParent() instanceof GeneratedContentElement) : next instanceof BoxElement && next.getDisplay() != CssDisplay.INLINE_BLOCK) {
            trimEnd = true;
        }
        processed = null;
    }

    public boolean isCommitted() {
        return committed;
    }

    @Override
    public ComputedStyle getComputedStyle() {
        return getParent().getComputedStyle();
    }

    @Override
    public String getTextContent() {
        if (processed != null) return processed;
        // until its page is known, a table-of-contents number is the placeholder as long as numlen says
        String res = pageText != null ? pageText : text.replace(PAGE_PLACEHOLDER, getContext().getPlaceholder());
        WhiteSpace ws = getWhiteSpace();
        // Pre, pre-wrap and break-spaces keep every white-space character.
        if (ws != WhiteSpace.Pre && ws != WhiteSpace.PreWrap && ws != WhiteSpace.BreakSpaces) {
            // Under pre-line, "a  \n  b" becomes "a\nb". Under the other values every run of white
            // space, newlines included, becomes one space, so " a \n b " becomes " a b ".
            res = ws == WhiteSpace.PreLine ? res.replaceAll("[ \\t\\f\\r]*\\n[ \\t\\f\\r]*", "\n").replaceAll("[ \\t\\f\\r]+", " ")
                    : res.replaceAll("[ \\t\\n\\f\\r]+", " ");
            // The leading space goes only where startsLine agrees, so two runs "a " and " b" show
            // as "a b".
            if (res.startsWith(" ") && startsLine(this, previous)) res = res.substring(1);
            if (trimEnd && res.endsWith(" ")) res = res.substring(0, res.length() - 1);
        }
        res = transformText(res);
        // Before commit, trimEnd can still change, so the result is not cached.
        if (committed) processed = res;
        return res;
    }

    /**
     * True where a leading space of node would fall at the start of a line or after another
     * space.
     */
    private static boolean startsLine(RenderElement node, TextNode previous) {
        // Looks first at the previous text run, then at the previous sibling. With neither, a null
        // or block parent means a line start, while an inline GeneratedContentElement parent asks
        // what comes before it.
        ElementNode before = previous != null ? previous : node.getPreviousSibling();
        if (before == null) {
            ContainerElement parent = node.getParent();
            return parent == null || !(parent instanceof GeneratedContentElement) || startsLine(parent, null);
        }
        // A break, or a container that is neither a GeneratedContentElement nor an inline block,
        // ends the line before.
        if (before instanceof BreakElement || before instanceof ContainerElement && !(before instanceof GeneratedContentElement) && before.getDisplay() != CssDisplay.INLINE_BLOCK) {
            return true;
        }
        // Any other sibling is judged by its last text; one without text does not start a line.
        TextNode last = before instanceof TextNode ? (TextNode) before : ((RenderElement) before).findLastText();
        if (last == null) return false;
        String s = last.getTextContent();
        // An empty run is passed over, and the question moves to what came before it.
        return s.length() == 0 ? startsLine(last, last.previous) : s.endsWith(" ");
    }

    /**
     * The page-margin boxes hand each page's number and the page count down the tree: "$[page]"
     * and "$[total]" in the text become them.
     */
    @Override
    public void applyAttribute(String page, String total) {
        // Only text holding "$[" is rewritten; any other text keeps its own content and its cached
        // result.
        if (text.contains("$[")) {
            pageText = EnvironmentUtil.replace(EnvironmentUtil.replace(text, "$[page]", page), "$[total]", total);
            processed = null;
        }
    }

    /** Shows a table-of-contents row's page number in place of the placeholder the builder wrote. */
    public void setPageNumber(String page) {
        if (text.contains(PAGE_PLACEHOLDER)) {
            pageText = text.replace(PAGE_PLACEHOLDER, page);
            processed = null;
        }
    }

    @Override
    public String toIndentedString(int level) {
        return getTextContent();
    }

    /**
     * Whether a line may break between prev and ch: after white space or a (soft) hyphen
     * before a letter, and around ideographs. prev is 0 at the start of a text.
     */
    public static boolean isBreakable(char prev, char ch) {
        // There is no break before the first character or before a white-space character; a
        // no-break space counts as neither. isBreakable(' ', 'a') is true and isBreakable('a', '
        // ') is false.
        if (prev == 0 || Character.isWhitespace(ch) && ch != '\u00a0') return false;
        if (Character.isWhitespace(prev) && prev != '\u00a0') return true;
        // In "well-known" a line may break between '-' and 'k'.
        if ((prev == '-' || prev == '\u00ad') && Character.isLetterOrDigit(ch)) return true;
        return isIdeograph(prev) || isIdeograph(ch);
    }

    private static boolean isIdeograph(char c) {
        // Besides ideographs, the range U+3040 to U+30FF covers hiragana and katakana.
        return Character.isIdeographic(c) || (c >= '\u3040' && c <= '\u30ff');
    }
}
