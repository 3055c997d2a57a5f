/*
 * Parses a GPOS pair-adjustment subtable that uses glyph classes. readSubtable reads only the
 * header, the coverage and both class definitions, and remembers where the class value matrix
 * starts. The matrix is walked later in adjust, when LazyPairCache misses a pair. That walk either
 * stops at the requested pair, or, in fill mode, writes every non-zero expanded pair into the
 * cache. The reader passed to readSubtable is kept by the cache and reused by adjust, which seeks
 * back to subtableStart.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.util.ByteArrayReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/** GPOS pair adjustment subtable, format 2 (glyph classes) */
public class ClassKerningSubtable extends PairListSubtable {

	/**
	 * Reader position just past class2Count, which is 16 bytes after the format field. This is
	 * where the class1 records begin.
	 */
	private int subtableStart;
	/**
	 * Set when a fill-mode scan starts. After that, every non-zero pair is already cached, so a
	 * cache miss means no kerning.
	 */
	private boolean fullScanDone;
	/**
	 * Each range is a KerningPair of first glyph, last glyph and class value. In the matching
	 * maps, only the keys are used: the first glyph of each range.
	 */
	private ArrayList<KerningSubtable.KerningPair> rightRanges;
	private HashMap<Integer, Integer> rightClasses;
	private ArrayList<KerningSubtable.KerningPair> leftRanges;
	private HashMap<Integer, Integer> leftClasses;

	ClassKerningSubtable(KerningTable ktable) {
		super(ktable);
	}

	/** @return subtable format */
	@Override
	public int getFormat(){ return 2;}

	/** reads coverage and class definitions; pair values are read lazily in adjust() */
	@Override
	public void readSubtable(TrueTypeFont f, ByteArrayReader r, int type) throws IOException {

		horizontal = true;
		kerningTable = pairTable = new LazyPairCache(this, r);
		// The caller has already consumed the format field, hence minus 2. All offsets are
		// relative to this position.
		final int readOffset = r.getPosition() - 2;	// subtable start, before the format field
		final int offsetToCoverage = r.readUShort();
		final int valueFormat1 = r.readUShort();
		final int valueFormat2 = r.readUShort();
		final int offsetToDataClass1 = r.readUShort();
		final int offsetToDataClass2 = r.readUShort();
		final int class1Count = r.readUShort();
		final int class2Count = r.readUShort();

		subtableStart = r.getPosition();

		// Class tables are read only when the first value record carries an x advance (bit 4) and
		// the second record is empty. Otherwise leftRanges stays null and adjust always returns 0.
		if((class2Count > 0)
			&& (class1Count > 0)
			&& (valueFormat2 == 0)
			&& (valueFormat1 > 0)
			&& ((valueFormat1 & 4) > 0)	// x advance adjustment
		)
		{
			r.seek(readOffset + offsetToCoverage);
			coverage = readCoverage(r);
			final int coverSize = (coverage == null) ? 0 : coverage.size();

			r.seek(readOffset + offsetToDataClass1);
			leftRanges = new ArrayList();
			leftClasses = readClassRanges(r, leftRanges);
			r.seek(readOffset + offsetToDataClass2);
			rightRanges = new ArrayList();
			rightClasses = readClassRanges(r, rightRanges);

			// remove leftClasses not included in coverage
			final int glyphCount = table.glyphCount;
			int i = 0;
			// Drops left range starts that are not in coverage, using a linear search per glyph,
			// which costs about glyphCount × coverSize steps.
			for(int idx = 0; idx < glyphCount; idx++){
				if(leftClasses.get(idx) != null){
					for(i = 0; i < coverSize; i++)
						if(coverage.get(i) == idx)
							break;
					if(i == coverSize)
						leftClasses.remove(idx);
				}
			}
		}
	}

	@Override
	public int adjust(ByteArrayReader r, int char1, int char2, boolean fillMissing) throws IOException {
		if(fullScanDone)
			return 0;

		if(fillMissing)
			fullScanDone = true;

		// readSubtable rejected this subtable, so nothing can be found.
		if(leftRanges == null){
			coverage = null;
			return 0;
		}

		final int nlc = leftRanges.size();
		final int nrc = rightRanges.size();
		final int nc = table.glyphCount;

		// Steps back 12 bytes from subtableStart to the valueFormat1 field (offset 4 from the
		// format field), then rereads the header up to the class counts.
		r.seek(subtableStart - 12);
		final int valueFormat1 = r.readUShort();
		r.readUShort();	// valueFormat2
		r.readUShort();	// classDef1 offset
		r.readUShort();	// classDef2 offset
		// tableRows is class1Count and maxValidRight is class2Count.
		final int tableRows = r.readUShort();	// left
		final int maxValidRight = r.readUShort();
		// Walks the records in file order. Each record is a signed x advance, followed by one more
		// ushort when valueFormat1 has bit 0x40.
		for(int l = 0; l < tableRows; l++){
			for(int z = 0; z < maxValidRight; z++){
				short kval = r.readShort();
				if((valueFormat1 & 0x40) > 0)
					r.readUShort();
				if(kval == 0)	// no adjustment for this class pair
					continue;
				// For a left class l and a right class z, every glyph in every matching range pair
				// gets kval. For example, ranges 10-12 (class 1) and 40-41 (class 2) with kval -30
				// give six pairs. Records where both l and z are 0 match no branch and are
				// skipped.
				if((l != 0) && (z != 0)){
					for(int idx = 0; idx < nlc; idx++)
						if(l == leftRanges.get(idx).value)
							for(int zdx = 0; zdx < nrc; zdx++)
								if(z == rightRanges.get(zdx).value)
									for(int ldx = leftRanges.get(idx).left; ldx <= leftRanges.get(idx).right; ldx++)
										for(int rdx = rightRanges.get(zdx).left; rdx <= rightRanges.get(zdx).right; rdx++){
											if(fillMissing)
												pairTable.setFlag(ldx, rdx, kval);
											else if((ldx == char1) && (rdx == char2)){
												pairTable.setFlag(ldx, rdx, kval);
												return kval;
											}
										}
				}else if((l == 0) && (z != 0)){
					// Left class 0 pairs every glyph that is a surviving left range start with
					// each glyph of the right ranges of class z.
					for(int cdx = 0; cdx < nc; cdx++){
						if(leftClasses.get(cdx) != null){
							for(int zdx = 0; zdx < nrc; zdx++)
								if(z == rightRanges.get(zdx).value)
									for(int rdx = rightRanges.get(zdx).left; rdx <= rightRanges.get(zdx).right; rdx++){
										if(fillMissing)
											pairTable.setFlag(cdx, rdx, kval);
										else if((cdx == char1) && (rdx == char2)){
											pairTable.setFlag(cdx, rdx, kval);
											return kval;
										}
									}
						}
					}
				}else if((l != 0) && (z == 0)){
					// Right class 0 pairs each glyph of the left ranges of class l with every
					// glyph that is a right range start.
					for(int cdx = 0; cdx < nc; cdx++){
						if(rightClasses.get(cdx) != null){
							for(int idx = 0; idx < nlc; idx++)
								if(l == leftRanges.get(idx).value)
									for(int ldx = leftRanges.get(idx).left; ldx <= leftRanges.get(idx).right; ldx++){
										if(fillMissing)
											pairTable.setFlag(ldx, cdx, kval);
										else if((ldx == char1) && (cdx == char2)){
											pairTable.setFlag(ldx, cdx, kval);
											return kval;
										}
									}
						}
					}
				}
			}
		}

		// Caches a 0 so the same pair is not scanned again. In fill mode char1 and char2 are 0, so
		// this records pair (0,0) as 0.
		pairTable.setFlag(char1, char2, 0);
		return 0;
	}

	/** reads a class definition table (format 2 only) into ranges, returns the first glyphs of the ranges */
	private HashMap<Integer, Integer> readClassRanges(ByteArrayReader r, ArrayList<KerningPair> result) throws IOException {
		final HashMap<Integer, Integer> firstGlyphs = new HashMap<Integer, Integer>();
		final int format = r.readShort();	// class definition format
		if(format != 2){
			return firstGlyphs;
		}
		final int numPairs = r.readShort();
		for(int idx = 0; idx < numPairs; idx++){
			KerningPair pair = new KerningPair(r.readUShort(), r.readUShort(), r.readShort());
			result.add(pair);
			// The value 1 is only a marker; lookups test whether the key is present.
			firstGlyphs.put(pair.left, 1);
		}
		return firstGlyphs;
	}

}
