/*
 * Thin wrapper over the JDK MIME decoder that logs a decoding failure and rethrows it as
 * IOException.
 */
package com.melvatro.util;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 decoding of data: URL payloads.
 */
public final class Base64Util {

    private Base64Util() {
    }

    /**
     * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
     * @throws IOException if the text is not valid Base64
     */
    public static byte[] decodeBase64(String text, int logLevel) throws IOException {
        try {
            // The MIME decoder ignores characters outside the Base64 alphabet, so a payload split
            // across lines decodes as if joined; bad padding still throws.
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            LoggingResourceBase.printLog(8, (short) logLevel, "BASE64", "invalid Base64 data: " + e.getMessage());
            throw new IOException("invalid Base64 data", e);
        }
    }
}
