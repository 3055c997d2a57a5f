/*
 * Puts a cheap header check in front of ImageIO's BMP decoding. isValid inspects only the header
 * fields of a byte array, and decode reads a stream, logging and returning null on any failure
 * instead of throwing.
 */
package com.melvatro.cache.img;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Windows bitmaps (BMP): the header is checked here, the pixels are decoded by ImageIO.
 */
public class BmpDecoder {

    /**
     * Assembles a little-endian 32-bit int. Values from 2^31 up come out negative, and the checks
     * below then reject them.
     */
    private static int le32(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
    }

    /**
     * True for a "BM" file whose header size is a known one and whose pixel data starts inside
     * the file.
     */
    public static boolean isValid(byte[] data, CachedImage image) {
        // 26 bytes cover the 14-byte file header and the smallest info header, which is 12 bytes.
        if (data.length < 26 || data[0] != 'B' || data[1] != 'M') return false;
        int pixelOffset = le32(data, 10);
        int headerSize = le32(data, 14);
        boolean known = headerSize == 12 || headerSize == 40 || headerSize == 52 || headerSize == 56
                || headerSize == 64 || headerSize == 108 || headerSize == 124;
        // Pixel data must start after both headers and before the end of the data. With a 40-byte
        // header, for example, it must start at 54 or later.
        if (!known || pixelOffset < 14 + headerSize || pixelOffset >= data.length) {
            image.log(16, "invalid BMP header (size " + headerSize + ", data at " + pixelOffset + ")");
            return false;
        }
        return true;
    }

    /**
     * @return the decoded image, or null when the data cannot be decoded
     */
    public static Image decode(InputStream in, String hint, CachedImage image) {
        try {
            Image result = ImageIO.read(in);
            if (result == null) image.log(8, hint + ": cannot decode BMP");
            return result;
        } catch (IOException | RuntimeException e) {
            image.log(8, hint + ": cannot decode BMP: " + e.getMessage());
            return null;
        }
    }
}
