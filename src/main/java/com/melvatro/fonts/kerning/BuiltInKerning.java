/*
 * Maps a font family and variant number to one of eight kerning tables that are read from class
 * resources, and answers glyph-pair kerning queries against them. The public kerning method asks
 * tableFor for the shared static KerningResource and then delegates the lookup to it. Each
 * resource builds its resource path from its own nested class name, and it parses the file on the
 * first query that finds its table still null. After loading, every query scans the same published
 * table.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.cache.ClassResourceProvider;
import com.melvatro.fonts.FontCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

/** Built-in kerning tables for the sans and serif font families, loaded from class resources. */
public class BuiltInKerning {

		/**
		 * These are shared statics, so every BuiltInKerning instance uses the same eight resources
		 * and the tables they have loaded.
		 */
		static KerningResource serifFallback = new _g();
		static KerningResource serifTwo = new _b();
		static KerningResource serifOne = new _f();
		static KerningResource serifThree = new _i();

		static KerningResource sansFallback = new _j();
		static KerningResource sansTwo = new _e();
		static KerningResource sansOne = new _c();
		static KerningResource sansThree = new _d();

		// the simple class name selects the resource file, so these names must match the bundled resources

		/** serif, variant 2 */
		public static class _b extends KerningResource {}

		/** serif, variant 3 */
		public static class _i extends KerningResource {}

		/** serif, variant 1 */
		public static class _f extends KerningResource {}

		/** serif, any other variant */
		public static class _g extends KerningResource {}

		/** sans, variant 2 */
		public static class _e extends KerningResource {}

		/** sans, variant 3 */
		public static class _d extends KerningResource {}

		/** sans, variant 1 */
		public static class _c extends KerningResource {}

		/** sans, any other variant */
		public static class _j extends KerningResource {}

		static public class KerningResource {
			public String resourcePath;
			/**
			 * Null until load() finishes. It is volatile so that a table published by load() under
			 * the lock can be seen by kerning() calls that do not take the lock. Rows are {glyph1,
			 * glyph2, kern}.
			 */
			public volatile int[][] kernTable;

			public KerningResource(){
				String nm = getClass().getName();
				// For _b the class name ends in "$_b", so the path ends in "_b.txt". Renaming a
				// subclass changes which file is read.
				resourcePath = "java:com/melvatro/fonts/kerning/" + nm.substring(nm.lastIndexOf('$') + 1) + ".txt";
			}

			/**
			 * Reads the resource twice: the first pass counts well-formed lines to size the array,
			 * and the second pass parses them. On IOException the stack trace is printed and
			 * kernTable is left unchanged.
			 */
			public synchronized void load() {
				try{
					// resource is a `;` delimited list of `glyph1;glyph2;kernFor12`
					InputStream i = ClassResourceProvider.getStream(resourcePath, BuiltInKerning.class);
					InputStreamReader isr = new InputStreamReader(i);
					BufferedReader br = new BufferedReader(isr);
					int count = 0;
					String s = null;
					while ((s = br.readLine()) != null) {
						int ix = s.indexOf(';');
						int lx = s.lastIndexOf(';');
						// A line counts only when its first semicolon is past position 0 and is
						// not its last one. For example "65;86;-40" counts and "65;86" does not.
						// ix > 0 already implies lx > 0.
						if (ix > 0)
							if (lx > 0)
								if (ix != lx)
									count++;
					}
					br.close();

					int[][] table = new int[count][];
					i = ClassResourceProvider.getStream(resourcePath, BuiltInKerning.class);
					isr = new InputStreamReader(i);
					br = new BufferedReader(isr);
					count = 0;
					s = null;
					while ((s = br.readLine()) != null) {
						int ix = s.indexOf(';');
						int lx = s.lastIndexOf(';');
						if (ix > 0)
							if (lx > 0)
								if (ix != lx)
									try{
										// A line with a non-numeric field is dropped by the catch
										// below, so count can end smaller than table.length.
										int one = Integer.parseInt(s.substring(0, ix).trim());
										int two = Integer.parseInt(s.substring(ix+1, lx).trim());
										int kns = Integer.parseInt(s.substring(lx+1).trim());
										table[count++] = new int[]{one, two, kns};
									}catch(java.lang.NumberFormatException e){}
					}
					br.close();
					// Trims the unused tail slots so that no null rows reach the sort or the
					// lookup loop.
					if (count < table.length)
						table = Arrays.copyOf(table, count);

					// Arrays.sort on objects is stable. If the same pair appears twice, the row
					// from earlier in the file stays first and wins the linear lookup.
					Arrays.sort(table, new Comparator<int[]>() {
						@Override
						public int compare(int[] p1, int[] p2) {
							return Integer.compare(p1[0], p2[0]);
						}
					});
					kernTable = table;

				}catch(IOException e){
					e.printStackTrace(System.err);
				}
			}

			/**
			 * Linear scan that returns the first row matching both glyphs, or 0 when there is
			 * none.
			 */
			public int kerning(int glyph1, int glyph2) {

				if(kernTable == null)
					load();

				for(int[] line : kernTable)
					if((line[0] == glyph1) && (line[1] == glyph2))
						return line[2];

				return 0;
			}
		}

		public static void main(String[] args){
			BuiltInKerning kb = new BuiltInKerning();
			System.out.println(kb.kerning(FontCache.FontFamily.SANS, 1, 65, 268));
		}

	/**
	 * Yields 0 when the family has no table.
	 */
	public int kerning(FontCache.FontFamily family, int variant, int glyph1, int glyph2) {
		KerningResource b = tableFor(family, variant);
		if(b == null)
			return 0;
		else
			return b.kerning(glyph1, glyph2);
	}

	/**
	 * Variants 1 to 3 select dedicated tables, and any other int selects the family's fallback.
	 * Families other than SANS and SERIF return null.
	 */
	static public KerningResource tableFor(FontCache.FontFamily family, int variant) {
		KerningResource b = null;
		if(family == FontCache.FontFamily.SANS){
			switch(variant){
				case 1:
					b = sansOne;
					break;
				case 2:
					b = sansTwo;
					break;
				case 3:
					b = sansThree;
					break;
				default:
					b = sansFallback;
					break;
			}
		}else if(family == FontCache.FontFamily.SERIF){
			switch(variant){
				case 1:
					b = serifOne;
					break;
				case 2:
					b = serifTwo;
					break;
				case 3:
					b = serifThree;
					break;
				default:
					b = serifFallback;
					break;
			}
		}
		return b;
	}

}
