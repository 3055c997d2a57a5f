/*
 * Gathers kerning subtables either from a 'kern' table (readSubtables) or from the GPOS lookups
 * referenced by 'kern' features (readFeatures). Both append to the same subtables list.
 * kerningsFor turns a string into per-character kerning values by asking the applicable subtables
 * in list order. collectPairs merges their full pair maps. glyphCount is read by the class-based
 * subtables, and missingPairs remembers character pairs that produced no kerning across calls.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.util.ByteArrayReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * TrueType 'kern' table root.
 * Unified with 'GPOS' table ('kern' feature with pair adjustments).
 */

public class KerningTable {
	public ArrayList<KerningSubtable> subtables;
	int glyphCount;
	/**
	 * Keys are (first char << 16) | next char code, built from characters, not glyph ids.
	 */
	HashSet<Long> missingPairs;

	public KerningTable(int _glyphCount){
		glyphCount = _glyphCount;
	}

	/** read kerning table, GPOS table won't be read there */
	public void readSubtables(TrueTypeFont f, ByteArrayReader r) throws IOException {
		// A leading zero ushort means the 16-bit header. Any other value is widened with the next
		// ushort into a 32-bit version before the count is chosen.
		int version = r.readUShort();
		if(version != 0)
			version = (version << 16) | r.readUShort();
		int n = 0;
		if(version == 0)	// MS
			n = r.readUShort();
		else if(version == 1)	// Apple
			n = (int)r.readUInt32();
		// New subtables are appended, so repeated calls accumulate.
		if(n > 0) {
			if(subtables == null)
				subtables = new ArrayList(n);
			for(int i = 0; i < n; i++){
				KerningSubtable subtable = new KerningSubtable(this);
				subtable.readSubtable(f, r, version);
				subtables.add(subtable);
			}
		}
	}

	/** read GPOS table to extract kerning */
	public void readFeatures(TrueTypeFont f, ByteArrayReader r) throws IOException {
		// Every offset in the GPOS header is relative to this position.
		final int tableStart = r.getPosition();
		r.readUShort();	// versionMajor
		r.readUShort();	// versionMinor
		r.readUShort();	// scriptListOffset
		final int featureListOffset = r.readUShort();
		final int lookupListOffset = r.readUShort();

		if(lookupListOffset == 0)
			return;

		// Lookup offsets, indexed by lookup id, as referenced from features.
		ArrayList<Integer> lookupTable = new ArrayList<Integer>();
		r.seek(tableStart + lookupListOffset);
		int n = r.readUShort();
		for(int i = 0; i < n; i++)
			lookupTable.add(r.readUShort());

		if(featureListOffset > 0) {
			HashSet<Integer> kernFeatures = new HashSet<Integer>();
			r.seek(tableStart + featureListOffset);
			n = r.readUShort();
			// Each feature record is 6 bytes. The set merges duplicate 'kern' feature offsets.
			for(int i = 0; i < n; i++) {
				// each feature record is a tag followed by an offset
				final boolean isKern = "kern".equals(r.readTag(4));
				final int featureOffset = r.readUShort();
				if(isKern)
					kernFeatures.add(featureOffset);
			}

			// parse only specific features ('kern')
			for(int feat : kernFeatures) {
				r.seek(tableStart + featureListOffset + feat);
				r.readUShort();	// featureParams
				final int lookupCount = r.readUShort();
				HashSet<Integer> lookups = new HashSet<Integer>();
				for(int i = 0; i < lookupCount; i++)
					lookups.add(r.readUShort());
				for(int lookupId : lookups) {
					// Lookup ids past the lookup list are ignored.
					if(lookupId >= lookupTable.size())
						continue;
					final int lookupPos = tableStart + lookupListOffset + lookupTable.get(lookupId);
					r.seek(lookupPos);
					final int lookupType = r.readUShort();
					r.readUShort();	// lookupFlag
					final int subTableCount = r.readUShort();
					// Type 2 is pair adjustment and type 9 is extension. An extension subtable
					// holds its format, the wrapped lookup type and a 32-bit offset from its own
					// start; only wrapped type 2 is followed.
					if((lookupType == 2) || (lookupType == 9)) {
						if(subTableCount > 0) {
							HashSet<Integer> subTablePos = new HashSet<Integer>();
							for(int i = 0; i < subTableCount; i++)
								subTablePos.add(r.readUShort());
							// Offsets come from a HashSet, so subtables are added in hash order,
							// not file order. This order decides which subtable answers first in
							// kerningsFor.
							for(Integer p : subTablePos) {
								final int subtablePos = lookupPos + p;
								r.seek(subtablePos);
								int gposType = r.readUShort();
								if(lookupType == 9) {
									gposType = r.readUShort();
									if(gposType != 2)
										continue;
									r.seek((int)(subtablePos + r.readUInt32()));	// read real subtable info
									gposType = r.readUShort();
								}
								KerningSubtable subtable = null;
								// Both subtable readers expect the reader to sit just after the
								// format field. Formats other than 1 and 2 are skipped.
								switch(gposType){
									case 1:
										subtable = new PairListSubtable(this);
										subtable.readSubtable(f, r, 1);
										if(subtables == null)
											this.subtables = new ArrayList<KerningSubtable>();
										subtables.add(subtable);
										break;

									case 2:
										subtable = new ClassKerningSubtable(this);
										subtable.readSubtable(f, r, 2);
										if(subtables == null)
											this.subtables = new ArrayList<KerningSubtable>();
										subtables.add(subtable);
										break;
								}
							}
						}
					}
				}
			}
		}
	}

	/** get first suitable subtable to use */
	public KerningSubtable firstActiveSubtable(){
		if(subtables != null)
			for(KerningSubtable table : subtables)
				if(table.isApplicableFor(false))
					return table;
		return null;
	}

	/**
	 * Returns null when there are no subtables or fewer than two characters. out[j] is the kerning
	 * between ch[j] and the following character. For "AV", j=0 looks up 'A','V' with key (65 <<
	 * 16) | 86 = 4259926. For the last character next is -1, so the OR gives key -1 whatever c is.
	 */
	public int[] kerningsFor(TrueTypeFont f, String s) {
		int[] out = null;	// kerning correction per character of s
		if((subtables != null) && (s.length() > 1)) {
			final char[] ch = s.toCharArray();
			final int n = ch.length;
			out = new int[n];
			for(int j = 0; j < n; j++){
				char c = ch[j];
				int next = -1;
				for(int k = j+1; k < n; k++){
					char l = ch[k];
					if(l < 0)
						continue;
					next = l;
					break;
				}
				final int pair0 = f.getCmapGlyph(c);
				final int pair1 = f.getCmapGlyph(next);
				Long pairKey = new Long(((long)c << 16) | next);
				// A pair already known to be missing leaves out[j] at 0.
				if(missingPairs != null)
					if(missingPairs.contains(pairKey))
						continue;
				for(KerningSubtable subtable : subtables)	// take the first non-zero value
					if(subtable.isApplicableFor(false)){	// of the applicable subtables
						out[j] = subtable.getKerning(pair0, pair1);
						if(out[j] != 0)
							break;
					}
				// Every applicable subtable gave 0, so the pair is remembered.
				if(out[j] == 0){
					// cache missing pair to avoid further searching
					if(missingPairs == null)
						missingPairs = new HashSet();
					missingPairs.add(pairKey);
				}
			}
		}
		return out;
	}

	/** @return pairs collected from all applicable subtables */
	public HashMap<Long,Integer> collectPairs(){
		// putAll runs in subtable order, so a later subtable overwrites an earlier value for the
		// same key.
		final HashMap<Long,Integer> collector = new HashMap<Long,Integer>();
		if(subtables != null)
			for(KerningSubtable table : subtables)
				if(table.isApplicableFor(false))
					collector.putAll(table.getPairMap());
		return collector;
	}

}
