/*
 * Holds one decoded TIFF field and reads its values back by TIFF type code. The typed getters cast
 * the array directly, while getLongValue and getDoubleValue choose the cast from the type and
 * widen the element.
 */
package com.melvatro.cache.img;

import java.io.Serializable;

/**
 * One field of a TIFF image file directory. The value array holds the field's type: byte[] for
 * BYTE, SBYTE and UNDEFINED, String[] for ASCII, char[] for SHORT, long[] for LONG, long[][2] for
 * RATIONAL, short[] for SSHORT, int[] for SLONG, int[][2] for SRATIONAL, float[] and double[].
 */
public class IfdEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int tag;
    private final int type;
    private final Object value;

    public IfdEntry(int tag, int type, int count, Object value) {
        this.tag = tag;
        this.type = type;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public int getType() {
        return type;
    }

    /**
     * These casts do not check the type, so asking for the wrong array throws ClassCastException.
     */
    public byte[] getByteValues() {
        return (byte[]) value;
    }

    public char[] getCharValues() {
        return (char[]) value;
    }

    public long[] getLongValues() {
        return (long[]) value;
    }

    /**
     * The integer value at index; BYTE and UNDEFINED are unsigned, SBYTE, SSHORT and SLONG signed.
     */
    public long getLongValue(int index) {
        // The type codes are TIFF's. BYTE (1) and UNDEFINED (7) are masked, so byte 0xFF gives
        // 255, while SBYTE (6) gives -1. SHORT (3) sits in a char[] because char is an unsigned
        // 16-bit type.
        switch (type) {
            case 1:
            case 7:
                return ((byte[]) value)[index] & 0xff;
            case 6:
                return ((byte[]) value)[index];
            case 3:
                return ((char[]) value)[index];
            case 4:
                return ((long[]) value)[index];
            case 8:
                return ((short[]) value)[index];
            case 9:
                return ((int[]) value)[index];
            default:
                // ASCII, the rationals and the floating-point types land here.
                throw new ClassCastException("TIFF field type " + type + " is not integral");
        }
    }

    /**
     * The value at index as a double; a rational is divided out.
     */
    public double getDoubleValue(int index) {
        // RATIONAL 72/1 gives 72.0. The division is done in double, so a zero denominator gives
        // infinity or NaN instead of an exception.
        switch (type) {
            case 5: {
                long[] r = ((long[][]) value)[index];
                return (double) r[0] / r[1];
            }
            case 10: {
                int[] r = ((int[][]) value)[index];
                return (double) r[0] / r[1];
            }
            case 11:
                return ((float[]) value)[index];
            case 12:
                return ((double[]) value)[index];
            default:
                // Integer types come back widened, and any other type throws from getLongValue.
                return getLongValue(index);
        }
    }

    public float getFloatValue(int index) {
        return (float) getDoubleValue(index);
    }
}
