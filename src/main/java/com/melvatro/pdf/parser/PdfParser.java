/*
 * Builds objects from lexer tokens through recursive next calls, so references, decryption and
 * nesting apply at every depth of arrays and dictionaries. Two lookahead slots let an integer be
 * checked for the n g R form without losing tokens. After a dictionary, one peeked token reveals a
 * stream, whose bytes are taken straight from the lexer's source by /Length or by a scan for
 * endstream. Stream data is decrypted with the cipher set by nextDecrypted before its filters are
 * applied.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfRawStream;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.PdfValue;
import com.melvatro.pdf.parser.stream.PdfByteStream;

/**
 * Reads PDF objects from the lexer's tokens: arrays, dictionaries, references ("n g R", found with
 * two tokens of lookahead) and, when readStreams is set, the stream that follows a dictionary,
 * decoded where its filters allow. Page dictionaries are read as PdfPage.
 */
public class PdfParser {
    private static final PdfKeyword R = PdfKeyword.of("R");
    private static final PdfKeyword ARRAY_START = PdfKeyword.of("[");
    private static final PdfKeyword ARRAY_END = PdfKeyword.of("]");
    private static final PdfKeyword DICT_START = PdfKeyword.of("<<");
    private static final PdfKeyword DICT_END = PdfKeyword.of(">>");
    private static final PdfKeyword NULL = PdfKeyword.of("null");
    private static final PdfKeyword STREAM = PdfKeyword.of("stream");

    public PdfLexer lexer;
    /**
     * Tokens read ahead but not yet returned; token serves lookahead, then secondLookahead, and
     * only then asks the lexer.
     */
    public PdfObject lookahead;
    public PdfObject secondLookahead;
    public boolean inObjectStream;
    private final boolean readStreams;
    private final ObjectStore store;
    /**
     * Set only during nextDecrypted; while it is null, strings and stream data stay as read.
     */
    private RenderState cipher;

    public PdfParser(PdfLexer lexer, boolean readStreams, ObjectStore store) {
        this.lexer = lexer;
        this.readStreams = readStreams;
        this.store = store;
    }

    private PdfObject token() throws PdfException {
        PdfObject token = lookahead;
        if (token == null) {
            return lexer.next();
        }
        lookahead = secondLookahead;
        secondLookahead = null;
        return token;
    }

    /** The next object, its strings and stream data decrypted with rs. */
    public PdfObject nextDecrypted(RenderState rs) throws PdfException {
        // The finally clears the cipher even on failure, so later plain next calls do not decrypt.
        cipher = rs;
        try {
            return next();
        } finally {
            cipher = null;
        }
    }

    /** The next object; keywords come back as PdfKeyword. */
    public PdfObject next() throws PdfException {
        PdfObject token = token();
        if (token == null) {
            throw new PdfException("unexpected end of PDF data");
        }
        // Type 7 is a PdfInteger, as the casts show, and only integer, integer, R becomes a
        // reference. So 5 0 R refers to object 5 generation 0, while 5 0 obj returns 5 and leaves
        // 0 and obj buffered.
        if (token.getType() == 7) {
            if (lookahead == null) {
                lookahead = lexer.next();
            }
            if (lookahead != null && lookahead.getType() == 7) {
                if (secondLookahead == null) {
                    secondLookahead = lexer.next();
                }
                if (secondLookahead == R) {
                    int generation = ((PdfInteger) lookahead).value;
                    lookahead = null;
                    secondLookahead = null;
                    return new PdfReference(store.entryFor(((PdfInteger) token).value, generation), store);
                }
            }
            return token;
        }
        if (token == ARRAY_START) {
            PdfArray array = new PdfArray(store);
            // Items are read until ], so nested arrays recurse; data that ends before ] makes next
            // throw.
            for (PdfObject item = next(); item != ARRAY_END; item = next()) {
                array.add(item);
            }
            return array;
        }
        if (token == DICT_START) {
            return readDictionary();
        }
        // Type 4 is a PdfString; strings nested in arrays and dictionaries also arrive here
        // through recursion and are decrypted the same way.
        if (cipher != null && token.getType() == 4) {
            return new PdfString(cipher.decrypt(((PdfString) token).getBytes()));
        }
        return token;
    }

    private PdfObject readDictionary() throws PdfException {
        PdfDictionary dict = new PdfDictionary(store);
        // Keys must be names. A >> in place of a value ends the dictionary and drops that key, and
        // a null value is not stored, so the key reads as absent.
        for (PdfObject key = next(); key != DICT_END; key = next()) {
            if (!(key instanceof PdfName)) {
                throw new PdfException("invalid dictionary key " + key);
            }
            PdfObject value = next();
            if (value == DICT_END) {
                break;
            }
            if (value != NULL) {
                dict.put(((PdfName) key).getName(), value);
            }
        }
        if (readStreams) {
            if (lookahead == null) {
                lookahead = lexer.next();
            }
            // stream is taken only when nothing else is buffered, because readStream continues
            // from the source position, which is right only just after that keyword. Any other
            // peeked token stays buffered for the next call.
            if (lookahead == STREAM && secondLookahead == null) {
                lookahead = null;
                return readStream(dict);
            }
        }
        // Only plain dictionaries become PdfPage; a stream has already been returned before this
        // check.
        PdfValue type = dict.get("Type");
        if (type != null && "/Page".equals(type.toString())) {
            return new PdfPage(dict);
        }
        return dict;
    }

    private PdfRawStream readStream(PdfDictionary dict) throws PdfException {
        PdfByteStream source = lexer.source;
        byte[] bytes = source.getBytes();
        // An end of line after stream, whether CR LF, CR or LF, is not part of the data.
        if (source.peek() == '\r') {
            source.read();
        }
        if (source.peek() == '\n') {
            source.read();
        }
        int start = source.position;
        int length = -1;
        // A /Length that cannot be resolved or is not an integer counts as unknown rather than as
        // an error, which leads to the scan below.
        try {
            PdfObject value = store.resolve(dict.get("Length"));
            if (value instanceof PdfInteger) {
                length = ((PdfInteger) value).value;
            }
        } catch (PdfException e) {
            length = -1;
        }
        // /Length is kept only if the data stays in range and endstream follows after optional
        // whitespace. Otherwise the data runs to the first endstream, minus one trailing LF and
        // then one CR. Data at 100 reading abc CR LF endstream is found at 105 and trimmed from 5
        // bytes to 3.
        if (length < 0 || start + length > source.end || !endstreamAt(bytes, start + length, source.end)) {
            int end = find(bytes, start, source.end, "endstream");
            if (end < 0) {
                throw new PdfException("stream without endstream");
            }
            length = end - start;
            if (length > 0 && bytes[start + length - 1] == '\n') {
                length--;
            }
            if (length > 0 && bytes[start + length - 1] == '\r') {
                length--;
            }
        }
        byte[] data = new byte[length];
        System.arraycopy(bytes, start, data, 0, length);
        // The lexer resumes right after the data, so its next token must be endstream.
        source.position = start + length;
        PdfObject after = lexer.next();
        if (after != PdfKeyword.of("endstream")) {
            throw new PdfException("missing endstream");
        }
        PdfValue type = dict.get("Type");
        // Cross-reference streams are not decrypted; decryption precedes the filters, which need
        // the plain bytes.
        if (cipher != null && (type == null || !"/XRef".equals(type.toString()))) {
            data = cipher.decrypt(data);
        }
        PdfByteStream decoded = decode(dict, data);
        return new PdfRawStream(dict, decoded);
    }

    /**
     * Skips whitespace, then checks a nine-byte window, so only an endstream starting exactly
     * there counts.
     */
    private static boolean endstreamAt(byte[] bytes, int pos, int end) {
        while (pos < end && PdfChars.isWhitespace(bytes[pos] & 0xff)) {
            pos++;
        }
        return find(bytes, pos, Math.min(end, pos + 9), "endstream") == pos;
    }

    /**
     * Returns the first match that starts at or after from and ends by end, or -1, including when
     * the range is shorter than text.
     */
    private static int find(byte[] bytes, int from, int end, String text) {
        outer:
        for (int i = from; i <= end - text.length(); i++) {
            for (int j = 0; j < text.length(); j++) {
                if (bytes[i + j] != text.charAt(j)) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Applies the stream's filters (Flate with PNG predictors, ASCIIHex). With a filter it cannot
     * apply, the data stays encoded and is not marked decoded.
     */
    private PdfByteStream decode(PdfDictionary dict, byte[] data) throws PdfException {
        // A single filter pairs with a single DecodeParms, and an array of filters pairs by index
        // with an array of parameters; a missing entry means no parameters.
        PdfObject filter = store.resolve(dict.get("Filter"));
        PdfObject params = store.resolve(dict.get("DecodeParms"));
        PdfArray filters = new PdfArray(store);
        PdfArray paramList = new PdfArray(store);
        if (filter instanceof PdfArray) {
            filters = (PdfArray) filter;
            if (params instanceof PdfArray) {
                paramList = (PdfArray) params;
            }
        } else if (filter != null) {
            filters.add(filter);
            if (params != null) {
                paramList.add(params);
            }
        }
        byte[] result = data;
        for (int i = 0; i < filters.size(); i++) {
            String name = filters.get(i).toString();
            if ("/FlateDecode".equals(name) || "/Fl".equals(name)) {
                result = PdfSerializer.inflate(result);
                PdfObject p = i < paramList.size() ? store.resolve(paramList.get(i)) : null;
                if (p instanceof PdfDictionary) {
                    result = unpredict(result, (PdfDictionary) p);
                }
            } else if ("/ASCIIHexDecode".equals(name) || "/AHx".equals(name)) {
                result = hexDecode(result);
            } else {
                PdfByteStream raw = new PdfByteStream(data);
                raw.decoded = false;
                return raw;
            }
        }
        PdfByteStream decoded = new PdfByteStream(result);
        // With no filters at all, the data comes back as is and decoded stays false.
        decoded.decoded = filters.size() > 0;
        return decoded;
    }

    /**
     * Works like the lexer's hex strings: non-hex bytes are skipped, > stops decoding, and an odd
     * last digit gets a zero low nibble.
     */
    private static byte[] hexDecode(byte[] data) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(data.length / 2);
        int high = -1;
        for (byte b : data) {
            if (b == '>') {
                break;
            }
            int digit = Character.digit(b, 16);
            if (digit >= 0) {
                if (high < 0) {
                    high = digit;
                } else {
                    out.write(high * 16 + digit);
                    high = -1;
                }
            }
        }
        if (high >= 0) {
            out.write(high * 16);
        }
        return out.toByteArray();
    }

    /** Undoes the PNG predictors (10 to 15) of Flate data; other predictors leave it as it is. */
    private byte[] unpredict(byte[] data, PdfDictionary params) throws PdfException {
        PdfObject predictor = store.resolve(params.get("Predictor"));
        // With a predictor below 10, or none, the data is returned unchanged.
        if (!(predictor instanceof PdfInteger) || ((PdfInteger) predictor).value < 10) {
            return data;
        }
        int colors = intParam(params, "Colors", 1);
        int bits = intParam(params, "BitsPerComponent", 8);
        int columns = intParam(params, "Columns", 1);
        // bpp is whole bytes per pixel, at least 1, and each row has one leading filter-type byte.
        // Columns 4 with Colors 3 at 8 bits gives bpp 3 and rows of 12 bytes, each read from 13
        // input bytes.
        int bpp = Math.max(1, colors * bits / 8);
        int rowLength = (columns * colors * bits + 7) / 8;
        // Input bytes that do not fill a whole row are dropped, and the row above the first is all
        // zeros.
        int rows = data.length / (rowLength + 1);
        byte[] out = new byte[rows * rowLength];
        byte[] previous = new byte[rowLength];
        for (int r = 0; r < rows; r++) {
            int type = data[r * (rowLength + 1)] & 0xff;
            int in = r * (rowLength + 1) + 1;
            byte[] row = new byte[rowLength];
            for (int i = 0; i < rowLength; i++) {
                int raw = data[in + i] & 0xff;
                int left = i >= bpp ? row[i - bpp] & 0xff : 0;
                int up = previous[i] & 0xff;
                int upLeft = i >= bpp ? previous[i - bpp] & 0xff : 0;
                // Types 1 to 4 add the left byte, the byte above, their average, or the Paeth
                // choice, which prefers left, then up, then upper-left on ties. Other types copy
                // the bytes unchanged, and the byte cast wraps each sum modulo 256.
                switch (type) {
                    case 1: raw += left; break;
                    case 2: raw += up; break;
                    case 3: raw += (left + up) / 2; break;
                    case 4:
                        int p = left + up - upLeft;
                        int pa = Math.abs(p - left), pb = Math.abs(p - up), pc = Math.abs(p - upLeft);
                        raw += pa <= pb && pa <= pc ? left : pb <= pc ? up : upLeft;
                        break;
                    default: break;
                }
                row[i] = (byte) raw;
            }
            System.arraycopy(row, 0, out, r * rowLength, rowLength);
            previous = row;
        }
        return out;
    }

    private int intParam(PdfDictionary params, String key, int fallback) throws PdfException {
        PdfObject value = store.resolve(params.get(key));
        return value instanceof PdfInteger ? ((PdfInteger) value).value : fallback;
    }
}
