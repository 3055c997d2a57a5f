/*
 * Abstract root whose only contract is getType, the numeric code callers test to tell kinds of
 * object apart.
 */
package com.melvatro.pdf.parser.obj;

/**
 * Root of the PDF object model. The type codes are those the parser and writer test:
 * 1 boolean, 2 reference, 3 name, 4 string, 6 real, 7 integer, 9 array, 10 dictionary,
 * 11 parsed stream, 13 keyword, 14 built stream.
 */
public abstract class PdfObject {
    public abstract int getType();
}
