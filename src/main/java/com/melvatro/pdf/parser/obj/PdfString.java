/*
 * A string stored as bytes, with constructors that build it from Java text and text() to read it
 * back. writeValue uses the literal form (...) for printable text, the hex form <...> for anything
 * else, and always hex once encrypted. Equality compares the stored bytes.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A string. Text is held as PDFDocEncoding (Latin-1) bytes, or as UTF-16BE with a byte order mark
 * when asked for or when it has characters beyond Latin-1.
 */
public class PdfString extends PdfValue {
    private byte[] bytes;

    public PdfString(byte[] bytes) {
        this.bytes = bytes;
    }

    public PdfString(String text) {
        this(text, false);
    }

    public PdfString(String text, boolean unicode) {
        boolean wide = unicode;
        // The scan stops at the first char above 255, or does not run at all when unicode was
        // asked for.
        for (int i = 0; i < text.length() && !wide; i++) {
            wide = text.charAt(i) > 255;
        }
        if (wide) {
            byte[] utf = text.getBytes(StandardCharsets.UTF_16BE);
            bytes = new byte[utf.length + 2];
            // FE FF marks UTF-16BE, which text() checks for: "A" becomes FE FF 00 41.
            bytes[0] = (byte) 0xfe;
            bytes[1] = (byte) 0xff;
            System.arraycopy(utf, 0, bytes, 2, utf.length);
        } else {
            // Every char fits in one byte on this path.
            bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String text() {
        // Without the mark, the bytes are read as Latin-1, one char per byte.
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public void writeValue(PdfOutput out, RenderState rs) throws IOException {
        // Encrypted bytes can be any values, so binary starts true and the scan is skipped.
        byte[] data = rs != null ? rs.encrypt(bytes) : bytes;
        boolean binary = rs != null;
        for (int i = 0; i < data.length && !binary; i++) {
            int c = data[i] & 0xff;
            // Control bytes other than newline, return and tab, and bytes above 0x7e, force hex
            // output; && binds tighter than ||.
            binary = c < 0x20 && c != '\n' && c != '\r' && c != '\t' || c > 0x7e;
        }
        StringBuilder sb = new StringBuilder(data.length + 2);
        if (binary) {
            sb.append('<');
            for (byte b : data) {
                // Two lowercase hex digits per byte: the bytes 0x01 and 0xff give <01ff>.
                sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            sb.append('>');
        } else {
            sb.append('(');
            for (byte b : data) {
                char c = (char) (b & 0xff);
                switch (c) {
                    // Parentheses and backslashes are escaped so the literal stays balanced: a(b
                    // is written as (a\(b).
                    case '(': case ')': case '\\': sb.append('\\').append(c); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default: sb.append(c);
                }
            }
            sb.append(')');
        }
        out.write(sb.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfString && Arrays.equals(((PdfString) o).bytes, bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
