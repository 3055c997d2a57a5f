/*
 * A PDF boolean, written as the keyword true or false under type code 1.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;

import java.io.IOException;

public class PdfBoolean extends PdfValue {
    public boolean value;

    public PdfBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void writeValue(PdfOutput out, RenderState rs) throws IOException {
        out.write(value ? "true" : "false");
    }
}
