/*
 * Reads one TIFF image file directory (IFD) from an in-memory stream: the byte order from the
 * header, the chain of directory offsets, and each 12-byte entry, which holds a tag, type, count
 * and value or offset. Each entry's values are decoded into a typed Java array and wrapped in an
 * IfdEntry. indexByTag maps each tag number to its slot in entries, and all the getters look tags
 * up through it. The byte order found in the header is stored in bigEndian, and every later
 * multi-byte read goes through the order-aware helpers. Both constructors put the stream back at
 * the caller's position when they return normally.
 */
package com.melvatro.cache.img;

import com.melvatro.util.RandomAccessStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class TiffDirectory implements Serializable {
    public static final int IMAGE_WIDTH = 256;
    public static final int IMAGE_HEIGHT = 257;
    public static final int COMPRESSION = 259;
    public static final int COMPRESSION_T4 = 3;
    public static final int COMPRESSION_T6 = 4;
    public static final int PHOTOMETRIC = 262;
    public static final int STRIP_OFFSETS = 273;
    public static final int ROWS_PER_STRIP = 278;
    public static final int STRIP_BYTE_COUNTS = 279;
    public static final int T4_OPTIONS = 292;
    public static final int TILE_WIDTH = 322;
    private static final long serialVersionUID = -168636766193675380L;

    boolean bigEndian;
    int entryCount;
    IfdEntry[] entries;
    Hashtable indexByTag = new Hashtable();
    /**
     * Overwritten by readEntries with the actual start of the directory that was read.
     */
    long ifdOffset = 8;
    long nextIfdOffset = 0;
    /**
     * Byte size of one value for each TIFF field type code 1 to 12; index 0 is unused. A type
     * above 12 indexes past the end, and readEntries treats that as a corrupt entry.
     */
    private static final int TYPE_SIZES[] = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    TiffDirectory() {
    }    

    private static boolean isValidByteOrder(int byteOrder) {
        // Both markers are made of two equal bytes, so this check works before the byte order is
        // known.
        return (byteOrder == 0x4949 || byteOrder == 0x4d4d);
    }

    public TiffDirectory(RandomAccessStream in, int directoryNumber) throws IOException {
        long directoryOffset;
        long saved = in.getPosition();
        in.seek(0);
        int order = in.readUnsignedShort();
        if (!isValidByteOrder(order)) {
            throw new IllegalArgumentException("Bad endianness tag (not 0x4949 or 0x4d4d).");
        }
        bigEndian = (order == 0x4d4d);
        // From here on every read uses the byte order just detected.
        if (readUShort(in) != 42) {
            throw new IllegalArgumentException("Bad magic number, should be 42.");
        }

        directoryOffset = readOffset(in);
        // Skips directoryNumber directories. Each one is a 2-byte count, 12 bytes per entry and a
        // 4-byte next offset, and a zero offset before the target means the chain is too short.
        for (int i = 0; i < directoryNumber; ++i) {
            if (directoryOffset == 0L) {
                throw new IllegalArgumentException("Directory number too large.");
            }
            in.seek(directoryOffset);
            int numEntries = readUShort(in);
            in.skipBytes(12 * numEntries);
            directoryOffset = readOffset(in);
        }
        in.seek(directoryOffset);
        readEntries(in);
        in.seek(saved);
    }

    /** Reads the directory reached by following directoryNumber links from the IFD at directoryOffset. */
    public TiffDirectory(RandomAccessStream in, long directoryOffset, int directoryNumber) throws IOException {
        // Unlike the other constructor, this does not check the magic number; it trusts the given
        // offset.
        long saved = in.getPosition();
        in.seek(0L);
        int order = in.readUnsignedShort();
        if (!isValidByteOrder(order)) {
            throw new IllegalArgumentException("Bad endianness tag (not 0x4949 or 0x4d4d).");
        }
        bigEndian = (order == 0x4d4d);
        in.seek(directoryOffset);
        for (int i = 0; i < directoryNumber; ++i) {
            // skip the entry count and the entries to reach the next IFD offset
            in.seek(directoryOffset + 2 + 12 * readUShort(in));
            directoryOffset = readOffset(in);
            in.seek(directoryOffset);
        }
        readEntries(in);
        in.seek(saved);
    }

    private void readEntries(RandomAccessStream in) throws IOException {
        long tableOffset = 0;
        long inputLength = in.length();
        ifdOffset = in.getPosition();
        // Entries that are skipped leave a null slot in entries and get no tag index, so
        // entryCount can be larger than the number of tags.
        entryCount = readUShort(in);
        entries = new IfdEntry[entryCount];
        // Stops early if the next entry would start at or beyond the end of the data.
        for (int i = 0; i < entryCount && tableOffset < inputLength; ++i) {
            int tag = readUShort(in);
            int type = readUShort(in);
            int count = (int) readOffset(in);
            boolean processTag = true;
            // The entry's 4-byte value/offset field follows, so this is where the next entry
            // starts. The seek at the end of the loop returns there after the values are read.
            tableOffset = in.getPosition() + 4;
            try {
                // The product is computed in long so a huge count cannot overflow. Values of 4
                // bytes or fewer sit inline in the entry. For example, 2 SHORTs (4 bytes) are read
                // in place, while 3 SHORTs (6 bytes) are read from the stored offset.
                long valueSize = (long) count * TYPE_SIZES[type];
                if (count < 0 || valueSize > inputLength) {
                    processTag = false;
                } else if (valueSize > 4) {
                    long valueOffset = readOffset(in);
                    if (valueOffset < inputLength) {
                        in.seek(valueOffset);
                    }
                    else { // bad offset pointer :-(
                        processTag = false;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // if the TIFF is corrupt the type can be off
                processTag = false;
            }
            if (processTag) {
                // With a duplicated tag, the later entry replaces the index of the earlier one.
                indexByTag.put(new Integer(tag), new Integer(i));
                Object o = null;
                switch (type) {
                    case 1:
                    case 2:
                    case 6:
                    case 7: {
                        byte[] values = new byte[count];
                        in.readFully(values, 0, count);
                        if (type == 2) {
                            // split into zero-terminated strings
                            int idx = 0;
                            int off = 0; // start position
                            ArrayList strings = new ArrayList();
                            while (idx < count) {
                                // The scan steps past each zero byte, so each string keeps its
                                // terminator. For example, "ab\0c\0" with count 5 gives "ab\0" and
                                // "c\0", and count becomes 2.
                                while (idx < count && values[idx++] != 0) {
                                }
                                strings.add(new String(values, off, idx - off));
                                off = idx;
                            }
                            count = strings.size();
                            String[] str = new String[count];
                            for (int ii = 0; ii < count; ii++) {
                                str[ii] = (String)strings.get(ii);
                            }
                            o = str;
                            break;
                        }
                        o = values;
                        break;
                    }
                    case 3: {
                        // Unsigned 16-bit values are stored as char so they stay non-negative.
                        char[] values = new char[count];
                        for (int j = 0; j < count; ++j) {
                            values[j] = (char) readUShort(in);
                        }
                        o = values;
                        break;
                    }
                    case 4: {
                        long[] values = new long[count];
                        for (int j = 0; j < count; ++j) {
                            values[j] = readOffset(in);
                        }
                        o = values;
                        break;
                    }
                    case 5: {
                        // Each value is a pair of two unsigned 32-bit fields. The signed form
                        // below uses int pairs.
                        long[][] values = new long[count][2];
                        for (int j = 0; j < count; ++j) {
                            values[j][0] = readOffset(in);
                            values[j][1] = readOffset(in);
                        }
                        o = values;
                        break;
                    }
                    case 8: {
                        short[] values = new short[count];
                        for (int j = 0; j < count; ++j) {
                            values[j] = readShort(in);
                        }
                        o = values;
                        break;
                    }
                    case 9: {
                        int[] values = new int[count];
                        for (int j = 0; j < count; ++j) {
                            values[j] = readInt(in);
                        }
                        o = values;
                        break;
                    }
                    case 10: {
                        int[][] values = new int[count][2];
                        for (int j = 0; j < count; ++j) {
                            values[j][0] = readInt(in);
                            values[j][1] = readInt(in);
                        }
                        o = values;
                        break;
                    }
                    case 11: {
                        float[] values = new float[count];
                        for (int j = 0; j < count; ++j) {
                            values[j] = readFloatValue(in);
                        }
                        o = values;
                        break;
                    }
                    case 12: {
                        double[] values = new double[count];
                        for (int j = 0; j < count; ++j) {
                            values[j] = readDoubleValue(in);
                        }
                        o = values;
                        break;
                    }
                    // An unknown type code yields an entry whose value object is null.
                    default:
                        break;
                }
                entries[i] = new IfdEntry(tag, type, count, o);
            }
            in.seek(tableOffset);
        }

        try {
	        // After a full loop the stream sits at the next-IFD field. If that read fails, the
	        // chain is treated as ended.
	        nextIfdOffset = readOffset(in);
        } catch (Exception e) {
        		nextIfdOffset = 0;
        };

    }

    public int getEntryCount() {
        return entryCount;
    }

    public IfdEntry getEntry(int tag) {
        // Returns null for a tag that is absent or was skipped as corrupt.
        Integer ii = (Integer) indexByTag.get(new Integer(tag));
        if (ii == null) {
            return null;
        }
        return entries[ii.intValue()];
    }

    public boolean hasEntry(int tag) {
        return indexByTag.containsKey(new Integer(tag));
    }

    public int[] getTags() {
        // The order of the tags follows Hashtable enumeration, not the order in the file.
        int[] tags = new int[indexByTag.size()];
        Enumeration e = indexByTag.keys();
        int i = 0;
        while (e.hasMoreElements()) {
            tags[i++] = (Integer) e.nextElement();
        }
        return tags;
    }

    public IfdEntry[] getEntries() {
        return entries;
    }

    public byte getByteAt(int tag, int index) {
        // The typed getters need the tag to be present: a missing tag leaves ii null, and the call
        // fails.
        Integer ii = (Integer) indexByTag.get(new Integer(tag));
        return entries[ii.intValue()].getByteValues()[index];
    }

    public byte getByte(int tag) {
        return getByteAt(tag, 0);
    }

    public long getLongAt(int tag, int index) {
        Integer ii = (Integer) indexByTag.get(new Integer(tag));
        return entries[ii.intValue()].getLongValue(index);
    }

    public long getLong(int tag) {
        return getLongAt(tag, 0);
    }

    public float getFloatAt(int tag, int index) {
        Integer ii = (Integer) indexByTag.get(new Integer(tag));
        return entries[ii.intValue()].getFloatValue(index);
    }

    public float getFloat(int tag) {
        return getFloatAt(tag, 0);
    }

    public double getDoubleAt(int tag, int index) {
        Integer ii = (Integer) indexByTag.get(new Integer(tag));
        return entries[ii.intValue()].getDoubleValue(index);
    }

    public double getDouble(int tag) {
        return getDoubleAt(tag, 0);
    }

    private short readShort(RandomAccessStream in) throws IOException {
        if (bigEndian) {
            return in.readShort();
        } else {
            return in.readShortLE();
        }
    }

    private int readUShort(RandomAccessStream in) throws IOException {
        if (bigEndian) {
            return in.readUnsignedShort();
        } else {
            return in.readUnsignedShortLE();
        }
    }

    private int readInt(RandomAccessStream in) throws IOException {
        if (bigEndian) {
            return in.readInt();
        } else {
            return in.readIntLE();
        }
    }

    /**
     * Reads an unsigned 32-bit value into a long, so offsets above 2^31 stay positive.
     */
    private long readOffset(RandomAccessStream in) throws IOException {
        if (bigEndian) {
            return in.readUnsignedIntBE();
        } else {
            return in.readUnsignedIntLE();
        }
    }

    private float readFloatValue(RandomAccessStream in) throws IOException {
        if (bigEndian) {
            return in.readFloat();
        } else {
            return in.readFloatLE();
        }
    }

    private double readDoubleValue(RandomAccessStream in) throws IOException {
        if (bigEndian) {
            return in.readDouble();
        } else {
            return in.readDoubleLE();
        }
    }

    /**
     * Static forms of the order-aware readers, for countIfds, which has no instance to take
     * bigEndian from.
     */
    private static int readUShortOrder(RandomAccessStream in, boolean bigEndian) throws IOException {
        if (bigEndian) {
            return in.readUnsignedShort();
        } else {
            return in.readUnsignedShortLE();
        }
    }

    private static long readOffsetOrder(RandomAccessStream in, boolean bigEndian) throws IOException {
        if (bigEndian) {
            return in.readUnsignedIntBE();
        } else {
            return in.readUnsignedIntLE();
        }
    }

    public static int countIfds(RandomAccessStream in) throws IOException {
        long saved = in.getPosition();
        in.seek(0);
        int order = in.readUnsignedShort();
        if (!isValidByteOrder(order)) {
            throw new IllegalArgumentException("Bad endianness tag (not 0x4949 or 0x4d4d).");
        }
        boolean bigEndian = (order == 0x4d4d);
        if (readUShortOrder(in, bigEndian) != 42) {
            throw new IllegalArgumentException("Bad magic number, should be 42.");
        }
        in.seek(4);
        int dirCount = 0;
        long dirOffset = readOffsetOrder(in, bigEndian);
        // Counts directories until a zero next-offset. A directory whose read hits the end of the
        // data is still counted before the loop stops.
        while (dirOffset != 0L) {
            ++dirCount;
            try {
                in.seek(dirOffset);
                int directoryNumEntries = readUShortOrder(in, bigEndian);
                in.skipBytes(12 * directoryNumEntries);
                dirOffset = readOffsetOrder(in, bigEndian);
            } catch (EOFException eofe) {
                break;
            }
        }
        in.seek(saved);
        return dirCount;
    }

    public boolean isBigEndian() {
        return bigEndian;
    }

    public long getIfdOffset() {
        return ifdOffset;
    }

    public long getNextIfdOffset() {
        return nextIfdOffset;
    }
    public static long[] getLongArray(TiffDirectory dir, int tag) {
        // Returns null when the tag is absent. A LONG (type 4) entry is used as is; any other type
        // is read as unsigned SHORTs and widened, so 0xFFFF becomes 65535.
        IfdEntry entry = dir.getEntry(tag);
        if (entry == null) return null;
        long[] longs = null;
        if (entry.getType() == 4) {
            longs = entry.getLongValues();
        } else {
            char[] shorts = entry.getCharValues();
            longs = new long[shorts.length];
            for (int i = 0; i < shorts.length; i++) {
                longs[i] = (shorts[i]);

            }
        }
        return longs;
    }
}
