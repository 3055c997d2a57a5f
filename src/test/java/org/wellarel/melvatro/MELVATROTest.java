/*
 * Renders HTML through the MELVATRO facade into in-memory PDF bytes and checks the result with the
 * external pdftotext and pdfinfo tools. tool writes the bytes to a temporary file and captures the
 * tool's console output, while render feeds an HTML string through facade.render. Each test builds
 * its own facade. The config test sets a system property and writes a static field, and restores
 * both in finally.
 */
package org.wellarel.melvatro;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The older facade end to end; pdftotext and pdfinfo judge the output (the demo watermark sits on top). */
class MELVATROTest {

    static String tool(byte[] pdf, String name) throws Exception {
        File f = File.createTempFile("facade", ".pdf");
        Files.write(f.toPath(), pdf);
        // pdftotext gets "-" as its output path so the text goes to stdout; stderr is merged so
        // tool errors show up in the assertion message.
        Process p = (name.equals("pdfinfo") ? new ProcessBuilder(name, f.getPath()) : new ProcessBuilder(name, f.getPath(), "-")).redirectErrorStream(true).start();
        // readAllBytes returns only when the process closes its output, so the result holds the
        // tool's whole report.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        f.delete();
        return out;
    }

    static byte[] render(MELVATRO facade, String html) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        facade.render(new StringReader(html), out);
        return out.toByteArray();
    }

    @Test
    void renderStringReaderWithPageMark() throws Exception {
        MELVATRO facade = new MELVATRO();
        PD4PageMark footer = new PD4PageMark(); // a footer: the demo watermark covers the top of the page
        footer.setAreaHeight(30);
        footer.setTitleTemplate("Quarterly report");
        // On a one-page document this template is expected to come out as "page 1".
        footer.setPageNumberTemplate("page $[page]");
        facade.setPageFooter(footer);
        String text = tool(render(facade, "<html><body><p>Revenue grew by nine percent.</p></body></html>"), "pdftotext");
        assertTrue(text.contains("Revenue grew by nine percent.") && text.contains("Quarterly report") && text.contains("page 1"), text);
    }

    @Test
    void everyDocumentOfAnArrayIsRendered() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both readers write into one output stream, so the single resulting PDF must contain both
        // texts.
        new MELVATRO().render(new StringReader[] {new StringReader("<p>First reader</p>"), new StringReader("<p>Second reader</p>")}, out, null);
        String text = tool(out.toByteArray(), "pdftotext");
        assertTrue(text.contains("First reader") && text.contains("Second reader"), text);

        File first = File.createTempFile("facade", ".html"), second = File.createTempFile("facade", ".html");
        Files.writeString(first.toPath(), "<html><body><p>First file</p></body></html>");
        Files.writeString(second.toPath(), "<html><body><p>Second file</p></body></html>");
        out.reset();
        // The URL array overload is checked with file: URLs built from temporary HTML files.
        new MELVATRO().render(new URL[] {first.toURI().toURL(), second.toURI().toURL()}, out);
        text = tool(out.toByteArray(), "pdftotext");
        assertTrue(text.contains("First file") && text.contains("Second file"), text);
        first.delete();
        second.delete();
    }

    @Test
    void configFileSettingReachesOutput() throws Exception {
        File config = File.createTempFile("melvatro", ".properties");
        Files.write(config.toPath(), "applyLate=true\nsetPageSize=A5\nsetPageInsets=10,20,10,20\n".getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("melvatro.config.file", config.getPath());
        // The static configHandler field is reached by reflection so it can be cleared after the
        // test.
        Field handler = MELVATRO.class.getDeclaredField("configHandler");
        handler.setAccessible(true);
        try {
            MELVATRO facade = new MELVATRO();
            facade.setPageSize(PD4Constants.LETTER); // applyLate: the file's settings come last
            String info = tool(render(facade, "<p>Small page</p>"), "pdfinfo");
            // A5 is 420 x 595 points, while LETTER would give 612 x 792, so this size shows the
            // file's setting overrode the call above.
            assertTrue(info.contains("420 x 595 pts"), info);
        } finally {
            // the handler is shared by every later facade of the JVM
            System.clearProperty("melvatro.config.file");
            // Setting a static field needs no instance, hence the null target.
            handler.set(null, null);
            config.delete();
        }
    }

    @Test
    void mergeAddsPages() throws Exception {
        byte[] first = render(new MELVATRO(), "<p>Alpha page</p>");
        MELVATRO facade = new MELVATRO();
        facade.merge(new ByteArrayInputStream(first), 1, -1, false);
        byte[] merged = render(facade, "<p>Beta page</p>");
        String text = tool(merged, "pdftotext");
        assertTrue(text.contains("Alpha page") && text.contains("Beta page"), text);
        // (?s) lets .* span lines; the count is 2 because the merged page comes before the newly
        // rendered one.
        assertTrue(tool(merged, "pdfinfo").matches("(?s).*Pages:\\s+2\\n.*"));
    }

    @Test
    void mergeOfADamagedPdfFails() {
        MELVATRO facade = new MELVATRO();
        // Bytes that are not a PDF must be rejected with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> facade.merge(new ByteArrayInputStream("not a pdf".getBytes()), 1, -1, false));
    }
}
