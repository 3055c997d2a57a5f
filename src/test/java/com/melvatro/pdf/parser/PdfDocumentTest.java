/*
 * Round-trips PDF objects through their toString form and PdfParser. It also exercises the
 * document reader on hand-made and stored files: object streams, a broken cross-reference offset,
 * page deletion, appending, overlaying, and encrypted reading and writing. makePdf builds inputs
 * in memory, read opens them, and pageContents reads any output back through the same reader. tool
 * lets qpdf and pdftotext judge the bytes when they are installed in /usr/bin and returns null
 * otherwise, which is why every text assertion accepts null.
 */
package com.melvatro.pdf.parser;

import com.melvatro.InvalidPasswordException;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfRawStream;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.stream.PdfByteStream;
import com.melvatro.util.StringUtil;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reading, page deletion, merging and encryption through the document the merge path uses. The
 * files of other tools come from qpdf (test resources); qpdf --check and pdftotext judge the output
 * where they are installed.
 */
class PdfDocumentTest {

    /** A minimal PDF 1.4 with one page per text, written by hand with a classic xref table. */
    static byte[] makePdf(String... texts) {
        // Objects are numbered by list position plus one: catalog 1, page tree 2, shared font 3,
        // then for text i a page 4 + 2i and its content stream 5 + 2i. For two texts this gives
        // kids "4 0 R 6 0 R ", with contents 5 and 7.
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < texts.length; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + texts.length + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < texts.length; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            String content = "BT /F1 18 Tf 20 100 Td (" + texts[i] + ") Tj ET";
            // /Length uses the character count, which equals the byte count only because the file
            // is encoded as ISO-8859-1 and the texts are plain Latin characters.
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // Each offset is taken just before the "N 0 obj" header, which is where an xref entry
            // must point. Character positions equal byte positions for the same reason as /Length.
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = sb.length();
        // The table starts at object 0, the free-list head, so /Size and the entry count are one
        // more than the number of objects. Two texts make 7 objects and a /Size of 8.
        sb.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Every entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a
            // space, "n", and a space before the newline, as the fixed-width classic table
            // requires.
            sb.append(String.format("%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static com.melvatro.PdfDocument read(byte[] data, String password) throws IOException {
        // The constructor does not parse anything; read() must run before pages or objects are
        // used.
        com.melvatro.PdfDocument doc = new com.melvatro.PdfDocument(data, password);
        doc.read();
        return doc;
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = PdfDocumentTest.class.getResourceAsStream(name)) {
            return StringUtil.readAll(in);
        }
    }

    /** The decoded content streams of each page, read back with the project's own reader. */
    static List<String> pageContents(byte[] pdf, String password) throws IOException {
        com.melvatro.PdfDocument doc = read(pdf, password);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < doc.getNumberOfPages(); i++) {
            // /Contents may be a single stream or an array of streams, and resolve follows the
            // indirect reference to the object itself.
            PdfObject contents = doc.pdf.objects.resolve(doc.pdf.getPage(i).get("Contents"));
            List<PdfObject> streams = contents instanceof PdfArray ? ((PdfArray) contents).items : List.of(contents);
            StringBuilder text = new StringBuilder();
            for (PdfObject stream : streams) {
                PdfRawStream raw = (PdfRawStream) doc.pdf.objects.resolve(stream);
                // ISO-8859-1 maps every byte to one char, so binary data survives and operators
                // such as "(Beta) Tj" can be matched as text.
                text.append(new String(raw.data.toByteArray(), StandardCharsets.ISO_8859_1));
            }
            result.add(text.toString());
        }
        return result;
    }

    /** Runs a tool on the PDF; null when the tool is not installed. */
    static String tool(byte[] pdf, String... command) throws Exception {
        // Only /usr/bin is checked, so a tool installed elsewhere counts as missing and the check
        // is skipped.
        if (!new File("/usr/bin/" + command[0]).canExecute()) {
            return null;
        }
        File file = File.createTempFile("pdftest", ".pdf");
        try {
            Files.write(file.toPath(), pdf);
            List<String> args = new ArrayList<>(List.of(command));
            args.add(file.getPath());
            if (command[0].equals("pdftotext")) {
                // pdftotext takes "-" as its output file to print to standard output, which is
                // read below.
                args.add("-");
            }
            Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A nonzero exit fails the test with the tool's output as the message, so callers that
            // ignore the return value still get qpdf --check enforced.
            assertEquals(0, p.waitFor(), out);
            // Collapsing all whitespace, including the form feed that separates pages, turns three
            // pages into "Alpha Beta Gamma".
            return out.replaceAll("\\s+", " ").trim();
        } finally {
            file.delete();
        }
    }

    @Test
    void objectsReadBackWhatTheyWrite() throws Exception {
        ObjectStore store = new ObjectStore(new PdfByteStream(new byte[1]), null);
        PdfDictionary dict = new PdfDictionary(store);
        // Parentheses, a backslash and a newline must be escaped in a literal string to parse back
        // unchanged.
        dict.put("Lit", new PdfString("a (b) \\ c\n"));
        dict.put("Text", new PdfString("\u00e9t\u00e9 \u20ac", true));
        // A space and "#" in the key and "/" in the value must be written as #xx escapes,
        // otherwise the parser would split or end the name.
        dict.put("A b#", new PdfName("x/y"));
        PdfArray array = new PdfArray(store);
        array.add(new PdfReal(-0.125));
        array.add(new PdfInteger(42));
        array.add(new PdfBoolean(false));
        dict.put("Arr", array);
        String written = dict.toString();
        PdfDictionary read = (PdfDictionary) new PdfParser(new PdfLexer(
                new PdfByteStream(written.getBytes(StandardCharsets.ISO_8859_1))), false, store).next();
        assertEquals("a (b) \\ c\n", ((PdfString) read.get("Lit")).text());
        assertEquals("\u00e9t\u00e9 \u20ac", ((PdfString) read.get("Text")).text());
        assertEquals("x/y", ((PdfName) read.get("A b#")).getName());
        // The array must come back with its items in order: the real written as -0.125, then the
        // integer and the boolean.
        assertEquals("[-0.125 42 false]", read.get("Arr").toString());
    }

    @Test
    void readsQpdfObjectStreamsAndWritesThemBack() throws Exception {
        com.melvatro.PdfDocument doc = read(resource("objstm.pdf"), null);
        assertEquals(3, doc.getNumberOfPages());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // pdf.write re-serialises everything, so pages stored in object streams must come out
        // readable to both the reader and qpdf.
        doc.pdf.write(out);
        List<String> pages = pageContents(out.toByteArray(), null);
        assertEquals(3, pages.size());
        assertTrue(pages.get(1).contains("(Beta) Tj"), pages.get(1));
        tool(out.toByteArray(), "qpdf", "--check");
        String text = tool(out.toByteArray(), "pdftotext");
        assertTrue(text == null || text.equals("Alpha Beta Gamma"), text);
    }

    @Test
    void reindexesADamagedFileAndRefusesOneThatIsNoPdf() throws Exception {
        for (byte[] pdf : new byte[][]{makePdf("Alpha", "Beta"), resource("objstm.pdf")}) {
            String text = new String(pdf, StandardCharsets.ISO_8859_1);
            // Everything after the last "startxref" is replaced so that it points at offset 99,
            // which is not the cross-reference. Page two can then only be found if the reader
            // locates the objects without that offset, for both the classic table and the
            // object-stream file.
            byte[] damaged = (text.substring(0, text.lastIndexOf("startxref")) + "startxref\n99\n%%EOF\n")
                    .getBytes(StandardCharsets.ISO_8859_1);
            assertTrue(pageContents(damaged, null).get(1).contains("(Beta) Tj"));
        }
        // Bytes with no PDF structure at all must raise an IOException rather than yield an empty
        // document.
        assertThrows(IOException.class, () -> read("no PDF at all".getBytes(StandardCharsets.ISO_8859_1), null));
    }

    @Test
    void deletesPagesButKeepsTheLast() throws Exception {
        com.melvatro.PdfDocument doc = read(makePdf("Alpha", "Beta", "Gamma"), null);
        // Page numbers here start at 1: deleting 2 from Alpha, Beta, Gamma leaves Alpha and Gamma.
        doc.deletePage(2);
        assertEquals(2, doc.getNumberOfPages());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.pdf.write(out);
        List<String> pages = pageContents(out.toByteArray(), null);
        assertTrue(pages.get(0).contains("(Alpha)") && pages.get(1).contains("(Gamma)"), pages.toString());
        tool(out.toByteArray(), "qpdf", "--check");

        // With two pages left, the first call leaves one page and the second call has to leave
        // that last page in place.
        doc.deletePage(1);
        doc.deletePage(1);
        assertEquals(1, doc.getNumberOfPages());
    }

    @Test
    void mergesAsAppendAndAsOverlay() throws Exception {
        ByteArrayOutputStream appended = new ByteArrayOutputStream();
        // With true the second document's pages are appended: 3 + 2 gives 5 pages, in order from
        // Alpha to Epsilon.
        read(makePdf("Alpha", "Beta", "Gamma"), null).pdf.writeMerged(appended,
                read(makePdf("Delta", "Epsilon"), null).pdf, true, null, -1);
        List<String> pages = pageContents(appended.toByteArray(), null);
        assertEquals(5, pages.size());
        assertTrue(pages.get(0).contains("(Alpha)") && pages.get(4).contains("(Epsilon)"), pages.toString());
        tool(appended.toByteArray(), "qpdf", "--check");
        String text = tool(appended.toByteArray(), "pdftotext");
        assertTrue(text == null || text.equals("Alpha Beta Gamma Delta Epsilon"), text);

        ByteArrayOutputStream overlaid = new ByteArrayOutputStream();
        read(makePdf("Alpha", "Beta", "Gamma"), null).pdf.writeOverlay(overlaid,
                read(makePdf("Delta", "Epsilon"), null).pdf, new boolean[]{true, true, true}, 255, false, null, -1);
        pages = pageContents(overlaid.toByteArray(), null);
        assertEquals(3, pages.size());
        // the overlay pages repeat in turn over the base pages
        assertTrue(pages.get(0).contains("(Alpha)") && pages.get(0).contains("(Delta)"), pages.get(0));
        assertTrue(pages.get(2).contains("(Gamma)") && pages.get(2).contains("(Delta)"), pages.get(2));
        tool(overlaid.toByteArray(), "qpdf", "--check");
        text = tool(overlaid.toByteArray(), "pdftotext");
        assertTrue(text == null || text.contains("Epsilon") && text.contains("Beta"), text);
    }

    @Test
    void overlaysAPageThatHasNoContents() throws Exception {
        // Exactly 15 spaces replace the 15 characters of "/Contents 5 0 R", so every xref offset
        // stays valid while the first page loses its contents.
        byte[] base = new String(makePdf("Alpha", "Beta"), StandardCharsets.ISO_8859_1)
                .replace("/Contents 5 0 R", " ".repeat(15)).getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        read(base, null).pdf.writeOverlay(out, read(makePdf("Delta"), null).pdf, new boolean[]{true, true}, 255, false, null, -1);
        List<String> pages = pageContents(out.toByteArray(), null);
        // On the page without contents, the overlay's stream becomes the only content; the second
        // page keeps Beta and gains Delta.
        assertTrue(pages.get(0).contains("(Delta)") && pages.get(1).contains("(Beta)") && pages.get(1).contains("(Delta)"), pages.toString());
    }

    @Test
    void opensEncryptedFilesOnlyWithTheirPassword() throws Exception {
        // Both stored files must open with either the user password or the owner password, and
        // must refuse any other.
        for (String name : new String[]{"enc-aes128.pdf", "enc-rc4-40.pdf"}) {
            byte[] pdf = resource(name);
            assertTrue(pageContents(pdf, "user").get(0).contains("(Secret) Tj"), name);
            assertTrue(pageContents(pdf, "owner").get(0).contains("(Secret) Tj"), name);
            assertThrows(InvalidPasswordException.class, () -> read(pdf, "wrong"), name);
        }
    }

    @Test
    void writesEncryptedWithUserPasswordAndPermissions() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        read(makePdf("Alpha"), null).pdf.writeEncrypted(out, "pw", 4);
        // Once a user password is set, reading without one must fail rather than return encrypted
        // bytes.
        assertThrows(InvalidPasswordException.class, () -> read(out.toByteArray(), null));
        assertTrue(pageContents(out.toByteArray(), "pw").get(0).contains("(Alpha) Tj"));
        int permissions = read(out.toByteArray(), "pw").pdf.getPermissions();
        // Under the PDF permission flags, value 4 is the print bit and 8 the modify bit, so
        // passing 4 must allow printing only.
        assertTrue((permissions & 4) != 0 && (permissions & 8) == 0, "print only: " + permissions);
        // The options come before the file path, because tool appends the path after the given
        // command.
        tool(out.toByteArray(), "qpdf", "--password=pw", "--check");
        String text = tool(out.toByteArray(), "pdftotext", "-upw", "pw");
        assertTrue(text == null || text.equals("Alpha"), text);
    }
}
