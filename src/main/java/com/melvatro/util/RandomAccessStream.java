/*
 * Reads primitive values from an in-memory byte array at a movable position, and each reader
 * advances the position by the bytes it consumes. Multi-byte values are built from single unsigned
 * bytes: shorts from two bytes, ints from two shorts and doubles from two ints, in big- or
 * little-endian order depending on the method. Reads past the end throw EOFException, while
 * skipBytes stops at the end.
 */
package com.melvatro.util;

import java.io.EOFException;
import java.io.IOException;

/**
 * Random access over a byte array with big- and little-endian readers (TIFF directories).
 */
public class RandomAccessStream {

    private final byte[] data;
    private long pos;

    public RandomAccessStream(byte[] data) {
        this.data = data;
    }

    /**
     * Seeking past the end is allowed; the next read then throws EOFException.
     */
    public void seek(long position) throws IOException {
        if (position < 0) {
            throw new IOException("negative seek offset " + position);
        }
        pos = position;
    }

    public long getPosition() {
        return pos;
    }

    public long length() {
        return data.length;
    }

    public int skipBytes(int n) {
        // Clamps to the bytes left, and to 0 for a negative n or a position already at or past the
        // end. Example: length 10, position 8 and n 5 skip 2.
        int skip = (int) Math.max(0, Math.min(n, data.length - pos));
        pos += skip;
        return skip;
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        if (pos + len > data.length) {
            throw new EOFException("read past end at " + pos);
        }
        System.arraycopy(data, (int) pos, b, off, len);
        pos += len;
    }

    private int read() throws IOException {
        if (pos >= data.length) {
            throw new EOFException("read past end at " + pos);
        }
        // Masking with 0xff turns the signed byte into 0..255, so the shifts in the callers do not
        // spread a sign bit.
        return data[(int) pos++] & 0xff;
    }

    public int readUnsignedShort() throws IOException {
        // Java evaluates operands left to right, so the first byte read becomes the high byte.
        // Example: bytes 0x12 0x34 give 0x1234.
        return (read() << 8) | read();
    }

    public int readUnsignedShortLE() throws IOException {
        // Here the first byte is the low byte: bytes 0x12 0x34 give 0x3412.
        return read() | (read() << 8);
    }

    public short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    public short readShortLE() throws IOException {
        return (short) readUnsignedShortLE();
    }

    public int readInt() throws IOException {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    public int readIntLE() throws IOException {
        return readUnsignedShortLE() | (readUnsignedShortLE() << 16);
    }

    public long readUnsignedIntBE() throws IOException {
        // The mask keeps all 32 bits unsigned in a long: bytes FF FF FF FF give 4294967295 rather
        // than -1.
        return readInt() & 0xffffffffL;
    }

    public long readUnsignedIntLE() throws IOException {
        return readIntLE() & 0xffffffffL;
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public float readFloatLE() throws IOException {
        return Float.intBitsToFloat(readIntLE());
    }

    public double readDouble() throws IOException {
        // The low int is masked so its sign bit does not fill the upper half of the long.
        return Double.longBitsToDouble(((long) readInt() << 32) | (readInt() & 0xffffffffL));
    }

    public double readDoubleLE() throws IOException {
        return Double.longBitsToDouble((readIntLE() & 0xffffffffL) | ((long) readIntLE() << 32));
    }
}
