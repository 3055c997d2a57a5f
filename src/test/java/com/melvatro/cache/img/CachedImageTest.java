/*
 * Encodes small generated images with ImageIO and hands them to FileCache as base64 data URIs. It
 * then checks the CachedImage that comes back: format type, size, transparency flags, color space
 * and gray detection. A separate test checks the byte layout that MetafileWriter produces.
 */
package com.melvatro.cache.img;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.cache.FileCache;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.jupiter.api.Test;

class CachedImageTest {
    /**
     * The base "file:." plays no part here, since every image comes from a data URI.
     */
    private final FileCache cache = new FileCache(null, "file:.", null, null, (short) 0);

    private CachedImage load(BufferedImage img, String format, String compression) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter w = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam p = w.getDefaultWriteParam();
        if (compression != null) {
            // ImageIO only accepts setCompressionType after the mode is switched to explicit.
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionType(compression);
        }
        // Closing the stream flushes the encoded bytes into out before toByteArray reads them
        // below.
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            w.setOutput(ios);
            w.write(null, new IIOImage(img, null, null), p);
        }
        return cache.getImage("data:image/" + format + ";base64," + Base64.getEncoder().encodeToString(out.toByteArray()));
    }

    @Test
    void decodesPngWithTransparency() throws Exception {
        BufferedImage img = new BufferedImage(5, 4, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0xff336699);
        CachedImage ci = load(img, "png", null);
        assertEquals(CachedImage.ImageType.PNG, ci.getType());
        assertEquals(5, ci.getWidth());
        assertEquals(4, ci.getHeight());
        // A new ARGB image starts fully transparent and the one set pixel is fully opaque, so
        // transparency is expected but no partial alpha.
        assertTrue(ci.hasTransparency);
        assertFalse(ci.hasAlpha);
    }

    @Test
    void decodesJpegTiffAndBmp() throws Exception {
        CachedImage jpeg = load(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "jpeg", null);
        assertEquals(CachedImage.ImageType.JPEG, jpeg.getType());
        assertEquals(7, jpeg.getWidth());
        assertEquals("DeviceRGB", jpeg.getColorSpaceName());

        BufferedImage bw = new BufferedImage(16, 9, BufferedImage.TYPE_BYTE_BINARY);
        // CCITT T.6 needs a bilevel image, which is why the source is TYPE_BYTE_BINARY; such an
        // image is expected to report gray.
        CachedImage tiff = load(bw, "tiff", "CCITT T.6");
        assertEquals(CachedImage.ImageType.TIFF, tiff.getType());
        assertEquals(16, tiff.getWidth());
        assertEquals(9, tiff.getHeight());
        assertTrue(tiff.isGray());

        CachedImage bmp = load(new BufferedImage(3, 2, BufferedImage.TYPE_3BYTE_BGR), "bmp", null);
        assertEquals(CachedImage.ImageType.BMP, bmp.getType());
        assertEquals(3, bmp.getImage().getWidth(null));
    }

    @Test
    void writesMetafileWithStretchedBitmap() {
        MetafileWriter wmf = new MetafileWriter();
        wmf.encode(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), 3, 2);
        byte[] b = wmf.toByteArray();
        // Bytes 6 to 8 read as a little-endian count, which must equal the file length in 16-bit
        // words.
        int words = (b[6] & 0xff) | (b[7] & 0xff) << 8 | (b[8] & 0xff) << 16;
        assertEquals(b.length, 2 * words);
        assertEquals(0x0F43, (b[50] & 0xff) | (b[51] & 0xff) << 8); // StretchDIBits after three setup records
        assertEquals(0, b[b.length - 1] | b[b.length - 2]); // EOF record
    }
}
