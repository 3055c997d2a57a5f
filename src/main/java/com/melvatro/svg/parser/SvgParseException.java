/*
 * Checked exception for SVG input that cannot be parsed, keeping the underlying error as its
 * cause.
 */
package com.melvatro.svg.parser;

/**
 * Thrown when a stream cannot be read as an SVG document.
 */
public class SvgParseException extends Exception {

    public SvgParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
