/*
 * Wraps the parser's document for API callers. Every constructor reduces its input to a byte
 * array, which goes to the parser with the password and the library version. read() parses those
 * bytes and checks that a catalog was found. The page and information methods pass their work to
 * the parser, the information ones with a fixed Info key such as "Title".
 */
package com.melvatro;

import com.melvatro.util.ReaderSource;
import com.melvatro.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * An existing PDF document to merge with the converted one: read, pages deleted, document
 * information read and set. pdf is the document as the writer sees it.
 */
public class PdfDocument {
    public com.melvatro.pdf.parser.PdfDocument pdf;

    public PdfDocument(byte[] data, String password) throws IOException {
        pdf = new com.melvatro.pdf.parser.PdfDocument(data, password, MELVATRO.getVersion());
    }

    public PdfDocument(InputStream in, String password) throws IOException {
        // Reads the whole stream into memory before parsing, so the input costs its full size in
        // heap.
        this(StringUtil.readAll(in), password);
    }

    public PdfDocument(ReaderSource source, String password) throws IOException {
        this(source.readAll(), password);
    }

    /**
     * Parses the document. An InvalidPasswordException tells that the password does not open it;
     * other unreadable data gives an IOException.
     */
    public void read() throws IOException {
        // Parsing may throw on its own. A parse that yields no catalog is reported here as a plain
        // IOException.
        pdf.parse(false);
        if (pdf.catalog == null) {
            throw new IOException("cannot read the PDF document");
        }
    }

    public int getNumberOfPages() {
        return pdf.countPages();
    }

    /** Deletes page pageNo (1-based); the last page is kept. */
    public void deletePage(int pageNo) throws IOException {
        pdf.deletePage(pageNo);
    }

    public String getAuthor() {
        return pdf.getInfo("Author");
    }

    public void setAuthor(String author) {
        pdf.setInfo("Author", author);
    }

    public String getTitle() {
        return pdf.getInfo("Title");
    }

    public void setTitle(String title) {
        pdf.setInfo("Title", title);
    }

    public String getSubject() {
        return pdf.getInfo("Subject");
    }

    public void setSubject(String subject) {
        pdf.setInfo("Subject", subject);
    }

    public String getKeywords() {
        return pdf.getInfo("Keywords");
    }

    public void setKeywords(String keywords) {
        pdf.setInfo("Keywords", keywords);
    }
}
