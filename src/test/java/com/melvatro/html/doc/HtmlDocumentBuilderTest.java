/*
 * Checks what HtmlDocumentBuilder makes of HTML: the element tree with computed styles, table cell
 * positions, form state, implied elements and break rules. Through MELVATRO.readHTML it also
 * checks the charset reparse, style sources, @page rules and read errors. build() drives the
 * builder directly with HtmlStreamParser and returns its ParseContext, which find() and first()
 * walk. The readHTML tests instead read MELVATRO.dump(1), a serialised tree that carries each
 * element's computed style in a style attribute, and look for substrings in it.
 */
package com.melvatro.html.doc;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.css.CssDisplay;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.ComputedStyle.TextAlign;
import com.melvatro.html.doc.elements.BitmapElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.FloatElement;
import com.melvatro.html.doc.elements.FormElement;
import com.melvatro.html.doc.elements.SelectElement;
import com.melvatro.html.doc.elements.TableCellElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.elements.TextNode;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.html.parser.HtmlStreamParser;
import com.melvatro.html.parser.HtmlTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class HtmlDocumentBuilderTest {

    /**
     * One Properties object is shared by the file cache, the builder and the parser. The font
     * cache has no font paths, and the parser reads the bytes as UTF-8.
     */
    private static ParseContext build(String html) throws IOException {
        Properties props = new Properties();
        FileCache files = new FileCache(new MELVATRO(), "file:.", null, props, (short) 0);
        FontCache fonts = new FontCache(files, null, false, false, false);
        HtmlDocumentBuilder builder = new HtmlDocumentBuilder(null, null, fonts, -1.0, props, null, null, (short) 0,
                false, "UTF-8", true, false, false);
        new HtmlStreamParser().parse(builder, new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), "UTF-8", true, props);
        // Parsing has finished before the context is read.
        return builder.getParseContext();
    }

    /**
     * Walks depth-first, parent before children, so the list is in document order; the expected
     * cell positions below depend on that order.
     */
    private static List<ElementNode> find(ElementNode node, HtmlTag tag, List<ElementNode> found) {
        if (node.getTag() == tag) found.add(node);
        if (node instanceof ContainerElement) {
            for (ElementNode child : ((ContainerElement) node).getChildren()) find(child, tag, found);
        }
        return found;
    }

    /**
     * Throws IndexOutOfBoundsException when no element has the tag.
     */
    private static ElementNode first(ParseContext ctx, HtmlTag tag) {
        return find(ctx.getRoot(), tag, new ArrayList<>()).get(0);
    }

    @Test
    void documentGivesTreeAndComputedStyles() throws IOException {
        ParseContext ctx = build("<html><head><title>The  title</title><style>p.x { text-align: center; font-size: 20px }"
                + " p.x::after { content: '!' }</style></head><body>"
                + "<p class=x>  Hello   <b> big </b> world </p>"
                + "<table><colgroup><col><col span=3></colgroup><tr><td colspan=2>a</td><td rowspan=2>b</td></tr><tr><td>c</td><td>d</td></tr></table>"
                + "<ul><li>one</li><li>two</li></ul><img src='pic.png' alt='pic'>"
                + "<form><input type=checkbox name=c checked><select name=s><option>A</option><option selected>B</option></select></form>"
                + "</body></html>");
        // The run of two spaces in the title collapses to one.
        assertEquals("The title", ctx.getTitle());
        // head comes first, so body is the root's last child.
        assertSame(ctx.getBody(), ctx.getRoot().getChild(ctx.getRoot().getChildCount() - 1));

        ContainerElement p = (ContainerElement) first(ctx, HtmlParser.P);
        assertEquals(TextAlign.Center, p.getTextAlign());
        ElementNode b = first(ctx, HtmlTag.get("b"));
        assertEquals(TextAlign.Center, b.getTextAlign(), "text-align is inherited");
        assertEquals(20f, b.getFontSize(), 0.01f, "font-size is inherited from the parent");
        assertEquals("Hello big world!", p.getTextContent(), "white space collapsed, ::after content last");
        assertTrue(p.getChild(p.getChildCount() - 1) instanceof FloatElement);

        TableElement table = (TableElement) first(ctx, HtmlParser.TABLE);
        // Worked count: col plus col span=3 gives 1 + 3 = 4 columns, one more than the cells reach
        // (a colspan of 2 plus one cell).
        assertEquals(4, table.getColumnCount(), "the col elements declare four columns");
        assertEquals(2, table.getRowCount());
        List<ElementNode> cells = find(table, HtmlParser.TD, new ArrayList<>());
        // In row 0 the colspan=2 cell takes columns 0 and 1, so b lands in column 2. In row 1
        // column 2 is still held by b's rowspan, so c and d take columns 0 and 1.
        int[][] expected = {{0, 0}, {0, 2}, {1, 0}, {1, 1}};
        for (int i = 0; i < expected.length; i++) {
            TableCellElement cell = (TableCellElement) cells.get(i);
            assertArrayEquals(expected[i], new int[]{cell.getRow(), cell.getColumn()});
        }

        List<ElementNode> items = find(first(ctx, HtmlParser.UL), HtmlParser.LI, new ArrayList<>());
        assertEquals(2, items.size());
        assertEquals("two", items.get(1).getTextContent());

        BitmapElement img = (BitmapElement) first(ctx, HtmlParser.IMG);
        assertTrue(img.isReplaced());
        // The alt attribute is read through the computed style.
        assertEquals("pic", img.getComputedStyle().getClassString("alt"));

        FormElement box = (FormElement) first(ctx, HtmlParser.INPUT);
        assertEquals(CssDisplay.CHECKBOX, box.getDisplay());
        assertTrue(box.isChecked());
        SelectElement select = (SelectElement) first(ctx, HtmlParser.SELECT);
        // Only the option marked selected is selected; the first option is not picked when another
        // one is marked.
        assertFalse(select.getOption(0).isSelected());
        assertTrue(select.getOption(1).isSelected());
        assertEquals("B", select.getOption(1).getTextContent());
        // An index past the last option gives null.
        assertNull(select.getOption(2));
    }

    @Test
    void preservedWhiteSpaceAndImpliedElements() throws IOException {
        // Text before any tag implies a body, and a td outside any table still becomes a cell
        // element.
        ParseContext ctx = build("text before<pre> a  b\n c</pre><td>cell");
        assertNotNull(ctx.getBody(), "body is implied");
        assertEquals(" a  b\n c", first(ctx, HtmlTag.get("pre")).getTextContent());
        assertTrue(first(ctx, HtmlParser.TD) instanceof TableCellElement, "a row is implied around a stray cell");
    }

    @Test
    void lineBreakOpportunities() {
        // Each check asks whether a line may break between the two characters given: after a
        // space, after a hyphen, and between two CJK ideographs.
        assertTrue(TextNode.isBreakable(' ', 'a'));
        assertTrue(TextNode.isBreakable('-', 'b'));
        assertTrue(TextNode.isBreakable('\u4e00', '\u4e8c'));
        assertFalse(TextNode.isBreakable('a', 'b'));
        assertFalse(TextNode.isBreakable('a', ' '), "no break before a space");
        assertFalse(TextNode.isBreakable('\u00a0', 'a'), "no break after a no-break space");
        // A zero character before a letter gives no break.
        assertFalse(TextNode.isBreakable((char) 0, 'a'));
    }

    @Test
    void injectedFragmentAndCharsetReparseThroughReadHtml(@TempDir Path dir) throws IOException {
        // the meta charsets lie past the bytes the parser looks at first: they are met while parsing as ISO-8859-1
        String pad = "<html><head><!--" + " ".repeat(1100) + "--><meta charset=\"utf-8\">";
        // The frame carries the same padding, so its meta charset is also found late.
        Files.write(dir.resolve("frame.html"), (pad + "<title>F</title></head><body><p>Straße</p></body></html>").getBytes(StandardCharsets.UTF_8));
        MELVATRO melvatro = new MELVATRO();
        // The fragment and the style are registered before readHTML and must survive the reparse
        // that the meta charset causes.
        melvatro.injectHtml("<p>injected part</p>", false);
        melvatro.addStyle("p { margin-left: 11px }", false);
        byte[] doc = (pad + "</head><body><p>Grüße</p><iframe src=frame.html></iframe></body></html>").getBytes(StandardCharsets.UTF_8);
        // no encoding given, so the document's own decides (a given one overrides it)
        melvatro.readHTML(new BufferedInputStream(new ByteArrayInputStream(doc)), dir.toUri().toURL(), null);
        String tree = melvatro.dump(1);
        assertTrue(tree.contains("injected part"), tree);
        assertTrue(tree.contains("Grüße"), "the meta charset made the document parse again as UTF-8");
        assertTrue(tree.contains("<p style=\"display: block; margin-bottom: 1em; margin-left: 11px;"), "addStyle survives the new parse");
        // The frame's part of the dump is the text from its opening tag up to its closing tag.
        String frame = tree.substring(tree.indexOf("<iframe"), tree.indexOf("</iframe>"));
        assertTrue(frame.contains("Straße") && !frame.contains("<meta"), "the frame parsed again from its start: " + frame);
        assertFalse(frame.contains("injected part"), "the fragment belongs to the document, not to its frame");

        MELVATRO unknown = new MELVATRO();
        byte[] latin1 = "<meta charset=x-foo><p>caf\u00e9".getBytes(StandardCharsets.ISO_8859_1);
        // The timeout stops the test if an unknown charset kept setting off new parses.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> unknown.readHTML(new ByteArrayInputStream(latin1)));
        assertTrue(unknown.dump(1).contains("caf\u00e9"), "an unknown charset falls back to ISO-8859-1 once");
    }

    @Test
    void stylesFromEverySourceAndPageRuleThroughReadHtml(@TempDir Path dir) throws IOException {
        // A linked sheet and a sheet added by URL, each with one rule that the tree must show.
        Files.write(dir.resolve("linked.css"), "h1 { color: red }".getBytes());
        Files.write(dir.resolve("added.css"), "em { font-size: 30px }".getBytes());
        MELVATRO melvatro = new MELVATRO();
        melvatro.addStyle(dir.resolve("added.css").toUri().toURL(), false);
        melvatro.addStyle("p { margin-left: 11px }", true);
        // Overriding the media type to print makes @media print rules apply and @media screen
        // rules not.
        melvatro.setParam("melvatro.media.type.print", "override");
        // $[who] in the text is replaced from this map, giving "Hello World".
        melvatro.setDynamicData(Map.of("who", "World"));
        String html = "<html><head><link rel=stylesheet href=linked.css><style>@page { size: A5 landscape; margin: 1in 2cm }"
                + " @media print { i { color: green } } @media screen { b { color: blue } } p { margin-left: 5px }</style></head>"
                + "<body><h1>Head</h1><p style='padding-top: 4px'>Hello $[who] <em>x</em> <i>y</i> <b>z</b></p></body></html>";
        melvatro.readHTML(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), dir.toUri().toURL(), "UTF-8");
        String tree = melvatro.dump(1);
        // The dump writes red as rgb(255,0,0).
        assertTrue(tree.contains("<h1 style=\"color: rgb(255,0,0);"), tree);
        assertTrue(tree.contains("<em style=\"font-size: 30px;"));
        // padding-top from the style attribute appears alongside the margins that come from
        // sheets.
        assertTrue(tree.contains("margin-left: 11px; margin-right: 0; margin-top: 1em; padding-top: 4px;\">Hello World "),
                "style=\"\" and addStyle(text, true), which comes after the document's own sheets");
        assertTrue(tree.contains("<i style=\"color: rgb(0,128,0);"), "print media applies");
        assertTrue(tree.contains("<b style=\"font-weight: bold;\">z"), "screen media is left out");

        PageSize size = melvatro.getPageSize(1);
        // A5 is 148 × 210 mm, about 420 × 595 pt; landscape swaps these to 595 wide and 420 high.
        assertEquals(595, size.width, 0.5);
        assertEquals(420, size.height, 0.5);
        PageMargins margins = melvatro.getPageMargins(2, false);
        assertEquals(72, margins.top, 0.1, "1in");
        // 2 cm is 2 / 2.54 × 72 ≈ 56.69 pt, and 1 in is 72 pt.
        assertEquals(56.7, margins.left, 0.1, "2cm");
    }

    @Test
    void aReadErrorEndsReadHtml() {
        // Gives 20 bytes of 'x', then fails on every later read.
        InputStream failing = new InputStream() {
            int n;
            public int read() throws IOException {
                if (n++ < 20) return 'x';
                throw new IOException("disk gone");
            }
        };
        // readHTML throws the stream's own exception, message included. The timeout ends the test
        // if the failure led to endless retries.
        IOException e = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(IOException.class, () -> new MELVATRO().readHTML(failing)));
        assertEquals("disk gone", e.getMessage());
    }

    @Test
    void aFrameWithItsOwnStyleSheet(@TempDir Path dir) throws IOException {
        // The frame has its own head and style element.
        Files.write(dir.resolve("frame.html"), "<html><head><style>p { color: red }</style></head><body><p>In the frame</p></body></html>".getBytes());
        MELVATRO melvatro = new MELVATRO();
        byte[] doc = "<p>Outside</p><iframe src=frame.html></iframe>".getBytes();
        // The read must finish within 30 seconds, although the frame brings its own style sheet to
        // parse.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> melvatro.readHTML(new ByteArrayInputStream(doc), dir.toUri().toURL(), "UTF-8"));
        assertTrue(melvatro.dump(1).contains("In the frame"));
    }
}
