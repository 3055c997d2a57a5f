/*
 * Common base of PdfInteger and PdfReal, so callers can read either one as a float.
 */
package com.melvatro.pdf.parser.obj;

public abstract class PdfNumber extends PdfValue {
    public abstract float floatValue();
}
