/*
 * Describes one font at one size and style and answers questions about width, ascent and glyphs. A
 * TrueType instance reads its metrics from the parsed font, which it loads lazily through the
 * FontCache. A standard-font instance measures with an AWT font at 1000 points, so its results
 * come out in thousandths of an em. Characters shown in a TrueType font are recorded in a BitSet
 * shared with the cache, from which collectGlyphMap builds the subset's glyph map.
 */
package com.melvatro.fonts;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

/**
 * A font at a size and style: an embedded TrueType font (trueTypeFont) or a standard PDF font
 * (pdfFontName), with its widths in 1/1000 em and its AWT font and metrics.
 */
public class FontMetrics {

    /**
     * Rows follow the kinds of standardFont: 0 sans, 1 serif, 2 mono, 3 symbol, 4 dingbats.
     * Columns 0 to 3 are the PDF names by style bits, column 4 the family preferred for AWT
     * measuring when installed, and column 5 the Java logical font used otherwise.
     */
    private static final String[][] STANDARD_FONTS = {
            {"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique", "Liberation Sans", Font.SANS_SERIF},
            {"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic", "Liberation Serif", Font.SERIF},
            {"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique", "Liberation Mono", Font.MONOSPACED},
            {"Symbol", "Symbol", "Symbol", "Symbol", "Symbol", Font.SERIF},
            {"ZapfDingbats", "ZapfDingbats", "ZapfDingbats", "ZapfDingbats", "Dingbats", Font.DIALOG}};
    /**
     * Identity transform with antialiasing and fractional metrics, so widths are not rounded to
     * whole pixels.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private static List<String> installedFamilies;

    /** java.awt.Font style */
    public final int style;
    public final float size;
    /** standard PDF font name, or the PostScript name of the TrueType font */
    public final String pdfFontName;
    /** TrueType file location (with a style suffix where the regular face stands in); null for a standard font */
    public final String fontFile;
    /** embed all glyphs of the TrueType font rather than a subset */
    public final boolean embedAll;
    public TrueTypeFont trueTypeFont;

    private final FontCache fontCache;
    private final BitSet usedChars;
    private String awtFamily;
    private Font font, unitFont;
    private java.awt.FontMetrics metrics;

    FontMetrics(FontCache fontCache, TrueTypeFont ttf, String fontFile, int style, float size, BitSet usedChars) {
        this.fontCache = fontCache;
        this.trueTypeFont = ttf;
        this.fontFile = fontFile;
        this.pdfFontName = ttf.getPostScriptName(false);
        this.style = style;
        this.size = size;
        this.embedAll = fontCache.embedAll;
        // The set is shared with the cache and with other styles of the same file, so additions
        // here reach that file's subset.
        this.usedChars = usedChars;
    }

    FontMetrics(FontCache fontCache, String pdfFontName, int style, float size) {
        this.fontCache = fontCache;
        this.pdfFontName = pdfFontName;
        this.fontFile = null;
        this.style = style;
        this.size = size;
        this.embedAll = false;
        this.usedChars = new BitSet();
        // awtFamily is set only here, so a TrueType instance has none and falls back to serif in
        // getFont.
        for (String[] names : STANDARD_FONTS)
            if (Arrays.asList(names).contains(pdfFontName))
                awtFamily = installed(names[4]) ? names[4] : names[5];
    }

    /** the standard PDF font for a CSS family name and style, null for an unknown family */
    static String standardFont(String family, int style) {
        String f = family.toLowerCase();
        int kind;
        // Order matters: mono names are checked before sans, and sans before serif, so sans-serif
        // maps to Helvetica. ("Georgia", 1) gives Times-Bold, and an unknown family gives null.
        if (f.contains("courier") || f.contains("mono") || f.contains("consol"))
            kind = 2;
        else if (f.contains("sans") || f.contains("arial") || f.contains("helvetica") || f.contains("verdana")
                || f.contains("tahoma") || f.equals("dialog"))
            kind = 0;
        else if (f.contains("serif") || f.contains("times") || f.contains("georgia") || f.equals("cursive") || f.equals("fantasy"))
            kind = 1;
        else if (f.equals("symbol"))
            kind = 3;
        else if (f.contains("dingbats"))
            kind = 4;
        else
            return null;
        return STANDARD_FONTS[kind][style & 3];
    }

    private static synchronized boolean installed(String family) {
        // The installed family list is fetched once; the method lock guards that first fill.
        if (installedFamilies == null)
            installedFamilies = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        return installedFamilies.contains(family);
    }

    public boolean isTrueType() {
        return fontFile != null;
    }

    /** the AWT font at this size: the TrueType font itself, or a metric-compatible one for a standard font */
    public synchronized Font getFont() {
        if (font == null) {
            Font base = null;
            if (fontFile != null) {
                try {
                    // Any failure while reading the TrueType data leaves base null, and the font
                    // falls back to a standard lookalike.
                    base = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(trueTypeFont().fontEntry.getData()));
                    base = base.deriveFont(trueTypeFont().styleSuffix.length() > 0 ? style : Font.PLAIN);    // synthetic style where the regular face stands in
                } catch (Exception e) {
                    base = null;
                }
            }
            if (base == null)
                base = new Font(awtFamily == null ? Font.SERIF : awtFamily, style, 1);
            font = base.deriveFont(size);
            // At 1000 points, AWT measurements are already in 1/1000 em. A glyph 556 units wide
            // measures 6.672 at size 12 after units * size / 1000.
            unitFont = base.deriveFont(1000f);
        }
        return font;
    }

    public synchronized java.awt.FontMetrics getMetrics() {
        if (metrics == null) {
            BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            // A 1x1 image supplies a Graphics to ask for metrics without any screen.
            metrics = image.createGraphics().getFontMetrics(getFont());
        }
        return metrics;
    }

    /** the width of text at this size, kerned when asked and the font has kerning */
    public float stringWidth(String text, boolean kerning) {
        return units(text, kerning) * size / 1000f;
    }

    /** the width of text at the given size */
    public float stringWidth(String text, float size) {
        // Uses the cache's current kerning setting rather than a caller's choice.
        return units(text, fontCache.isApplyKerning()) * size / 1000f;
    }

    public float getAscent(float size) {
        if (fontFile != null)
            return trueTypeFont().os2Table.ascender * size / trueTypeFont().headTable.unitsPerEm;
        // getFont makes sure unitFont exists before it is used.
        getFont();
        return unitFont.getLineMetrics("Xg", FRC).getAscent() * size / 1000f;
    }

    /** width in 1/1000 em */
    private float units(String text, boolean kerning) {
        if (text == null || text.length() == 0)
            return 0;
        if (fontFile != null) {
            TrueTypeFont ttf = trueTypeFont();
            float width = ttf.getTextWidth(text);
            if (!kerning) {
                int[] adjustments = ttf.getKerningAdjustments(text);
                if (adjustments != null)
                    for (int a : adjustments)
                        width -= a;
            }
            return width;
        }
        getFont();
        return (float) unitFont.getStringBounds(text, FRC).getWidth();
    }

    /** whether the font has a glyph for each character of the text */
    boolean canDisplay(String text) {
        if (fontFile == null)
            return pdfFontName.startsWith("Symbol") || pdfFontName.startsWith("Zapf") || CP1252.newEncoder().canEncode(text);
        TrueTypeFont ttf = trueTypeFont();
        if (ttf.isSingleByte())
            return true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Spaces, control characters and surrogate halves are not checked. Glyph 0 means the
            // cmap has no glyph, which makes getFontMetrics try the next family.
            if (c > ' ' && !Character.isSurrogate(c) && ttf.getCmapGlyph(c) == 0)
                return false;
        }
        return true;
    }

    /** whether the text holds supplementary characters, which TrueType fonts map to glyphs first */
    public static boolean needsMapping(String text) {
        if (text != null)
            for (int i = 0; i < text.length(); i++)
                if (Character.isSurrogate(text.charAt(i)))
                    return true;
        return false;
    }

    public String mapText(String text) {
        if (fontFile != null && trueTypeFont().hasCmapFormat12())
            return trueTypeFont().mapSurrogatePairs(text);
        return text;
    }

    /** records the characters the document shows in this font, for the embedded subset */
    public void addUsedText(String text) {
        if (text == null)
            return;
        // The set is shared across instances of the same file, so writes lock on the set itself,
        // as collectGlyphMap does when reading.
        synchronized (usedChars) {
            for (int i = 0; i < text.length(); i++)
                usedChars.set(text.charAt(i));
        }
    }

    public void loadTrueTypeFont() {
        try {
            // The IOException becomes unchecked because trueTypeFont() is called from methods that
            // declare none.
            trueTypeFont = fontCache.trueTypeFont(fontFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TrueTypeFont trueTypeFont() {
        if (trueTypeFont == null)
            loadTrueTypeFont();
        return trueTypeFont;
    }

    /** glyph id to {glyph id, width, unicode[, utf-16 pair]} of the used characters, or of all mapped ones */
    public HashMap<Integer, int[]> collectGlyphMap(boolean all) {
        StringBuilder sb = new StringBuilder();
        synchronized (usedChars) {
            // The used characters are copied under the lock, so buildCharMap works on a stable
            // snapshot; every index came from a char, so the cast loses nothing.
            for (int c = usedChars.nextSetBit(0); c >= 0; c = usedChars.nextSetBit(c + 1))
                sb.append((char) c);
        }
        return trueTypeFont().buildCharMap(sb.toString(), all);
    }
}
