/*
 * Handles GPOS pair-adjustment subtables that list pairs per first glyph, and supplies the
 * coverage reader and the lazy pair cache that the class-based subtable reuses. readSubtable reads
 * every pair set up front into LazyPairCache, so adjust has nothing left to find and returns 0.
 * LazyPairCache keys a pair as first << 16 | second, answers from its map, and sends misses to
 * owner.adjust using the reader kept at construction.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.util.ByteArrayReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class PairListSubtable extends KerningSubtable {

	protected ArrayList<Integer> coverage;

	PairListSubtable(KerningTable ktable) {
		super(ktable);
	}

	/** @return subtable format */
	@Override
	public int getFormat(){ return 1;}

	/** GPOS pair adjustment subtable, format 1 (pair sets) */
	@Override
	public void readSubtable(TrueTypeFont f, ByteArrayReader r, int type) throws IOException {

		horizontal = true;
		kerningTable = pairTable = new LazyPairCache(this, r);
		final int readOffset = r.getPosition() - 2;	// subtable start, before the format field
		final int offsetToCoverage = r.readUShort();
		final int valueFormat1 = r.readUShort();
		final int valueFormat2 = r.readUShort();
		final int n = r.readUShort();

		// Only layouts with an empty second value record, and a first record of x advance alone
		// (4) or x advance plus device offset (0x44), are read. Any other layout leaves the cache
		// empty.
		if((n > 0) && (valueFormat2 == 0))	{
			if((valueFormat1 == 4)	// x advance only
				|| (valueFormat1 == 0x44))	// x advance followed by a device table offset
			{
				ArrayList<Integer> pairSets = new ArrayList<Integer>();
				for(int i = 0; i < n; i++)
					pairSets.add(r.readUShort());

				// read coverage
				r.seek(readOffset + offsetToCoverage);
				this.coverage = readCoverage(r);

				if((this.coverage != null) && (this.coverage.size() > 0)){
					// Pair set i belongs to coverage glyph i. Taking the minimum keeps a count
					// mismatch from indexing past either list.
					final int sets = Math.min(n, this.coverage.size());
					for(int i = 0; i < sets; i++){
						r.seek(readOffset + pairSets.get(i));
						final int pairsInSet = r.readUShort();
						for(int j = 0; j < pairsInSet; j++){
							final int gid = r.readUShort();
							final short kadjust = r.readShort();
							if(valueFormat1 == 0x44)
								r.readUShort();
							// Zero adjustments are not stored. A later lookup of such a pair
							// misses the cache and gets 0 from adjust.
							if(kadjust != 0)
								pairTable.setFlag(this.coverage.get(i), gid, kadjust);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null for a zero count or an unknown format. Format 1 is a glyph list. Format 2
	 * ranges are expanded glyph by glyph, so range 10-12 adds 10, 11 and 12.
	 */
	protected ArrayList<Integer> readCoverage(ByteArrayReader r) throws IOException {
		ArrayList<Integer> coverage = null;
		final int format = r.readUShort();
		final int count = r.readUShort();
		if(count > 0)
			switch(format){
				case 1:
					coverage = new ArrayList(count);
					for(int i = 0; i < count; i++)
						coverage.add(r.readUShort());
					break;

				case 2:
					coverage = new ArrayList(count);
					for(int i = 0; i < count; i++) {
						final int gid1 = r.readUShort();
						final int gid2 = r.readUShort();
						r.readUShort();	// startCoverageIndex
						// coverage indices are 16-bit, so a coverage table holds at most 0x10000 glyphs
						for(int gid = gid1; (gid <= gid2) && (coverage.size() <= 0xFFFF); gid++)
							coverage.add(gid);
					}
					break;
			}

		return coverage;
	}

	/** @return kerning value or 0 if no values */
	@Override
	public int adjust(ByteArrayReader r, int char1, int char2, boolean fillMissing) throws IOException {
		// Format 1 pairs were all cached at read time, so a miss has no value.
		return 0;
	}

	/** caches kerning pairs, looking up unknown pairs in the owner subtable */
	protected class LazyPairCache extends KerningSubtable.PairCache implements Comparator<int[]> {
		KerningSubtable owner;
		ByteArrayReader r;
		HashMap<Long,Integer> cache;

		public LazyPairCache(KerningSubtable _owner, ByteArrayReader _r){
			super();
			cache = new HashMap();
			owner = _owner;
			r = _r;
		}

		@Override
		public void readData(ByteArrayReader _r) throws IOException {}	// pairs are filled in while parsing

		/* key is first << 16 | second */
		@Override
		public void setFlag(int ruleSet, int ruleGid, int adjuster) {
			// For example, (5, 7) gives key (5 << 16) | 7 = 327687.
			final Long pairKey = new Long(((long)ruleSet << 16) | ruleGid);
			cache.put(pairKey, new Integer(adjuster));
		}

		@Override
		public int getKerning(int char1, int char2) {
			final Long pairKey = new Long(((long)char1 << 16) | char2);
			Integer ret = cache.get(pairKey);
			// A cached 0, such as the miss marker stored by the class subtable, also returns here
			// without a rescan.
			if(ret != null)	// we have asked before thus we know if something exists for this pair.
				return ret.intValue();
			else	// look(up) for unasked pair
				try{
					// An IOException during the lookup yields 0 from the return below.
					return owner.adjust(r, char1, char2, false);
				}catch(IOException e){}
			return 0;
		}

		@Override
		public HashMap<Long,Integer> getPairMap(){
			try{
				// Fill mode makes a class subtable expand its whole matrix into the cache before
				// the map is returned. The returned map is the live cache itself.
				owner.adjust(r, 0, 0, true);
			}catch(IOException e){}
			return cache;
		}

	}
}
