/*
 * Parses a PNG byte array in the constructor by walking its chunks with the pos cursor. It
 * collects the IDAT payloads into one compressed stream and reads size, colour type, palette, ICC
 * profile and colour metadata. Bit depth above 8, colour types above 3, interlacing, a tRNS chunk
 * or an sRGB chunk set needsConversion. After parsing, the source array is dropped and, only when
 * no conversion is needed, a /ColorSpace entry is prepared. getImageDictionary joins that entry to
 * a FlateDecode dictionary whose predictor settings let the collected IDAT data be used unchanged.
 */
package com.melvatro.cache.img;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Parses the chunks of a PNG image and builds a PDF image dictionary for embedding
 * its compressed data "as is", or flags the image as needing conversion.
 */
public class PngImage {

    /**
     * The first eight bytes must match exactly, or parsing throws.
     */
    public final static byte[] PNG_SIGNATURE = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
    private byte[] pngData;
    /**
     * Read cursor into pngData shared by readByte, readInt and readChunkType. Every chunk branch
     * must leave it at that chunk's CRC.
     */
    private int pos = 0;
    public int width;
    public int height;
    /** <ul>
     * <li>0: no palette, gray scale
     * <li>2: no palette, colors
     * <li>3: palette, no transparency
     * <li>4: gray + alpha
     * <li>6: colors + alpha
     * </ul>
     */
    public int colorType;
    public int bitDepth;
    public ICC_Profile iccProfile;
    /**
     * getImageDictionary appends colorSpaceEntry, which is built only when this flag stays false.
     */
    public boolean needsConversion;
    private int headerLength = -1;
    private byte[] colorSpaceEntry;
    public byte[] palette;
    private byte[] imageDictionary;
    private byte[] imageData;
    /**
     * Size of the concatenated IDAT data, written as /Length.
     */
    private int dataLength;
    private short verbosity;
    private String name;

    /** gamma */
    private float gamma;
    /** white point component */
    private float whiteX;
    /** white point component */
    private float whiteY;
    /** red component */
    private float redX;
    /** red component */
    private float redY;
    /** green component */
    private float greenX;
    /** green component */
    private float greenY;
    /** blue component */
    private float blueX;
    /** blue component */
    private float blueY;
    /** whether the chromaticity values are valid */
    boolean chromaticityValid = true;
    /** rendering intent */
    private int renderingIntent;
    /** physical dpi x */
    private int physDpiX;
    /** physical dpi y */
    private int physDpiY;
    /** pixel aspect ratio */
    private float pixelAspectRatio;
    /**
     * Receives level 16 messages explaining why conversion is needed and level 256 messages for
     * skipped chunks.
     */
    private CachedImage logger;

    /**
     * Parses immediately, so any format error surfaces as an Exception from this constructor.
     */
    public PngImage(byte[] imageData, String name, short verbosity, CachedImage logger) throws Exception {
        this.pngData = imageData;
        this.name = name;
        this.verbosity = verbosity;
        this.logger = logger;
        parseChunks();
    }

    private void parseChunks() throws Exception {
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            // readByte advances pos, so after this loop pos already equals 8 and the reset below
            // changes nothing.
            if (PNG_SIGNATURE[i] != readByte()) {
                throw new Exception("file error 1.");
            }
        }
        // Gathers every IDAT payload in order. PNG splits one zlib stream across IDAT chunks, so
        // concatenating them restores it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pos = 8;
        boolean last = false;
        while (!last) {
            // Each chunk holds a length, a 4-letter type, its data and 4 CRC bytes; the CRC is
            // skipped unchecked at the end of the loop.
            int len = readInt();
            String chunkId = readChunkType();
            // A length with the top bit set reads as negative and is rejected.
            if (len < 0) {
                throw new Exception("file error 2.");
            }
            // IHDR is read field by field (13 bytes) and pos is not advanced by len. This branch
            // and the sRGB, cHRM, pHYs and gAMA branches therefore rely on the chunk holding
            // exactly the bytes they read.
            if ("IHDR".equals(chunkId)) {
                width = readInt();
                height = readInt();
                bitDepth = readByte();
                colorType = readByte();
                readByte(); // compression method
                readByte(); // filter method
                byte interlaceChar = readByte();

                // The three checks are chained on !needsConversion, so at most one reason is
                // logged per IHDR.
                if (bitDepth > 8) {
                    if (verbosity > 0) {
                        logger.log(16, "Can not embed "+name.substring(0, Math.min(name.length(), 200))+" \"as is\". PNG should not have more than 256 colors. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
                    }
                    needsConversion = true;
                }

                if (!needsConversion && colorType > 3) {
                    if (verbosity > 0) {
                        logger.log(16, "Can not embed "+name.substring(0, Math.min(name.length(), 200))+ " \"as is\". Not embeddable color type. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
                    }
                    needsConversion = true;
                }

                if (!needsConversion && interlaceChar > 0) {
                    if (verbosity > 0) {
                        logger.log(16, "Can not embed "+name.substring(0, Math.min(name.length(), 200))+ " \"as is\". Interlaced PNG are not embeddable. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
                    }
                    needsConversion = true;
                }

            }
            else if ("IDAT".equals(chunkId)) {
                // Copies len bytes straight from the source without inflating them.
                out.write(pngData, pos, len);
                pos += len;
            }
            else if ("iCCP".equals(chunkId)) {
                // Steps over the null-terminated profile name, decrementing len once per byte
                // including the terminator. One more byte, the compression method, is then
                // skipped. A 3-character name thus reduces len by 5, leaving the compressed
                // profile size.
                do {
                    len--;
                } while (pngData[pos++] != 0);
                pos++;
                len--;
                byte[] icc = new byte[len];
                System.arraycopy(pngData, pos, icc, 0, len);
                // Inflated with strict set to true, so corrupt data yields null. Any
                // RuntimeException while building the profile leaves iccProfile null.
                byte[] iccp = inflate(icc, true);
                icc = null;
                try {
                    iccProfile = ICC_Profile.getInstance(iccp);
                }
                catch (RuntimeException e) {
                    iccProfile = null;
                }
                pos += len;
            }
            else if ("PLTE".equals(chunkId)) {
                // The palette is kept only for colour type 3, which needs IHDR to have come first;
                // otherwise its bytes are skipped.
                if (colorType == 3) {
                    palette = new byte[len];
                    System.arraycopy(pngData, pos, palette, 0, len);
                    pos += len;
                }
                else {
                    pos += len;
                }
            }
            else if ("tRNS".equals(chunkId)) {
                // Any transparency chunk forces conversion regardless of colour type, and its data
                // is skipped.
                if (verbosity > 0) {
                    logger.log(16, "can not embed " + name + " \"as is\". PNG should not be transparent. Reformatting image...");
                }
                pos += len;
                needsConversion = true;
            }
            else if ("sRGB".equals(chunkId)) {
                // Reads the single intent byte, then loads gamma 2.2 with the fixed white point
                // and primaries below, and still forces conversion.
                renderingIntent = readByte();
                this.gamma = 2.2f;
                this.whiteX = 0.3127f;
                this.whiteY = 0.329f;
                this.redX = 0.64f;
                this.redY = 0.33f;
                this.greenX = 0.3f;
                this.greenY = 0.6f;
                this.blueX = 0.15f;
                this.blueY = 0.06f;
                this.chromaticityValid = true;

                needsConversion = true;
            }
            else if ("cHRM".equals(chunkId)) {
                // The file stores each value times 100000, so 31270 becomes 0.3127.
                this.whiteX = (float) readInt() / 100000f;
                this.whiteY = (float) readInt() / 100000f;
                this.redX = (float) readInt() / 100000f;
                this.redY = (float) readInt() / 100000f;
                this.greenX = (float) readInt() / 100000f;
                this.greenY = (float) readInt() / 100000f;
                this.blueX = (float) readInt() / 100000f;
                this.blueY = (float) readInt() / 100000f;
                // Any value within 0.0001 of zero marks the set invalid. A later gAMA chunk then
                // replaces it with the same defaults the sRGB branch uses.
                this.chromaticityValid = !(Math.abs(whiteX) < 0.0001f
                                || (Math.abs(whiteY) < 0.0001f)
                                || (Math.abs(redX) < 0.0001f)
                                || (Math.abs(redY) < 0.0001f)
                                || (Math.abs(greenX) < 0.0001f)
                                || (Math.abs(greenY) < 0.0001f)
                                || (Math.abs(blueX) < 0.0001f)
                                || (Math.abs(blueY) < 0.0001f)
                              );
            }
            else if ("pHYs".equals(chunkId)) {
                int dx = readInt();
                int dy = readInt();
                int unit = readByte();
                // Unit 1 means pixels per metre, and times 0.0254 gives DPI: 2835 * 0.0254 + 0.5 =
                // 72.51, which truncates to 72. Any other unit only sets the x:y aspect ratio,
                // which is skipped when dy is 0.
                if (unit == 1) {
                    physDpiX = (int) (dx * 0.0254f + 0.5f);
                    physDpiY = (int) (dy * 0.0254f + 0.5f);
                }
                else {
                    if (dy != 0) {
                        pixelAspectRatio = (float) dx / (float) dy;
                    }
                }

            }
            else if ("gAMA".equals(chunkId)) {
                // Stored as the inverse times 100000, so 45455 gives 100000 / 45455 ≈ 2.2. A value
                // of 0 is ignored so nothing is divided by zero.
                int gm = readInt();
                if (gm != 0) {
                    this.gamma = 100000f / (float) gm;
                    // Takes effect only after an invalid cHRM chunk, because chromaticityValid
                    // starts true.
                    if (!chromaticityValid) {
                        this.whiteX = 0.3127f;
                        this.whiteY = 0.329f;
                        this.redX = 0.64f;
                        this.redY = 0.33f;
                        this.greenX = 0.3f;
                        this.greenY = 0.6f;
                        this.blueX = 0.15f;
                        this.blueY = 0.06f;
                        this.chromaticityValid = true;
                    }
                }
            }
            else if ("IEND".equals(chunkId)) {
                // Ends the loop after this pass; the CRC is still skipped below.
                last = true;
            }
            else {
                // Info chunks are skipped
                if (verbosity > 0) {
                    logger.log(256, "PNG marker: " + chunkId);
                }
                pos += len;
            }
            // Skips the 4 CRC bytes that follow every chunk's data.
            pos += 4;
        }
        // Colour types 4 and 6 would give a null name here, but the IHDR branch always sets
        // needsConversion for them.
        if (!needsConversion && colorSpaceEntry == null) {
            colorSpaceEntry = ("/ColorSpace /" + getColorSpaceName()).getBytes();
        }
        imageData = out.toByteArray();
        dataLength = imageData.length;

        // Dropping the source means parsing cannot run again; only imageData remains.
        pngData = null; // Freeing memory;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public byte[] getImageDictionary() throws Exception {
        // Built once and cached, so later calls return the same array.
        if (imageDictionary != null) return imageDictionary;
        StringBuilder buf = new StringBuilder();

        buf.append("/Filter /FlateDecode\n");
        buf.append("/Type /XObject\n");
        buf.append("/Subtype /Image\n");

        buf.append("/BitsPerComponent ").append(bitDepth).append("\n");
       
        buf.append("/Length ").append(dataLength).append("\n");
        buf.append("/Height ").append(height).append("\n");
        buf.append("/Width ").append(width).append("\n");

        buf.append("/DecodeParms <<\n");

        buf.append("\t/BitsPerComponent ").append(bitDepth).append("\n");
        // Predictor 15 together with Columns, Colors and BitsPerComponent tells a FlateDecode
        // reader to undo the PNG row filters, so the IDAT bytes need no re-encoding.
        buf.append("\t/Predictor 15\n");
        buf.append("\t/Columns ").append(width).append("\n");
        buf.append("\t/Colors ").append(getColorComponents()).append("\n");
        buf.append(">>\n");

        byte[] temp = buf.toString().getBytes();
        // The result is the text entries followed directly by the colorSpaceEntry bytes.
        imageDictionary = new byte[temp.length + colorSpaceEntry.length];
        System.arraycopy(temp, 0, imageDictionary, 0, temp.length);
        headerLength += temp.length;

        System.arraycopy(colorSpaceEntry, 0, imageDictionary, temp.length, colorSpaceEntry.length);

        return imageDictionary;
    }

    /**
     * Big-endian 32-bit read. Masking each byte stops sign extension, so bytes 00 00 0B 13 give
     * 2835.
     */
    private final int readInt() {
        return   ((0xff & readByte()) << 24) +
                 ((0xff & readByte()) << 16) +
                 ((0xff & readByte()) << 8)  +
                  (0xff & readByte());
    }

    /**
     * Has no bounds check, so reading past the end throws ArrayIndexOutOfBoundsException out of
     * parsing.
     */
    private final byte readByte() {
        return pngData[pos++];
    }

    /**
     * Accepts only ASCII letters. A byte above 0x7F casts to a char outside both ranges and is
     * rejected too.
     */
    private final String readChunkType() throws Exception {
        char[] charChunkType = new char[4];
        for (int i = 0; i < 4; i++) {
            charChunkType[i] = (char) readByte();
        }
        for (int i = 0; i < 4; i++) {
            if (
                  (charChunkType[i] < 'a' || charChunkType[i] > 'z')
                  &&
                  (charChunkType[i] < 'A' || charChunkType[i] > 'Z')
                 ) throw new Exception("file error 3.");
        }
        return new String(charChunkType);
    }
    
    /**
     * Colour types other than 0, 2 and 3 yield null.
     */
    public String getColorSpaceName() {
        switch (colorType) {
            case 0:
                 return "DeviceGray";
            case 3:
            case 2:
                 return "DeviceRGB";
        }
        return null;
    }
    
    /**
     * Returns -1 for colour types other than 0, 2 and 3.
     */
    public int getColorComponents() {
        switch (colorType) {
            case 0:
            case 3: return 1;
            case 2: return 3;
        }
        return -1;
    }

    /**
     * Inflates a byte array which is (mostly) flate compressed.
     *
     * @param data the compressed data
     * @param strict whether a decoding error yields <code>null</code> instead of the data inflated so far
     * @return inflated data
     */
    public static byte[] inflate(byte[] data, boolean strict) {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        InflaterInputStream inp = new InflaterInputStream(in);
        ByteArrayOutputStream outp = new ByteArrayOutputStream();

        // Non-strict mode reads one byte at a time. When decoding fails, the output produced
        // before the error is then already in outp and can be returned.
        byte[] buffer = new byte[strict ? 4092 : 1];
        try {
            int n;
            while ((n = inp.read(buffer)) >= 0) {
                outp.write(buffer, 0, n);
            }
            inp.close();
            outp.close();
            return outp.toByteArray();
        }
        catch (Exception e) {
            // Strict callers get null on any error; others get the partial output.
            if (strict) {
                return null;
            }
            return outp.toByteArray();
        }
    }

    /**
     * Drops the collected IDAT data, so getImageData returns null afterwards.
     */
    public void clearImageData() {
        this.imageData = null;
    }

}
