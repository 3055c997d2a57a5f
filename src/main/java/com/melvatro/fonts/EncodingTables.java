package com.melvatro.fonts;

import com.melvatro.util.CharMap;

import java.nio.charset.Charset;

/** The single-byte encodings of the standard PDF fonts and of PDF text strings. */
public class EncodingTables {

    /** WinAnsiEncoding */
    public static final CharMap cp1252;
    /** PDFDocEncoding */
    public static final CharMap pdfDocEncoding;

    static {
        byte[] codes = new byte[256];
        for (int i = 0; i < 256; i++)
            codes[i] = (byte) i;
        char[] win = new String(codes, Charset.forName("windows-1252")).toCharArray();
        for (int i = 0; i < 256; i++)
            if (win[i] == '\uFFFD')
                win[i] = 0;
        cp1252 = new CharMap(win);

        char[] pdf = new char[256];
        for (int i = 0; i < 256; i++)
            pdf[i] = (char) i;
        "\u02D8\u02C7\u02C6\u02D9\u02DD\u02DB\u02DA\u02DC".getChars(0, 8, pdf, 0x18);
        ("\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203A\u2212\u2030\u201E\u201C\u201D\u2018"
                + "\u2019\u201A\u2122\uFB01\uFB02\u0141\u0152\u0160\u0178\u017D\u0131\u0142\u0153\u0161\u017E\u0000\u20AC")
                .getChars(0, 33, pdf, 0x80);
        pdf[0xAD] = 0;
        pdfDocEncoding = new CharMap(pdf);
    }
}
