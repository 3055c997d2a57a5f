/*
 * Runs the JSP tag library end to end: an embedded Jetty server serves the test web application on
 * a loopback port, and each test requests pages over HTTP and checks the PDF that comes back. The
 * server is shared by all tests: started once before them, with its address kept in base, and
 * stopped after them. Response bodies are turned into plain text by the external pdftotext
 * command, so assertions match words rather than PDF bytes. The file and forward modes are checked
 * through their side effects: a file in the temporary directory and a redirect that is then
 * followed by hand.
 */
package com.melvatro.taglib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Serves src/test/webapp (index.jsp uses the tags) from Jetty on 127.0.0.1 and requests it as a browser would. */
class TransformerTagTest {
    static Server server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system pick a free port, so parallel runs do not collide; the
        // real port is only known after start().
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // Puts annotation scanning into the server's default configuration list ahead of the
        // jetty-web.xml step, so container initializers are discovered when the web application
        // starts.
        Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext app = new WebAppContext("src/test/webapp", "/");
        // the tag library descriptor comes from the classes directory (META-INF/melvatro.tld)
        app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/classes/?|.*/resources/?");
        server.setHandler(app);
        server.start();
        // Read after start(), because the connector binds its port only then.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static byte[] body(HttpURLConnection c) throws IOException {
        // Checks the status first, so an error page fails here instead of reaching the text
        // checks.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static String text(byte[] pdf) throws Exception {
        // Needs pdftotext on the PATH; the two dashes make it read the PDF from stdin and write
        // text to stdout, and closing stdin ends its input.
        Process p = new ProcessBuilder("pdftotext", "-", "-").start();
        p.getOutputStream().write(pdf);
        p.getOutputStream().close();
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void pageAnswersWithPdfOfItsBodyAndParameters() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/index.jsp?number=4711").openConnection();
        byte[] pdf = body(c);
        assertEquals("application/pdf", c.getContentType());
        assertEquals("attachment; filename=greeting.pdf", c.getHeaderField("Content-disposition"));
        String text = text(pdf);
        assertTrue(text.contains("Hello Anna") && text.contains("Invoice number 4711") && text.contains("Grüße aus Zürich"), text);

        // Without a number parameter the page shows "none", and inline=true switches the
        // disposition from attachment to inline.
        c = (HttpURLConnection) new URL(base + "/index.jsp?inline=true&encoding=UTF-16").openConnection();
        text = text(body(c));
        assertTrue(text.contains("Invoice number none") && text.contains("Grüße aus Zürich"), text);
        assertEquals("inline; filename=greeting.pdf", c.getHeaderField("Content-disposition"));
    }

    @Test
    void aLegacyHeaderStaysWithTheDocumentThatSetsIt() throws Exception {
        // The header set by header.jsp must not carry over into a later, separate request for
        // index.jsp.
        assertTrue(text(body((HttpURLConnection) new URL(base + "/header.jsp").openConnection())).contains("Legacy header line"));
        String text = text(body((HttpURLConnection) new URL(base + "/index.jsp").openConnection()));
        assertTrue(text.contains("Hello Anna") && !text.contains("Legacy header line"), text);
    }

    @Test
    void fileAndForwardModes() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "melvatro-jsp");
        // Removes any earlier output, so the read below proves that this request wrote the file.
        new File(dir, "greeting.pdf").delete();
        byte[] pdf = body((HttpURLConnection) new URL(base + "/index.jsp?mode=file&number=7").openConnection());
        assertTrue(text(Files.readAllBytes(new File(dir, "greeting.pdf").toPath())).contains("Invoice number 7"));
        assertTrue(text(pdf).contains("Hello Anna"));

        HttpURLConnection c = (HttpURLConnection) new URL(base + "/index.jsp?mode=forward&number=8").openConnection();
        // The redirect is not followed automatically, so the 302 status and its Location can be
        // checked.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String to = c.getHeaderField("Location");
        assertTrue(to.contains("/fetch.jsp") && to.contains(MELVATROTransformerTag.CACHED_PARAM + "=PD4"), to);
        HttpURLConnection f = (HttpURLConnection) new URL(to).openConnection();
        String cookie = c.getHeaderField("Set-Cookie");
        if (cookie != null) {
            // Only the cookie's name=value part is sent on, so the fetch request joins the same
            // session that holds the cached PDF.
            f.setRequestProperty("Cookie", cookie.split(";")[0]);
        }
        assertTrue(text(body(f)).contains("Invoice number 8"));
    }
}
