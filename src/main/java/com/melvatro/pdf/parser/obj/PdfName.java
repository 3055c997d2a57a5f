/*
 * A PDF name stored without its slash. writeValue adds the slash and escapes bytes, and equality
 * compares the stored text.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;

import java.io.IOException;

/** A name; toString gives it as written, with the leading slash. */
public class PdfName extends PdfValue {
    private final String name;

    public PdfName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public void writeValue(PdfOutput out, RenderState rs) throws IOException {
        StringBuilder sb = new StringBuilder("/");
        // The name is encoded as UTF-8. Each byte outside printable ASCII, plus # and the
        // delimiters, becomes #xx in lowercase hex: a space gives #20, and é gives #c3#a9.
        byte[] bytes = name.getBytes("UTF-8");
        for (byte b : bytes) {
            // Masking turns the signed byte into 0..255, so high bytes fall into the escape branch
            // rather than coming out negative.
            int c = b & 0xff;
            if (c < 0x21 || c > 0x7e || c == '#' || "()<>[]{}/%".indexOf(c) >= 0) {
                sb.append('#').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
            } else {
                sb.append((char) c);
            }
        }
        out.write(sb.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfName && ((PdfName) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
