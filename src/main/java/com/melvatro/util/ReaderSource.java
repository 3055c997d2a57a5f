/*
 * Recovers raw bytes from a document supplied as text. It reads every character and keeps the low
 * eight bits of each, which matches the original bytes when the reader decodes ISO-8859-1.
 */
package com.melvatro.util;

import java.io.IOException;
import java.io.Reader;

/**
 * PDF bytes handed over as a Reader whose characters carry one byte each (ISO-8859-1).
 */
public class ReaderSource {

    private final Reader reader;

    public ReaderSource(Reader reader) {
        this.reader = reader;
    }

    /** Reads the reader to its end, closes it, and returns the low byte of each character. */
    public byte[] readAll() throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        try {
            int n;
            // A read that returns 0 also ends the loop, not only -1. The finally block closes the
            // reader even when a read throws.
            while ((n = reader.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
        } finally {
            reader.close();
        }
        byte[] b = new byte[sb.length()];
        for (int i = 0; i < b.length; i++) {
            // The cast keeps only the low byte, so a character above 255 loses its high bits.
            b[i] = (byte) sb.charAt(i);
        }
        return b;
    }
}
