/*
 * Rebuilds the sfnt font wrapped in a WOFF 1.0 file. The 44-byte header and the 20-byte directory
 * entries are read and bounds-checked, and the output size is summed with 4-byte padding. Each
 * table is then inflated or copied into a new sfnt, laid out in the WOFF directory's order and
 * carrying the stored original checksums.
 */
package com.melvatro.fonts;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Turns a WOFF 1.0 file into the TrueType (sfnt) font it wraps. */
public class WoffDecoder {

    /** @return the sfnt font data, or null if the data is not a WOFF file */
    public static byte[] decode(byte[] woff) throws IOException {
        // Anything shorter than the 44-byte header or without the wOFF signature yields null
        // rather than an exception.
        if (woff == null || woff.length < 44 || woff[0] != 'w' || woff[1] != 'O' || woff[2] != 'F' || woff[3] != 'F')
            return null;
        ByteBuffer in = ByteBuffer.wrap(woff);
        int flavor = in.getInt(4);
        int numTables = in.getShort(12) & 0xFFFF;
        int[][] dir = new int[numTables][];
        if (44 + 20 * numTables > woff.length)
            throw new IOException("broken WOFF directory");
        // A long, so a huge sum of original lengths is caught below instead of wrapping.
        long size = 12 + 16 * numTables;
        for (int i = 0; i < numTables; i++) {
            int p = 44 + 20 * i;
            // tag, offset, compLength, origLength, origChecksum
            dir[i] = new int[]{in.getInt(p), in.getInt(p + 4), in.getInt(p + 8), in.getInt(p + 12), in.getInt(p + 16)};
            // Offsets and lengths must be non-negative, and the compressed bytes must lie inside
            // the file.
            if (dir[i][1] < 0 || dir[i][2] < 0 || dir[i][3] < 0 || (long) dir[i][1] + dir[i][2] > woff.length)
                throw new IOException("broken WOFF table");
            size += (dir[i][3] + 3L) & ~3L;
        }
        if (size > Integer.MAX_VALUE)
            throw new IOException("broken WOFF table");
        // max(1, ...) keeps a table-less file from getting an entrySelector of 32; for 10 tables
        // the fields are 128, 3 and 32.
        int searchRange = Integer.highestOneBit(Math.max(1, numTables));
        ByteBuffer out = ByteBuffer.allocate((int) size);
        out.putInt(flavor).putShort((short) numTables).putShort((short) (searchRange * 16))
                .putShort((short) Integer.numberOfTrailingZeros(searchRange)).putShort((short) (numTables * 16 - searchRange * 16));
        int offset = 12 + 16 * numTables;
        for (int[] t : dir) {
            out.putInt(t[0]).putInt(t[4]).putInt(offset).putInt(t[3]);
            byte[] table = new byte[t[3]];
            // Data is zlib-compressed only when shorter than the original, and it must inflate to
            // exactly origLength bytes.
            if (t[2] < t[3]) {
                Inflater inflater = new Inflater();
                inflater.setInput(woff, t[1], t[2]);
                try {
                    if (inflater.inflate(table) != t[3])
                        throw new IOException("broken WOFF table");
                } catch (DataFormatException e) {
                    throw new IOException("broken WOFF table: " + e.getMessage());
                } finally {
                    inflater.end();
                }
            } else {
                // Stored data: origLength is at most compLength here, so the bounds check above
                // covers this copy.
                System.arraycopy(woff, t[1], table, 0, t[3]);
            }
            out.put(offset, table);
            offset += (t[3] + 3) & ~3;
        }
        return out.array();
    }
}
