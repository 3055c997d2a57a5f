/*
 * Reads the first indirect object of a PDF byte source and keeps the file length it declares. It
 * fails unless that object is a dictionary with /Linearized and an integer /L. The constructor
 * runs read at once, so getLength holds the value from construction on. The parser shares the
 * given ObjectStore for any references it meets.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.stream.PdfByteStream;

/** The linearization dictionary: the first object of a linearized file. */
public class Linearization {
    private final PdfByteStream source;
    private final ObjectStore store;
    private int length;

    public Linearization(PdfByteStream source, ObjectStore store) throws PdfException {
        this.source = source;
        this.store = store;
        read();
    }

    /** The file length the dictionary declares (/L). */
    public int getLength() {
        return length;
    }

    /** Reads the first object after the header; it must be a dictionary with /Linearized. Returns /L. */
    public int read() throws PdfException {
        PdfByteStream data = source.slice(source.start, -1, null);
        PdfParser parser = new PdfParser(new PdfLexer(data), false, store);
        PdfObject token;
        // Tokens are skipped up to the obj keyword, so the next parsed object is the body of the
        // first indirect object.
        do {
            token = parser.next();
        } while (token != PdfKeyword.of("obj"));
        PdfObject dict = parser.next();
        if (!(dict instanceof PdfDictionary) || !((PdfDictionary) dict).containsKey("Linearized")
                || !(((PdfDictionary) dict).get("L") instanceof PdfInteger)) {
            throw new PdfException("not a linearized document");
        }
        length = ((PdfInteger) ((PdfDictionary) dict).get("L")).value;
        return length;
    }
}
