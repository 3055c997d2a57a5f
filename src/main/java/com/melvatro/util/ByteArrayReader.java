/*
 * A big-endian cursor whose reads throw EOFException past the end. matchesAt and readLeShortAt
 * instead look at an absolute position without moving the cursor.
 */
package com.melvatro.util;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads big-endian font table fields (and a few little-endian image header fields) from a byte
 * array.
 */
public class ByteArrayReader {

    private final byte[] data;
    private int pos;

    public ByteArrayReader(byte[] data) {
        this.data = data;
    }

    public int getPosition() {
        return pos;
    }

    public void seek(int position) {
        // No bounds check here; a position past the end shows up as EOFException on the next read.
        pos = position;
    }

    public int readUnsignedByte() throws IOException {
        if (pos >= data.length) {
            throw new EOFException("read past end at " + pos);
        }
        return data[pos++] & 0xff;
    }

    /** uint16 */
    public int readUShort() throws IOException {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    /** int16 */
    public short readShort() throws IOException {
        return (short) readUShort();
    }

    /** uint32 */
    public long readUInt32() throws IOException {
        // Built in a long so the top bit stays unsigned: FF FF FF FF gives 4294967295.
        return ((long) readUShort() << 16) | readUShort();
    }

    /** Reads n bytes as an ASCII tag, e.g. "kern". */
    public String readTag(int n) throws IOException {
        char[] c = new char[n];
        for (int i = 0; i < n; i++) {
            // Each byte becomes the char of the same value, 0..255.
            c[i] = (char) readUnsignedByte();
        }
        return new String(c);
    }

    /** @return true if len bytes at position equal pattern[off..off+len) */
    public boolean matchesAt(int position, byte[] pattern, int off, int len) {
        // An out-of-range window answers false rather than throwing; keeping off and len within
        // pattern is up to the caller.
        if (position < 0 || position + len > data.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (data[position + i] != pattern[off + i]) {
                return false;
            }
        }
        return true;
    }

    /** Reads an unsigned little-endian 16 bit value at position, not moving the read position. */
    public int readLeShortAt(int position) throws IOException {
        if (position < 0 || position + 2 > data.length) {
            throw new EOFException("read past end at " + position);
        }
        // Low byte first: bytes 34 12 give 0x1234, which is 4660.
        return (data[position] & 0xff) | ((data[position + 1] & 0xff) << 8);
    }
}
