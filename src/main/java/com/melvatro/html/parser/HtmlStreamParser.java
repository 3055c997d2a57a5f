/*
 * Tokenizes an HTML byte stream and reports the tokens to an HtmlParser as callbacks. parse()
 * picks the character set from the first 1024 bytes, opens a reader, then runs tokenize() until
 * the receiver stops inserting input. All reading goes through read(), which empties a stack of
 * pushed-back or inserted text segments before touching the main reader. That way lookahead is
 * undone with unread(), and receiver insertions are read before the rest of the document. position
 * counts main characters plus inserted ones, while inCustomTag and tokenReinserted coordinate
 * insert() with the tag currently being processed.
 */
package com.melvatro.html.parser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.melvatro.html.parser.tokens.StartTagToken;
import com.melvatro.util.LoggingResourceBase;
import com.melvatro.util.StringUtil;

/**
 * Reads an HTML document and drives an {@link HtmlParser}: tags with their attributes, text with
 * its character references decoded, the raw content of <code>style</code> and of custom tags.
 * Comments, doctype and processing instructions are dropped; CDATA sections are text.
 * The encoding comes from a byte order mark, else from the given encoding when it is forced, else
 * from a <code>meta</code> charset in the first bytes, else from the given encoding or ISO8859_1.
 * The receiver may {@link #insert} input, which is read before the rest.
 */
public class HtmlStreamParser {
    private static final String DEFAULT_ENCODING = "ISO8859_1";
    /**
     * Bytes examined for a byte order mark and a declared charset. The stream is marked and reset,
     * so the reader reads these bytes again as text.
     */
    private static final int PRESCAN_BYTES = 1024;
    /**
     * Matches either a meta tag with a charset (group 1) or an XML declaration with an encoding
     * (group 2); the first match in the prescanned bytes wins.
     */
    private static final Pattern META_CHARSET = Pattern.compile(
            "<meta[^>]*?charset\\s*=\\s*[\"']?\\s*([A-Za-z0-9._:\\-]+)|<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:\\-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Entity names mapped to code points, filled once by the static block and only read
     * afterwards.
     */
    private static final HashMap<String, Integer> ENTITIES = new HashMap<>();
    /** What numeric references 128 to 159 stand for: the windows-1252 characters, as browsers read them. */
    private static final String CP1252 = "\u20ac\u0081\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039"
            + "\u0152\u008d\u017d\u008f\u0090\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a"
            + "\u0153\u009d\u017e\u0178";

    static {
        String latin1 = "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg plusmn sup2 sup3 "
                + "acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml "
                + "Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde "
                + "Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig "
                + "ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide "
                + "oslash ugrave uacute ucirc uuml yacute thorn yuml";
        // A run maps consecutive names to consecutive code points starting at the given first
        // value, so the first latin1 name gets 160 and the next gets 161.
        addRun(latin1, 160);
        addRun("Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota Kappa Lambda Mu Nu Xi Omicron Pi Rho - Sigma Tau "
                + "Upsilon Phi Chi Psi Omega", 913);
        addRun("alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi rho sigmaf sigma tau "
                + "upsilon phi chi psi omega", 945);
        String[] s = ("quot 34 amp 38 apos 39 lt 60 gt 62 OElig 338 oelig 339 Scaron 352 scaron 353 Yuml 376 fnof 402 "
                + "circ 710 tilde 732 thetasym 977 upsih 978 piv 982 ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 "
                + "lrm 8206 rlm 8207 ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 "
                + "bdquo 8222 dagger 8224 Dagger 8225 bull 8226 hellip 8230 permil 8240 prime 8242 Prime 8243 "
                + "lsaquo 8249 rsaquo 8250 oline 8254 frasl 8260 euro 8364 image 8465 weierp 8472 real 8476 trade 8482 "
                + "alefsym 8501 larr 8592 uarr 8593 rarr 8594 darr 8595 harr 8596 crarr 8629 lArr 8656 uArr 8657 "
                + "rArr 8658 dArr 8659 hArr 8660 forall 8704 part 8706 exist 8707 empty 8709 nabla 8711 isin 8712 "
                + "notin 8713 ni 8715 prod 8719 sum 8721 minus 8722 lowast 8727 radic 8730 prop 8733 infin 8734 "
                + "ang 8736 and 8743 or 8744 cap 8745 cup 8746 int 8747 there4 8756 sim 8764 cong 8773 asymp 8776 "
                + "ne 8800 equiv 8801 le 8804 ge 8805 sub 8834 sup 8835 nsub 8836 sube 8838 supe 8839 oplus 8853 "
                + "otimes 8855 perp 8869 sdot 8901 lceil 8968 rceil 8969 lfloor 8970 rfloor 8971 lang 9001 rang 9002 "
                + "loz 9674 spades 9824 clubs 9827 hearts 9829 diams 9830").split(" ");
        for (int i = 0; i < s.length; i += 2) {
            // The pairs are read two at a time: an even index holds the name and the next entry
            // its decimal code point.
            ENTITIES.put(s[i], Integer.valueOf(s[i + 1]));
        }
    }

    private static void addRun(String names, int first) {
        String[] s = names.split(" ");
        for (int i = 0; i < s.length; i++) {
            // A - placeholder uses up a code point without making an entry, so later names keep
            // their offset. In the capital Greek run, Sigma gets 913 + 18 = 931.
            if (!"-".equals(s[i])) {
                ENTITIES.put(s[i], first + i);
            }
        }
    }

    /** Set by the receiver once the text it injects before the body is in place. */
    public boolean prefixInserted;

    private short logLevel;
    private HtmlParser builder;
    /**
     * Set by parse() and also used by insert() when no encoding is given for the inserted bytes.
     */
    private String encoding;
    /**
     * The document reader, created in parse() once the encoding is known. read() turns to it only
     * when no segment is left.
     */
    private Reader main;
    /**
     * A character read past a carriage return and held for the next read; -1 when nothing is held.
     */
    private int pendingMain = -1;
    /** Input to read before the main input: pushed back and inserted text, top first. */
    private final ArrayDeque<Segment> segments = new ArrayDeque<>();
    private int position;
    /**
     * True only while addCustomTagElement runs, so an insert() made from inside it does not replay
     * the tag.
     */
    private boolean inCustomTag;
    /**
     * Set by insert() when it pushes the current start tag back. It tells startTag not to read the
     * element's content itself.
     */
    private boolean tokenReinserted;

    private static class Segment {
        final String text;
        /**
         * Index of the next unread character of text; once it reaches the end, read() pops the
         * segment.
         */
        int pos;

        Segment(String text) {
            this.text = text;
        }
    }

    private static class Attribute {
        final String name;
        final String value;
        /**
         * Decides whether the receiver gets addStyleWithFlag or addStyle.
         */
        final boolean quoted;

        Attribute(String name, String value, boolean quoted) {
            this.name = name;
            this.value = value;
            this.quoted = quoted;
        }
    }

    public void setLogLevel(short logLevel) {
        this.logLevel = logLevel;
    }

    /** The encoding the main input is read with. */
    public String getEncoding() {
        return encoding;
    }

    /** How much input has been taken in: characters read from the main input plus characters inserted. */
    public int getPosition() {
        return position;
    }

    /**
     * Inserts the stream's text to be read next. A token given with it is read again after that text,
     * since the receiver set it aside; within a custom tag it has already been taken and is not repeated.
     */
    public void insert(InputStream in, String encoding, StartTagToken token) throws IOException {
        // The inserted bytes are decoded with the given encoding, or with the document's encoding
        // when none is given.
        String text = new String(StringUtil.readAll(in), charset(encoding == null ? this.encoding : encoding));
        if (token != null && !inCustomTag) {
            StringBuilder sb = new StringBuilder("<").append(token.tag);
            for (int i = 0; i < token.attributes.getLength(); i++) {
                sb.append(' ').append(token.attributes.getQName(i));
                String v = token.attributes.getValue(i);
                if (v != null) {
                    // & and " are escaped, so reading the replayed tag back gives the same
                    // attribute values.
                    sb.append("=\"").append(v.replace("&", "&amp;").replace("\"", "&quot;")).append('"');
                }
            }
            String replay = sb.append('>').toString();
            unread(replay);
            position += replay.length();
            tokenReinserted = true;
        }
        // Pushed last, so it sits on top of the stack and is read before the replayed tag.
        unread(text);
        position += text.length();
    }

    /**
     * Parses the document into the receiver. Exceptions of the receiver (among them the requests to
     * parse again with another encoding) pass through unchanged.
     */
    public void parse(HtmlParser builder, InputStream in, String encoding, boolean forced, Properties params)
            throws IOException {
        this.builder = builder;
        builder.setHtmlParser(this);
        // The mark covers the prescan, so reset() returns to the first byte and the reader sees
        // the prescanned bytes again.
        BufferedInputStream bin = new BufferedInputStream(in, PRESCAN_BYTES * 4);
        bin.mark(PRESCAN_BYTES);
        byte[] head = new byte[PRESCAN_BYTES];
        int n = 0;
        // read may return fewer bytes than asked for, so this loops until 1024 bytes or end of
        // stream; n ends as the count actually read, 0 for an empty stream.
        for (int r; n < head.length && (r = bin.read(head, n, head.length - n)) > 0; ) {
            n += r;
        }
        bin.reset();
        String bom = null;
        int bomLength = 0;
        // A UTF-8 byte order mark is three bytes and a UTF-16 mark two. A mark decides the
        // encoding over every other source.
        if (n >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb && (head[2] & 0xff) == 0xbf) {
            bom = "UTF-8";
            bomLength = 3;
        } else if (n >= 2 && (head[0] & 0xff) == 0xfe && (head[1] & 0xff) == 0xff) {
            bom = "UTF-16BE";
            bomLength = 2;
        } else if (n >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xfe) {
            bom = "UTF-16LE";
            bomLength = 2;
        }
        if (bom != null) {
            this.encoding = bom;
            // The mark is skipped so it never reaches the text.
            bin.skip(bomLength);
        } else if (forced && encoding != null) {
            this.encoding = encoding;
        } else {
            // ISO-8859-1 maps each byte to one character, so the pattern sees the raw bytes
            // whatever the real encoding is.
            Matcher m = META_CHARSET.matcher(new String(head, 0, n, "ISO-8859-1"));
            String declared = m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
            // Without a mark or a forced encoding, the order is: the declared charset, then the
            // given encoding, then ISO8859_1.
            this.encoding = declared != null ? declared : encoding != null ? encoding : DEFAULT_ENCODING;
        }
        log(64, "parsing with encoding " + this.encoding);
        // charset() throws UnsupportedEncodingException for an unknown name, so an unknown
        // declared charset ends the parse here.
        main = new BufferedReader(new InputStreamReader(bin, charset(this.encoding)));

        tokenize();
        // Once the main input ends, the receiver may still add text. If finishPendingText returns
        // false, or segments are left over, tokenize runs again. If closeAllElements inserts more,
        // that text is parsed before the loop ends. The loop stops after at most 100 rounds
        // whatever the receiver does.
        for (int round = 0; round < 100; round++) {
            if (!builder.finishPendingText() || !segments.isEmpty()) {
                tokenize();
                continue;
            }
            builder.closeAllElements();
            if (segments.isEmpty()) {
                break;
            }
            tokenize();
        }
    }

    private void log(int level, String message) {
        if (level <= logLevel) {
            LoggingResourceBase.printLog(level, logLevel, "HTML PARSER", message);
        }
    }

    private static Charset charset(String name) throws UnsupportedEncodingException {
        try {
            // The name is trimmed, so a charset written with spaces around it still resolves;
            // unknown or illegal names become UnsupportedEncodingException.
            return Charset.forName(name.trim());
        } catch (RuntimeException x) {
            throw new UnsupportedEncodingException(name);
        }
    }

    // ---- input ----

    private int read() throws IOException {
        // Segments are read top first; an exhausted one is popped and the one below continues.
        while (!segments.isEmpty()) {
            Segment s = segments.peek();
            if (s.pos < s.text.length()) {
                return s.text.charAt(s.pos++);
            }
            segments.pop();
        }
        int c = pendingMain >= 0 ? pendingMain : main.read();
        pendingMain = -1;
        if (c == '\r') { // CR LF and CR become LF
            // The character after a CR is read ahead. If it is not LF it is held in pendingMain
            // for the next call, so CR followed by x gives LF and then x.
            pendingMain = main.read();
            if (pendingMain == '\n') {
                pendingMain = -1;
            }
            c = '\n';
        }
        if (c >= 0) {
            // Only main characters count here. Text pushed back by unread() was counted when first
            // read, and insert() counts inserted text itself.
            position++;
        }
        return c;
    }

    /**
     * Text is pushed on top, so the last text unread is read first. To restore several characters,
     * unread them in reverse: tokenize unreads n before '<' to read "<" then n again.
     */
    private void unread(String s) {
        if (!s.isEmpty()) {
            segments.push(new Segment(s));
        }
    }

    private void unread(int c) {
        // End of input (-1) is never pushed, so unreading it leaves the input at its end.
        if (c >= 0) {
            unread(String.valueOf((char) c));
        }
    }

    /** Consumes <code>s</code> (case-insensitive) if the input continues with it. */
    private boolean lookingAt(String s) throws IOException {
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            int c = read();
            if (c < 0) {
                break;
            }
            got.append((char) c);
            if (Character.toLowerCase((char) c) != Character.toLowerCase(s.charAt(i))) {
                break;
            }
        }
        if (got.length() == s.length() && got.toString().equalsIgnoreCase(s)) {
            return true;
        }
        // On failure everything read is pushed back, the mismatching character included, so the
        // input is left as it was.
        unread(got.toString());
        return false;
    }

    /** Consumes a tag name (case-insensitive) if it follows and ends there. */
    private boolean lookingAtName(String name) throws IOException {
        if (!lookingAt(name)) {
            return false;
        }
        int c = read();
        unread(c);
        if (c < 0 || c == '>' || c == '/' || Character.isWhitespace(c)) {
            return true;
        }
        // If the name is only a prefix, such as style inside styles, the name is pushed back on
        // top of the peeked character, restoring the input.
        unread(name);
        return false;
    }

    private String readUntil(String end) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = read()) >= 0; ) {
            sb.append((char) c);
            // The check on the last character skips the substring search for most characters. The
            // terminator is consumed and cut from the result, and at end of input everything read
            // is returned.
            if (c == end.charAt(end.length() - 1) && sb.length() >= end.length()
                    && sb.indexOf(end, sb.length() - end.length()) >= 0) {
                sb.setLength(sb.length() - end.length());
                break;
            }
        }
        return sb.toString();
    }

    // ---- tokens ----

    private void tokenize() throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c; (c = read()) >= 0; ) {
            if (c == '&') {
                // References in text are decoded as they are met; the buffer collects characters
                // until a tag interrupts it.
                text.append(characterReference(false));
                continue;
            }
            if (c != '<') {
                text.append((char) c);
                continue;
            }
            int n = read();
            if (n == '!') {
                if (lookingAt("--")) {
                    // An empty comment written as <!--> ends at once; any other comment runs to
                    // the next -->.
                    if (!lookingAt(">")) {
                        readUntil("-->");
                    }
                } else if (lookingAt("[CDATA[")) {
                    // CDATA content is kept as text, and its references are not decoded.
                    text.append(readUntil("]]>"));
                } else {
                    readUntil(">"); // doctype and other declarations
                }
            } else if (n == '?') {
                // Processing instructions run to the next >.
                readUntil(">");
            } else if (isLetter(n) || n == '/') {
                if (text.length() > 0) { // text goes first: the receiver may insert input ahead of the tag
                    unread(n);
                    unread('<');
                    appendText(text);
                    continue;
                }
                if (n == '/') {
                    endTag();
                } else {
                    unread(n);
                    startTag();
                }
            } else {
                // A < that is not followed by a letter, /, ! or ? is literal text, as in a < b;
                // the next character goes back to be read as usual.
                text.append('<');
                unread(n);
            }
        }
        // Flushes the text left over when the input runs out.
        appendText(text);
    }

    private void appendText(StringBuilder text) throws IOException {
        if (text.length() > 0) {
            String s = text.toString();
            // Emptied before the callback, so tokenize can keep collecting into the same buffer.
            text.setLength(0);
            builder.appendCharacters(s);
        }
    }

    private static boolean isLetter(int c) {
        // The c >= 0 test keeps end of input (-1) away from Character.isLetter.
        return c >= 0 && Character.isLetter(c);
    }

    private String tagName() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = read()) >= 0; ) {
            // Stops before >, / or whitespace and leaves that character to be read; at end of
            // input the name may be empty.
            if (c == '>' || c == '/' || Character.isWhitespace(c)) {
                unread(c);
                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    private void skipSpace() throws IOException {
        int c;
        do {
            c = read();
        } while (c >= 0 && Character.isWhitespace(c));
        // The first character that is not whitespace, or the end of input, is pushed back.
        unread(c);
    }

    private void endTag() throws IOException {
        int c = read();
        unread(c);
        if (!isLetter(c)) {
            readUntil(">"); // "</>" and "</ ..." are dropped
            return;
        }
        // Lowercased with the root locale, so tag names do not depend on the default locale.
        // Anything after the name up to > is ignored.
        String name = tagName().toLowerCase(Locale.ROOT);
        readUntil(">");
        endTag(name);
    }

    private void endTag(String name) throws IOException {
        builder.setCurrentTag(name, true);
        builder.processCurrentToken();
    }

    private void startTag() throws IOException {
        // The name as written is kept for rebuilding a custom tag's source; the receiver gets the
        // lowercase name.
        String source = tagName();
        String name = source.toLowerCase(Locale.ROOT);
        ArrayList<Attribute> attributes = new ArrayList<>();
        boolean selfClosing = false;
        while (true) {
            skipSpace();
            int c = read();
            if (c < 0 || c == '>') {
                break;
            }
            if (c == '/') {
                // A / not followed by > is skipped, so <br/ x> still reads the attribute x.
                selfClosing = lookingAt(">");
                if (selfClosing) {
                    break;
                }
                continue;
            }
            StringBuilder an = new StringBuilder().append((char) c);
            for (int d; (d = read()) >= 0; ) {
                // The name ends at =, >, / or whitespace, and that character is left to be read.
                if (d == '=' || d == '>' || d == '/' || Character.isWhitespace(d)) {
                    unread(d);
                    break;
                }
                an.append((char) d);
            }
            skipSpace();
            String value = null;
            boolean quoted = false;
            // Spaces are allowed around =. Without =, value stays null, which marks a bare
            // attribute.
            if (lookingAt("=")) {
                skipSpace();
                int q = read();
                StringBuilder v = new StringBuilder();
                if (q == '"' || q == '\'') {
                    quoted = true;
                    // A quoted value runs to the matching quote, which is consumed; an unclosed
                    // quote runs to end of input. References inside are decoded in attribute mode.
                    for (int d; (d = read()) >= 0 && d != q; ) {
                        v.append(d == '&' ? characterReference(true) : String.valueOf((char) d));
                    }
                } else {
                    unread(q);
                    for (int d; (d = read()) >= 0; ) {
                        // An unquoted value ends only at whitespace or >, so a / stays in it: <a
                        // href=x/> gives the value x/ and is not self-closing.
                        if (d == '>' || Character.isWhitespace(d)) {
                            unread(d);
                            break;
                        }
                        v.append(d == '&' ? characterReference(true) : String.valueOf((char) d));
                    }
                }
                value = v.toString();
            }
            String attrName = an.toString();
            boolean repeated = false;
            for (Attribute a : attributes) {
                // Names are compared case-insensitively, so for class=a CLASS=b only class=a is
                // kept.
                repeated |= a.name.equalsIgnoreCase(attrName);
            }
            if (!repeated) { // the first of repeated attributes counts
                attributes.add(new Attribute(attrName, value, quoted));
            }
        }

        builder.setCurrentTag(name, false);
        for (Attribute a : attributes) {
            // Attribute names reach the receiver lowercased; values keep their case.
            String key = a.name.toLowerCase(Locale.ROOT);
            if (a.quoted) {
                builder.addStyleWithFlag(key, a.value, true);
            } else {
                builder.addStyle(key, a.value);
            }
        }
        boolean custom = builder.isCustomTag(name);
        // Cleared just before the callback, so only an insert() made during processCurrentToken
        // counts.
        tokenReinserted = false;
        builder.processCurrentToken();
        if (tokenReinserted) {
            return; // the receiver reads the tag again after the input it inserted
        }
        // After the receiver takes the tag, custom tags hand over their whole source and style its
        // raw text. Self-closing or empty elements get an end tag at once, and title and textarea
        // get their decoded raw text. Any other element's content is tokenized as usual by the
        // caller.
        if (custom) {
            customElement(source, name, attributes, selfClosing);
        } else if (name.equals("style")) {
            // Style content is taken raw, so < and & inside it reach the receiver untouched. An
            // end tag is then reported as if one had been read.
            builder.processStyleElement(selfClosing ? "" : rawText(name, false));
            endTag(name);
        } else if (selfClosing || HtmlTag.get(name).isEmpty()) {
            endTag(name);
        } else if (name.equals("title") || name.equals("textarea")) {
            String text = decode(rawText(name, false));
            // A line break right after the textarea start tag is dropped.
            if (name.equals("textarea") && text.startsWith("\n")) {
                text = text.substring(1);
            }
            // Empty content reports no text, only the end tag.
            if (!text.isEmpty()) {
                builder.appendCharacters(text);
            }
            endTag(name);
        }
    }

    /** Hands the element's source to the receiver; the content of a tag it declares empty is parsed as usual. */
    private void customElement(String source, String name, ArrayList<Attribute> attributes, boolean selfClosing)
            throws IOException {
        StringBuilder start = new StringBuilder("<").append(source);
        for (Attribute a : attributes) {
            start.append(' ').append(a.name);
            if (a.value != null) {
                // Attribute names keep their written case, and values are re-escaped for &, " and
                // <.
                start.append("=\"").append(a.value.replace("&", "&amp;").replace("\"", "&quot;")
                        .replace("<", "&lt;")).append('"');
            }
        }
        start.append(selfClosing ? "/>" : ">");
        // Read raw with nesting, so an inner element with the same name does not end the content.
        String content = selfClosing ? "" : rawText(name, true);
        boolean empty;
        // Reset in finally, so an exception from the receiver cannot leave insert() skipping its
        // replays.
        inCustomTag = true;
        try {
            empty = builder.addCustomTagElement(name, start + content + (selfClosing ? "" : "</" + source + ">"));
        } finally {
            inCustomTag = false;
        }
        if (empty) {
            // When the receiver declares the tag empty, its content goes back onto the input and
            // is tokenized as ordinary markup.
            unread(content);
        }
    }

    /**
     * Reads up to the end tag of the element and consumes it. With <code>nested</code>, elements of
     * the same name inside are counted, so the matching end tag ends the content.
     */
    private String rawText(String name, boolean nested) throws IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (int c; (c = read()) >= 0; ) {
            if (c == '<') {
                // Only an end tag with exactly this name counts; any other </ is kept as text.
                if (lookingAt("/")) {
                    if (lookingAtName(name)) {
                        if (depth == 0) {
                            // The rest of the end tag up to > is dropped, and the content is
                            // returned without it.
                            readUntil(">");
                            return sb.toString();
                        }
                        depth--;
                        // An inner end tag stays in the content, written with the lowercase name;
                        // its rest is read as ordinary characters.
                        sb.append("</").append(name);
                        continue;
                    }
                    sb.append("</");
                    continue;
                }
                // For content <x>a</x>b</x> of an x element, the inner start tag raises depth to 1
                // and the first </x> lowers it to 0 and is kept. The second </x> ends the content,
                // which is <x>a</x>b.
                if (nested && lookingAtName(name)) {
                    String rest = readUntil(">");
                    // A nested start tag ending in / opens nothing, so depth counts only elements
                    // that get closed.
                    if (!rest.endsWith("/")) {
                        depth++;
                    }
                    sb.append('<').append(name).append(rest).append('>');
                    continue;
                }
            }
            sb.append((char) c);
        }
        // Without an end tag the content runs to end of input.
        return sb.toString();
    }

    /** Decodes the character references of raw text. */
    private static String decode(String s) throws IOException {
        // Text with no & is returned as it is, with no temporary parser.
        if (s.indexOf('&') < 0) {
            return s;
        }
        // A temporary parser with an empty main reader reads s as one segment, so the same
        // reference rules apply as in tokenize.
        HtmlStreamParser p = new HtmlStreamParser();
        p.main = Reader.nullReader();
        p.unread(s);
        StringBuilder sb = new StringBuilder();
        for (int c; (c = p.read()) >= 0; ) {
            sb.append(c == '&' ? p.characterReference(false) : String.valueOf((char) c));
        }
        return sb.toString();
    }

    /**
     * The text for a character reference, the '&amp;' already read: numeric ones, and named ones
     * with a ';' (or the common ones without, outside attribute values). Anything else stays as written.
     */
    private String characterReference(boolean inAttribute) throws IOException {
        int c = read();
        if (c == '#') {
            int x = read();
            boolean hex = x == 'x' || x == 'X';
            if (!hex) {
                // Without an x, the character after # goes back to be read as a possible digit.
                unread(x);
            }
            StringBuilder digits = new StringBuilder();
            for (int d; (d = read()) >= 0; ) {
                if (Character.digit(d, hex ? 16 : 10) < 0) {
                    // A closing ; is consumed; any other character ends the digits and is read
                    // again.
                    if (d != ';') {
                        unread(d);
                    }
                    break;
                }
                digits.append((char) d);
            }
            if (digits.length() == 0) {
                // With no digits, the characters &# (and x, when read) are returned as text.
                return hex ? "&#" + (char) x : "&#";
            }
            long code;
            try {
                // A digit string too long for a long fails to parse and takes the -1 path below.
                code = Long.parseLong(digits.toString(), hex ? 16 : 10);
            } catch (NumberFormatException e) {
                code = -1;
            }
            // Zero, values beyond the Unicode range and surrogate code points all become U+FFFD.
            if (code <= 0 || code > Character.MAX_CODE_POINT || (code >= 0xd800 && code <= 0xdfff)) {
                return "\ufffd";
            }
            if (code >= 128 && code < 160) {
                // Codes 128 to 159 index CP1252 from 0, so &#150; gives CP1252.charAt(22).
                return String.valueOf(CP1252.charAt((int) code - 128));
            }
            // Code points above the Basic Multilingual Plane become a surrogate pair.
            return new String(Character.toChars((int) code));
        }
        StringBuilder name = new StringBuilder();
        // A name is at most 32 letters or digits; c ends up holding the first character after it.
        while (c >= 0 && name.length() < 32 && (Character.isLetterOrDigit(c))) {
            name.append((char) c);
            c = read();
        }
        Integer code = ENTITIES.get(name.toString());
        // A known name followed by ; consumes the ;.
        if (code != null && c == ';') {
            return String.valueOf((char) code.intValue());
        }
        // Without a ;, only names below 256 decode, and never inside attribute values or before =.
        // So &amp x in text gives & x, but in an attribute it stays &amp.
        if (code != null && !inAttribute && code < 256 && c != '=') {
            unread(c);
            return String.valueOf((char) code.intValue());
        }
        unread(c);
        // Anything else is returned as & plus the name as read, and the character after the name
        // goes back to be read.
        return "&" + name;
    }
}
