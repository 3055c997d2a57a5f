/*
 * A cursor over a caller's byte array that reads big-endian values and Latin-1 and UTF-16BE
 * strings, and can overwrite 32-bit words in place. Every read or write checks bounds and throws
 * IOException instead of running off the array. Writes change the same array that getData returns.
 */
package com.melvatro.util;

import java.io.IOException;

/** Big-endian reader over a font file held in memory; readInt reads 32 bits. */
public class BinaryReader {

    private byte[] data;
    private int pos;

    public BinaryReader(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getPosition() {
        return pos;
    }

    public void seek(int position) throws IOException {
        // position may equal data.length, the end, where the next read fails.
        if (position < 0 || position > data.length)
            throw new IOException("seek out of font data: " + position);
        pos = position;
    }

    public void skip(int n) throws IOException {
        seek(pos + n);
    }

    public int readUnsignedByte() throws IOException {
        if (pos >= data.length)
            throw new IOException("unexpected end of font data");
        return data[pos++] & 0xFF;
    }

    public int readUnsignedShort() throws IOException {
        // Java evaluates the left operand first, so the high byte is the earlier one.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public short readShort() throws IOException {
        // Sign extends: bytes FF FE give -2.
        return (short) readUnsignedShort();
    }

    public int readInt() throws IOException {
        // The result is signed: bytes 80 00 00 01 give -2147483647, not 2147483649.
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    /** writes a 32-bit value at the current position */
    public void putInt(int v) throws IOException {
        if (pos + 4 > data.length)
            throw new IOException("unexpected end of font data");
        for (int shift = 24; shift >= 0; shift -= 8)
            data[pos++] = (byte) (v >> shift);
    }

    /** reads n bytes as Latin-1 characters */
    public String readString(int n) throws IOException {
        if (pos + n > data.length)
            throw new IOException("unexpected end of font data");
        String s = new String(data, pos, n, java.nio.charset.StandardCharsets.ISO_8859_1);
        pos += n;
        return s;
    }

    /** reads n bytes as UTF-16BE */
    public String readUnicodeString(int n) throws IOException {
        if (pos + n > data.length)
            throw new IOException("unexpected end of font data");
        // An odd n decodes only n-1 bytes, yet the position still moves by n.
        String s = new String(data, pos, n & ~1, java.nio.charset.StandardCharsets.UTF_16BE);
        pos += n;
        return s;
    }

    /** drops the data; the reader is not used afterwards */
    public void close() {
        data = null;
    }
}
