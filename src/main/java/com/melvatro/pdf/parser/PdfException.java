/*
 * Checked IOException for malformed or unsupported PDF input.
 */
package com.melvatro.pdf.parser;

import java.io.IOException;

public class PdfException extends IOException {
    public PdfException(String message) {
        super(message);
    }
}
