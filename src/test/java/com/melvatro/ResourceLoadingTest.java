/*
 * Checks that MELVATRO fetches a document's stylesheet and image through each loading route. The
 * routes are an embedded HttpServer that refuses any request missing the cookie, the basic
 * credentials or the session id; a proxy; data URLs and file names; a custom ResourceProvider; and
 * servlet API objects built as dynamic proxies. Most tests read DOC, whose stylesheet hides one
 * paragraph and whose img names a 7 x 5 PNG. They then write the PDF and inspect it with the
 * pdftotext and pdfimages command line tools through run. The hits maps count requests per path,
 * so a test can tell how often each resource was fetched.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Resources a document names, loaded through the settings a caller gives MELVATRO: http with cookie,
 * basic authentication, session id and proxy, a custom provider, servlet resources, the async
 * loader, a reused cache.
 */
class ResourceLoadingTest {
    /**
     * The two %s slots prefix the stylesheet and image hrefs. The same page can thus name them
     * relatively, by absolute URL, or by the custom scheme.
     */
    private static final String DOC = "<html><head><link rel='stylesheet' href='%sstyle.css'></head><body>"
            + "<p class='gone'>Hidden words</p><p>Visible words</p><img src='%sdot.png'></body></html>";
    private static final String CSS = ".gone { display: none }";

    @TempDir
    Path dir;

    /**
     * A default all-black 7 x 5 image. pdfimages is later searched for a row with exactly this
     * width and height.
     */
    private static byte[] png() throws IOException {
        BufferedImage img = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Serves DOC, CSS and the PNG only with cookie token=abc, basic user:secret and ;jsessionid=S1; /old redirects. */
    private static HttpServer server(Map<String, Integer> hits) throws IOException {
        // Port 0 lets the system choose a free port, which the tests read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String auth = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());
        server.createContext("/", ex -> {
            // The raw path keeps the ";jsessionid=S1" suffix, which must end the path for a
            // request to be accepted.
            String path = ex.getRequestURI().getRawPath();
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            boolean ok = auth.equals(ex.getRequestHeaders().getFirst("Authorization"))
                    && cookie != null && cookie.contains("token=abc") && path.endsWith(";jsessionid=S1");
            // Dropping everything from the first ';' gives the plain path used for routing and
            // counting.
            String name = path.replaceAll(";.*", "");
            // Every request is counted, refused ones too.
            hits.merge(name, 1, Integer::sum);
            if (name.equals("/old")) {
                ex.getResponseHeaders().add("Location", "/new/doc.html");
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            // A refused request gets an empty body. An accepted one gets the PNG, the CSS, or DOC
            // with no prefixes, so its hrefs stay relative.
            byte[] body = !ok ? new byte[0] : name.endsWith(".png") ? png()
                    : (name.endsWith(".css") ? CSS : String.format(DOC, "", "")).getBytes(StandardCharsets.UTF_8);
            // 200 needs both acceptance and a non-empty body, otherwise 403. A length of -1 tells
            // the exchange that no body follows.
            ex.sendResponseHeaders(ok && body.length > 0 ? 200 : 403, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    private static MELVATRO httpClient(String proxy) {
        MELVATRO m = new MELVATRO();
        // Supplies all three things the server demands: the token cookie, the basic credentials
        // together with the given proxy (null means a direct connection), and session id S1.
        m.setCookie("token", "abc");
        m.setHttpOptions(proxy, "user:secret");
        m.setSessionID("S1");
        return m;
    }

    private String run(String... cmd) throws Exception {
        // Error output is merged into the captured text, so tool errors show in assertion
        // messages. It is read fully before waitFor so the process cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String s = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return s;
    }

    private Path pdf(MELVATRO m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        // nanoTime in the name keeps several PDFs written in one test from overwriting each other.
        return Files.write(dir.resolve("out" + System.nanoTime() + ".pdf"), out.toByteArray());
    }

    /** Writes the PDF and checks the stylesheet hid one paragraph and the 7x5 image arrived. */
    private void assertStyledWithImage(MELVATRO m) throws Exception {
        Path f = pdf(m);
        String text = run("pdftotext", f.toString(), "-");
        assertTrue(text.contains("Visible words"), text);
        assertFalse(text.contains("Hidden"), text);
        // pdfimages -list must show an image row whose width is 7 and height is 5.
        assertTrue(run("pdfimages", "-list", f.toString()).matches("(?s).*\\bimage\\s+7\\s+5\\b.*"));
    }

    @Test
    void httpDocumentWithCookieBasicAuthAndSessionId() throws Exception {
        Map<String, Integer> hits = new ConcurrentHashMap<>();
        HttpServer server = server(hits);
        try {
            // Starting at /old means the document's relative hrefs resolve against the redirect
            // target.
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/old");
            MELVATRO m = httpClient(null);
            m.readHTML(url);
            assertStyledWithImage(m); // relative to the redirect's target
            // The stylesheet under /new/ is fetched exactly once.
            assertEquals(1, hits.get("/new/style.css"));

            // Without the cookie the server refuses the document itself, so the PDF lacks the
            // visible paragraph.
            MELVATRO noCookie = new MELVATRO();
            noCookie.setHttpOptions(null, "user:secret");
            noCookie.setSessionID("S1");
            noCookie.readHTML(url);
            assertFalse(run("pdftotext", pdf(noCookie).toString(), "-").contains("Visible"));

            // with melvatro.enable.http.errors the refused stylesheet and image fail the conversion
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // This converter sends no credentials, and DOC names absolute URLs here, so both the
            // stylesheet and the image get 403.
            MELVATRO strict = new MELVATRO();
            strict.setParam("melvatro.enable.http.errors", "true");
            // The failure may come from reading or from writing, so both steps run inside the
            // lambda.
            IOException e = assertThrows(IOException.class, () -> {
                strict.readHTML(new ByteArrayInputStream(String.format(DOC, base, base).getBytes(StandardCharsets.UTF_8)));
                pdf(strict);
            });
            assertTrue(e.getMessage().startsWith("HTTP 403"), e.getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void proxyAsyncLoaderAndReusedCacheFetchOnce() throws Exception {
        Map<String, Integer> hits = new ConcurrentHashMap<>();
        HttpServer server = server(hits);
        try {
            // the test server acts as the proxy of a host that is never resolved
            String proxy = "127.0.0.1:" + server.getAddress().getPort();
            // Names under .invalid never resolve, so the request can only succeed through the
            // proxy. The handler still sees the path /doc.html.
            URL url = new URL("http://docs.invalid/doc.html");
            MELVATRO first = httpClient(proxy);
            // Async loading is switched on before readHTML. The next assertion checks that the
            // file cache held by the FontCache reports async support.
            first.asyncResourceLoader(4);
            first.readHTML(url);
            assertTrue(((FontCache) first.getCache()).fileCache.supportsAsync());
            assertStyledWithImage(first);

            FileCache.clearCache(); // the loaded items are JVM-wide; the reused cache keeps its images
            MELVATRO second = httpClient(proxy);
            // The second converter takes the first one's cache object, and assertSame confirms the
            // same instance is kept.
            second.setCache(first.getCache());
            second.readHTML(url);
            assertSame(first.getCache(), second.getCache());
            assertStyledWithImage(second);
            // Both converters fetch the document and the stylesheet. The image is fetched only
            // once, because the shared cache still holds it after clearCache.
            assertEquals(2, hits.get("/doc.html"));
            assertEquals(2, hits.get("/style.css"));
            assertEquals(1, hits.get("/dot.png"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void imagesFromDataUrlWithCharsetAndFileNameWithPercent() throws Exception {
        // The file name contains a percent sign, which must not be read as a percent escape when
        // the img names it relatively.
        Files.write(dir.resolve("100%.png"), png());
        MELVATRO m = new MELVATRO();
        // A data URL with a charset parameter before base64, and a relative src resolved against
        // the temporary directory's URL.
        m.readHTML(new ByteArrayInputStream(("<img src='data:image/png;charset=utf-8;base64,"
                + Base64.getEncoder().encodeToString(png()) + "'><img src='100%.png'>").getBytes(StandardCharsets.UTF_8)), dir.toUri().toURL());
        String list = run("pdfimages", "-list", pdf(m).toString());
        // With limit -1 the split keeps trailing pieces, so the number of pieces minus one is the
        // number of 7 x 5 rows. Both images must appear.
        assertEquals(2, list.split("\\bimage\\s+7\\s+5\\b", -1).length - 1, list);
    }

    /** Serves "java:custom/" locations from memory: custom providers are asked before the built-in ones. */
    public static class CustomProvider extends ResourceProvider {
        @Override
        public boolean canLoad(String href, FileCache cache) {
            // Only hrefs with the java:custom/ prefix are claimed, and all others are left to the
            // other providers.
            return href.startsWith("java:custom/");
        }

        @Override
        public BufferedInputStream getResourceAsStream(String href, FileCache cache) throws IOException {
            // mimeType is set on each call from the href's ending: .png gives an image, anything
            // else is served as CSS.
            mimeType = href.endsWith(".png") ? "image/png" : "text/css";
            byte[] b = href.endsWith(".png") ? png() : CSS.getBytes(StandardCharsets.UTF_8);
            return new BufferedInputStream(new ByteArrayInputStream(b));
        }
    }

    @Test
    void customResourceProviderIsAskedBeforeTheBuiltInOnes() throws Exception {
        MELVATRO m = new MELVATRO();
        // Registered by class name. Both hrefs in DOC then start with java:custom/ and are served
        // from memory.
        m.addCustomResourceProvider(CustomProvider.class.getName());
        m.readHTML(new ByteArrayInputStream(String.format(DOC, "java:custom/", "java:custom/").getBytes(StandardCharsets.UTF_8)));
        assertStyledWithImage(m);
        // named by the parameter (another path, as the cache keeps the first); the file provider serves the image
        Files.write(dir.resolve("dot.png"), png());
        MELVATRO named = new MELVATRO();
        named.setParam("melvatro.extra.resource.loaders", CustomProvider.class.getName());
        // The stylesheet comes through java:custom/named/, and the image through the directory's
        // file URI, where dot.png was just written.
        named.readHTML(new ByteArrayInputStream(String.format(DOC, "java:custom/named/", dir.toUri()).getBytes(StandardCharsets.UTF_8)));
        assertStyledWithImage(named);
    }

    /** A servlet API object answering the named methods; every other call returns null. */
    @SuppressWarnings("unchecked")
    private static <T> T servlet(Class<T> type, Map<String, java.util.function.Function<Object[], Object>> answers) {
        // The handler looks answers up by method name alone, so overloads share one answer, and
        // any unanswered method returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> answers.containsKey(m.getName()) ? answers.get(m.getName()).apply(a) : null);
    }

    @Test
    void servletResourcesReadThroughTheRequestsContext() throws Exception {
        Map<String, Integer> hits = new ConcurrentHashMap<>();
        // The context answers its name as "/app" and records every path asked of
        // getResourceAsStream. Only /style.css and /dot.png return streams.
        ServletContext context = servlet(ServletContext.class, Map.of("getServletContextName", a -> "/app",
                "getResourceAsStream", a -> {
                    hits.merge((String) a[0], 1, Integer::sum);
                    try {
                        return a[0].equals("/style.css") ? new ByteArrayInputStream(CSS.getBytes(StandardCharsets.UTF_8))
                                : a[0].equals("/dot.png") ? new ByteArrayInputStream(png()) : null;
                    } catch (IOException e) {
                        // png() throws a checked IOException, which a Function cannot throw, so it
                        // is wrapped.
                        throw new RuntimeException(e);
                    }
                }));
        // The chain request, then session, then context is how the converter reaches the servlet
        // resources. The response answers no method.
        HttpSession session = servlet(HttpSession.class, Map.of("getServletContext", a -> context));
        MELVATRO m = new MELVATRO();
        m.useHttpRequest(servlet(HttpServletRequest.class, Map.of("getSession", a -> session)),
                servlet(HttpServletResponse.class, Map.of()));
        // Against file:/app/doc.html the relative hrefs become /app/style.css and /app/dot.png.
        // The hits assertion expects the context to be asked for /style.css and /dot.png.
        m.readHTML(new ByteArrayInputStream(String.format(DOC, "", "").getBytes(StandardCharsets.UTF_8)),
                new URL("file:/app/doc.html"));
        assertStyledWithImage(m);
        assertTrue(hits.containsKey("/style.css") && hits.containsKey("/dot.png"), hits.toString());
    }
}
