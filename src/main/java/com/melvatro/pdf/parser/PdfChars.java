/*
 * Classifies bytes for the lexer, which ends a word or a name at whitespace or at a delimiter.
 */
package com.melvatro.pdf.parser;

/** The character classes of PDF syntax. */
public final class PdfChars {
    private PdfChars() {
    }

    public static boolean isWhitespace(int c) {
        // The zero byte counts as whitespace.
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
    }

    public static boolean isDelimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}'
                || c == '/' || c == '%';
    }
}
