/*
 * Builds a TrueType font from a loaded font's bytes in which only glyph 0, the glyphs keyed in
 * charMap and the components of composite glyphs keep their outlines. build reads the table
 * directory and the loca offsets, and usedGlyphs walks composite glyphs to close the glyph set.
 * build then writes a new glyf and a long-format loca in which every dropped glyph has zero
 * length. The other needed tables are copied byte for byte and head is patched. write lays
 * everything out as one sfnt with fresh checksums, and every step moves the shared reader by
 * seeking it.
 */
package com.melvatro.fonts;

import com.melvatro.util.BinaryReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Writes a TrueType font that keeps only the outlines of the used glyphs. Glyph ids stay as they
 * are (the PDF maps CIDs to glyph ids one to one); unused glyphs become empty.
 */
public class FontSubsetBuilder {

    /**
     * Tables copied whenever present; glyf and loca are copied too but replaced afterwards by the
     * rebuilt ones.
     */
    private static final String[] TABLES = {"cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep"};
    private static final String[] EXTRA_TABLES = {"OS/2", "cmap", "name", "post"};

    private final String fileName;
    private final BinaryReader in;
    /**
     * Only the keys, which are glyph ids, are read here; keys outside 0..numGlyphs-1 are ignored.
     */
    private final HashMap<Integer, int[]> charMap;
    private final int directoryOffset;
    private final boolean includeExtraTables;
    /**
     * Tag to {offset, length} from the font's directory, filled by build.
     */
    private final HashMap<String, int[]> tables = new HashMap<>();

    /**
     * @param charMap glyph id to {glyph id, width, ...} of the glyphs to keep
     * @param includeExtraTables also copy OS/2, cmap, name and post
     */
    public FontSubsetBuilder(String fileName, BinaryReader in, HashMap<Integer, int[]> charMap, int directoryOffset,
                             boolean includeExtraTables) {
        this.fileName = fileName;
        this.in = in;
        this.charMap = charMap;
        this.directoryOffset = directoryOffset;
        this.includeExtraTables = includeExtraTables;
    }

    public byte[] build() throws IOException {
        // The offset table holds sfntVersion (4 bytes) and numTables, then three search fields
        // that are skipped; each 16-byte record gives tag, checksum (skipped), offset and length.
        in.seek(directoryOffset + 4);
        int numTables = in.readUnsignedShort();
        in.skip(6);
        for (int i = 0; i < numTables; i++) {
            String tag = in.readString(4);
            in.skip(4);
            tables.put(tag, new int[]{in.readInt(), in.readInt()});
        }
        // head, glyf, loca and maxp are required; table() throws an IOException naming the font
        // when one is missing.
        int[] head = table("head"), glyf = table("glyf"), loca = table("loca");
        // numGlyphs follows maxp's 4-byte version field.
        in.seek(table("maxp")[0] + 4);
        int numGlyphs = in.readUnsignedShort();
        // indexToLocFormat sits at head offset 50; 0 means short loca entries that store half the
        // byte offset, so a stored 0x0150 means byte offset 0x02A0.
        in.seek(head[0] + 50);
        boolean shortLoca = in.readShort() == 0;
        // numGlyphs+1 entries, so glyph g spans offsets[g] to offsets[g+1], counted from the start
        // of glyf.
        int[] offsets = new int[numGlyphs + 1];
        in.seek(loca[0]);
        for (int i = 0; i <= numGlyphs; i++)
            offsets[i] = shortLoca ? in.readUnsignedShort() * 2 : in.readInt();

        BitSet used = usedGlyphs(glyf[0], offsets, numGlyphs);
        byte[] data = in.getData();
        // Each kept glyph is padded to 4 bytes, matching the rounding in the copy loop, so the
        // buffer is filled exactly; kept lengths 10 and 13 need 12 + 16 = 28 bytes.
        int glyfLength = 0;
        for (int g = used.nextSetBit(0); g >= 0; g = used.nextSetBit(g + 1))
            glyfLength += (offsets[g + 1] - offsets[g] + 3) & ~3;
        ByteBuffer newGlyf = ByteBuffer.allocate(glyfLength);
        ByteBuffer newLoca = ByteBuffer.allocate(4 * (numGlyphs + 1));
        for (int g = 0; g < numGlyphs; g++) {
            // Written before the glyph data, so an unused glyph gets the same offset as the next
            // entry and thus zero length.
            newLoca.putInt(newGlyf.position());
            if (used.get(g)) {
                newGlyf.put(data, glyf[0] + offsets[g], offsets[g + 1] - offsets[g]);
                newGlyf.position((newGlyf.position() + 3) & ~3);
            }
        }
        // The final entry closes the last glyph.
        newLoca.putInt(newGlyf.position());

        TreeMap<String, byte[]> out = new TreeMap<>();
        for (String tag : TABLES)
            copy(tag, out);
        if (includeExtraTables)
            for (String tag : EXTRA_TABLES)
                copy(tag, out);
        out.put("glyf", newGlyf.array());
        out.put("loca", newLoca.array());
        // The zeroed adjustment lets write take checksums over head and then fill it in; format 1
        // matches the long loca built above.
        byte[] newHead = out.get("head");
        ByteBuffer.wrap(newHead).putInt(8, 0).putShort(50, (short) 1);    // checkSumAdjustment, long loca
        return write(out);
    }

    private int[] table(String tag) throws IOException {
        int[] t = tables.get(tag);
        if (t == null)
            throw new IOException("Font " + fileName + " has no " + tag + " table");
        return t;
    }

    /**
     * Copies a table's bytes out of the reader's data at its directory offset; tables the font
     * lacks are skipped without error.
     */
    private void copy(String tag, TreeMap<String, byte[]> out) {
        int[] t = tables.get(tag);
        if (t != null) {
            byte[] b = new byte[t[1]];
            System.arraycopy(in.getData(), t[0], b, 0, t[1]);
            out.put(tag, b);
        }
    }

    /** glyph 0, the glyphs of the char map, and the parts of the composite ones */
    private BitSet usedGlyphs(int glyfOffset, int[] offsets, int numGlyphs) throws IOException {
        // Worklist walk: a glyph is marked only once, so repeated or cyclic component references
        // end.
        BitSet used = new BitSet(numGlyphs);
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        todo.add(0);
        for (Integer g : charMap.keySet())
            if (g != null && g >= 0 && g < numGlyphs)
                todo.add(g);
        while (!todo.isEmpty()) {
            int g = todo.poll();
            if (used.get(g))
                continue;
            used.set(g);
            // An empty glyph has no header to read.
            if (offsets[g + 1] <= offsets[g])
                continue;
            in.seek(glyfOffset + offsets[g]);
            // A negative contour count marks a composite glyph; simple glyphs have no components
            // to follow.
            if (in.readShort() >= 0)
                continue;
            // Skips the bounding box, four shorts.
            in.skip(8);
            int flags;
            do {
                flags = in.readUnsignedShort();
                int part = in.readUnsignedShort();
                // Component ids past the glyph count are dropped rather than followed.
                if (part < numGlyphs)
                    todo.add(part);
                // Arguments take two words when flag 1 is set, else two bytes; then a scale of
                // one, two or four F2Dot14 values follows per flag 8, 0x40 or 0x80. Flag 0x20 says
                // another component follows; instructions after the last one are never read.
                in.skip(((flags & 1) != 0 ? 4 : 2)
                        + ((flags & 8) != 0 ? 2 : (flags & 0x40) != 0 ? 4 : (flags & 0x80) != 0 ? 8 : 0));
            } while ((flags & 0x20) != 0);
        }
        return used;
    }

    /**
     * Tables go out in the TreeMap's tag order, each starting on a 4-byte boundary after the
     * 12-byte header and 16-byte records; padding stays zero because allocate zero-fills.
     */
    private static byte[] write(TreeMap<String, byte[]> tables) {
        int n = tables.size();
        int size = 12 + 16 * n;
        for (byte[] t : tables.values())
            size += (t.length + 3) & ~3;
        ByteBuffer out = ByteBuffer.allocate(size);
        // Search fields come from the largest power of two not above n: for n = 11 the range is
        // 8*16 = 128, the selector 3 and the shift (11-8)*16 = 48.
        int searchRange = Integer.highestOneBit(n);
        out.putInt(0x10000).putShort((short) n).putShort((short) (searchRange * 16))
                .putShort((short) Integer.numberOfTrailingZeros(searchRange)).putShort((short) ((n - searchRange) * 16));
        int offset = 12 + 16 * n, headOffset = 0;
        for (java.util.Map.Entry<String, byte[]> e : tables.entrySet()) {
            byte[] t = e.getValue();
            if (e.getKey().equals("head"))
                headOffset = offset;
            out.put(e.getKey().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1))
                    .putInt(checksum(t, 0, t.length)).putInt(offset).putInt(t.length);
            // Absolute put, so the buffer position stays in the directory for the next record.
            out.put(offset, t);
            offset += (t.length + 3) & ~3;
        }
        byte[] font = out.array();
        // head's checkSumAdjustment, zero until here, is set from the whole-font checksum; head's
        // own directory checksum was taken while it was zero.
        ByteBuffer.wrap(font).putInt(headOffset + 8, 0xB1B0AFBA - checksum(font, 0, font.length));
        return font;
    }

    /**
     * Sums big-endian 32-bit words with int wraparound; a short tail counts as zero-padded, so
     * bytes 01 02 03 04 05 give 0x01020304 + 0x05000000.
     */
    private static int checksum(byte[] b, int from, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++)
            sum += (b[from + i] & 0xFF) << (24 - 8 * (i & 3));
        return sum;
    }
}
