/*
 * A PDF integer held as a Java int and written in decimal. Equality and hash go by value, so two
 * instances with the same number match as map keys. floatValue widens it for code that treats all
 * numbers alike.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;

import java.io.IOException;

public class PdfInteger extends PdfNumber {
    public int value;

    public PdfInteger(int value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public void writeValue(PdfOutput out, RenderState rs) throws IOException {
        out.write(Integer.toString(value));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfInteger && ((PdfInteger) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
