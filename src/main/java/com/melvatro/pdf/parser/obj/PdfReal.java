/*
 * A PDF real number held as a double. floatValue narrows it, and writing goes through
 * EnvironmentUtil.formatNumber. Unlike PdfInteger, it does not override equals.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;
import com.melvatro.util.EnvironmentUtil;

import java.io.IOException;

public class PdfReal extends PdfNumber {
    public double value;

    public PdfReal(double value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public float floatValue() {
        return (float) value;
    }

    @Override
    public void writeValue(PdfOutput out, RenderState rs) throws IOException {
        out.write(EnvironmentUtil.formatNumber(value));
    }
}
