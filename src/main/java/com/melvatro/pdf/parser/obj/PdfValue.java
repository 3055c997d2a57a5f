/*
 * Base class for every writable PDF value. It holds the store, the xref entry once the value is
 * registered, and the two output steps: setOffsets first marks reachable objects, then write emits
 * each numbered value as an indirect object, records its byte offset and picks the encryption
 * state for it. toString serializes through writeValue, so a name prints with its slash.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;

import java.io.IOException;
import java.util.HashMap;

/**
 * A PDF value. When registered in a store it has an xref entry and is written as an indirect object.
 */
public abstract class PdfValue extends PdfObject {
    public ObjectStore document;
    public XrefEntry entry;
    public int objectNumber;

    /** Writes the value in PDF syntax; strings and stream data are encrypted with rs when given. */
    public abstract void writeValue(PdfOutput out, RenderState rs) throws IOException;

    /**
     * Writes this value as the indirect object "n g obj ... endobj" under its output number, and
     * records its offset in offsets. A value without an output number is written as a direct value.
     */
    public void write(PdfOutput out, PdfContext context, HashMap offsets, RenderState rs) throws IOException {
        // A value with no output number is written direct, with the caller's rs, and records no
        // offset.
        if (entry == null || entry.number <= 0) {
            writeValue(out, rs);
            return;
        }
        // The offset is taken before the obj header, since that header is where the object starts.
        offsets.put(entry.number, out.position());
        // Without a caller rs, a store with an encryptor is asked for the state of this output
        // number and generation. The encryption dictionary itself is excluded, so it is written
        // unencrypted.
        if (rs == null && document != null && document.encryptor != null && document.encryptor.dictionary != this) {
            rs = document.encryptor.forObject(entry.number, entry.outGeneration);
        }
        out.write(entry.toString() + " obj\n");
        writeValue(out, rs);
        out.write("\nendobj\n");
    }

    /**
     * Marks every object reachable from this value as used, so that it is numbered and written.
     * visited holds the entries already walked; an entry mapped to a PdfReference is a duplicate
     * resource, and references to it are turned to that reference's target.
     */
    public void setOffsets(HashMap visited) throws PdfException {
    }

    @Override
    public String toString() {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        try {
            // Passes no RenderState, so toString never encrypts; an IOException falls back to
            // Object's toString.
            writeValue(new PdfOutput(buffer), null);
        } catch (IOException e) {
            return super.toString();
        }
        return new String(buffer.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
