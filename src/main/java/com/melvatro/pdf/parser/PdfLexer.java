/*
 * Reads one token per call from the shared PdfByteStream, skipping whitespace and % comments, and
 * dispatches on the first byte. The result is a bracket or brace, a name, a literal or hex string,
 * the << or >> pair, or a run of regular bytes that word turns into a number, boolean or keyword.
 * Tokens carry no position, and the parser buffers them and may move source itself between calls.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.stream.PdfByteStream;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Splits PDF bytes into tokens: numbers, names, strings, booleans, and keywords (delimiters such
 * as [ and &lt;&lt; included), reading from the position of its source.
 */
public class PdfLexer {
    /**
     * Public because the parser reads stream data straight from it and resets its position.
     */
    public PdfByteStream source;

    public PdfLexer(PdfByteStream source) {
        this.source = source;
    }

    /** The next token, or null at the end of the data. */
    public PdfObject next() throws PdfException {
        int c;
        while (true) {
            c = source.read();
            // A comment runs to the end of the line; the line end itself is then skipped as
            // whitespace on the next pass.
            if (c == '%') {
                while (c != -1 && c != '\n' && c != '\r') {
                    c = source.read();
                }
            } else if (c == -1 || !PdfChars.isWhitespace(c)) {
                break;
            }
        }
        switch (c) {
            case -1:
                return null;
            case '[': case ']': case '{': case '}':
                return PdfKeyword.of(String.valueOf((char) c));
            case '/':
                return readName();
            case '(':
                return readLiteral();
            case '<':
                // Peeking tells << from the start of a hex string without consuming the second
                // byte.
                if (source.peek() == '<') {
                    source.read();
                    return PdfKeyword.of("<<");
                }
                return readHex();
            case '>':
                if (source.peek() == '>') {
                    source.read();
                    return PdfKeyword.of(">>");
                }
                // A lone > is valid only as the end of a hex string, which readHex consumes
                // itself; the position reported is that of the > itself.
                throw new PdfException("unexpected '>' at " + (source.position - 1));
            default:
                StringBuilder sb = new StringBuilder().append((char) c);
                // A word ends before whitespace or a delimiter, which stays unread for the next
                // token.
                while ((c = source.peek()) != -1 && !PdfChars.isWhitespace(c) && !PdfChars.isDelimiter(c)) {
                    sb.append((char) source.read());
                }
                return word(sb.toString());
        }
    }

    /**
     * A word starting with a digit, sign or dot is tried as a number. Without a dot it must parse
     * as a long, and it becomes a PdfInteger if it fits an int, so 12 gives PdfInteger while
     * 3000000000 or 1.5 give PdfReal. Words such as 1e5 or 12ab fail the long parse and become
     * keywords.
     */
    private static PdfObject word(String text) {
        char first = text.charAt(0);
        if (first >= '0' && first <= '9' || first == '-' || first == '+' || first == '.') {
            try {
                if (text.indexOf('.') < 0) {
                    long value = Long.parseLong(text.startsWith("+") ? text.substring(1) : text);
                    if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                        return new PdfInteger((int) value);
                    }
                }
                return new PdfReal(Double.parseDouble(text));
            } catch (NumberFormatException e) {
                // not a number: a keyword
            }
        }
        if (text.equals("true") || text.equals("false")) {
            return new PdfBoolean(text.equals("true"));
        }
        return PdfKeyword.of(text);
    }

    private PdfName readName() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = source.peek()) != -1 && !PdfChars.isWhitespace(c) && !PdfChars.isDelimiter(c)) {
            source.read();
            // #xx becomes one byte only when both following bytes are hex digits, the second read
            // from the buffer without moving. Otherwise # stays literal, so /A#20B gives A, space,
            // B, but /A#2 keeps #2.
            if (c == '#') {
                int h = Character.digit(source.peek(), 16);
                int l = h < 0 || source.position + 1 >= source.end ? -1 : Character.digit(source.getBytes()[source.position + 1] & 0xff, 16);
                if (h >= 0 && l >= 0) {
                    source.skip(2);
                    c = h * 16 + l;
                }
            }
            bytes.write(c);
        }
        byte[] b = bytes.toByteArray();
        // When UTF-8 decoding yields a replacement character, as invalid bytes do, the name is
        // decoded as ISO-8859-1 instead, one character per byte.
        String name = new String(b, StandardCharsets.UTF_8);
        if (name.indexOf('\uFFFD') >= 0) {
            name = new String(b, StandardCharsets.ISO_8859_1);
        }
        return new PdfName(name);
    }

    private PdfString readLiteral() throws PdfException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Depth counts unescaped parentheses, so balanced inner pairs stay in the string and only
        // the matching ) ends it.
        int depth = 1;
        while (true) {
            int c = source.read();
            switch (c) {
                case -1:
                    throw new PdfException("unterminated string");
                case '(':
                    depth++;
                    break;
                case ')':
                    if (--depth == 0) {
                        return new PdfString(bytes.toByteArray());
                    }
                    break;
                case '\r':
                    // an end of line in the string stands for \n
                    if (source.peek() == '\n') {
                        source.read();
                    }
                    c = '\n';
                    break;
                case '\\':
                    c = source.read();
                    switch (c) {
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        // A backslash before a line end joins the lines and writes nothing.
                        case '\r':
                            if (source.peek() == '\n') {
                                source.read();
                            }
                            continue;
                        case '\n':
                            continue;
                        default:
                            // Up to three octal digits form one byte, with overflow masked off, so
                            // \101 gives 65 and \400 gives 0. Other escaped bytes, such as \( or
                            // \\, stand for themselves.
                            if (c >= '0' && c <= '7') {
                                int value = c - '0';
                                for (int i = 0; i < 2 && source.peek() >= '0' && source.peek() <= '7'; i++) {
                                    value = value * 8 + source.read() - '0';
                                }
                                c = value & 0xff;
                            } else if (c == -1) {
                                throw new PdfException("unterminated string");
                            }
                    }
                    break;
                default:
                    break;
            }
            bytes.write(c);
        }
    }

    private PdfString readHex() throws PdfException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Holds a pending high nibble, or -1 when there is none. Bytes that are not hex digits are
        // skipped, and an odd final digit gets a zero low nibble, so <ABC> gives AB C0.
        int high = -1;
        while (true) {
            int c = source.read();
            if (c == '>') {
                break;
            } else if (c == -1) {
                throw new PdfException("unterminated hex string");
            }
            int digit = Character.digit(c, 16);
            if (digit < 0) {
                continue;
            }
            if (high < 0) {
                high = digit;
            } else {
                bytes.write(high * 16 + digit);
                high = -1;
            }
        }
        if (high >= 0) {
            bytes.write(high * 16);
        }
        return new PdfString(bytes.toByteArray());
    }
}
