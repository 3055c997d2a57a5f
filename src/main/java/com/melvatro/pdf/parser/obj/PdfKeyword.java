/*
 * Interns keyword tokens in a static concurrent map. of returns the single instance for a text and
 * creates it on first use; computeIfAbsent makes that creation atomic, so racing threads still get
 * one instance, and == comparison holds.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A bare keyword or delimiter token (obj, R, stream, xref, trailer, null, [, &lt;&lt; ...). Instances
 * are shared, so tokens compare with ==.
 */
public class PdfKeyword extends PdfValue {
    /**
     * Entries are only ever added to this map.
     */
    private static final ConcurrentHashMap<String, PdfKeyword> KEYWORDS = new ConcurrentHashMap<>();
    public final String text;

    private PdfKeyword(String text) {
        this.text = text;
    }

    public static PdfKeyword of(String text) {
        return KEYWORDS.computeIfAbsent(text, PdfKeyword::new);
    }

    @Override
    public int getType() {
        return 13;
    }

    @Override
    public void writeValue(PdfOutput out, RenderState rs) throws IOException {
        // Written as its raw text, with no escaping.
        out.write(text);
    }
}
