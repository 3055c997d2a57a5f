/*
 * Turns a Notes bitmap into a BufferedImage. isValid checks only the leading header record, while
 * decode buffers the whole stream and then walks the records in order. A color table affects only
 * the segments after it, because each segment's rows are converted as soon as they are read. Rows
 * fill top-down across segments until the header's height is reached.
 */
package com.melvatro.cache.img;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmaps stored as Notes rich-text records (little-endian, each with a signature word and a
 * 32-bit length): a bitmap header (signature 0x95), an optional color table (0x97) and the
 * segments (0x96) holding the scanlines, raw or PackBits-compressed. 1, 8 (indexed) and 16
 * (RGB 5-5-5) bits per pixel.
 */
public class NotesBmpDecoder {
    private static final int SIG_HEADER = 0x95, SIG_SEGMENT = 0x96, SIG_COLORS = 0x97;

    private static int u16(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
    }

    private static long u32(byte[] b, int p) {
        return u16(b, p) | (long) u16(b, p + 2) << 16;
    }

    /**
     * True when the data starts with a complete bitmap header of a supported depth.
     */
    public static boolean isValid(byte[] data, CachedImage image) {
        if (data.length < 38 || u16(data, 0) != SIG_HEADER || u32(data, 2) < 38) return false;
        int bpp = u16(data, 26);
        if (u16(data, 22) <= 0 || u16(data, 24) <= 0 || (bpp != 1 && bpp != 8 && bpp != 16)) {
            image.log(16, "unsupported Notes bitmap (" + bpp + " bits per pixel)");
            return false;
        }
        return true;
    }

    public static Image decode(InputStream in, String hint, CachedImage image) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[0x2000];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            return decode(buf.toByteArray());
        } catch (IOException | RuntimeException e) {
            image.log(8, hint + ": cannot decode Notes bitmap: " + e);
            return null;
        }
    }

    private static BufferedImage decode(byte[] d) throws IOException {
        int width = u16(d, 22), height = u16(d, 24), bpp = u16(d, 26);
        // 1 bpp at width 10 gives 2 bytes; 8 bpp at width 5 gives 5, rounded up to 6; 16 bpp at
        // width 3 gives 6.
        int lineBytes = ((bpp == 1 ? (width + 7) / 8 : width * bpp / 8) + 1) & ~1; // word-aligned rows
        int[] palette = null;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int y = 0;
        int pos = 0;
        while (pos + 6 <= d.length && y < height) {
            // Only the low byte of the word is the signature.
            int sig = u16(d, pos) & 0xff;
            int len = (int) u32(d, pos + 2);
            if (len < 6 || pos + len > d.length) throw new IOException("bad record length " + len);
            if (sig == SIG_COLORS) {
                // The color count comes from the header record at offset 34, and the entry size
                // follows from the record length. For example, 256 colors in a 1030-byte record
                // give 4-byte entries, whose first byte becomes the red byte.
                int count = u16(d, 34);
                int size = count > 0 ? (len - 6) / count : 0;
                palette = new int[count];
                for (int i = 0; i < count && size >= 3; i++) {
                    int p = pos + 6 + i * size;
                    palette[i] = (d[p] & 0xff) << 16 | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff);
                }
            } else if (sig == SIG_SEGMENT) {
                // Line count is at +14, packed size at +16 and data from +18. A packed size equal
                // to the unpacked size marks raw scanlines.
                int lines = u16(d, pos + 14), dataSize = u16(d, pos + 16);
                byte[] raw = new byte[lines * lineBytes];
                int src = pos + 18;
                if (dataSize == raw.length) {
                    System.arraycopy(d, src, raw, 0, raw.length);
                } else {
                    unpackBits(d, src, src + dataSize, raw);
                }
                // y carries over between segments, and rows past the height are dropped.
                for (int l = 0; l < lines && y < height; l++, y++)
                    setRow(img, y, raw, l * lineBytes, bpp, palette);
            }
            // Records are padded to even length, so a 7-byte record is followed by the next one at
            // pos + 8.
            pos += len + (len & 1);
        }
        if (y == 0) throw new IOException("no bitmap segment");
        return img;
    }

    /**
     * In PackBits, n from 0 to 127 copies the next n + 1 bytes, n from -127 to -1 repeats the next
     * byte 1 - n times, and -128 is skipped. So 02 AA BB CC gives AA BB CC, and FD 00 gives four
     * zeros.
     */
    private static void unpackBits(byte[] d, int p, int end, byte[] out) {
        int o = 0;
        while (p < end && o < out.length) {
            int n = d[p++];
            if (n >= 0) {
                for (int i = 0; i <= n && o < out.length; i++) out[o++] = d[p++];
            } else if (n != -128) {
                byte v = d[p++];
                for (int i = 0; i <= -n && o < out.length; i++) out[o++] = v;
            }
        }
    }

    private static void setRow(BufferedImage img, int y, byte[] raw, int off, int bpp, int[] palette) {
        for (int x = 0; x < img.getWidth(); x++) {
            int rgb;
            if (bpp == 1) {
                // The high bit of each byte is the leftmost pixel. Without a two-color table, a
                // set bit is black.
                boolean set = (raw[off + x / 8] >> (7 - x % 8) & 1) != 0;
                rgb = palette != null && palette.length > 1 ? palette[set ? 1 : 0] : set ? 0 : 0xffffff;
            } else if (bpp == 8) {
                int i = raw[off + x] & 0xff;
                // An index with no table entry becomes a gray of the same level.
                rgb = palette != null && i < palette.length ? palette[i] : i << 16 | i << 8 | i;
            } else {
                int v = u16(raw, off + 2 * x);
                // Each 5-bit channel is scaled to 0..255, so 31 gives 255 and 16 gives 131. Bit 15
                // is ignored.
                rgb = (v >> 10 & 31) * 255 / 31 << 16 | (v >> 5 & 31) * 255 / 31 << 8 | (v & 31) * 255 / 31;
            }
            img.setRGB(x, y, rgb);
        }
    }
}
