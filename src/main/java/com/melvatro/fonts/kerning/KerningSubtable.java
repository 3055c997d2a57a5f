/*
 * Reads one subtable of a TrueType kern table and answers kerning lookups for glyph pairs.
 * readSubtable dispatches on the table version. For version 0, readHeader splits the coverage word
 * into the horizontal, minimum and cross-stream flags and the format number, and format 0 data is
 * loaded into an inner Format0Table, which keeps the pairs and serves getKerning and getPairMap.
 * isApplicableFor uses the flags to decide whether the lookups apply at all. readSubtable must run
 * before any lookup, since kerningTable is only assigned there.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.util.ByteArrayReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class KerningSubtable {

	protected final KerningTable table;

	/**
	 * Coverage bits sit in the low byte of the subtable header and the format number in the high
	 * byte, taken out with FORMAT_MASK and FORMAT_SHIFT; coverage 0x0001 therefore means
	 * horizontal, format 0.
	 */
	protected static final int HORIZONTAL_FLAG = 0x0001;
	protected static final int MINIMUM_FLAG = 0x0002;
	protected static final int CROSS_STREAM_FLAG = 0x0004;

	protected static final int FORMAT_MASK = 0xFF00;
	protected static final int FORMAT_0 = 0;
	protected static final int FORMAT_1 = 1;
	protected static final int FORMAT_2 = 2;
	protected static final int FORMAT_SHIFT = 8;

	protected boolean horizontal;

	protected boolean minimum;
	protected boolean crossStream;

	public FormatTable kerningTable;
	protected PairCache pairTable;
	protected ArrayList<Integer> pairIndex;

	KerningSubtable(KerningTable kerningTable) {
		this.table = kerningTable;
	}

	public int getFormat(){
		 return FORMAT_0;
		}

	/**
	 * Version 0 reads a header and its data; version 1 is rejected by readFormat1 and any other
	 * version by an IllegalStateException, so every unsupported version ends in an exception.
	 */
	public void readSubtable(TrueTypeFont f, ByteArrayReader in, int version) throws IOException {
		
		if (version == 0) {
			readHeader(in);
		} else if (version == 1) {
			readFormat1(in);
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Determines whether this sub-table could be applicable to horizontal
	 * rendering.
	 * 
	 */
	public boolean isApplicable() {
		return  isApplicableFor(false);
	}

	/**
	 * True only for horizontal, non-minimum subtables whose cross-stream flag matches the
	 * requested kind; coverage 0x0005, for example, is applicable only when crossStream is true.
	 */
	public boolean isApplicableFor(boolean crossStream) {
		if (!horizontal) {
			return false;
		}
		if (minimum) {
			return false;
		}
		if (crossStream) {
			return this.crossStream;
		} else {
			return !this.crossStream;
		}
	}

	public HashMap<Long,Integer> getPairMap() {
		return kerningTable.getPairMap();
	}
	/**
	 * Gets the kerning for the given glyph pair from the format data read
	 * for this sub-table.
	 * 
	 */
	public int getKerning(int glyphA, int glyphB) {
		return kerningTable.getKerning(glyphA, glyphB);
	}

	private void readHeader(ByteArrayReader in) throws IOException {
		int version = in.readUShort();
		if (version != 0) {
			throw new UnsupportedOperationException("Unsupported kerning sub-table version: " + version);
		}
		int length = in.readUShort();
		// The version, length and coverage fields alone take six bytes, so any smaller length is
		// rejected.
		if (length < 6) {
			throw new IOException("Kerning sub-table too short, got " + length + " bytes, expect 6 or more.");
		}
		int coverage = in.readUShort();
		// hasFlag masks and then shifts by the bit position, so each test is non-zero exactly when
		// that coverage bit is set.
		if (hasFlag(coverage, HORIZONTAL_FLAG, 0)) {
			horizontal = true;
		}
		if (hasFlag(coverage, MINIMUM_FLAG, 1)) {
			minimum = true;
		}
		if (hasFlag(coverage, CROSS_STREAM_FLAG, 2)) {
			crossStream = true;
		}

		int format = extractBits(coverage, FORMAT_MASK, FORMAT_SHIFT);
		if (format == FORMAT_0) {
			readFormat0(in);
		} else if (format == FORMAT_2) {
			readFormat2(in);
		}
	}

	private void readFormat0(ByteArrayReader in) throws IOException {
		kerningTable = new Format0Table();
		kerningTable.readData(in);
	}

	private void readFormat2(ByteArrayReader in) throws IOException {
		throw new UnsupportedOperationException("Kerning table version 0 format 2 not supported.");
	}

	public int adjust(ByteArrayReader in, int glyphA, int glyphB, boolean twolevel) throws IOException {
		return 0;
	}

	private void readFormat1(ByteArrayReader in) throws IOException {
		throw new UnsupportedOperationException("Kerning table version 1 formats not supported.");
	}

	private boolean hasFlag(int value, int test, int bit) {
		return (extractBits(value, test, bit) != 0);
	}

	private int extractBits(int value, int mask, int bit) {
		int num = value & mask;
		return num >> bit;
	}

	private class Format0Table extends FormatTable {
		// pairs are searched in two parts split at this index
		private int searchRangePairs;
		private int[][] pairs;

		private Format0Table() {
			super();
		}

		@Override
		public void readData(ByteArrayReader in) throws IOException {
			int pairCount = in.readUShort();
			if (pairCount < 0) {
				throw new IOException("Invalid kerning pair count: " + pairCount);
			}
			// The stored search range counts bytes; dividing by the six-byte pair size turns it
			// into a pair count, clamped to pairCount, so 48 gives 8 pairs.
			searchRangePairs = Math.max(0, Math.min(in.readUShort() / 6, pairCount));
			// The entry selector and range shift of the format 0 header are read only to move past
			// them.
			in.readUShort();
			in.readUShort();
			// Each row holds the left glyph, the right glyph and the signed adjustment, in file
			// order.
			pairs = new int[pairCount][3];
			for (int i = 0; i < pairCount; i++) {
				int left = in.readUShort();
				int right = in.readUShort();
				short value = in.readShort();
				pairs[i][0] = left;
				pairs[i][1] = right;
				pairs[i][2] = value;
			}
		}

		@Override
		public int getKerning(int glyphA, int glyphB) {
			// The third key element is ignored by compare, which orders by the two glyph ids only.
			int[] key = {glyphA, glyphB, 0};
			// The two ranges are binary searched separately, which relies on the pairs within each
			// range being sorted by compare; a miss in both returns 0.
			int index = Arrays.binarySearch(pairs, 0, searchRangePairs, key, this);
			if (index >= 0) {
				return pairs[index][2];
			}
			int restIndex = Arrays.binarySearch(pairs, searchRangePairs, pairs.length, key, this);
			if (restIndex >= 0) {
				return pairs[restIndex][2];
			}
			return 0;
		}

		@Override
		public HashMap<Long, Integer> getPairMap() {
			HashMap<Long, Integer> map = new HashMap<>();
			if (pairs == null) {
				return map;
			}
			for (int i = 0; i < pairs.length; i++) {
				// The key packs the left glyph above the right one, so left 3 and right 7 give (3
				// << 16) | 7 = 196615; when a pair appears twice, the value read last wins.
				map.put(new Long(~0L & ((long) pairs[i][0] << 16 | pairs[i][1])), new Integer(pairs[i][2]));
			}
			return map;
		}
	}

	public abstract class FormatTable implements Comparator<int[]> {
		FormatTable() {}

		public abstract void readData(ByteArrayReader in) throws IOException;

		public abstract int getKerning(int glyphA, int glyphB);

		public void setKerning(int glyphA, int glyphB, int value) {}

		public abstract HashMap<Long, Integer> getPairMap();

		/**
		 * Orders pairs by first glyph, then by second glyph.
		 */
		@Override
		public int compare(int[] a, int[] b) {
			assert a != null;
			assert a.length >= 2;
			assert b != null;
			assert b.length >= 2;
			int firstA = a[0];
			int firstB = b[0];
			if (firstA < firstB) {
				return -1;
			}
			if (firstA > firstB) {
				return 1;
			}
			int secondA = a[1];
			int secondB = b[1];
			if (secondA < secondB) {
				return -1;
			}
			if (secondA > secondB) {
				return 1;
			}
			return 0;
		}
	}

	/** pair cache filled while a GPOS subtable is read */
	public abstract class PairCache extends FormatTable {
		public abstract void setFlag(int first, int second, int value);
	}

	public class KerningPair {
		int left;
		int right;
		int value;

		public KerningPair(int left, int right, int value) {
			this.left = left;
			this.right = right;
			this.value = value;
		}

		@Override
		public String toString() {
			return left + "-" + right + " c:" + value;
		}
	}
}
