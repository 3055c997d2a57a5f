/*
 * Wraps a byte array as a bounded cursor for the lexer. read and peek return unsigned values
 * 0..255, or -1 past end. skip and skipWhitespace move the position but never beyond end, and
 * reset returns to start. Positions, start and end are absolute indexes into the shared array.
 * Slices therefore share bytes with their parent and differ only in bounds, dictionary and
 * position.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.obj.PdfDictionary;

/**
 * Bytes read by the lexer: the range start..end of a backing array, with a read position that is an
 * index into that array. The data of a parsed stream knows its dictionary and whether its filters
 * were applied.
 */
public class PdfByteStream {
    private final byte[] bytes;
    public int start;
    public int end;
    public int length;
    public int position;
    public PdfDictionary dictionary;
    public boolean decoded;

    public PdfByteStream(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    private PdfByteStream(byte[] bytes, int start, int end) {
        this.bytes = bytes;
        this.start = start;
        this.end = end;
        // length is computed once here; changing start or end later does not update it.
        this.length = end - start;
        this.position = start;
    }

    /** The next byte, or -1 at the end. */
    public int read() {
        return position < end ? bytes[position++] & 0xff : -1;
    }

    /** The byte at the position, not consumed, or -1 at the end. */
    public int peek() {
        return position < end ? bytes[position] & 0xff : -1;
    }

    public void skip(int count) {
        position = Math.min(end, position + count);
    }

    public void reset() {
        position = start;
    }

    public void skipWhitespace() {
        while (position < end && com.melvatro.pdf.parser.PdfChars.isWhitespace(bytes[position] & 0xff)) {
            position++;
        }
    }

    /** The backing array; positions index into it. */
    public byte[] getBytes() {
        return bytes;
    }

    /** A copy of the bytes from start to end. */
    public byte[] toByteArray() {
        byte[] copy = new byte[end - start];
        System.arraycopy(bytes, start, copy, 0, copy.length);
        return copy;
    }

    /** A view of count bytes from offset (to the end for a negative count) over the same array. */
    public PdfByteStream slice(int offset, int count, PdfDictionary dictionary) {
        // Example: with end 100, slice(40, 20) covers 40..60 and slice(40, -1) covers 40..100.
        // slice(120, 5) clamps both bounds to 100 and so is empty.
        int sliceEnd = count < 0 ? end : Math.min(end, offset + count);
        PdfByteStream slice = new PdfByteStream(bytes, Math.min(offset, sliceEnd), sliceEnd);
        slice.dictionary = dictionary;
        return slice;
    }

    /**
     * The length of the PDF data from its "%PDF-" header to the end (what a linearization
     * dictionary declares as /L), or -1 without a header in the first 1024 bytes.
     */
    public int findStartOffset() {
        for (int i = start; i < Math.min(end - 5, start + 1024); i++) {
            if (bytes[i] == '%' && bytes[i + 1] == 'P' && bytes[i + 2] == 'D' && bytes[i + 3] == 'F' && bytes[i + 4] == '-') {
                // Example: a header at index 10 of a range ending at 1000 gives 990, ignoring the
                // bytes before the header.
                return end - i;
            }
        }
        return -1;
    }
}
