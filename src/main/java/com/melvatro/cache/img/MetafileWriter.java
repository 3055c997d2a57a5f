/*
 * Builds an in-memory WMF as a fixed record sequence: header, mapping mode, window origin and
 * extent, one StretchDIBits record that carries the whole bitmap, and end of file. encode first
 * renders the image onto an opaque RGB buffer, then writes each record through the little-endian
 * word and dword helpers. toByteArray returns what the last encode wrote.
 */
package com.melvatro.cache.img;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

/**
 * Writes a Windows metafile (WMF, without a placeable header, as RTF's \wmetafile8 pictures hold
 * it) that draws one 24-bit bitmap with StretchDIBits over a width x height window.
 */
public class MetafileWriter {
    private static final int META_SETMAPMODE = 0x0103, META_SETWINDOWORG = 0x020B,
            META_SETWINDOWEXT = 0x020C, META_STRETCHDIB = 0x0F43, META_EOF = 0x0000;
    private static final int MM_ANISOTROPIC = 8;
    private static final int SRCCOPY = 0x00CC0020;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * The low byte goes first, and ByteArrayOutputStream.write keeps only the low 8 bits of its
     * int.
     */
    private void word(int v) {
        out.write(v);
        out.write(v >> 8);
    }

    private void dword(int v) {
        word(v);
        word(v >> 16);
    }

    /**
     * Draws the image at width x height pixels on white (transparent parts become white) and
     * writes the metafile.
     */
    public void encode(Image image, int width, int height) {
        BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();

        // Rows are padded to 4 bytes, so width 5 needs 15 bytes and gets 16.
        int rowBytes = (width * 3 + 3) & ~3;
        int dibBytes = 40 + rowBytes * height;
        // The record has 6 bytes of size and function, 22 of parameters (the raster op dword and
        // nine words) and the DIB. The DIB length is always even, so halving is exact. Width 5 and
        // height 2 give a 72-byte DIB and 50 words.
        int stretchWords = (6 + 22 + dibBytes) / 2;
        // The count is header 9, SetMapMode 4, SetWindowOrg 5, SetWindowExt 5, the bitmap record,
        // and 3 for EOF, which is 76 words in that example.
        int totalWords = 9 + 4 + 5 + 5 + stretchWords + 3;
        out.reset();
        // header
        word(1);
        word(9);
        word(0x0300);
        dword(totalWords);
        word(0);
        dword(stretchWords);
        word(0);
        // window
        dword(4);
        word(META_SETMAPMODE);
        word(MM_ANISOTROPIC);
        dword(5);
        word(META_SETWINDOWORG);
        word(0);
        word(0);
        dword(5);
        word(META_SETWINDOWEXT);
        // Metafile parameters come in reverse order, so the y extent comes before the x extent.
        word(height);
        word(width);
        // the bitmap: parameters in reverse order, then the DIB
        dword(stretchWords);
        word(META_STRETCHDIB);
        dword(SRCCOPY);
        word(0); // DIB_RGB_COLORS
        word(height);
        word(width);
        word(0);
        word(0);
        word(height);
        word(width);
        word(0);
        word(0);
        dword(40);
        dword(width);
        dword(height);
        word(1);
        word(24);
        dword(0);
        dword(rowBytes * height);
        dword(2835); // 72 dpi
        dword(2835);
        dword(0);
        dword(0);
        for (int y = height - 1; y >= 0; y--) { // bottom-up rows of blue, green, red
            for (int x = 0; x < width; x++) {
                int p = rgb.getRGB(x, y);
                out.write(p);
                out.write(p >> 8);
                out.write(p >> 16);
            }
            for (int i = width * 3; i < rowBytes; i++) out.write(0);
        }
        dword(3);
        word(META_EOF);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
