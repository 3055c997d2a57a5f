/*
 * Drives PdfBuilder directly, without any HTML, to draw text in a standard and an embedded font, a
 * red line, a half-transparent image, an internal link and a heading over two pages. It then
 * writes the PDF and inspects it with the qpdf and pdftotext command-line tools. Each test makes a
 * fresh builder, opens pages with page() and finishes through write(), which must be the last call
 * because it runs finish before writeEncrypted. run() returns the exit code ahead of the tool's
 * output, so a result starting with "0:" means the tool succeeded.
 */
package com.melvatro.pdf.builder;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.util.Rectangle2;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfBuilderTest {

  /**
   * The embedded-font test needs a TrueType file at this path; setFontName receives it together
   * with the name "dejavu".
   */
  private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

  @TempDir
  Path dir;

  private PdfBuilder builder() {
    FileCache files = new FileCache(null, dir.toUri().toString(), null, new Properties(), (short) 0);
    return new PdfBuilder("0.0.1", "pdf", new FontCache(files, null, true, false, false), null);
  }

  private static void page(PdfBuilder b) throws Exception {
    b.startPage(PageSize.A4, new PageMargins(36, 36, 36, 36), false, 1, 0, 0, 0);
  }

  private Path write(PdfBuilder b, String password, int permissions) throws Exception {
    // finish has to run before writeEncrypted, so write() is the only place that ends a builder.
    b.finish(1.0, null, false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    b.writeEncrypted(out, password, permissions);
    Path file = dir.resolve("out.pdf");
    // The bytes go to a real file because the external tools read from a path.
    Files.write(file, out.toByteArray());
    return file;
  }

  private static String run(String... command) throws Exception {
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // All output is read before waiting, so the child cannot block on a full pipe. If the process
    // is still running after 60 seconds, exitValue throws IllegalThreadStateException and the test
    // fails.
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor(60, TimeUnit.SECONDS);
    return p.exitValue() + ":" + output;
  }

  @Test
  void twoPagesWithFontsLineImageLinkAndOutline() throws Exception {
    PdfBuilder b = builder();
    page(b);
    b.setFontFamily("Helvetica");
    b.drawString(0, 20, "Standard font line");
    b.setFontName("dejavu", DEJAVU);
    b.setFontIndex(0);
    // The Cyrillic letter needs the embedded font, and the final JSON check looks for the
    // /FontFile2 entry that such a font program brings.
    b.drawStringF(0, 40, "Embedded \u0416 line");
    b.setColor(Color.RED);
    b.setLineWidth(2);
    b.paintPolygon(new int[] {0, 200}, new int[] {50, 50}, 2, false, false);
    BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
    // Alpha 0x80 makes this one pixel half transparent, which gives the image an alpha channel;
    // the /SMask check depends on it.
    image.setRGB(1, 1, 0x8000ff00);
    b.drawImage(new CachedImage(image, "dot"), 0, 60, 40, 40, 4, 4, 0, false);
    // The "#second" target matches the anchor added on page two, so qpdf must show a /GoTo action
    // with destination "second".
    b.addLinkRect(new Rectangle2(0, 5, 150, 20), "next", null, "#second", new AffineTransform(), false);
    b.endPage();
    page(b);
    b.addAnchorRect(new Rectangle2(0, 0, 10, 10), "second");
    b.drawHeading(false, "h1", 0, 0, "Second page", null);
    b.setFontFamily("Times");
    b.drawString(0, 20, "Page two text");
    Path file = write(b, null, -1);

    String check = run("qpdf", "--check", file.toString());
    assertTrue(check.startsWith("0:"), check);
    // pdftotext prints the two lines of page one in drawing order, separated by a single newline.
    assertTrue(run("pdftotext", "-f", "1", "-l", "1", file.toString(), "-").contains("Standard font line\nEmbedded \u0416 line"));
    assertTrue(run("pdftotext", "-f", "2", "-l", "2", file.toString(), "-").contains("Page two text"));
    String json = run("qpdf", "--json", file.toString());
    // qpdf's JSON marks text strings with a "u:" prefix, which is why the destination and the
    // outline title are searched in that form.
    assertTrue(json.contains("\"/S\": \"/GoTo\"") && json.contains("\"/D\": \"u:second\""), json);
    assertTrue(json.contains("\"/Title\": \"u:Second page\""), json);
    assertTrue(json.contains("/FontFile2") && json.contains("/SMask"), json);
  }

  @Test
  void opacity() throws Exception {
    PdfBuilder b = builder();
    page(b);
    b.setAlpha(128);
    b.fillRect(0, 0, 100, 100, 1);
    String json = run("qpdf", "--json", write(b, null, -1).toString());
    // Alpha 128 is expected as the fill opacity /ca = 128 / 255 = 0.50196.
    assertTrue(json.contains("\"/ca\": 0.50196") && json.contains("\"/PCSp\""), json);
  }
}
