/*
 * Checks FileCache loading through one cache built on a base URI. It covers a file resolved
 * against the base's directory, a missing file reported as a failed item, a UTF-8 byte-order mark
 * kept in the data yet counted separately, and a "java:" path read from the class path.
 */
package com.melvatro.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCacheTest {

    /**
     * Only the base location is set; the other constructor arguments are left null or zero.
     */
    private static FileCache cache(String base) {
        return new FileCache(null, base, null, null, (short) 0);
    }

    @Test
    void loadsFileRelativeToBaseAndClassPathResource(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("css"));
        Files.write(dir.resolve("css/a.css"), "p { color: red }".getBytes());
        // The base names a file, doc.html, so "css/a.css" resolves to the css folder beside it.
        FileCache fc = cache(dir.resolve("doc.html").toUri().toString());
        assertEquals("p { color: red }", new String(fc.getBytes("css/a.css", false)));
        assertTrue(fc.getItem("css/missing.css").isLoadFailed());
        Files.write(dir.resolve("bom.txt"), new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf, 'x'});
        CacheItem bom = fc.getItem("bom.txt");
        // The four data bytes still include the three mark bytes, which are reported through
        // getBomLength rather than stripped.
        assertEquals(4, bom.getData().length);
        assertEquals(3, bom.getBomLength());
        assertEquals("UTF-8", bom.getEncoding());

        byte[] expected;
        try (InputStream in = getClass().getResourceAsStream("FileCacheTest.class")) {
            expected = in.readAllBytes();
        }
        assertArrayEquals(expected, fc.getBytes("java:com/melvatro/cache/FileCacheTest.class", false));
    }
}
