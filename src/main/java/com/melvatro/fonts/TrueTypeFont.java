/*
 * Parses a TrueType or WOFF font, or one face of a TrueType collection, from a cached file into
 * lookup maps, then answers encoding, width, kerning and name queries for PDF text output. The
 * constructor splits the file name into a base name, a collection index and a style suffix, and
 * loadFontFile hands the cached bytes to parseFontTables. That method fills the table directory
 * and then, in a fixed order, the names, metrics, advance widths and character maps. Advance
 * widths must exist before the cmaps are read, because every cmap entry stores a glyph's width
 * beside its id. Later calls such as buildCharMap, encodeToHex and getTextWidth only read those
 * maps, while buildSubsetFont rereads the cached bytes.
 */
package com.melvatro.fonts;

import com.melvatro.cache.CacheItem;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds the parsed state of one face with one style suffix; all maps are filled during
 * construction and only looked up afterwards.
 */
public class TrueTypeFont {

    /**
     * Appended to the PostScript name by getPostScriptName when the caller asks for the subset
     * form.
     */
    public final static String SUBSET_SUFFIX = "_PDF_Subset";
    private final static String TAG_CMAP = "cmap";
    private final static String TAG_HMTX = "hmtx";
    private final static String TAG_TTCF = "ttcf";
    private final static String TAG_NAME = "name";
    private final static String TAG_POST = "post";
    private final static String TAG_HHEA = "hhea";
    private final static String TAG_HEAD = "head";
    /**
     * Tags are compared exactly against the four-character keys read from the table directory, so
     * this tag keeps its trailing space.
     */
    private final static String TAG_CFF = "CFF ";
    private final static String TAG_OS2 = "OS/2";
    private final static String TAG_MAXP = "maxp";
    public static final String TAG_KERN = "kern";
    private static final String TAG_GPOS = "GPOS";
    /**
     * Selects the PDF document encoding table in encodeText.
     */
    public static final String ENCODING_PDF = "PDF";
    /**
     * In encodeText this name gives a two-byte big-endian output; in getCharWidth any non-null
     * encoding, this one included, selects unicodeCmap.
     */
    public static final String IDENTITY_H = "Identity-H";

    /**
     * Digits after ".ttc_" in the file name; empty for a stand-alone font, which parseFontTables
     * reads as no collection.
     */
    private String ttcIndex = "";
    /**
     * Byte offset of the chosen face's header in the font buffer, zero outside a collection; it is
     * also handed to the subset builder.
     */
    private int ttcOffset;

    public String postScriptName;
    public String styleSuffix = "";
    private String baseName;
    private String fileName;
    public boolean fixedPitch;
    public double italicAngle;
    /**
     * Reset by readCmapTable, which sets it only when a platform 3 encoding 0 subtable exists; it
     * decides everywhere whether primaryCmap or unicodeCmap is consulted.
     */
    public boolean singleByte = true;
    public boolean hasCffTable;

    /**
     * Start of the CFF table, set together with hasCffTable by checkCffTable.
     */
    protected int cffOffset;
    public TrueTypeFont.HeadTable headTable = new TrueTypeFont.HeadTable();
    protected TrueTypeFont.HheaTable hheaTable = new TrueTypeFont.HheaTable();
    public TrueTypeFont.OS2Table os2Table = new TrueTypeFont.OS2Table();
    /**
     * One width per long horizontal metric, already scaled to 1/1000 em; glyph ids past the end
     * reuse the last width through getAdvanceWidth.
     */
    protected int[] advanceWidths;
    /**
     * Glyph count from maxp, or 0x10000 when that table is absent; bounds the glyph ids
     * buildCharMap accepts and sizes the kerning tables.
     */
    private int numGlyphs;

    /**
     * Code to {glyph id, width}; filled from the platform 1 encoding 0 subtable and overwritten by
     * a platform 3 encoding 0 format 4 subtable when the font has one.
     */
    protected HashMap<Integer, int[]> primaryCmap;
    /**
     * Code to {glyph id, width}, read only from a platform 3 encoding 1 subtable in format 4.
     */
    protected HashMap<Integer, int[]> unicodeCmap;
    /**
     * Code point to glyph id from a platform 3 encoding 10 subtable in format 12; null when the
     * font has none.
     */
    protected HashMap<Integer, Integer> cmapFormat12;
    /**
     * Glyph ids reached from code points above 0xFFFF; other methods test char values against it,
     * since mapSurrogatePairs and collectMappedChars put such glyph ids into strings as chars.
     */
    protected HashSet<Integer> supplementaryGlyphs;
    protected com.melvatro.fonts.kerning.KerningTable kerningTable;
    /**
     * Each row holds {platformId, encodingId, languageId, text}, all as strings, in name table
     * order.
     */
    private String[][] fullNameRecords;
    private String[][] familyNameRecords;
    private String[][] styleNameRecords;

    /**
     * Indexed by a Cp1252 byte value; buildCharMap takes the third element of single-byte entries
     * from here.
     */
    protected char[] singleByteChars = new char[256];
    protected int[] singleByteIndexes = new int[256];
    protected String[] singleByteNames = new String[256];

    protected FontCache fontCache;
    protected CacheItem fontEntry;
    /**
     * Tag to {offset, length} from the table directory; checksums are not kept.
     */
    private HashMap<String, int[]> tableDirectory;

    /**
     * Closed at the end of parseFontTables, so it serves only the parsing methods.
     */
    private com.melvatro.util.BinaryReader fontReader;
    /**
     * Decides how many OS/2 fields are skipped before capHeight is read.
     */
    int os2Version;

    /**
     * Parses at once, so construction throws IOException for an unknown extension or malformed
     * tables. Example: "Fonts.ttc_2,Bold" gives styleSuffix ",Bold", ttcIndex "2" and baseName
     * "Fonts.ttc", the cache key shared by every face of the collection.
     */
    public TrueTypeFont(FontCache fontCache, String fileName)
            throws IOException {

        this.fontCache = fontCache;
        this.fileName = fileName;

        String strBaseName = fileName; // may be of longer style member e.g. 'DejaVuSans.ttf,Bold'
        String strippedName = stripStyleSuffix(strBaseName); // without ',Bold', ',Italic' or ',BoldItalic'
        baseName = stripCollectionSuffix(strippedName); // that will be a key for cache

        // The extra one skips the underscore after ".ttc".
        if (baseName.length() < strippedName.length())
            ttcIndex = strippedName.substring(baseName.length() + 1); // after '_'

        if (strippedName.length() < strBaseName.length())
            styleSuffix = strBaseName.substring(strippedName.length());

        // Must come last: it reads baseName, ttcIndex and styleSuffix set above.
        loadFontFile();

    }

    /**
     * Builds the glyph map given to buildSubsetFont, keyed by glyph id with {glyph id, width,
     * character} and, for supplementary glyphs, a fourth element packing the UTF-16 pair into one
     * int. When several characters share a glyph the first one seen is kept. With populateAllChars
     * the text argument is replaced by every code the maps hold.
     */
    public HashMap<Integer, int[]> buildCharMap(String text, boolean populateAllChars) {
        HashMap map = new HashMap();
        if (populateAllChars) text = collectMappedChars();
        int textLength = text.length();

        char[] singleByteTextCp1252 = null;

        // Single-byte fonts see text only as Cp1252 bytes, each looked up in primaryCmap; a
        // character outside Cp1252 becomes whatever byte the encoding table gives it.
        if (isSingleByte()) {
            byte[] bcp1252 = encodeText(text, "Cp1252");
            for (int i = 0, l = bcp1252.length; i < l; i++) {
                // Masking turns the signed byte into 0..255, so byte -128 is looked up as code
                // 128.
                int[] idw = lookupGlyphEntry(bcp1252[i] & 0xFF);
                if (idw != null)
                    map.put(new Integer(idw[0]), new int[]{
                            idw[0],
                            idw[1],
                            (int) singleByteChars[bcp1252[i] & 0xFF]
                    });

            }
        } else {
            // Walks chars one by one, so a surrogate pair is found as one glyph only if
            // mapSurrogatePairs or collectMappedChars already put its glyph id in the string.
            for (int i = 0; i < textLength; i++) {
                int nextChar = text.charAt(i);
                int[] idw = lookupGlyphEntry(nextChar);
                // Without a cmap entry the char value itself is taken as a glyph id, accepted only
                // if it is a supplementary glyph within numGlyphs and not already mapped.
                if (idw == null) {
                    Integer key = new Integer(nextChar);
                    if ((nextChar <= numGlyphs)
                            && supplementaryGlyphs != null && supplementaryGlyphs.contains(key)
                            && !map.containsKey(key)) {
                        // Starts as the value itself and becomes the packed pair when a code point
                        // maps to this glyph; for U+1F600 the pair D83D DE00 packs to 0xD83DDE00.
                        int utf16Enc = nextChar;
                        if (supplementaryGlyphs != null && cmapFormat12 != null
                                && supplementaryGlyphs.contains(key)) {
                            Integer uniCode = findUnicodeForGlyph(key, cmapFormat12.keySet()
                                    .iterator());
                            if (uniCode != null) {
                                String utf16Str = codePointToString(uniCode);
                                utf16Enc = ((utf16Str.charAt(0) & 0xffff) << 16)
                                        | (utf16Str.charAt(1) & 0xffff);
                            }
                        }
                        // The width comes straight from advanceWidths because no cmap entry
                        // carries one.
                        map.put(key, new int[]{
                                nextChar,
                                getAdvanceWidth(nextChar),
                                nextChar,
                                utf16Enc
                        });
                    }
                } else {
                    int glyphId;
                    // A char value found in supplementaryGlyphs is already a glyph id, so it wins
                    // over the glyph the BMP cmap gives for the same value.
                    if (isSupplementary(nextChar)) {
                        glyphId = nextChar;
                    } else {
                        glyphId = idw[0];
                    }
                    Integer key = new Integer(glyphId);

                    if (!map.containsKey(key)) {
                        // Four elements only when lookupGlyphEntry added the packed UTF-16 pair.
                        if (idw.length == 4)
                            map.put(key, new int[]{
                                    glyphId,
                                    idw[1],
                                    nextChar,
                                    idw[3]
                            });
                        else
                            map.put(key, new int[]{
                                    glyphId,
                                    idw[1],
                                    nextChar
                            });
                    }
                }
            }
        }
        // Keys whose value is null are removed before the map is returned.
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (map.get(next) == null) map.remove(next);
        }

        return map;
    }

    /**
     * Converts glyph IDs to a Unicode string using the active cmap.
     */
    public String glyphIdsToText(int[] glyphIds, boolean utf16) {
        int[] glyphChars = new int[glyphIds.length];
        for (int gn = 0; gn < glyphChars.length; gn++) {
            glyphChars[gn] = 0;
        }
        // Picks the cmap by singleByte, the same rule lookupGlyphEntry uses; without one the
        // result is empty.
        HashMap cMap = null;
        if (!singleByte && unicodeCmap != null) cMap = unicodeCmap;
        if (singleByte && primaryCmap != null) cMap = primaryCmap;
        if (cMap == null) return "";
        // Compares every cmap entry with every requested glyph; when several codes share a glyph
        // the last in HashMap order wins.
        Iterator it = cMap.keySet().iterator();
        while (it.hasNext()) {
            Integer nextCode = (Integer) it.next();
            int[] idw = (int[]) cMap.get(nextCode);
            if (idw == null) continue;
            for (int i = 0; i < glyphIds.length; i++) {
                if (idw[0] == glyphIds[i]) {
                    glyphChars[i] = nextCode;
                }
            }
        }

        StringBuilder nb = new StringBuilder();
        for (int i = 0; i < glyphChars.length; i++) {
            // Zero marks a glyph no code maps to, so such glyphs are dropped and the string may be
            // shorter than the input; each found code is cast to one char.
            if (glyphChars[i] == 0) continue;
            nb.append( (char) glyphChars[i] );
        }
        return nb.toString();
    }

    /**
     * Reverse lookup by linear scan, unicodeCmap first and primaryCmap second, returning the first
     * matching code in iteration order or 0 when none maps to the glyph; buildHtmlPreview relies
     * on that 0.
     */
    public int glyphToUnicode(int g) {
        Iterator it;
        Integer nextKey;
        int[] next;
        if (unicodeCmap != null) {
            it = unicodeCmap.keySet().iterator();
            while (it.hasNext()) {
                nextKey = (Integer) it.next();
                next = unicodeCmap.get(nextKey);
                if (next == null || next[0] != g)
                    continue;
                return nextKey;
            }
        }
        if (primaryCmap != null) {
            it = primaryCmap.keySet().iterator();
            while (it.hasNext()) {
                nextKey = (Integer) it.next();
                next = primaryCmap.get(nextKey);
                if (next == null || next[0] != g)
                    continue;
                return nextKey;
            }
        }
        return 0;
    }

    /**
     * Writes four hex digits per glyph id for a PDF string operand; characters with no cmap entry
     * are dropped. Example: 'A' mapped to glyph 36 gives "0024". Supplementary char values are
     * written as they are, since they already are glyph ids.
     */
    public String encodeToHex(String text) {
        StringBuilder sb = new StringBuilder();
        int l = text.length();
        char[] singleByteTextCp1252 = null;
        if (isSingleByte()) {
            byte[] bcp1252 = encodeText(text, "Cp1252");
            for (byte b : bcp1252) {
                int[] e = lookupGlyphEntry(b & 0xFF);
                if (e != null)
                    sb.append(toHex4(e[0]));
            }
        } else {
            for (int i = 0; i < l; i++) {
                char ch = text.charAt(i);
                if (isSupplementary(ch)) {
                    sb.append(toHex4(ch));
                } else {
                    int[] e = lookupGlyphEntry(ch);
                    if (e != null)
                        sb.append(toHex4(e[0]));
                }
            }
        }
        return sb.toString();
    }

    public boolean hasCmapFormat12() {
        return cmapFormat12 != null;
    }

    /**
     * Returns -1 when there is no format 12 table or no entry, which mapSurrogatePairs takes as a
     * sign to keep the pair.
     */
    public int mapCodeToGlyph(int codePoint) {
        if (cmapFormat12 == null) return -1;
        Integer glyph = cmapFormat12.get(new Integer(codePoint));
        if (glyph == null) return -1;
        return glyph;
    }

    /**
     * Returns null when no cache item was loaded. The decoded bytes are used when WoffDecoder
     * yields any, otherwise the raw item bytes, and ttcOffset lets the builder find the face
     * inside a collection.
     */
    public byte[] buildSubsetFont(HashMap<Integer, int[]> charMap) throws IOException {
        byte[] result = null;
        if (fontEntry != null) {
            byte[] fontData = fontEntry.getData(true);
            // the item of a WOFF file may give its WOFF bytes again: the tables are decoded anew
            byte[] decoded = WoffDecoder.decode(fontData);
            FontSubsetBuilder subsetBuilder = new FontSubsetBuilder(fileName,
                    new com.melvatro.util.BinaryReader(decoded != null ? decoded : fontData),
                    charMap, ttcOffset, false);
            result = subsetBuilder.build();
        }
        return result;
    }

    public String getPostScriptName(boolean applySuffixSubset) {
        String susuffix = applySuffixSubset ? SUBSET_SUFFIX : "";
        return postScriptName + susuffix;
    }

    /**
     * Takes the text of the first full-name record in table order, so the name table needs at
     * least one record with name id 4.
     */
    public String getFullName() {
        return fullNameRecords[0][3];
    }

    public String[] getFullNames() {
        String[] result = new String[fullNameRecords.length];
        for (int i = 0; i < fullNameRecords.length; i++)
            result[i] = fullNameRecords[i][3];
        return result;
    }

    public String getFamilyName() {
        return familyNameRecords[0][3];
    }

    public String[] getFamilyNames() {
        String[] result = new String[familyNameRecords.length];
        for (int i = 0; i < familyNameRecords.length; i++)
            result[i] = familyNameRecords[i][3];
        return result;
    }

    public String getStyleName() {
        return styleNameRecords[0][3];
    }

    public String[] getStyleNames() {
        String[] result = new String[styleNameRecords.length];
        for (int i = 0; i < styleNameRecords.length; i++)
            result[i] = styleNameRecords[i][3];
        return result;
    }

    /**
     * Returns null without a kerning table, else one value per adjustment scaled like the advance
     * widths. Example: -150 units at 2048 units per em gives -150*1000/2048 = -73, integer
     * division truncating toward zero.
     */
    public int[] getKerningAdjustments(String text) {
        if (kerningTable == null)
            return null;

        // The array from the kerning table is scaled in place.
        int[] adjustments = kerningTable.kerningsFor(this, text);
        if (adjustments != null) // font units to 1/1000 em, as the advance widths
            for (int i = 0; i < adjustments.length; i++)
                adjustments[i] = adjustments[i] * 1000 / headTable.unitsPerEm;
        return adjustments;
    }

    /**
     * Keys pack two glyph ids, the first in bits 16 to 31 and the second in the low 16 bits, as
     * buildHtmlPreview unpacks them.
     */
    public HashMap<Long, Integer> getKerningMap() {
        if (kerningTable == null)
            return null;

        return kerningTable.collectPairs();
    }

    /**
     * Builds an HTML sample page with one block per kerning pair, showing both glyphs in the font,
     * the adjustment, the glyph ids and the code points. Keys are sorted, so pairs with the same
     * first glyph sit together.
     */
    public String buildHtmlPreview() {
        StringBuilder sb = new StringBuilder();
        HashMap<Long, Integer> kerningMap = getKerningMap();
        if (kerningMap == null)
            kerningMap = new HashMap<Long, Integer>();
        List<Long> sortedKeys = new ArrayList<Long>(kerningMap.keySet());
        Collections.sort(sortedKeys);
        sb.append("<html><head><style>" +
                ".block{page-break-inside:avoid;" +
                "width: 120px;" +
                "margin-top: 2px;" +
                "margin-bottom: 1em;" +
                "height:135px;}" +
                "span{display: inline-block;} " +
                "body {font-size: 10px; font-family: '")
                .append(getFullName())
                .append("'} " +
                        ".one{width: 70px}" +
                        " .two{width:100px}" +
                        " .three {font-size: 60px; width:100px}" +
                        "</style></head>");
        sb.append("<body>");
        int cnt = 0;
        for (Long kerningKey : sortedKeys) {
            // Example: key 0x00240039 splits into first glyph 0x24 (36) and second glyph 0x39
            // (57).
            int firstChar = (int) (0xFFFF & (kerningKey >> 16));
            int secondChar = (int) (0xFFFF & (kerningKey));
            Integer adjustment = kerningMap.get(kerningKey);
            // Glyphs are shown through numeric character references, so each glyph id is first
            // turned back into a code point.
            int firstUnicode = glyphToUnicode(firstChar);
            int secondUnicode = glyphToUnicode(secondChar);
            sb.append("<span class=block>")
                    .append(++cnt)
                    .append(".<br>")
                    .append("<span class=three>&#")
                    .append(firstUnicode)
                    .append(";&#")
                    .append(secondUnicode)
                    .append(";")
                    .append(firstUnicode == 0 || secondUnicode == 0 ? "<b style='color:tomato'>*</b>" : "")
                    .append("</span><br>\n")
                    .append("<span class=one>[")
                    .append(adjustment)
                    .append("]</span>")
                    .append("<span class=two>")
                    .append(firstChar)
                    .append("->")
                    .append(secondChar)
                    .append("</span>")
                    .append("<span class=two>")
                    .append(firstUnicode)
                    .append("->")
                    .append(secondUnicode)
                    .append("")
                    .append("</span>\n")
                    .append("</span>");

        }
        return sb.toString();
    }

    /**
     * Returns the width in 1/1000 em: the advance widths of all characters plus the summed kerning
     * adjustments.
     */
    public int getTextWidth(String text) {
        /*
         * for fonts where we use Unicode encoding of the built-in CMAP
         * Format 12 table shift all supplementary Unicode points
         * to Basic Multilingual Plane
         */
        if (text != null && hasCmapFormat12())
            text = mapSurrogatePairs(text);

        int kerning = 0;

        if (kerningTable != null) {
            // Kerning is computed on the text after surrogate mapping, so pair lookups see glyph
            // ids for supplementary characters.
            int[] kerningValues = getKerningAdjustments(text);
            if (kerningValues != null)
                for (int kv : kerningValues)
                    kerning += kv;
        }

        int result = 0;

        if (singleByte) {
            // Single-byte widths come from primaryCmap by byte value, since a null encoding
            // selects that map in getCharWidth.
            byte[] bcp1252 = encodeText(text, "Cp1252");
            for (int b : bcp1252)
                result += getCharWidth(b & 0xFF, null);
        } else {
            int l = text.length();
            char[] characters = text.toCharArray();

            // For more than five chars the copy is sorted so equal chars are adjacent and each
            // distinct char's width is looked up once. Example: "banana" sorts to "aaabnn" and
            // needs three lookups instead of six.
            if (l > 5) {
                Arrays.sort(characters);

                char currentChar = characters[0];
                result += getCharWidth(currentChar, IDENTITY_H);
                // lastWidth starts as the width of the first char, which is all result holds at
                // that point.
                for (int i = 1, lastWidth = result; i < l; i++) {
                    if (characters[i] != currentChar) {
                        lastWidth = getCharWidth(characters[i], IDENTITY_H);
                        currentChar = characters[i];
                    }
                    result += lastWidth;
                }
            } else {
                for (int i = 0; i < l; i++)
                    result += getCharWidth(characters[i], IDENTITY_H);
            }
        }
        return result + kerning;
    }

    /**
     * Chooses the loader by extension after the style suffix is removed; ".ttc_" anywhere after
     * the first character counts as a collection face.
     */
    private void loadFontFile()
            throws IOException {
        String fl = stripStyleSuffix(fileName).toLowerCase();
        if (fl.endsWith(".ttf") || fl.endsWith(".otf")
                || (fl.indexOf(".ttc_") > 0)) {
            fontEntry = fontCache.fileCache.getItem(baseName);
            byte[] data = fontEntry.getData();
            // A cache item without data leaves every table field at its default and raises no
            // error.
            if (data != null)
                parseFontTables(data);
        } else if (fl.endsWith(".woff")) {
            fontEntry = fontCache.fileCache.getItem(baseName);
            // An item reporting isDecoded is used as is; otherwise the WOFF bytes are decoded, and
            // null from the decoder is reported as an unsupported format.
            byte[] data = fontEntry.isDecoded() ? fontEntry.getData() : WoffDecoder.decode(fontEntry.getData());
            if (data == null)
                throw new IOException("unsupported file format: " + fileName);
            parseFontTables(data);
            // Writes the decoded bytes back into the cache item after they parsed without error.
            fontEntry.setData(data);
        } else {
            throw new IOException("unsupported file format: " + fileName);
        }
    }

    public boolean isSingleByte(){
        return singleByte;
    }

    /**
     * Get the bytes for the string that correspond to the encoding of the
     * font.
     *
     * @param text String text to encode
     * @param enc  Specification of encoding
     * @return A byte array representing the string
     */
    public static final byte[] encodeText(String text, String enc) {
        if (text == null) {
            return new byte[0];
        }
        // With no encoding each char keeps only its low byte, so 'A' becomes 0x41 and U+0141
        // becomes 0x41 as well.
        if (enc == null || enc.length() == 0) {
            int len = text.length();
            byte[] out = new byte[len];
            for (int k = 0; k < len; ++k) {
                out[k] = (byte) text.charAt(k);
            }
            return out;
        }

        com.melvatro.util.CharMap charmap = null;
        if (enc.equals("Cp1252")) {
            charmap = EncodingTables.cp1252;
        } else if (enc.equals(ENCODING_PDF)) {
            charmap = EncodingTables.pdfDocEncoding;
        }

        if (charmap != null) {
            int len = text.length();
            byte[] b = new byte[len];
            for (int k = 0; k < len; ++k) {
                char c = text.charAt(k);
                // ASCII and 0xA0..0xFF are passed through unchanged; only 0x80..0x9F and chars
                // above 0xFF go through the encoding table.
                if (c < 0x80 || (c >= 0xA0 && c <= 0xff)) {
                    b[k] = (byte) c;
                } else {
                    b[k] = (byte) charmap.encode(c);
                }
            }
            return b;
        } else if (enc.equals(IDENTITY_H)) {
            // Output is a byte-order mark followed by each char as two big-endian bytes, so "A"
            // becomes FE FF 00 41 and the array is always 2 + 2*length long.
            char[] chars = text.toCharArray();
            int count = chars.length;
            byte[] bytes = new byte[chars.length * 2 + 2];
            int k = 0;
            // endian byte order UNICODE
            bytes[k++] = (byte) 0xfe; // UcBOM, 2 bytes 0xFEFF
            bytes[k++] = (byte) 0xff;
            for (int i = 0; i < count; i++) {
                char c = chars[i];
                bytes[k++] = (byte) (c >> 8);
                bytes[k++] = (byte) (c & 0xff);
            }
            return bytes;
        } else {
            try {
                return text.getBytes(enc);
            } catch (UnsupportedEncodingException ignored) {
                return null;
            }
        }
    }

    /**
     * Pads to four hex digits inside angle brackets: 0x41 gives "41", then "<00" + "41" + ">" =
     * "<0041>". Values needing more than four hex digits make the substring index negative.
     */
    public static String toPdfHexCode(int codePoint) {
        String hex = Integer.toHexString(codePoint);
        return ("<0000".substring(0, 5 - hex.length()) + hex + ">");
    }

    /**
     * Same padding without brackets: glyph 36 gives "24", then "00" + "24" = "0024".
     */
    public static String toHex4(int codePoint) {
        String hex = Integer.toHexString(codePoint);
        return ("0000".substring(0, 4 - hex.length()) + hex);
    }

    /**
     * Locates the face header, checks the version, reads the table directory and then the
     * individual tables in dependency order.
     */
    private void parseFontTables(byte[] buffer) throws IOException {
        String fileNamelc = fileName;
        tableDirectory = new HashMap<String, int[]>();

        fontReader = new com.melvatro.util.BinaryReader(buffer);
        try {
            // A collection header holds the tag, a version, the face count and one header offset
            // per face; index 2 skips the tag and version, reads the count and takes the third
            // offset.
            if (ttcIndex.length() > 0) {
                int ttcIndexInt = Integer.parseInt(ttcIndex);

                if (ttcIndexInt < 0)
                    throw new IOException("The font index in the collection "
                            + fileNamelc
                            + " should be positive.");

                if (!fontReader.readString(4).equals(TAG_TTCF))
                    throw new IOException(fileNamelc
                            + " is invalid TT collection file.");

                fontReader.skip(4);
                int numFonts = fontReader.readInt();
                if (ttcIndexInt >= numFonts)
                    throw new IOException("The font index in the collection "
                            + fileNamelc
                            + " should be less than "
                            + numFonts
                            + ". Actual value is " + ttcIndexInt);

                fontReader.skip((ttcIndexInt) * 4);
                ttcOffset = fontReader.readInt();
            }

            // All later offsets in the directory are absolute in the buffer, so only the face
            // header needs ttcOffset.
            fontReader.seek(ttcOffset);
            int ttVersion = fontReader.readInt();

            // The tag built from the characters O, T, T, O marks an OpenType font with CFF
            // outlines, which is rejected here.
            if (ttVersion == 'O' * 0x1000000 + 'T' * 0x10000 + 'T' * 0x100
                    + 'O') {
                throw new IOException(
                        fileNamelc
                                + " is .OTF font file with currently unsupported PostScript outlines ('CFF' glyph table instead of 'loca').");
            } else if (ttVersion == 0x20000) {
                // This version is rewritten as 0x10000 through the reader, so the buffer and
                // everything later see only the accepted value.
                fontReader.seek(fontReader.getPosition() - 4);
                fontReader.putInt(0x10000);
                ttVersion = 0x10000;
            } else if (ttVersion != 0x10000)
                throw new IOException(fileNamelc + " is invalid TTF file.");

            // The table count is followed by three search fields that are skipped.
            int numTables = fontReader.readUnsignedShort();
            fontReader.skip(6);

            // Each 16-byte record holds the tag, a checksum that is skipped, the offset and the
            // length.
            for (int i = 0; i < numTables; i++) {
                String key = fontReader.readString(4);
                fontReader.skip(4);

                int[] val = new int[2];
                val[0] = fontReader.readInt();
                val[1] = fontReader.readInt();
                tableDirectory.put(key, val);
            }

            // the order is important
            checkCffTable();
            postScriptName = readFontName(fontReader);

            if (postScriptName != null)
            {
                // Anything up to and including the first slash is dropped from the PostScript
                // name.
                int plusIndex = postScriptName.indexOf('/');

                if (plusIndex >= 0)
                    postScriptName = postScriptName.substring(plusIndex + 1);

            }

            fullNameRecords = readNameRecords(fontReader, 4);
            familyNameRecords = readNameRecords(fontReader, 1);
            styleNameRecords = readNameRecords(fontReader, 2);
            readMetricsTables(fontReader);
            readHmtx(fontReader);
            readCmapTable(fontReader);

        } finally {
            // The reader is closed even when parsing throws; kerning readers made earlier work on
            // their own readers over the same data.
            if (fontReader != null)
                fontReader.close();
        }
    }

    /**
     * Matches only these exact, case-sensitive suffixes and cuts 5, 7 or 11 characters.
     */
    private static String stripStyleSuffix(String fn) {
        if (fn.endsWith(",Bold"))
            return fn.substring(0, fn.length() - 5);
        else if (fn.endsWith(",Italic"))
            return fn.substring(0, fn.length() - 7);
        else if (fn.endsWith(",BoldItalic"))
            return fn.substring(0, fn.length() - 11);
        return fn;
    }

    /**
     * Searches case-insensitively but keeps the original case: "Fonts.TTC_1" becomes "Fonts.TTC".
     */
    private static String stripCollectionSuffix(String fn) {
        int p;
        if ((p = fn.toLowerCase().indexOf(".ttc_")) < 0)
            return fn;

        return fn.substring(0, p + 4);
    }

    private void checkCffTable() {
        int[] val = tableDirectory.get(TAG_CFF);
        if (val != null) {
            hasCffTable = true;
            cffOffset = val[0];
        }
    }

    /**
     * Returns the first record with name id 6 whatever its platform; platforms 0 and 3 are read as
     * UTF-16, others as single bytes, and spaces become hyphens. Without such a record the file
     * name with hyphens is used.
     */
    private String readFontName(com.melvatro.util.BinaryReader fontReader) throws IOException {
        int[] val = tableDirectory.get(TAG_NAME);
        if (val == null)
            throw new IOException("Font file format error (name): "
                    + fileName + styleSuffix);

        // The extra two bytes skip the name table format field.
        fontReader.seek(val[0] + 2);

        int numberOfRecords = fontReader.readUnsignedShort();
        int startOfStorage = fontReader.readUnsignedShort();
        for (int i = 0; i < numberOfRecords; i++) {
            int platformId = fontReader.readUnsignedShort();
            fontReader.readUnsignedShort(); // platformEncodingId
            fontReader.readUnsignedShort();
            int nameId = fontReader.readUnsignedShort();
            int length = fontReader.readUnsignedShort();
            int offset = fontReader.readUnsignedShort();
            if (nameId == 6) {
                // Seeks into string storage and returns at once, so the record loop never resumes
                // from the moved position.
                fontReader.seek(val[0] + startOfStorage + offset);
                if (platformId == 0 || platformId == 3) {
                    String result = fontReader.readUnicodeString(length);
                    if (result != null)
                        result = result.replace(' ', '-');
                    return result;
                } else {
                    String result = fontReader.readString(length);
                    if (result != null)
                        result = result.replace(' ', '-');
                    return result;
                }
            }
        }

        // if no record with nameId == 6 was found
        return fileName.replace(' ', '-');
    }

    /* NameID 0x04 - full font name
     * NameID 0x01 - font family name
     * NameID 0x02 - font style name
    */

    private String[][] readNameRecords(com.melvatro.util.BinaryReader fontReader, int nameId) throws IOException {
        int[] val = tableDirectory.get(TAG_NAME);

        if (val == null)
            throw new IOException("Font file format error (name,2): "
                    + fileName + styleSuffix);

        fontReader.seek(val[0] + 2);

        int numRecords = fontReader.readUnsignedShort();
        int baseOffs = fontReader.readUnsignedShort();

        List<String[]> list = new ArrayList<String[]>();
        for (int i = 0; i < numRecords; i++) {
            int platformId = fontReader.readUnsignedShort();
            int platformEncodingId = fontReader.readUnsignedShort();
            int languageId = fontReader.readUnsignedShort();
            int nameCode = fontReader.readUnsignedShort();
            int length = fontReader.readUnsignedShort();
            int offset = fontReader.readUnsignedShort();
            if (nameCode != nameId)
                continue;

            // The position is saved and restored so the next record header is read from the right
            // place after jumping to the string storage.
            int pos = fontReader.getPosition();
            fontReader.seek(val[0] + baseOffs + offset);

            String result;
            // Platform 2 with encoding 1 is also read as UTF-16, like platforms 0 and 3.
            if (platformId == 0 || platformId == 3
                    || (platformId == 2 && platformEncodingId == 1)) {
                result = fontReader.readUnicodeString(length); // UNICODE
            } else {
                result = fontReader.readString(length);
            }

            list.add(new String[]{String.valueOf(platformId), String.valueOf(platformEncodingId),
                    String.valueOf(languageId), result});
            fontReader.seek(pos);
        }

        String[][] nameRecords = new String[list.size()][];
        for (int i = 0; i < list.size(); i++)
            nameRecords[i] = list.get(i);

        return nameRecords;
    }

    /**
     * Reads head, hhea, maxp, optional kerning, OS/2 and post in that order; head, hhea and OS/2
     * are required and throw when missing.
     */
    private void readMetricsTables(com.melvatro.util.BinaryReader fontReader) throws IOException {

        int[] val = tableDirectory.get(TAG_HEAD);
        if (val == null)
            throw new IOException("Font file format error (5): "
                    + fileName + styleSuffix);

        // Flags sit 16 bytes into head, unitsPerEm right after; the skip of 16 then reaches the
        // bounding box, and indexToLocFormat follows macStyle and four skipped bytes.
        fontReader.seek(val[0] + 16);

        // head

        headTable.flags = fontReader.readUnsignedShort();
        headTable.unitsPerEm = fontReader.readUnsignedShort();
        fontReader.skip(16);
        headTable.xMin = fontReader.readShort();
        headTable.yMin = fontReader.readShort();
        headTable.xMax = fontReader.readShort();
        headTable.yMax = fontReader.readShort();
        headTable.macStyle = fontReader.readUnsignedShort();
        fontReader.skip(4);
        headTable.indexToLocFormat = fontReader.readUnsignedShort();

        // hhea

        val = tableDirectory.get(TAG_HHEA);
        if (val == null)
            throw new IOException("Font file format error (6): "
                    + fileName + styleSuffix);

        // Together with the reads and skips below, numberOfHMetrics is taken 4+14+2+2+12 = 34
        // bytes into hhea.
        fontReader.seek(val[0] + 4);
        fontReader.skip(14);
        hheaTable.ascender = fontReader.readShort();
        hheaTable.descender = fontReader.readShort();

        fontReader.skip(12);
        hheaTable.numberOfHMetrics = fontReader.readUnsignedShort();

        val = tableDirectory.get(TAG_MAXP);
        if (val != null) {
            fontReader.seek(val[0] + 4);
            numGlyphs = fontReader.readUnsignedShort();
        } else {
            numGlyphs = 0x10000;
        }

        // Kerning is read only when the cache asks for it; each reader gets its own
        // ByteArrayReader over the whole data so fontReader's position is left alone.
        if (fontCache.isApplyKerning()) {
            val = tableDirectory.get(TAG_KERN);
            if (val != null) {
                com.melvatro.util.ByteArrayReader kernReader = new com.melvatro.util.ByteArrayReader(fontReader.getData());
                kernReader.seek(val[0]);
                kerningTable = new com.melvatro.fonts.kerning.KerningTable(numGlyphs);
                kerningTable.readSubtables(this, kernReader);
                if (kerningTable.firstActiveSubtable() == null)
                    kerningTable = null; // nullify if no ordered kerning info
            }

            // GPOS pairs are used alone when there is no usable kern table, otherwise appended to
            // its subtables; either table is dropped when it has no active subtable.
            val = tableDirectory.get(TAG_GPOS);
            if (val != null) {
                com.melvatro.util.ByteArrayReader gposReader = new com.melvatro.util.ByteArrayReader(fontReader.getData());
                gposReader.seek(val[0]);
                com.melvatro.fonts.kerning.KerningTable anotherKerningTable = new com.melvatro.fonts.kerning.KerningTable(numGlyphs);
                anotherKerningTable.readFeatures(this, gposReader);
                if (anotherKerningTable.firstActiveSubtable() == null)
                    anotherKerningTable = null;
                if (kerningTable == null)
                    kerningTable = anotherKerningTable;
                else if (anotherKerningTable != null)
                    kerningTable.subtables.addAll(anotherKerningTable.subtables);
            }

        } // kerningTable reading

        val = tableDirectory.get(TAG_OS2);
        if (val == null)
            throw new IOException("Font file format error (7): "
                    + fileName + styleSuffix);

        fontReader.seek(val[0]);
        os2Version = fontReader.readUnsignedShort();

        // Skipping 66 bytes after the version lands on the typographic ascender and descender.
        fontReader.skip(66);
        os2Table.ascender = fontReader.readShort();
        os2Table.descender = fontReader.readShort();

        // Three fields are skipped, then eight more bytes for versions above 0, and two more
        // before capHeight for versions above 1.
        fontReader.skip(6);
        if (os2Version > 0)
            fontReader.skip(8);
        if (os2Version > 1) {
            fontReader.skip(2);
            os2Table.capHeight = fontReader.readShort();
        } else {
            // Older OS/2 versions get a cap height of 0.7 em in font units, e.g. 0.7*2048 = 1433.6
            // cast to 1433.
            os2Table.capHeight = (int) (0.7 * headTable.unitsPerEm);
        }

        val = tableDirectory.get(TAG_POST);
        if (val == null) {
            // Without a post table the italic angle is derived from the hhea ascender and
            // descender and fixedPitch stays false.
            italicAngle = -Math.atan2(hheaTable.descender, hheaTable.ascender)
                    * 180 / Math.PI;
            return;
        }
        fontReader.seek(val[0] + 4);
        // The angle is 16.16 fixed point: an integer part of -13 and a fraction of 0x8000 give -13
        // + 0.5 = -12.5 degrees.
        italicAngle = fontReader.readShort() + fontReader.readUnsignedShort()
                / 65536.0;
        // Four bytes are skipped to reach the fixed-pitch flag, where any non-zero value counts as
        // fixed pitch.
        fontReader.skip(4);
        fixedPitch = fontReader.readInt() != 0;
    }

    /**
     * Reads one advance width per long metric, scales it to 1/1000 em and discards the left side
     * bearing.
     */
    private void readHmtx(com.melvatro.util.BinaryReader fontReader) throws IOException {

        int[] val = tableDirectory.get(TAG_HMTX);
        if (val == null)
            throw new IOException("Font file format error (8): "
                    + fileName + styleSuffix);

        fontReader.seek(val[0]);
        advanceWidths = new int[hheaTable.numberOfHMetrics];
        for (int k = 0; k < hheaTable.numberOfHMetrics; k++) {
            // Example: 1229 units at 2048 units per em gives 1229000/2048 = 600, truncated.
            advanceWidths[k] = 1000 * fontReader.readUnsignedShort()
                    / headTable.unitsPerEm;
            fontReader.readUnsignedShort(); // leftSideBearing[k]
        }
    }

    /**
     * Glyph ids past the long metrics get the last width, matching how hmtx repeats its final
     * advance for trailing glyphs.
     */
    private int getAdvanceWidth(int charRef) {
        if (charRef >= advanceWidths.length)
            charRef = advanceWidths.length - 1;

        return advanceWidths[charRef];
    }

    /**
     * Reading cmap table.
     * NB! Format 8 ('short amount of memory used') as well as
     * formats 10, 13 and 14 are currently unsupported
     */
    private void readCmapTable(com.melvatro.util.BinaryReader fontReader) throws IOException {

        int[] val = tableDirectory.get(TAG_CMAP);
        if (val == null)
            throw new IOException("Font file format error (9): "
                    + fileName + styleSuffix);

        fontReader.seek(val[0]);
        fontReader.readUnsignedByte(); // int version
        fontReader.readUnsignedByte();
        int numTables = fontReader.readUnsignedShort();

        // Cleared before the scan, so only a platform 3 encoding 0 subtable makes the font
        // single-byte, and that happens before any subtable is read.
        singleByte = false;

        int offsetPlatform3enc0 = 0;
        int offsetPlatform3enc1 = 0;
        int offsetPlatform3enc10 = 0; // Full UCS-4, format 12
        int offsetPlatform1enc0 = 0;

        for (int i = 0; i < numTables; i++) {
            int platformId = fontReader.readUnsignedShort();
            int platformEncodingId = fontReader.readUnsignedShort();
            int offset = fontReader.readInt();
            if (platformId == 3 && platformEncodingId == 0) {
                singleByte = true;
                offsetPlatform3enc0 = offset;
            } else if (platformId == 3 && platformEncodingId == 1) {
                offsetPlatform3enc1 = offset;
            }
            if (platformId == 1 && platformEncodingId == 0) {
                offsetPlatform1enc0 = offset;
            }
            if (platformId == 3 && platformEncodingId == 10) {
                offsetPlatform3enc10 = offset;
            }
        }

        // Only formats 0, 4 and 6 are read for this subtable; any other leaves primaryCmap as it
        // was.
        if (offsetPlatform1enc0 > 0) {
            fontReader.seek(val[0] + offsetPlatform1enc0);
            int format = fontReader.readUnsignedShort();
            switch (format) {
                case 0:
                    primaryCmap = readCmapFormat0(fontReader);
                    break;
                case 4:
                    primaryCmap = readCmapFormat4(fontReader);
                    break;
                case 6:
                    primaryCmap = readCmapFormat6(fontReader);
                    break;
            }
        }
        if (offsetPlatform3enc1 > 0) {
            fontReader.seek(val[0] + offsetPlatform3enc1);
            int format = fontReader.readUnsignedShort();
            if (format == 4) {
                unicodeCmap = readCmapFormat4(fontReader);
            }
        }
        // Read after the platform 1 subtable, so a format 4 table here replaces primaryCmap.
        if (offsetPlatform3enc0 > 0) {
            fontReader.seek(val[0] + offsetPlatform3enc0);

            int format = fontReader.readUnsignedShort();
            if (format == 4) {
                primaryCmap = readCmapFormat4(fontReader);
            }
        }
        if (offsetPlatform3enc10 > 0) {
            fontReader.seek(val[0] + offsetPlatform3enc10);

            int format = fontReader.readUnsignedShort();
            if (format == 12) {
                cmapFormat12 = readCmapFormat12(fontReader);
            }
        }
    }

    /**
     * Skips length and language and maps codes 0..255 to one-byte glyph ids.
     */
    private HashMap<Integer, int[]> readCmapFormat0(com.melvatro.util.BinaryReader fontReader) throws IOException {
        HashMap<Integer, int[]> cmap = new HashMap<Integer, int[]>();

        fontReader.skip(4);
        for (int k = 0; k < 256; k++) {
            int[] val = new int[2];
            val[0] = fontReader.readUnsignedByte(); // glyph-id
            val[1] = getAdvanceWidth(val[0]); // advance width
            cmap.put(new Integer(k), val);
        }

        return cmap;
    }

    private HashMap<Integer, int[]> readCmapFormat4(com.melvatro.util.BinaryReader fontReader) throws IOException {
        // In single-byte mode keys keep only their low byte, so a code of 0xF041 is stored under
        // 0x41; otherwise the full 16-bit code is kept.
        int iRange = singleByte ? 0xFF : 0xFFFF; // support UNICODE
        HashMap<Integer, int[]> h = new HashMap<Integer, int[]>();

        // The length is kept to size glyphIdArray; the language field is skipped.
        int tableLength = fontReader.readUnsignedShort();
        fontReader.skip(2);

        // The stored field is twice the segment count; the three search fields after it are
        // skipped.
        int segCount = fontReader.readUnsignedShort() / 2;
        fontReader.skip(6);
        int[] endCount = new int[segCount];
        int[] startCount = new int[segCount];
        int[] idDelta = new int[segCount];
        int[] idRangeOffset = new int[segCount];
        for (int k = 0; k < segCount; k++)
            endCount[k] = fontReader.readUnsignedShort();

        // Skips the reserved padding word between endCount and startCount.
        fontReader.skip(2);

        for (int k = 0; k < segCount; k++)
            startCount[k] = fontReader.readUnsignedShort();

        for (int k = 0; k < segCount; k++)
            idDelta[k] = fontReader.readUnsignedShort();

        for (int k = 0; k < segCount; k++)
            idRangeOffset[k] = fontReader.readUnsignedShort();

        // The glyph array gets every word left after the eight header words and the four
        // per-segment arrays of segCount words each.
        int[] glyphIdArray = new int[tableLength / 2 - 8 - segCount * 4];
        for (int k = 0; k < glyphIdArray.length; k++)
            glyphIdArray[k] = fontReader.readUnsignedShort();
        for (int i = 0; i < segCount; i++) {
            for (int k = startCount[i]; k <= endCount[i]; ++k) {
                int glyph;
                if (idRangeOffset[i] == 0)
                    glyph = (k + idDelta[i]) & 0xFFFF;
                else {
                    // idRangeOffset counts bytes from its own slot; halving gives words, and
                    // subtracting the segCount - i slots still ahead lands in glyphIdArray.
                    // Example: segCount 4, i 1, idRangeOffset 6, k two past start gives idx
                    // 1+3-4+2 = 2.
                    int idx = i + idRangeOffset[i] / 2 - segCount + k
                            - startCount[i];
                    // Indexes beyond the array are skipped so a malformed segment cannot read past
                    // it.
                    if (idx >= glyphIdArray.length)
                        continue;
                    glyph = (glyphIdArray[idx] + idDelta[i])
                            & 0xFFFF;
                }

                int[] val = new int[2];
                val[0] = glyph;
                val[1] = getAdvanceWidth(val[0]);
                h.put(new Integer(k & iRange), val);
            }
        }

        return h;
    }

    /**
     * Skips length and language and maps entryCount consecutive codes starting at firstCode to
     * 16-bit glyph ids.
     */
    private HashMap<Integer, int[]> readCmapFormat6(com.melvatro.util.BinaryReader fontReader) throws IOException {

        HashMap<Integer, int[]> cmap = new HashMap<Integer, int[]>();

        fontReader.skip(4);
        int firstCode = fontReader.readUnsignedShort();
        int entryCount = fontReader.readUnsignedShort();

        for (int k = 0; k < entryCount; k++) {
            int[] val = new int[2];
            val[0] = fontReader.readUnsignedShort();
            val[1] = getAdvanceWidth(val[0]);

            cmap.put(new Integer(k + firstCode), val);
        }

        return cmap;
    }

     /*
     *  implementation of cmapFormat12
     *              0                   1                   2                   3
     *              0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     *             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *    SGroup[0]|               startCharCode[0]                                |
     *             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *             |               endCharCode[0]                                  |
     *             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *             |               startGlyphCode[0]                               |
     *             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *             |                                                               |
     *             =               ...                                             =
     *             |                                                               |
     *             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *             |               startCharCode[n]                                |
     *             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *             |               endCharCode[n]                                  |
     *             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *             |               startGlyphCode[n]                               |
     *             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     */
    private HashMap<Integer, Integer> readCmapFormat12(com.melvatro.util.BinaryReader fontReader) throws IOException {
        // Fills supplementaryGlyphs as a side effect, so the set exists whenever a format 12 table
        // was read.
        HashMap<Integer, Integer> cmap = new HashMap<Integer, Integer>();
        supplementaryGlyphs = new HashSet<Integer>();
        fontReader.skip(2); // reserved
        int tableLength = fontReader.readInt();
        int language = fontReader.readInt();

        long nGroups = fontReader.readInt() & 0xFFFFFFFFL;
        // Caps the group count by the declared length: 16 header bytes, then 12 bytes per group,
        // so a length of 40 allows two groups.
        long maxGroups = Math.max(0L, ((tableLength & 0xFFFFFFFFL) - 16L) / 12L);
        if (nGroups > maxGroups)
            nGroups = maxGroups;
        int lastEndCharCode = -1;
        for (int i = 0; i < nGroups; i++) {
            int startCharCode = fontReader.readInt();
            int endCharCode = fontReader.readInt();
            int startGlyphCode = fontReader.readInt();
            // groups are sorted by code and do not overlap
            if (startCharCode <= lastEndCharCode || startCharCode > endCharCode
                    || endCharCode > Character.MAX_CODE_POINT)
                continue;
            lastEndCharCode = endCharCode;
            for (int k = startCharCode; k <= endCharCode; k++) {
                Integer glyph = new Integer(startGlyphCode);
                cmap.put(new Integer(k), glyph);
                // Only codes above 0xFFFF register their glyph as supplementary; glyph ids rise by
                // one per code inside a group.
                if (k > 0xFFFF)
                    supplementaryGlyphs.add(glyph);
                startGlyphCode += 1;
            }

        }
        return cmap;
    }

    /**
     * Looks up a code in the active cmap and, when the value is also a supplementary glyph id with
     * a format 12 code point, returns a four-element copy whose last element packs that code
     * point's UTF-16 pair. Returns null when the active cmap has no entry, even for a
     * supplementary value.
     */
    private int[] lookupGlyphEntry(int chCode) {
        Integer key = new Integer(chCode);
        Object bytes = null;
        int utf16Enc = 0;
        boolean utf16Equiv = false;
        if (supplementaryGlyphs != null && cmapFormat12 != null
                && supplementaryGlyphs.contains(key)) {
            // The reverse search scans the whole format 12 map, so each such lookup costs time in
            // proportion to its size.
            Integer uniCode = findUnicodeForGlyph(key, cmapFormat12.keySet()
                    .iterator());
            if (uniCode != null) {
                utf16Equiv = true;
                String utf16Str = codePointToString(uniCode);
                utf16Enc = ((utf16Str.charAt(0) & 0xffff) << 16)
                        | (utf16Str.charAt(1) & 0xffff);
            }
        }
        int[] result = null;
        if (!singleByte && unicodeCmap != null)
            result = unicodeCmap.get(key);
        if (singleByte && primaryCmap != null)
            result = primaryCmap.get(key);

        if (result != null && utf16Equiv) {
            int[] utf16Item = new int[4];
            // The copy leaves index 2 at zero; callers put the character there themselves.
            System.arraycopy(result, 0, utf16Item, 0, result.length);
            utf16Item[3] = utf16Enc;
            result = utf16Item;
        }
        return result;
    }

    /**
     * Builds a string of every mapped value: format 12 glyph ids as chars, then every code of the
     * active format 4 or byte map. Duplicates are harmless because buildCharMap keys its result by
     * glyph id.
     */
    private String collectMappedChars() {
        StringBuilder nb = new StringBuilder();
        Integer nextKey;

        // 1. cmap12
        if (cmapFormat12 != null) {
            Iterator it = cmapFormat12.keySet().iterator();
            while (it.hasNext()) {
                nextKey = (Integer) it.next();
                Integer glyph = cmapFormat12.get(nextKey);
                // Glyph ids, not code points, are appended here, and each is cut to 16 bits by the
                // char cast.
                nb.append((char) glyph.intValue());
            }
        }

        // 2. unicode cmap
        if (!singleByte && unicodeCmap != null) {
            Iterator it = unicodeCmap.keySet().iterator();
            while (it.hasNext()) {
                nextKey = (Integer) it.next();
                nb.append((char) nextKey.intValue());
            }
        }

        // 3. primary cmap
        if (singleByte && primaryCmap != null) {
            Iterator it = primaryCmap.keySet().iterator();
            while (it.hasNext()) {
                nextKey = (Integer) it.next();
                nb.append((char) nextKey.intValue());
            }
        }

        return nb.toString();
    }

    /**
     * Returns the first code in iterator order that maps to the glyph, or null; it reads
     * cmapFormat12, so callers check that it exists.
     */
    protected Integer findUnicodeForGlyph(Integer glyph, Iterator iter) {
        while (iter.hasNext()) {
            Integer uniCode = (Integer) iter.next();
            Integer mappedGlyph = cmapFormat12.get(uniCode);
            if (mappedGlyph.equals(glyph))
                return uniCode;
        }
        return null;
    }

    private boolean isSupplementary(int ch) {
        if (supplementaryGlyphs == null)
            return false;

        return supplementaryGlyphs.contains(new Integer(ch));
    }

    /**
     * A null encoding selects primaryCmap and any other selects unicodeCmap; a missing map gives 0
     * and a missing entry falls back to treating the char as a glyph id, which covers values put
     * in by mapSurrogatePairs.
     */
    private int getCharWidth(int ch, String encoding) {
        HashMap<Integer, int[]> cMap = null;

        if (encoding == null)
            cMap = primaryCmap;
        else
            cMap = unicodeCmap;

        if (cMap == null)
            return 0;

        int[] e = cMap.get(new Integer(ch));
        if (e == null)
            return getAdvanceWidth(ch);

        return e[1];
    }

    /**
     * Returns 0 both for no Unicode map and for an unmapped code, so it is indistinguishable from
     * glyph 0.
     */
    public int getCmapGlyph(int chva) {
        if (unicodeCmap == null)
            return 0;

        int[] e = unicodeCmap.get(new Integer(chva));
        if (e == null)
            return 0;

        return e[0];
    }

    /**
     * Lists the Unicode map's codes as ranges, starting a new range when the gap exceeds 40: codes
     * 32..126 and 880..1023 give "32-126,880-1023". It needs unicodeCmap to be present.
     */
    public String getUnicodeRangeString() {
        Set unicodeLetters = unicodeCmap.keySet();
        ArrayList letters = new ArrayList();
        letters.addAll(unicodeLetters);
        Collections.sort(letters);
        int lastLet = -1;
        String rangeString = "";
        boolean folded = false;
        int i = 0;

        for (Object currentLetter : letters) {
            if (i++ == 0)
                rangeString += currentLetter.toString() + '-';
            else if (!folded && ((Integer) currentLetter).intValue() > (lastLet + 40)) {
                rangeString += lastLet + "," + ((Integer) currentLetter).toString() + '-';
            }
            lastLet = (Integer) currentLetter;
        }
        return rangeString + lastLet;
    }

    /**
     * Returns an empty array without a Unicode map; codes are cast to char and the resulting
     * blocks come out in no set order.
     */
    public Character.UnicodeBlock[] getUnicodeBlocks() {
        if (unicodeCmap == null) {
            return new Character.UnicodeBlock[0];
        }
        Set unicodeLetters = unicodeCmap.keySet();
        ArrayList letters = new ArrayList();
        letters.addAll(unicodeLetters);
        Collections.sort(letters);

        Set blocks = new HashSet();

        for (Iterator iterator = letters.iterator(); iterator.hasNext(); ) {
            Integer currentLetter = (Integer) iterator.next();
            blocks.add(Character.UnicodeBlock.of((char) ((int) currentLetter)));
        }

        return (Character.UnicodeBlock[]) blocks.toArray(new Character.UnicodeBlock[blocks.size()]);
    }

    /**
     * Converts the OS/2 ascender to 1/1000 em: 1901 at 2048 units per em gives 928.
     */
    public int getAscent() {
        return os2Table.ascender * 1000 / headTable.unitsPerEm;
    }

    /**
     * The descender keeps its sign: -483 at 2048 units per em gives -235, truncated toward zero.
     */
    public int getDescent() {
        return os2Table.descender * 1000 / headTable.unitsPerEm;
    }

    /**
     * Raw head values in font units, filled by readMetricsTables; unitsPerEm is the divisor for
     * all scaling.
     */
    public class HeadTable {
        public short xMin;
        public short yMin;
        public short xMax;
        public short yMax;

        public int unitsPerEm;
        public int flags;
        public int macStyle;
        public int indexToLocFormat;
    }

    /**
     * numberOfHMetrics sizes advanceWidths in readHmtx.
     */
    public class HheaTable {
        public short ascender;
        public short descender;
        public int numberOfHMetrics;
    }

    /**
     * capHeight is read from the table for versions above 1 and derived from unitsPerEm otherwise.
     */
    public class OS2Table {
        public short ascender;
        public short descender;
        public int capHeight;
    }

    /**
     * Code points below 0x10000 become one char; higher ones split into a pair: U+1F600 leaves
     * 0xF600, giving high 0xD800+61 = D83D and low 0xDC00+512 = DE00.
     */
    public static String codePointToString(int codePoint) {
        if (codePoint < 0x10000)
            return Character.toString((char) codePoint);

        int base = codePoint - 0x10000;

        int low = (base % 1024) + '\uDC00';
        int high = (base / 1024) + '\uD800';

        return new String(new char[]{(char) high, (char) low});
    }

    public static boolean isHighSurrogate(char ch) {
        return ch >= 0xD800 && ch <= 0xDBFF;
    }

    public static boolean isLowSurrogate(char ch) {
        return ch >= 0xDC00 && ch <= 0xDFFF;
    }

    /**
     * The bound keeps index+1 inside the string, so the last index or an index past the end gives
     * false.
     */
    public static boolean isSurrogatePairAt(String s, int index) {
        if (index < 0 || index > s.length() - 2)
            return false;

        return isHighSurrogate(s.charAt(index))
                && isLowSurrogate(s.charAt(index + 1));
    }

    public static boolean isSurrogatePairAt(char[] s, int index) {
        if (index < 0 || index > s.length - 2)
            return false;

        return isHighSurrogate(s[index]) && isLowSurrogate(s[index + 1]);
    }

    /**
     * Inverse of codePointToString without checks: D83D and DE00 give 61*0x400 + 512 + 0x10000 =
     * 0x1F600.
     */
    public static int toCodePoint(char high, char low) {
        return ((high - 0xD800) * 0x400) + (low - 0xDC00) + 0x10000;
    }

    public static int toCodePointAt(char[] chars, int index) {
        return ((chars[index] - 0xD800) * 0x400)
                + (chars[index + 1] - 0xDC00) + 0x10000;
    }

    public static int toCodePointAt(String s, int index) {
        return ((s.charAt(index) - 0xD800) * 0x400)
                + (s.charAt(index + 1) - 0xDC00) + 0x10000;
    }

    /**
     * Replaces each surrogate pair whose code point has a format 12 glyph with one char holding
     * that glyph id; pairs without a glyph and lone surrogates are copied unchanged.
     */
    public String mapSurrogatePairs(String text) {
        StringBuffer sb = new StringBuffer();
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (i < chars.length - 1
                    && isHighSurrogate(chars[i])
                    && isLowSurrogate(chars[i + 1])) {
                int codePoint = toCodePoint(chars[i], chars[i + 1]);
                int mappedGlyph = mapCodeToGlyph(codePoint);
                if (mappedGlyph >= 0) sb.append((char)mappedGlyph);
                else {
                    sb.append(chars[i]);
                    sb.append(chars[i+1]);
                }
                // Steps over the low half that was consumed with the high half.
                i++;
            } else {
                sb.append(chars[i]);
            }
        }

        return sb.toString();
    }
    
    /**
     * Returns the cache item; the font should not be used for subsetting afterwards, since
     * buildSubsetFont reads that item's data.
     */
    public void release() {
    	if (fontEntry != null) {
    		fontEntry.release();
    	}
    }

}
