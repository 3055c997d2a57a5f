/*
 * Builds a Type0 composite font for a TrueType font: the constructor writes the top-level font
 * entries, and writeObjects later adds the embedded font program, its descriptor, a CIDFontType2
 * descendant and a ToUnicode CMap to the object store before the inherited write runs. One glyph
 * map, collected once per call, feeds the subset font program, the width list and the Unicode
 * mapping. Its values are int arrays whose element 0 is the two-byte code sorted on, element 1 the
 * glyph width, and element 2 or 3 the Unicode destination. With Identity-H encoding and an
 * Identity CIDToGIDMap, a code in shown text is used unchanged as CID and glyph index.
 */
package com.melvatro.pdf.builder;

import com.melvatro.fonts.FontMetrics;
import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.XrefEntry;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class CidFontBuilder extends FontBuilder {
  
  private static final String IDENTITY = "Identity";
  private static final String ADOBE_REGISTRY = "Adobe";
  
  /**
   * Passed to getPostScriptName wherever the font name is written, so BaseFont and FontName use
   * the same form.
   */
  private boolean subset;
  /**
   * Passed to collectGlyphMap in writeObjects to choose which glyphs enter the map.
   */
  private boolean useFullMap;
  
  public CidFontBuilder(
      ObjectStore document, 
      FontMetrics font, 
      boolean subset, 
      boolean useFullMap) 
  {
    super(document, font);
    // The TrueType data must be loaded before getPostScriptName below and before the builder
    // methods read its tables.
    if(font.trueTypeFont == null) {
      font.loadTrueTypeFont();
    }
    
    put("Subtype", new PdfName("Type0"));
    put("BaseFont", new PdfName(font.trueTypeFont.getPostScriptName(subset)));
    // Identity-H maps each two-byte code in shown text to the CID of the same value, written
    // horizontally.
    put("Encoding", new PdfName("Identity-H"));
        
    this.subset = subset;
    this.useFullMap = useFullMap;
    
  }
  
  /* (non-Javadoc)
   * @see com.melvatro.pdf.builder.FontBuilder#writeObjects(java.util.HashMap)
   */
  @Override
  public void writeObjects(HashMap<XrefEntry, PdfReference> objectsMap) throws IOException {
    // Returns at once if written is already set, so no second font file or descriptor is added.
    if (written) return;
    
    // Collected once and shared by all three builders below, so the subset, the widths and the
    // ToUnicode entries describe the same glyphs.
    HashMap glyphMap = font.collectGlyphMap(useFullMap);
    PdfStream fontFile = new PdfStream(document);
    // Each object is added before a reference to its objectNumber is made, so the font file comes
    // before the descriptor pointing to it, and the descriptor before the CID font.
    document.add(fontFile);
    fontFile.setData(font.trueTypeFont.buildSubsetFont(glyphMap));
    
    PdfDictionary fontDescriptor = 
      createFontDescriptor(document, new PdfReference(fontFile.objectNumber, document));
    document.add(fontDescriptor);
    
    PdfDictionary cidFont = 
      createCidFont(document, new PdfReference(fontDescriptor.objectNumber, document), glyphMap);
    if (cidFont != null) {
      document.add(cidFont);
      PdfArray descendants = new PdfArray(document);
      descendants.add(new PdfReference(cidFont.objectNumber, document));
      // A Type0 font has exactly one descendant, so the array holds a single reference.
      put("DescendantFonts", descendants);
    }
    
    PdfStream toUnicode = createToUnicodeMap(document, glyphMap);
    if (toUnicode != null) {
      document.add(toUnicode);
      put("ToUnicode", new PdfReference(toUnicode.objectNumber, document));
    }
    
    super.writeObjects(objectsMap);
  }
  
  /**
   * Returns the ToUnicode CMap stream for the glyphs mapping.
   * 
   * @param document the owning document
   * @param glyphMap the glyphs mapping
   * @return the stream, or <code>null</code> if the mapping is empty
   * @throws IOException
   */
  public PdfStream createToUnicodeMap(ObjectStore document, HashMap<Integer, int[]> glyphMap) throws IOException {
    
    // Removing through the values view deletes the null entries from the caller's map itself, not
    // from a copy.
    Collection c = glyphMap.values();
    Iterator iter = c.iterator();
    while(iter.hasNext()) {
      Object obj = iter.next();
      if(obj == null) {
        iter.remove();
      }
    }

    int[][] rs = (int[][]) c.toArray(new int[c.size()][]);
    
    // Ascending by code, so rs[0] and the last element give the codespace bounds written below;
    // codes 5, 2, 9 sort to 2, 5, 9.
    Arrays.sort(rs, new Comparator<int[]>() {

      @Override
      public int compare(int[] o1, int[] o2) {
        return o1[0] - o2[0];
      }
    });
    
    // With no mapped glyphs no CMap is produced, and writeObjects then leaves out ToUnicode.
    if (rs.length == 0) return null;
    
    PdfStream stream = new PdfStream(document);
    
    StringBuilder sb = new StringBuilder();
    
    // The single codespace range spans the smallest to the largest code present, so codes 2, 5 and
    // 9 give one range from 2 to 9.
    sb.append("/CIDInit /ProcSet findresource begin\n")
      .append("12 dict begin\n")
      .append("begincmap\n")
      .append("/CIDSystemInfo\n")
      .append("<<\n")
      .append('\t').append("/Registry (Adobe)\n")
      .append('\t').append("/Supplement 0\n")
      .append('\t').append("/Ordering (UCS)\n")
      .append(">> def\n")
      .append("/CMapType 2 def\n")
      .append("/CMapName /Adobe-Identity-UCS def\n")
      .append("1 begincodespacerange\n")
      .append(TrueTypeFont.toPdfHexCode(rs[0][0]) + TrueTypeFont.toPdfHexCode(rs[rs.length-1][0]) + "\n")
      .append("endcodespacerange\n");
    
    int count = 0;
    for (int i = 0; i < rs.length; i++) {
      
      // ranges are written in blocks of at most 100 entries
      if (count == 0) {
        // Closes the previous block before a new one opens; the last block is closed after the
        // loop.
        if (i != 0) sb.append("endbfrange\n");
        // Example: 250 entries give blocks of 100, 100 and 50, since count reaches zero again at i
        // = 100 and i = 200.
        count = Math.min(100, rs.length - i);
        sb.append(count).append(" beginbfrange\n");
      }
      --count;
      
      int[] range = rs[i];
      String glyphHex = TrueTypeFont.toPdfHexCode(range[0]);
      // Four-element entries carry their Unicode value in element 3, written as eight hex digits;
      // other entries use element 2 through toPdfHexCode.
      if(range.length == 4) {
        String hexCode = Integer.toHexString(range[3]);
        if (hexCode.length() < 8) {
          // Left-pads to eight digits: for "41", "0000000041".substring(2) yields "00000041".
          hexCode = ("00000000" + hexCode).substring(hexCode.length());
        }
        hexCode = "<" + hexCode + ">";
        // Start and end codes are equal, so each bfrange line maps exactly one code.
        sb.append(glyphHex).append(glyphHex).append(hexCode).append("\n");
      } else {
        sb.append(glyphHex).append(glyphHex).append(TrueTypeFont.toPdfHexCode(range[2])).append("\n");
      }
    }
    
    sb.append("endbfrange\n")
      .append("endcmap\n")
      .append("CMapName currentdict /CMap defineresource pop\n")
      .append("end end\n");
    
    stream.setContent(sb.toString());
    
    return stream;
  }

  /**
   * Returns the CID font object.
   * 
   * @param document the owning document
   * @param fontDescriptor reference to the font descriptor
   * @param glyphMap the glyphs mapping
   * @return the CID font dictionary
   * @throws IOException
   */
  public PdfDictionary createCidFont(ObjectStore document, PdfReference fontDescriptor, HashMap<Integer, int[]> glyphMap) throws IOException {
    
    PdfDictionary dictionary = new PdfDictionary(document);
    
    // Drops null values from the caller's map as createToUnicodeMap does, so both methods see the
    // same entries whichever runs first.
    Collection c = glyphMap.values();

    Iterator iter = c.iterator();
    while(iter.hasNext()) {
      Object obj = iter.next();
      if(obj == null) {
        iter.remove();
      }
    }

    int[][] rs = (int[][]) c.toArray(new int[c.size()][]);

    // Sorted ascending so consecutive ids sit next to each other and can share one run in the W
    // array.
    Arrays.sort(rs, new Comparator<int[]>() {

      @Override
      public int compare(int[] o1, int[] o2) {
        return o1[0] - o2[0];
      }
    });

    dictionary.put("Type", new PdfName("Font"));
    dictionary.put("Subtype", new PdfName("CIDFontType2"));
    dictionary.put("CIDToGIDMap", new PdfName("Identity"));
    dictionary.put("BaseFont", new PdfName(font.trueTypeFont.getPostScriptName(subset)));
    dictionary.put("FontDescriptor", fontDescriptor);
    // Default width; only glyphs whose width differs from 1000 are listed in W.
    dictionary.put("DW", new PdfInteger(1000));
    
    PdfDictionary systemInfo = new PdfDictionary(document);
    systemInfo.put("Ordering", new PdfString(IDENTITY));
    systemInfo.put("Registry", new PdfString(ADOBE_REGISTRY));
    systemInfo.put("Supplement", new PdfInteger(0));
    dictionary.put("CIDSystemInfo", systemInfo);
    
    // widths differing from the default, grouped into runs of consecutive ids
    PdfArray wArray = new PdfArray(document);
    PdfArray run = null;
    // Sentinel set so that lastId + 1 does not match the first listed id, which then opens the
    // first run.
    int lastId = -10;
    for (int i = 0; i < rs.length; i++) {
      int range[] = rs[i];
      
      // Default-width glyphs are skipped without updating lastId, so they also break a run.
      // Example: ids 3, 4, 7 with widths 500, 600, 700 give W [3 [500 600] 7 [700]]; if 4 had
      // width 1000, 3 and 7 would each open their own run.
      if(range[1] != 1000) { 
        int id = range[0];
        if(id != lastId + 1) {
          wArray.add(new PdfInteger(id));
          run = new PdfArray(document);
          wArray.add(run);
        }
        int gw = range[1];
        run.add(new PdfInteger(gw));
        lastId = id;
      }
    }
    // W is written only when at least one width differs from the default.
    if(wArray.size() > 0) {
      dictionary.put("W", wArray);
    }

    return dictionary;
  }
  
  /**
   * Returns the font descriptor.
   * 
   * @param document the owning document
   * @param stream reference to the embedded font file, may be <code>null</code>
   * @return the font descriptor dictionary
   * @throws IOException
   */
  public PdfDictionary createFontDescriptor(ObjectStore document, PdfReference stream) throws IOException {
    
    PdfDictionary descriptor = new PdfDictionary(document);
    
    descriptor.put("Type", new PdfName("FontDescriptor"));
    // Metrics are scaled from font units to the 1000-unit glyph space: an ascender of 1854 at 2048
    // units per em gives about 905.
    descriptor.put("Ascent", new PdfInteger((
        font.trueTypeFont.os2Table.ascender * 1000 / font.trueTypeFont.headTable.unitsPerEm)));
    descriptor.put("CapHeight", new PdfInteger((
        font.trueTypeFont.os2Table.capHeight * 1000 / font.trueTypeFont.headTable.unitsPerEm)));
    descriptor.put("Descent", new PdfInteger((
        font.trueTypeFont.os2Table.descender * 1000 / font.trueTypeFont.headTable.unitsPerEm)));
    descriptor.put("FontName", new PdfName(font.trueTypeFont.getPostScriptName(subset)));
    descriptor.put("ItalicAngle", new PdfReal((float)font.trueTypeFont.italicAngle));
    descriptor.put("StemV", new PdfInteger(80));
    
    PdfArray rect = new PdfArray(document);
    rect.add(new PdfInteger(font.trueTypeFont.headTable.xMin * 1000 / font.trueTypeFont.headTable.unitsPerEm));
    rect.add(new PdfInteger(font.trueTypeFont.headTable.yMin * 1000 / font.trueTypeFont.headTable.unitsPerEm));
    rect.add(new PdfInteger(font.trueTypeFont.headTable.xMax * 1000 / font.trueTypeFont.headTable.unitsPerEm));
    rect.add(new PdfInteger(font.trueTypeFont.headTable.yMax * 1000 / font.trueTypeFont.headTable.unitsPerEm));
    descriptor.put("FontBBox", rect);
    
    if (stream != null) {
      // CFF outlines are embedded under FontFile3 and glyf outlines under FontFile2, the keys the
      // PDF standard gives each format.
      if (font.trueTypeFont.hasCffTable) {
        descriptor.put("FontFile3", stream);
      } else {
        descriptor.put("FontFile2", stream);
      }
    }
    
    // Bits follow the PDF descriptor flags: 1<<0 FixedPitch, 1<<2 Symbolic, 1<<5 Nonsymbolic, 1<<6
    // Italic, 1<<18 ForceBold.
    int flags = 0;
    if (font.trueTypeFont.fixedPitch) {
      flags |= 1 << 0;
    }
    // Exactly one of Symbolic and Nonsymbolic is set, chosen by singleByte.
    flags = flags | (font.trueTypeFont.singleByte ? 1 << 2 : 1 << 5);
    // In the TrueType head table, macStyle bit 1 is italic and bit 0 is bold.
    if ((font.trueTypeFont.headTable.macStyle & (1<<1)) != 0) {
      flags |= 1 << 6;
    }
    
    if((font.trueTypeFont.headTable.macStyle & 1) != 0) {
      flags |= 1 << 18;
    }
    
    descriptor.put("Flags", new PdfInteger(flags));
    
    return descriptor;
  }
  
}
