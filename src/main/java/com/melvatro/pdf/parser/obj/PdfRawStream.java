/*
 * Wraps a parsed dictionary together with its byte data and writes them as a stream. Decoded data
 * is compressed again with Flate on output, and the written dictionary is adjusted to match. Data
 * that is still encoded is written as it is, under its original Filter.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;
import com.melvatro.pdf.parser.stream.PdfByteStream;

import java.io.IOException;

/**
 * A stream read from a file (or made from a dictionary and bytes): its dictionary entries and its
 * data, decoded when the parser could apply its filters.
 */
public class PdfRawStream extends PdfDictionary {
    public PdfByteStream data;

    public PdfRawStream(PdfDictionary dictionary, PdfByteStream data) {
        super(dictionary.document);
        // The entries map is shared, not copied, so later puts on either object show in both.
        this.entries = dictionary.entries;
        this.data = data;
        // Links the data back to this stream.
        data.dictionary = this;
    }

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public void writeValue(PdfOutput out, RenderState rs) throws IOException {
        // A copy of the entries is written, so the Filter, DecodeParms and Length changes never
        // touch the stored map.
        PdfDictionary dict = new PdfDictionary(document);
        dict.entries.putAll(entries);
        byte[] bytes = data.toByteArray();
        if (data.decoded) {
            // The old DecodeParms belong to the original filter chain and are dropped along with
            // it.
            dict.remove("DecodeParms");
            dict.put("Filter", new PdfName("FlateDecode"));
            bytes = PdfSerializer.deflate(bytes);
        }
        PdfSerializer.writeStream(out, dict, bytes, rs);
    }
}
