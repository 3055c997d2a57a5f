/*
 * A stream whose content is built in memory, by appending Latin-1 text or by setting bytes. On
 * output it copies its entries and picks rawBytes over data. It compresses data with Flate when
 * compress is set, then passes the result to the shared framing, which adds Length and encrypts.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A stream built in memory. data is the plain content, compressed with Flate on output when
 * compress is set; rawBytes, when set, are already encoded (with the Filter of the dictionary) and
 * are written as they are.
 */
public class PdfStream extends PdfDictionary {
    public byte[] data;
    public byte[] rawBytes;
    public boolean compress;
    public boolean ctmPrepended;

    public PdfStream(ObjectStore document) {
        this(document, false);
    }

    public PdfStream(ObjectStore document, boolean compress) {
        super(document);
        this.compress = compress;
    }

    @Override
    public int getType() {
        return 14;
    }

    public void append(String text) {
        // ISO-8859-1 maps each char from 0 to 255 to one byte, so content operators pass through
        // unchanged; chars above 255 become ?.
        byte[] add = text.getBytes(StandardCharsets.ISO_8859_1);
        if (data == null) {
            data = add;
        } else {
            // A new array holding the old bytes and then the new ones replaces data.
            byte[] joined = new byte[data.length + add.length];
            System.arraycopy(data, 0, joined, 0, data.length);
            System.arraycopy(add, 0, joined, data.length, add.length);
            data = joined;
        }
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setContent(String text) {
        data = text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Ends the content of a page: it is written compressed when the document compresses streams. */
    public void flush(PdfDocument doc) {
        // Can only turn compression on: a stream already set to compress keeps compressing even
        // when the document does not.
        compress |= doc.compressStreams;
    }

    @Override
    public void writeValue(PdfOutput out, RenderState rs) throws IOException {
        PdfDictionary dict = new PdfDictionary(document);
        dict.entries.putAll(entries);
        // rawBytes come first, then data; with neither, an empty stream with Length 0 is written.
        byte[] bytes = rawBytes != null ? rawBytes : data != null ? data : new byte[0];
        // Raw bytes are never compressed again. Compressed data gets Filter FlateDecode, which
        // replaces any Filter copied from the entries.
        if (rawBytes == null && compress) {
            bytes = PdfSerializer.deflate(bytes);
            dict.put("Filter", new PdfName("FlateDecode"));
        }
        PdfSerializer.writeStream(out, dict, bytes, rs);
    }
}
