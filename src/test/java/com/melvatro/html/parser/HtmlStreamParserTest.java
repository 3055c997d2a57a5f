/*
 * Drives HtmlStreamParser with a Recorder that turns every callback into a line of text, so each
 * test can compare the whole event sequence with one list. The Recorder can also push extra input
 * into the parser while a tag is handled or when pending text is finished. It can throw an
 * IOException to ask for a re-parse when a meta charset disagrees with the encoding it expects.
 * The tests cover tokenizing, the choice of encoding by byte order mark, meta tag or forced name,
 * and the order in which inserted input and the set-aside token are read.
 */
package com.melvatro.html.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melvatro.css.util.AttributeList;
import com.melvatro.html.parser.tokens.StartTagToken;

class HtmlStreamParserTest {

    /** Records the callbacks as text; may insert input or ask for a re-parse as the document builder does. */
    static class Recorder extends HtmlParser {
        final List<String> events = new ArrayList<>();
        HtmlStreamParser parser;
        String name, encoding, insertAtStartOf, insertAtFinish;
        boolean end;
        StringBuilder attrs = new StringBuilder();

        @Override public void setHtmlParser(HtmlStreamParser parser) { this.parser = parser; }
        /**
         * Clears the attribute text so that each tag's event shows only its own attributes.
         */
        @Override public void setCurrentTag(String name, boolean end) { this.name = name; this.end = end; attrs.setLength(0); }
        /**
         * An attribute without a value, such as hidden, is recorded bare, and any other is
         * recorded as name=value without quotes.
         */
        @Override public void addStyle(String k, String v) { attrs.append(' ').append(k).append(v == null ? "" : "=" + v); }
        @Override public void addStyleWithFlag(String k, String v, boolean q) { attrs.append(' ').append(k).append("=\"").append(v).append('"'); }
        /**
         * The expected events show these two tags reported both as a start tag and as raw source
         * through addCustomTagElement.
         */
        @Override public boolean isCustomTag(String name) { return name.equals("svg") || name.equals("script"); }
        @Override public void closeAllElements() { events.add("close"); }
        @Override public void processStyleElement(String content) { events.add("style:" + content); }
        @Override public boolean addCustomTagElement(String tag, String template) { events.add("custom:" + template); return false; }
        @Override public void appendCharacters(String text) { events.add("text:" + text); }

        @Override
        public void processCurrentToken() throws IOException {
            events.add(end ? "</" + name + ">" : "<" + name + attrs + ">");
            // Compares against the quoted form that addStyleWithFlag writes. For attrs `
            // charset="utf-8"`, the substring skips the `="` after the first equals sign and drops
            // the closing quote, leaving utf-8.
            if (!end && name.equals("meta") && encoding != null && attrs.indexOf("charset=\"" + encoding + "\"") < 0) {
                throw new IOException("ENCODING_CHANGE: " + attrs.substring(attrs.indexOf("=") + 2, attrs.length() - 1));
            }
            if (!end && name.equals(insertAtStartOf)) {
                // Cleared before inserting, so when the set-aside start tag is delivered again the
                // insertion is not repeated.
                insertAtStartOf = null;
                parser.insert(new ByteArrayInputStream("<i>pre</i>".getBytes()), "UTF-8", new StartTagToken(name, new AttributeList()));
            }
        }

        @Override
        public boolean finishPendingText() throws IOException {
            events.add("finish");
            if (insertAtFinish == null) {
                // True means no more input was added; after an insertion it returns false, and the
                // test expects the parser to read the new text and call this again.
                return true;
            }
            parser.insert(new ByteArrayInputStream(insertAtFinish.getBytes()), parser.getEncoding(), null);
            insertAtFinish = null;
            return false;
        }
    }

    static Recorder parse(Recorder r, byte[] doc, String encoding, boolean forced) throws IOException {
        new HtmlStreamParser().parse(r, new ByteArrayInputStream(doc), encoding, forced, null);
        return r;
    }

    @Test
    void tokenizesEachConstruct() throws IOException {
        String doc = "<!DOCTYPE html><HTML><head><title>A &amp; B</title><style media=print>p > b {}</style></head>\n"
                + "<body class=main><!-- <p>no --><P id='x' hidden>caf&eacute; &#233;&#xE9;&#150; &lt;&nbsp&bogus; 1 < 2<br/><img src=a.png>"
                + "<![CDATA[<raw>]]><svg viewBox=\"0 0 1 1\"><svg><rect/></svg></svg><script>if (a<b) x();</script></p></body>";
        Recorder r = parse(new Recorder(), doc.getBytes(StandardCharsets.UTF_8), "UTF-8", true);
        // The doctype and the comment yield no events, tag names come out lower case, &bogus; and
        // the bare "<" stay as text, and br and img get an end tag of their own. The svg attribute
        // keeps its original case only in the raw template.
        assertEquals(List.of("<html>", "<head>", "<title>", "text:A & B", "</title>", "<style media=print>",
                "style:p > b {}", "</style>", "</head>", "text:\n", "<body class=main>", "<p id=\"x\" hidden>",
                "text:caf\u00e9 \u00e9\u00e9\u2013 <\u00a0&bogus; 1 < 2", "<br>", "</br>", "<img src=a.png>", "</img>",
                "text:<raw>", "<svg viewbox=\"0 0 1 1\">",
                "custom:<svg viewBox=\"0 0 1 1\"><svg><rect/></svg></svg>", "<script>", "custom:<script>if (a<b) x();</script>",
                "</p>", "</body>", "finish", "close"), r.events);
    }

    @Test
    void encodingFromBomAndMetaAndReparseOnDifferentMeta() throws IOException {
        byte[] utf8 = "<meta charset=\"utf-8\"><p>\u00e9".getBytes(StandardCharsets.UTF_8);
        // not forced: the meta charset of the first bytes decides
        Recorder r = parse(new Recorder(), utf8, null, false);
        assertTrue(r.events.contains("text:\u00e9"));
        // The encoding reported is the meta's own spelling, not the name passed in.
        assertEquals("utf-8", r.parser.getEncoding());
        // a byte order mark wins over a forced encoding
        byte[] bom = new byte[utf8.length + 3];
        // These are the UTF-8 byte order mark bytes.
        bom[0] = (byte) 0xef; bom[1] = (byte) 0xbb; bom[2] = (byte) 0xbf;
        System.arraycopy(utf8, 0, bom, 3, utf8.length);
        assertTrue(parse(new Recorder(), bom, "ISO8859_1", true).events.contains("text:\u00e9"));
        // forced to another encoding: the receiver's request for a re-parse passes through unchanged
        Recorder forced = new Recorder();
        forced.encoding = "ISO8859_1";
        IOException x = assertThrows(IOException.class, () -> parse(forced, utf8, "ISO8859_1", true));
        assertEquals("ENCODING_CHANGE: utf-8", x.getMessage());
        Recorder again = new Recorder();
        again.encoding = "utf-8";
        // Re-parses with the name carried in the exception, which this Recorder accepts, so the
        // text now decodes to é.
        assertTrue(parse(again, utf8, x.getMessage().substring("ENCODING_CHANGE: ".length()), true).events.contains("text:\u00e9"));
        assertThrows(UnsupportedEncodingException.class, () -> parse(new Recorder(), utf8, "no-such-charset", true));
    }

    @Test
    void insertedInputIsReadFirstAndTheSetAsideTokenAfterIt() throws IOException {
        Recorder r = new Recorder();
        r.insertAtStartOf = "p";
        r.insertAtFinish = "tail";
        parse(r, "<p>x".getBytes(), "UTF-8", true);
        assertEquals(List.of("<p>", "<i>", "text:pre", "</i>", "<p>", "text:x", "finish", "text:tail", "finish", "close"), r.events);
        // The expected position adds the 4 bytes of "<p>x", the 10 of "<i>pre</i>", the 4 of
        // "tail" and 3 more, which matches the length of the "<p>" that is read again.
        assertEquals(4 + 10 + 3 + 4, r.parser.getPosition());
    }
}
