/*
 * Static helpers for logging to standard error with a fixed prefix per level, for writing bytes as
 * lowercase hex, and for giving the current time as a PDF date string.
 */
package com.melvatro.pdf.parser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class PdfUtil {
    private PdfUtil() {
    }

    public static void info(String message) {
        System.err.println("PDF: " + message);
    }

    public static void warn(String message) {
        System.err.println("PDF warning: " + message);
    }

    public static void logError(String message) {
        System.err.println("PDF error: " + message);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two lowercase digits, high nibble first. Masking after the shift
            // keeps a negative byte's nibbles in 0..15, so -1 becomes ff.
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }

    /** The current time as a PDF date, "D:yyyyMMddHHmmss" with the zone offset, in UTC when utc. */
    public static String currentDate(boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssZ");
        if (utc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        // The pattern yields 19 characters: 14 digits of date and time, then a sign and four
        // offset digits. The first 17 characters keep the sign and the offset hours, and the last
        // two are the offset minutes.
        String date = format.format(new Date());
        // +0100 is written as +01'00'
        return "D:" + date.substring(0, 17) + "'" + date.substring(17) + "'";
    }
}
