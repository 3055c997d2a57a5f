package com.melvatro.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCacheTest {

    private static FileCache cache(String base) {
        return new FileCache(null, base, null, null, (short) 0);
    }

    @Test
    void loadsFileRelativeToBaseAndClassPathResource(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("css"));
        Files.write(dir.resolve("css/a.css"), "p { color: red }".getBytes());
        FileCache fc = cache(dir.resolve("doc.html").toUri().toString());
        assertEquals("p { color: red }", new String(fc.getBytes("css/a.css", false)));
        assertTrue(fc.getItem("css/missing.css").isLoadFailed());
        Files.write(dir.resolve("bom.txt"), new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf, 'x'});
        CacheItem bom = fc.getItem("bom.txt");
        assertEquals(4, bom.getData().length);
        assertEquals(3, bom.getBomLength());
        assertEquals("UTF-8", bom.getEncoding());

        byte[] expected;
        try (InputStream in = getClass().getResourceAsStream("FileCacheTest.class")) {
            expected = in.readAllBytes();
        }
        assertArrayEquals(expected, fc.getBytes("java:com/melvatro/cache/FileCacheTest.class", false));
    }

    @Test
    void loadsHttpWithCookieBasicAuthAndRedirect() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String auth = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());
        server.createContext("/old", ex -> {
            ex.getResponseHeaders().add("Location", "/new/doc.html");
            reply(ex, 302, "");
        });
        server.createContext("/new", ex -> {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            boolean ok = auth.equals(ex.getRequestHeaders().getFirst("Authorization"))
                    && cookie != null && cookie.contains("token=abc");
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            reply(ex, ok ? 200 : 403, ok ? "<p>\u00e9t\u00e9</p>" : "denied");
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            FileCache fc = cache(base);
            fc.getCookieManager().addCookie("token", "abc");
            fc.setBasicAuthentication("user:secret");
            CacheItem item = fc.getItem("old", true);
            assertEquals("<p>\u00e9t\u00e9</p>", new String(item.getData(false), StandardCharsets.UTF_8));
            assertEquals(base + "new/doc.html", item.getRedirectUrl());
            assertEquals("text/html", item.getMimeType());

            FileCache noAuth = cache(base);
            noAuth.getCookieManager().addCookie("token", "abc");
            assertTrue(noAuth.getItem("new/doc.html", true).isLoadFailed());
        } finally {
            server.stop(0);
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
