/*
 * Creates a stream in the given store whose dictionary starts with Type XObject and the caller's
 * Subtype name.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ObjectStore;

/** An image or form XObject stream. */
public class PdfXObject extends PdfStream {

    public PdfXObject(ObjectStore document, String subtype) {
        super(document, true);
        put("Type", new PdfName("XObject"));
        put("Subtype", new PdfName(subtype));
    }
}
