/*
 * Signals an unrecoverable PDF fault by passing its message to the PdfException base.
 */
package com.melvatro.pdf.parser;

/** A fault that makes the document unreadable; it is not retried or logged away. */
public class FatalPdfException extends PdfException {
    public FatalPdfException(String message) {
        super(message);
    }
}
