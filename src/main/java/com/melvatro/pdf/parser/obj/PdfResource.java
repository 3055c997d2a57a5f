/*
 * Gives resources content equality. Both equals and hashCode serialize the value through a
 * fingerprinting PdfOutput and compare the bytes, so dictionaries with the same entries in the
 * same order match. Each call writes the whole value again.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A value that pages share as a resource (font, image, pattern...). Two resources are equal when
 * they have the same class and the same content, references compared by their targets.
 */
public abstract class PdfResource extends PdfValue {

    private byte[] fingerprint() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PdfOutput out = new PdfOutput(buffer);
        out.fingerprint = true;
        try {
            // With no RenderState nothing is encrypted, so no random IV enters the bytes; a write
            // failure gives an empty fingerprint.
            writeValue(out, null);
        } catch (IOException e) {
            return new byte[0];
        }
        return buffer.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The class must match exactly, so a PdfStream never equals a plain PdfDictionary even
        // with the same entries.
        return o != null && o.getClass() == getClass() && Arrays.equals(((PdfResource) o).fingerprint(), fingerprint());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fingerprint());
    }
}
