/*
 * Reads a JPEG byte array once, in the constructor, and records resolution, frame size, component
 * count, an Adobe APP14 flag and any ICC profile in public fields. parseHeader walks the marker
 * segments in order from SOI to the first baseline frame header. APP0, APP2, APP13 and APP14
 * segments go to their own branches, and all other markers go through classifyMarker. ICC pieces
 * gathered from APP2 segments are held in iccChunks and joined only after the frame header is
 * reached. When parsing fails, invalid is set and the fields keep whatever was read before the
 * failure.
 */
package com.melvatro.cache.img;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Extracts metadata from JPEG files; currently, only the following:
 * </p>
 * <ul>
 * <li>DPIx and DPIy: horizontal and vertical image resolution in DPI;</li>
 * <li>IccProfile (if available);</li>
 * <li>whether the color space is inverted;</li>
 * <li>the number of color components.</li>
 * </ul>
 * <p>
 * The inverted color space detector is quite simple: it just checks the <code>APP14</code> marker for the "Adobe" app tag.
 * </p>
 * <p>
 * For the DPI detection we check for two headers:
 * </p>
 * <ul>
 * <li>a JFIF header, and</li>
 * <li>an embedded resolution information resource in the Photoshop IRB format.</li>
 * </ul>
 * <p>
 * We check consistency of the two headers, if both exist.
 * </p>
 */
public class JpegInfo {
    /**
     * Set by the constructor when parseHeader returns false: no FF D8 start, data ending before a
     * baseline frame header, an unsupported frame, a precision other than 8, or a negative segment
     * length.
     */
    public boolean invalid;
    /**
     * Resolution in dots per inch. It stays 0 unless a JFIF header with units 1 or 2 or a usable
     * Photoshop resolution resource is found. When both are present and disagree, the JFIF value
     * is kept.
     */
    public int dpiX, dpiY;
    /**
     * Set when an APP14 payload of at least 12 bytes starts with "Adobe"; isAdobeCmyk combines it
     * with components.
     */
    public boolean adobeMarker;
    public int height;
    public int width;
    /**
     * Component count from the baseline frame header; getColorSpace and isAdobeCmyk both read it.
     */
    public int components;
    /**
     * Always 8 once a frame header is accepted, because frames with any other precision are
     * rejected.
     */
    public int bitsPerComponent;
    public ICC_Profile iccProfile;
    /**
     * Used only to log debug messages at level 256 about conflicting or unsupported resolution
     * data.
     */
    private CachedImage logger;

    /**
     * All parsing happens here, and an IOException from reading propagates out of the constructor.
     */
    public JpegInfo(byte[] bytes, CachedImage image) throws IOException {
        // The array is kept by reference for parseHeader, not copied.
        imageBytes = bytes;
        logger = image;
        invalid = !parseHeader();
    }

    /**
     * Returns <code>true</code> if the image is a four-channel CMYK whose color mapping is inverted,
     * as indicated by an Adobe extension header.
     *
     * @return whether this object represents an image with inverted values for color mapping
     */
    public boolean isAdobeCmyk() {
        return adobeMarker && components == 4;
    }

    /**
     * Any count other than 4 or 1 maps to DeviceRGB, including 3 and the 0 of an image whose frame
     * header was never read.
     */
    public String getColorSpace() {
        final boolean isCmyk = components == 4;
        final boolean isGray = components == 1;
        if (isCmyk) {
            return "DeviceCMYK";
        } else if (isGray) {
            return "DeviceGray";
        } else {
            return "DeviceRGB";
        }
    }

    /**
     * Big-endian 16-bit read. At end of data read returns -1, so the result turns negative ((-1 <<
     * 8) + -1 = -257), and callers must cope with that: length checks return false, and skipFully
     * treats it as nothing to skip.
     */
    private final static int readUnsignedShort(InputStream inp) throws IOException {
        return (inp.read() << 8) + inp.read();
    }

    /**
     * Classes returned by classifyMarker. Anything not listed is MARKER_UNKNOWN, and parseHeader
     * skips it as a segment that carries a 2-byte length.
     */
    public final static int MARKER_UNKNOWN        = -1;

    public final static int FRAME_BASELINE        = 0;
    /**
     * Frames whose header parseHeader reads for size and component count.
     */
    public final static int[] BASELINE_FRAME_MARKERS = {
            0xC0, 0xC1, 0xC2
    };

    public final static int FRAME_UNSUPPORTED     = 1;
     /**
      * Frames that make parseHeader give up and report the image invalid.
      */
     public final static int[] UNSUPPORTED_FRAME_MARKERS = {
            0xc3, 0xC5, 0xC6, 0xC7, // SOF
            0xC8, 0xC9, 0xCa, 0xCb, 0xCd, 0xCe, 0xCf // "jpg" ...
     };
    public final static int MARKER_SKIP           = 2;
    /**
     * Standalone markers without a length field; scanning resumes right after them.
     */
    public final static int[] SKIP_MARKERS = {
            0xD0, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, // RST(n)
            0xD8,                                           // SOI
            0x01,                                           // TEM
    };

    public final static int APP0_MARKER  = 0xE0; // JFIF marker
    public final static int APP2_MARKER  = 0xE2; // ICC
    public final static int APP14_MARKER = 0xEE; // Adobe? (inverts CMYK)
    public final static int APP13_MARKER = 0xED; // Adobe
    public final static byte[] JFIF_ID = new byte[] {0x4a, 0x46, 0x49, 0x46, 0x00 }; // 'JFIF\0'
    /**
     * Searched for anywhere in an APP13 payload to find the resolution resource.
     */
    public final static byte[] PHOTOSHOP_ID = new byte[] { 0x38, 0x42, 0x49, 0x4d, 0x03, (byte)0xED }; // '8BIM' + resource ID 0x03ED

    private byte[] imageBytes;
    /**
     * ICC profile pieces indexed by chunk number minus one. The array is sized by the total count
     * of the first ICC segment seen, and it is cleared once the profile is assembled or dropped.
     */
    private byte[][] iccChunks;
    
    /**
     * Linear scan of the three tables, which share no values. A value found in none of them, for
     * example 0xDB, returns MARKER_UNKNOWN.
     */
    private static final int classifyMarker(int marker) {
        for (int i = 0; i < BASELINE_FRAME_MARKERS.length; i++) {
            if (marker == BASELINE_FRAME_MARKERS[i]) {
                return FRAME_BASELINE;
            }
        }
        for (int i = 0; i < SKIP_MARKERS.length; i++) {
            if (marker == SKIP_MARKERS[i]) {
                return MARKER_SKIP;
            }
        }
        for (int i = 0; i < UNSUPPORTED_FRAME_MARKERS.length; i++) {
            if (marker == UNSUPPORTED_FRAME_MARKERS[i]) {
                return FRAME_UNSUPPORTED;
            }
        }
        return MARKER_UNKNOWN;
    }

    /**
     * Parses the JPEG header.
     *
     * @return <code>true</code> if '<code>FF:D8</code>' was found at the beginning of a supported JPEG stream; <code>false</code> otherwise
     * @throws IOException if read access fails
     */
    private boolean parseHeader() throws IOException {
        ByteArrayInputStream inp = null;
        try {
            inp = new ByteArrayInputStream(imageBytes);

            // The data must begin with FF D8; otherwise nothing else is read.
            if (inp.read() != 0xff || inp.read() != 0xd8) {
                return false;
            }
            // Cleared only by the APP0 branch and the generic branch. APP2, APP13 and APP14
            // segments placed before the JFIF APP0 therefore still let that APP0 be recognised.
            boolean firstMarker = true;
            decode:
            while (true) {
                // Scans one byte at a time. Bytes other than 0xFF are passed over, so the loop
                // resynchronises on the next 0xFF.
                int b = inp.read(); // should b == 0xFF now
                // Running out of data before a baseline frame header means no size was found, so
                // the image is reported invalid.
                if (b < 0) {
                    return false;
                }
                if (b != 0xff) {
                    continue;
                }
                int marker = inp.read();
                // Only an APP0 met before any generic marker is parsed as JFIF. A later APP0 falls
                // to the generic branch and is skipped by its length.
                if (firstMarker && marker == APP0_MARKER) {
                    firstMarker = false;
                    int len = readUnsignedShort(inp);
                    // A JFIF APP0 needs 16 bytes: length 2, id 5, version 2, units 1, densities 4
                    // and thumbnail size 2. Shorter segments are skipped whole.
                    if (len < 16) {
                        skipFully(inp, len - 2); // we already read the 2 length bytes. Let's skip !
                        continue; // keep on looking
                    }
                    byte[] testBytes = new byte[JFIF_ID.length];
                    // A short read means the data ended inside the segment.
                    if (inp.read(testBytes) != testBytes.length) {
                        return false;
                    }
                    boolean isJFIF = true;
                    for (int i = 0; i < testBytes.length; i++) {
                        if (testBytes[i] != JFIF_ID[i]) {
                            isJFIF = false;
                            break;
                        }
                    }
                    // A non-JFIF APP0 is skipped past its remaining bytes, counted after the
                    // length and the 5 id bytes.
                    if (!isJFIF) {
                        skipFully(inp, len - 2 - testBytes.length); // takes into account the 2 bytes for the length and the testBytes
                        continue; // keep on looking
                    }

                    // recognized
                    skipFully(inp, 2); // let's skip major and minor version
                    // Units 0 leaves dpiX and dpiY at 0, because only units 1 and 2 are handled
                    // below.
                    int units = inp.read(); // pixel units
                    int Xdensity = readUnsignedShort(inp);
                    int Ydensity = readUnsignedShort(inp);

                    switch (units) {
                        case 1: /* inches */
                            dpiX = Xdensity;
                            dpiY = Ydensity;
                            break;
                        case 2: /* cm */
                            // Density per centimetre times 2.54, rounded by adding 0.5 and
                            // truncating. For example, 28 gives 71.12 + 0.5, which truncates to
                            // 71.
                            dpiX = (int) (Xdensity * 2.54f + 0.5f);
                            dpiY = (int) (Ydensity * 2.54f + 0.5f);
                            break;
                    }

                    // Subtracts the 7 bytes just consumed (version 2, units 1, densities 4). With
                    // len 16 this skips the 2 thumbnail size bytes; a larger len also skips the
                    // thumbnail pixels.
                    skipFully(inp, len - 2 - testBytes.length - 7); // skip anything left (thumbnail)
                } // APP0
                else if (marker == APP14_MARKER) {
                    // The length counts its own 2 bytes. The payload is read byte by byte, so
                    // truncated data fills the rest with (byte) -1 instead of failing.
                    int length = readUnsignedShort(inp) - 2;
                    if (length < 0) {
                        return false;
                    }
                    byte[] buf = new byte[length];
                    for (int i = 0; i < length; i++) {
                        buf[i] = (byte) inp.read();
                    }
                    // Only the first five bytes are compared, but the payload must hold at least
                    // 12 bytes.
                    if (buf.length >= 12 && new String(buf, 0, 5, "ISO-8859-1").equals("Adobe")) {
                        adobeMarker = true;
                    }
                }
                else if (marker == APP2_MARKER) {
                    int length = readUnsignedShort(inp) - 2;
                    if (length < 0) {
                        return false;
                    }
                    byte[] buf = new byte[length];
                    for (int i = 0; i < length; i++) {
                        buf[i] = (byte) inp.read();
                    }
                    // Expected layout: an 11-byte tag at offset 0, byte 11 unchecked, the chunk
                    // number at 12, the chunk count at 13, and profile data from 14.
                    if (buf.length >= 14 && new String(buf, 0, 11,"ISO-8859-1").equals("ICC_PROFILE")) {
                        int chunkNum = buf[12] & 0xff;
                        int totalChunks = buf[13] & 0xff;
                        // Zero values are clamped to 1, so a segment with both fields 0 is stored
                        // as the only chunk of a one-chunk profile.
                        if (chunkNum < 1) {
                            chunkNum = 1;
                        }
                        if (totalChunks < 1) {
                            totalChunks = 1;
                        }
                        // The first ICC segment fixes the array size; later segments with a larger
                        // count do not resize it.
                        if (iccChunks == null) {
                            iccChunks = new byte[totalChunks][];
                        }
                        // Chunk numbers beyond the array size are dropped, and a repeated number
                        // overwrites the earlier segment.
                        if (chunkNum <= iccChunks.length) {
                            iccChunks[chunkNum - 1] = buf;
                        }
                    }
                }
                else if (marker == APP13_MARKER) {
                    // try to get metadata if it exists
                    int length = readUnsignedShort(inp) - 2;
                    if (length < 0) {
                        return false;
                    }
                    byte[] buf = new byte[length];
                    for (int i = 0; i < length; i++) {
                        buf[i] = (byte) inp.read();
                    }

                    // search offset of resource 3ED
                    int idx;
                    // Stops at the first '8BIM' + 0x03ED match. With no match, idx ends at length
                    // - 6, so skip equals length and the parsing block below is skipped.
                    for (idx = 0; idx < length - PHOTOSHOP_ID.length; idx++) {
                        boolean found = true;
                        for (int k = 0; k < PHOTOSHOP_ID.length; k++) {
                            if (buf[idx + k] != PHOTOSHOP_ID[k]) {
                                found = false;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                    int skip = idx + PHOTOSHOP_ID.length;

                    // parse resource 3ED, if found
                    if (skip < length - PHOTOSHOP_ID.length) {
                        // skip the resource name
                        byte nameLen = (byte) (buf[skip] + 1); // +1 to compensate for length byte
                        // The name is a length byte followed by that many bytes, padded to an even
                        // total. An empty name takes 0 + 1 = 1, padded to 2; a 3-character name
                        // takes 4.
                        if (nameLen % 2 == 1) nameLen++; // padded to an even length
                        skip += nameLen;
                        // The 4-byte size field must lie inside the payload. Otherwise the segment
                        // is abandoned and scanning resumes at the next marker.
                        if (skip < 0 || skip + 4 > length) {
                            continue;
                        }

                        // read resource size
                        int rlen =
                                  ((buf[skip] << 24)     +
                                   (buf[skip + 1] << 16) +
                                   (buf[skip + 2] << 8)  +
                                   (buf[skip + 3])       );

                        // Only a 16-byte resource that fits completely (4 size bytes plus 16) is
                        // read; any other size is logged and ignored.
                        if (rlen == 16 && skip + 20 <= length) {
                            skip += 4;

                            // Each value is taken from the first two bytes of a 4-byte field, so
                            // the reads fall at offsets 0, 4, 8 and 12 of the resource.
                            int xRes = ((buf[skip] & 0xff) << 8) + (buf[skip + 1] & 0xff);
                            skip += 4; // 2 ignored bytes follow

                            // read x width unit
                            int xUnit = ((buf[skip] & 0xff) << 8) + (buf[skip + 1] & 0xff);
                            skip += 4; // 2 ignored bytes follow
                            int yRes = ((buf[skip] & 0xff) << 8) + (buf[skip + 1] & 0xff);
                            skip += 4; // 2 ignored bytes follow

                            // read y height unit
                            int yUnit = ((buf[skip] & 0xff) << 8) + (buf[skip + 1] & 0xff);

                            // 1 = inches, 2 = cm
                            int x = 0;
                            // Units other than 1 and 2 leave dpiX unchanged. Example: xRes 118
                            // with unit 2 gives 118 * 2.54 + 0.5 = 300.22, which truncates to 300.
                            if (xUnit == 1 || xUnit == 2) {
                                // xUnit == 2 -> cm into inches
                                x = xUnit == 2 ? (int) (xRes * 2.54f + 0.5f) : xRes;

                                // A nonzero dpiX at this point came from JFIF. When it differs, it
                                // is kept and only a debug line is logged.
                                if (dpiX != 0 && dpiX != x) {
                                    logger.log(256, "DEBUG: inconsistent metadata (dpiX: " + dpiX + " vs " + x + ")");
                                }
                                else {
                                    dpiX = x;
                                }
                            }

                            int y;
                            if (yUnit == 1 || yUnit == 2) {
                                // yUnit == 2 -> cm into inches
                                y = yUnit == 2 ? (int) (yRes * 2.54f + 0.5f) : yRes;

                                // On a dpiY mismatch the JFIF value also stays. The continue moves
                                // straight to the next marker, where this branch would end anyway.
                                if (dpiY != 0 && dpiY != y) {
                                    logger.log(256, "DEBUG: inconsistent metadata (dpiY: " + dpiY + " vs " + y + ")");
                                    continue;
                                }
                                dpiY = y;
                            }
                        }
                        else {
                            logger.log(256, "DEBUG: unsupported resolution IRB size");
                        }
                    }
                }
                else {
                    // Any marker reaching this branch closes the window in which an APP0 counts as
                    // JFIF.
                    firstMarker = false;
                    // classify the remaining markers
                    int markerType = classifyMarker(marker);
                    switch (markerType) {
                        // Skips the segment length and requires a precision byte of 8. It then
                        // reads height, width and component count in that order. break decode
                        // leaves the marker loop, so no later segment is examined.
                        case FRAME_BASELINE:
                            // image start
                            skipFully(inp, 2);
                            if (inp.read() != 8) {
                                return false;
                            }
                            height = readUnsignedShort(inp);
                            width = readUnsignedShort(inp);
                            components = inp.read();
                            bitsPerComponent = 8;
                            break decode;
                        case FRAME_UNSUPPORTED:
                            return false;
                        // No length field follows, so the next byte read starts the search for the
                        // next 0xFF.
                        case MARKER_SKIP:
                            // skip to the next marker, so break from here
                            break;
                        // Segments with a length are skipped by it. A truncated length makes
                        // skipFully do nothing, and the next read then hits end of data and
                        // returns false.
                        default:
                            // variable length marker, or the low-valued marker
                            int len = readUnsignedShort(inp);
                            skipFully(inp, len - 2); // we already read the 2 length bytes. Let's skip !!
                            break;
                    }
                }
            }

            // handle ICC profile, if existing
            if (iccChunks != null) {
                // Reached only after a baseline frame header, so APP2 segments placed after it are
                // never collected.
                int fullLength = 0;
                for (int i = 0; i < iccChunks.length; i++) {
                    // A missing chunk drops the whole profile. The image is still reported valid,
                    // with iccProfile left null.
                    if (iccChunks[i] == null) {
                        iccChunks = null;
                        return true;
                    }
                    // Each stored segment carries a 14-byte prefix. For example, segments of 65519
                    // and 1000 bytes give 65505 + 986 = 66491 profile bytes.
                    fullLength += iccChunks[i].length - 14;
                }
                byte[] icc = new byte[fullLength];
                int at = 0;
                for (int i = 0; i < iccChunks.length; i++) {
                    System.arraycopy(iccChunks[i], 14, icc, at, iccChunks[i].length - 14);
                    at += iccChunks[i].length - 14;
                }
                // ICC_Profile.getInstance throws IllegalArgumentException for data it cannot
                // parse. That exception is swallowed, so a bad profile only leaves iccProfile
                // null.
                try {
                    setIccProfile(ICC_Profile.getInstance(icc));
                }
                catch (IllegalArgumentException e) {
                }

                // Released so the segment buffers are not held after parsing.
                iccChunks = null;
            }

            return true;
        }
        finally {
            if (inp != null) {
                inp.close();
            }
        }
    }

    public void setIccProfile(ICC_Profile iccProfile) {
        this.iccProfile = iccProfile;
    }

    /**
     * Loops because InputStream.skip may skip fewer bytes than asked. It stops when no progress is
     * made, so end of data ends it quietly, and a zero or negative len does nothing.
     */
    public void skipFully(InputStream inp, int len) throws IOException {
        while (len > 0) {
            long rep = inp.skip(len);
            if (rep > 0) {
                len -= rep;
            }
            else {
                break;
            }
        }
    }
}
