/*
 * Wraps an output stream and counts every byte that passes through, so position gives the offset
 * to record for each object in the cross-reference table. The array and String writes reach the
 * counting three-argument write through OutputStream, so no byte is counted twice.
 */
package com.melvatro.pdf.parser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** The output that objects write themselves to; it counts the bytes for the xref offsets. */
public class PdfOutput extends OutputStream {
    private final OutputStream out;
    private long position;
    /** Set when writing only to compare content: references are written by identity. */
    public boolean fingerprint;

    public PdfOutput(OutputStream out) {
        this.out = out;
    }

    public long position() {
        return position;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        position++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        position += len;
    }

    /**
     * One byte per character as ISO-8859-1, so position grows by the character count.
     */
    public void write(String text) throws IOException {
        write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
