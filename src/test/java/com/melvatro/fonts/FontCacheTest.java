/*
 * Checks that FontCache turns a list of families into a PDF font and measures text with it: a
 * standard font when no file matches, TrueType faces from the DejaVu directory, faces listed in
 * generated property files, and faces declared from WOFF files. Each test builds its own caches
 * through cache(), so kerning settings and added faces stay within one test. Widths and outlines
 * are checked against AWT's own reading of the same font files, and embedding is checked with the
 * pdffonts tool. The DejaVu fonts must be installed under DEJAVU, and pdffonts must be on the
 * path.
 */
package com.melvatro.fonts;

import com.melvatro.MELVATRO;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.kerning.BuiltInKerning;
import com.melvatro.util.BinaryReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.zip.Deflater;

import static org.junit.jupiter.api.Assertions.*;

class FontCacheTest {

    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu";

    /**
     * Builds a cache over the given font directories or property files, with kerning on or off;
     * the WOFF test passes null so that only the face it adds is known besides the defaults.
     */
    static FontCache cache(String[] paths, boolean kerning) {
        return new FontCache(new FileCache(null, "file:/tmp/", null, null, (short) 0), paths, true, false, kerning);
    }

    @Test
    void measuresStandardAndTrueTypeFonts() throws Exception {
        FontCache fc = cache(new String[]{DEJAVU}, false);
        // Neither family has a TrueType file here: the unknown name is passed over, and Arial
        // asked for in bold is answered by a built-in standard font.
        FontMetrics helvetica = fc.getFontMetrics(new String[]{"NoSuchFont", "Arial"}, Font.BOLD, 20, null);
        assertEquals("Helvetica-Bold", helvetica.pdfFontName);
        assertFalse(helvetica.isTrueType());
        // Widths scale linearly with size, so "Hello" at 20 pt is exactly twice its width at 10
        // pt, to within 0.01.
        assertEquals(2 * helvetica.stringWidth("Hello", 10f), helvetica.stringWidth("Hello", false), 0.01);
        // With no families at all the default family answers, even when text to show is given.
        assertEquals("Times-Roman", fc.getFontMetrics(null, Font.PLAIN, 12, "x").pdfFontName);

        // The quotes CSS puts around a family name are stripped before the lookup.
        FontMetrics dejavu = fc.getFontMetrics(new String[]{"'DejaVu Sans'"}, Font.PLAIN, 16, "Hello");
        assertEquals("DejaVuSans", dejavu.pdfFontName);
        Font awt = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU, "DejaVuSans.ttf")).deriveFont(16f);
        // AWT measures with fractional metrics on, so its width is not rounded to whole pixels and
        // can be compared within a quarter point.
        double expected = awt.getStringBounds("Hello World", new FontRenderContext(null, true, true)).getWidth();
        assertEquals(expected, dejavu.stringWidth("Hello World", false), 0.25);    // widths kept in whole 1/1000 em
        // Worked value: 16 × 1556 / 2048 = 12.156, so the ascent is the font's own value scaled by
        // size over units per em.
        assertEquals(12.16, dejavu.getAscent(16), 0.01);    // OS/2 typo ascender 1556 of 2048
        // a family that cannot show the text gives way to the next one
        assertSame(dejavu, fc.getFontMetrics(new String[]{"Helvetica", "DejaVu Sans"}, Font.PLAIN, 16, "Ωμέγα"));
    }

    @Test
    void readsAndAppliesKerning() throws Exception {
        // With kerning on, the face's pair table is read when the face loads.
        FontMetrics fm = cache(new String[]{DEJAVU}, true).getFontMetrics(new String[]{"DejaVu Sans"}, Font.PLAIN, 16, null);
        TrueTypeFont ttf = fm.trueTypeFont;
        HashMap<Long, Integer> pairs = ttf.getKerningMap();
        assertTrue(pairs.size() > 1000);
        // A pair key packs the first glyph id into the upper 16 bits and the second into the lower
        // 16, so A followed by V is a different key from V followed by A.
        long av = ((long) ttf.getCmapGlyph('A') << 16) | ttf.getCmapGlyph('V');
        assertTrue(pairs.get(av) < 0);
        // Adjustments are in thousandths of an em: the pair value in font units times 1000 over
        // 2048 units per em. There is one entry per character, and the last one is 0 because no
        // pair follows it.
        assertArrayEquals(new int[]{pairs.get(av) * 1000 / 2048, 0}, ttf.getKerningAdjustments("AV"));
        // At 16 pt, kerning takes more than 4 pt off AVAWAY.
        assertTrue(fm.stringWidth("AVAWAY", true) < fm.stringWidth("AVAWAY", false) - 4);
        // A cache built without kerning leaves the map null rather than empty.
        assertNull(cache(new String[]{DEJAVU}, false).getFontMetrics(new String[]{"DejaVu Sans"}, 0, 16, null)
                .trueTypeFont.getKerningMap());
        // The built-in kerning table answers without any font file: A before Č in the sans family
        // gives -18.
        assertEquals(-18, new BuiltInKerning().kerning(FontCache.FontFamily.SANS, 1, 'A', 'Č'));
    }

    @Test
    void findsFontsThroughGeneratedProperties(@TempDir Path dir) throws Exception {
        // Only the regular and bold faces are copied, so the italic request below has no face of
        // its own.
        for (String f : new String[]{"DejaVuSans.ttf", "DejaVuSans-Bold.ttf"})
            Files.copy(Path.of(DEJAVU, f), dir.resolve(f));
        // Writes pd4fonts.properties into the output directory. Keys follow java.util.Properties
        // escaping, so the space in the family name appears as a backslash and space, and a face
        // that is not regular adds its style after a comma.
        FontCache.generateFontPropertiesFile(dir.toString(), dir.toString(), (short) 0);
        String props = Files.readString(dir.resolve("pd4fonts.properties"));
        assertTrue(props.contains("DejaVu\\ Sans=DejaVuSans.ttf") && props.contains("DejaVu\\ Sans,Bold=DejaVuSans-Bold.ttf"), props);

        Path elsewhere = dir.resolve("fonts.properties");
        // This overload writes to the named file instead, and the cache is then given that file in
        // place of a font directory.
        FontCache.generateFontPropertiesFile(dir.toString(), elsewhere.toString(), "test", (short) 0);
        FontCache fc = cache(new String[]{elsewhere.toString()}, false);
        // The family lookup ignores case.
        assertTrue(fc.getFontMetrics(new String[]{"dejavu sans"}, Font.BOLD, 10, null).fontFile.endsWith("/DejaVuSans-Bold.ttf"));
        // no italic face: the regular one stands in
        assertTrue(fc.getFontMetrics(new String[]{"DejaVu Sans"}, Font.ITALIC, 10, null).fontFile.endsWith("/DejaVuSans.ttf,Italic"));
    }

    @Test
    void subsetKeepsUsedGlyphsUnderTheirIds() throws Exception {
        FontMetrics fm = cache(new String[]{DEJAVU}, false).getFontMetrics(new String[]{"DejaVu Sans"}, 0, 16, null);
        // Only characters passed to addUsedText count as used; H and é map to two glyphs.
        fm.addUsedText("Hé");
        HashMap<Integer, int[]> glyphs = fm.collectGlyphMap(false);
        assertEquals(2, glyphs.size());
        byte[] data = Files.readAllBytes(Path.of(DEJAVU, "DejaVuSans.ttf"));
        // The subset is built from the full file's bytes and the glyph map just collected.
        byte[] subset = new FontSubsetBuilder("DejaVuSans.ttf", new BinaryReader(data), glyphs, 0, true).build();
        // The outlines of unused glyphs are gone, which brings the file below a third of its size.
        assertTrue(subset.length < data.length / 3);
        Font sub = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(subset));
        assertTrue(sub.canDisplay('H') && sub.canDisplay('é'));
        FontRenderContext frc = new FontRenderContext(null, true, true);
        assertEquals(0, sub.createGlyphVector(frc, "x").getGlyphOutline(0).getBounds().width);    // dropped outline
        assertTrue(sub.createGlyphVector(frc, "H").getGlyphOutline(0).getBounds().width > 0);
        // Glyph ids are not renumbered: H keeps the id that the full font's cmap gives it.
        assertEquals(fm.trueTypeFont.getCmapGlyph('H'), sub.createGlyphVector(frc, "H").getGlyphCode(0));
    }

    @Test
    void loadsFontFaceFromWoff(@TempDir Path dir) throws Exception {
        // Builds a WOFF file by hand from DejaVuSans-Bold: a 44-byte header, one 20-byte directory
        // entry per table, then each table deflated and padded to four bytes.
        ByteBuffer ttf = ByteBuffer.wrap(Files.readAllBytes(Path.of(DEJAVU, "DejaVuSans-Bold.ttf")));
        // numTables sits at byte 4 of the sfnt header.
        int n = ttf.getShort(4);
        ByteBuffer woff = ByteBuffer.allocate(ttf.capacity() + 44 + 20 * n);
        // The other header bytes stay zero as allocate left them. The position jumps past the
        // directory, and each directory entry is filled by absolute puts as its table is written.
        woff.putInt(0x774F4646).putInt(0x10000).putInt(0).putShort((short) n).position(44 + 20 * n);
        for (int i = 0; i < n; i++) {
            // Each sfnt table record is 16 bytes, starting at offset 12: tag, checksum, offset,
            // length.
            int rec = 12 + 16 * i, offset = ttf.getInt(rec + 8), length = ttf.getInt(rec + 12);
            Deflater deflater = new Deflater();
            deflater.setInput(ttf.array(), offset, length);
            deflater.finish();
            // The 64 spare bytes leave room for a short table whose deflated form is longer than
            // the table itself.
            byte[] packed = new byte[length + 64];
            int size = deflater.deflate(packed);
            // Directory entry: tag, offset of the data about to be written, compressed length,
            // original length, checksum.
            woff.putInt(44 + 20 * i, ttf.getInt(rec)).putInt(48 + 20 * i, woff.position()).putInt(52 + 20 * i, size)
                    .putInt(56 + 20 * i, length).putInt(60 + 20 * i, ttf.getInt(rec + 4));
            // Rounds the position up to a multiple of four: 101 becomes 104, and 104 stays 104.
            woff.put(packed, 0, size).position((woff.position() + 3) & ~3);
        }
        Path file = dir.resolve("face.woff");
        // Only the bytes written go to the file; the unused tail of the buffer is dropped.
        Files.write(file, java.util.Arrays.copyOf(woff.array(), woff.position()));

        FontCache fc = cache(null, false);
        // Registers the WOFF file as a face of "Web Face" in a cache that has no system font
        // files.
        fc.addFont("Web Face", null, true, false, file.toUri().toString(), null);
        FontMetrics web = fc.getFontMetrics(new String[]{"web face"}, Font.BOLD, 16, null);
        FontMetrics bold = cache(new String[]{DEJAVU}, false).getFontMetrics(new String[]{"DejaVu Sans"}, Font.BOLD, 16, null);
        // The PDF name is the font's own name, not the declared family.
        assertEquals("DejaVuSans-Bold", web.pdfFontName);
        // Tables read back from WOFF give the same widths as the plain TrueType file.
        assertEquals(bold.stringWidth("Web fonts", false), web.stringWidth("Web fonts", false));
        // only the bold face is declared: the plain style falls back to the default family
        assertEquals("Times-Roman", fc.getFontMetrics(new String[]{"web face"}, Font.PLAIN, 16, null).pdfFontName);

        // named by @font-face (an unquoted name of two words), writePDF embeds it
        MELVATRO m = new MELVATRO();
        // The base URL is the temporary directory, so url(face.woff) resolves to the file written
        // above.
        m.readHTML(new ByteArrayInputStream("<style>@font-face { font-family: Woff Face; src: url(face.woff) format('woff') } p { font-family: Woff Face }</style><p>Woff text</p>"
                .getBytes()), dir.toUri().toURL());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        Path pdf = Files.write(dir.resolve("w.pdf"), out.toByteArray());
        // pdffonts lists the embedded fonts; the match expects a subset of the face, as CID
        // TrueType with Identity-H encoding, marked as embedded.
        String fonts = new String(new ProcessBuilder("pdffonts", pdf.toString()).start().getInputStream().readAllBytes());
        assertTrue(fonts.matches("(?s).*DejaVuSans-Bold_PDF_Subset\\s+CID TrueType\\s+Identity-H\\s+yes.*"), fonts);
    }

    @Test
    void woffCutOffAfterItsHeaderFallsBack(@TempDir Path dir) throws Exception {
        // A header that announces one table, with nothing after it, not even the directory entry.
        Files.write(dir.resolve("cut.woff"), ByteBuffer.allocate(44).putInt(0x774F4646).putInt(0x10000).putInt(0).putShort((short) 1).array());
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream("<style>@font-face { font-family: Cut; src: url(cut.woff) } p { font-family: Cut }</style><p>Cut text</p>"
                .getBytes()), dir.toUri().toURL());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        // Writing goes on with another font instead of failing.
        assertTrue(out.size() > 0);
    }
}
