/*
 * Checks the font settings of MELVATRO and of the org.wellarel facade by rendering a small DejaVu
 * Sans HTML page and inspecting the PDF with the poppler tools pdffonts and pdftotext. Each test
 * copies the system font into a fresh folder and builds PDFs through pdf(), whose Setup lambda
 * configures the renderer before the HTML is read. assertEmbedded checks for an embedded subset
 * and readable text, and width measures one word so kerned and plain layouts can be compared. The
 * tests need pdffonts, pdftotext and that font file installed.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The font settings of MELVATRO and the facade reaching the written PDF, read back with poppler. */
class FontJobsTest {
    /**
     * Cyrillic letters check the Identity-H text mapping, and AV and VA are kerning pairs, so the
     * measured word narrows when kerning is on.
     */
    private static final String DOC = "<html><head><meta charset=\"utf-8\"></head><body style=\"font-family: 'DejaVu Sans'; font-size: 20pt\">"
            + "<p>Жук AVAVAV</p></body></html>";

    @TempDir
    Path dir;

    /**
     * A custom interface, unlike Consumer, lets the setup lambdas throw the checked exceptions
     * that useTTF declares.
     */
    interface Setup {
        void apply(MELVATRO m) throws Exception;
    }

    private Path fonts() throws Exception {
        Path f = Files.createDirectories(dir.resolve("fonts"));
        // Copying into a folder the test owns lets useTTF write pd4fonts.properties beside the
        // font without touching system folders.
        Files.copy(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), f.resolve("DejaVuSans.ttf"));
        return f;
    }

    private File pdf(String html, Setup setup) throws Exception {
        MELVATRO m = new MELVATRO();
        // Setup runs before readHTML, so font settings are in place before the document is read.
        setup.apply(m);
        m.readHTML(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        return write(out.toByteArray());
    }

    private File write(byte[] data) throws Exception {
        // A single test writes several PDFs, so nanoTime keeps their names apart inside the temp
        // dir.
        File f = dir.resolve("out" + System.nanoTime() + ".pdf").toFile();
        Files.write(f.toPath(), data);
        return f;
    }

    private static String run(String... cmd) throws Exception {
        // Merging stderr into the output puts tool errors into the assertion messages.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read fully before waitFor, so a full pipe cannot stall the child process.
        String s = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return s;
    }

    /** the DejaVu font is embedded as a TrueType (CID) subset, named as TrueTypeFont.SUBSET_SUFFIX, and its text reads back */
    private static void assertEmbedded(File f) throws Exception {
        String fonts = run("pdffonts", f.getPath());
        // (?s) lets .* cross the newlines of the pdffonts table.
        assertTrue(fonts.matches("(?s).*DejaVuSans_PDF_Subset\\s+CID TrueType\\s+Identity-H\\s+yes.*"), fonts);
        String text = run("pdftotext", f.getPath(), "-");
        assertTrue(text.contains("Жук AVAVAV"), text);
    }

    /** width of the word 'AVAVAV' as pdftotext -bbox reads it */
    private static float width(File f) throws Exception {
        String bbox = run("pdftotext", "-bbox", f.getPath(), "-");
        // The regex expects xMin before xMax inside the word element whose text is exactly AVAVAV.
        Matcher m = Pattern.compile("xMin=\"([\\d.]+)\"[^>]*xMax=\"([\\d.]+)\"[^>]*>AVAVAV<").matcher(bbox);
        assertTrue(m.find(), bbox);
        return Float.parseFloat(m.group(2)) - Float.parseFloat(m.group(1));
    }

    @Test
    void useTtfFolderGeneratesPropertiesAndEmbeds() throws Exception {
        Path fonts = fonts();
        assertEmbedded(pdf(DOC, m -> m.useTTF(fonts.toString(), true)));
        // The space in the key is escaped as a backslash-space, as Java properties files write
        // keys.
        assertTrue(Files.readString(fonts.resolve("pd4fonts.properties")).contains("DejaVu\\ Sans=DejaVuSans.ttf"));
        // unquoted, the words of a family name form one name, in font-family and in font
        assertEmbedded(pdf(DOC.replace("'DejaVu Sans'", "DejaVu Sans"), m -> m.useTTF(fonts.toString())));
        assertEmbedded(pdf(DOC.replace("font-family: 'DejaVu Sans'; font-size: 20pt", "font: 20pt DejaVu Sans"), m -> m.useTTF(fonts.toString())));
        assertThrows(java.io.FileNotFoundException.class, () -> new MELVATRO().useTTF(dir.resolve("none").toString(), true));
    }

    @Test
    void useTtfWithPropertiesFileAndEmbedTtfs() throws Exception {
        Path fonts = fonts();
        String prefix = "fjt" + System.nanoTime();
        assertEmbedded(pdf(DOC, m -> {
            m.useTTF(fonts.toString(), prefix);
            m.embedTTFs(true, false);
        }));
        // The name combines prefix, folder hash and suffix: prefix fjt1 with a hash of -42 gives
        // fjt1--42-pd4fonts.properties, a negative hash adding a second dash.
        File props = new File(System.getProperty("java.io.tmpdir"),
                prefix + "-" + fonts.toString().toLowerCase().hashCode() + "-pd4fonts.properties");
        // delete succeeds only if that file was written, which also removes it from the shared
        // tmpdir.
        assertTrue(props.delete());
        // all glyphs embedded: a bigger file; TrueType fonts off: the standard sans font stands in
        File all = pdf(DOC, m -> {
            m.useTTF(fonts.toString());
            m.embedTTFs(true, true);
        });
        // The trailing space tells the full font name apart from the _PDF_Subset name.
        assertTrue(all.length() > 300_000 && run("pdffonts", all.getPath()).contains("DejaVuSans "), "" + all.length());
        String off = run("pdffonts", pdf(DOC, m -> {
            m.useTTF(fonts.toString());
            m.embedTTFs(false, false);
        }).getPath());
        assertTrue(!off.contains("DejaVu") && off.contains("Helvetica "), off);
    }

    @Test
    void facadeUseTtfAndKerning() throws Exception {
        Path fonts = fonts();
        org.wellarel.melvatro.MELVATRO facade = new org.wellarel.melvatro.MELVATRO();
        facade.useTTF(fonts.toString(), true);
        facade.applyKerning(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A Reader already supplies characters, so the meta charset tag is dropped.
        facade.render(new StringReader(DOC.replace("<meta charset=\"utf-8\">", "")), out);    // a Reader: no charset needed
        File f = write(out.toByteArray());
        assertEmbedded(f);
        float plain = width(pdf(DOC, m -> m.useTTF(fonts.toString())));
        // Kerning must narrow the word by more than one point, which keeps rounding in the bbox
        // from passing the check.
        assertTrue(width(f) < plain - 1);
    }
}
