/*
 * Resolves a CSS family, style and size to a cached FontMetrics. lookup maps the family to a font
 * file through fontFiles, which loadFontPaths fills once from the font paths and addFont extends
 * for @font-face. It falls back to a standard PDF font when no file is found, embedding is off or
 * loading fails. Parsed fonts are cached by file and metrics by family|style|size. Each font file
 * gets one BitSet of used characters, shared by all its styles, for subsetting. The static
 * scanFolder reads a folder's TrueType files into the family-to-file table that the properties
 * files hold.
 */
package com.melvatro.fonts;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CacheItem;
import com.melvatro.cache.FileCache;
import com.melvatro.util.EnvironmentUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Fonts by CSS family, style and size: TrueType fonts from the font paths (a folder, or the
 * pd4fonts.properties file that maps family and style to a font file) and from @font-face, else
 * one of the standard PDF fonts.
 */
public class FontCache {

    /** families of the built-in fonts */
    public enum FontFamily {SANS, SERIF}

    static final String PROPERTIES_FILE = "pd4fonts.properties";
    /** indexed by the java.awt.Font style: PLAIN, BOLD, ITALIC, BOLD|ITALIC */
    static final String[] STYLE_SUFFIX = {"", ",Bold", ",Italic", ",BoldItalic"};
    /** ParseContext.getDefaultFontFamily() */
    static final String DEFAULT_FAMILY = "Serif";

    public FileCache fileCache;
    private final String[] fontPaths;
    private final boolean embed;
    final boolean embedAll;
    private boolean applyKerning;

    /** lower-case "family" + style suffix to font file location (".ttc_N" for a collection member) */
    private HashMap<String, String> fontFiles;
    /**
     * Keyed by file location including any style suffix, so a regular face standing in for bold is
     * parsed and held apart from its plain use.
     */
    private final HashMap<String, TrueTypeFont> trueTypeFonts = new HashMap<>();
    /**
     * Keyed by lower-case family, style bits and size, such as arial|1|12.0. Only found fonts are
     * stored, so an unknown family is looked up again on each call.
     */
    private final HashMap<String, FontMetrics> metrics = new HashMap<>();
    /** characters used per font file, for the subset */
    private final HashMap<String, BitSet> usedChars = new HashMap<>();

    public FontCache(FileCache fileCache, String[] fontPaths, boolean embed, boolean embedAll, boolean kerning) {
        this.fileCache = fileCache;
        this.fontPaths = fontPaths;
        this.embed = embed;
        this.embedAll = embedAll;
        this.applyKerning = kerning;
    }

    public synchronized void clearCache() {
        for (TrueTypeFont ttf : trueTypeFonts.values())
            ttf.release();
        trueTypeFonts.clear();
        metrics.clear();
        usedChars.clear();
        fontFiles = null;
    }

    public boolean isApplyKerning() {
        return applyKerning;
    }

    public synchronized void setApplyKerning(boolean kerning) {
        if (kerning != applyKerning) { // loaded fonts hold their kerning tables or none
            trueTypeFonts.clear();
            metrics.clear();
        }
        applyKerning = kerning;
    }

    /** writes pd4fonts.properties into the folder outDir, naming the fonts of fontDir by file name */
    public static void generateFontPropertiesFile(String fontDir, String outDir, short logLevel) throws IOException {
        // Stores bare file names (collection members as name_N), which loadFontPaths later
        // resolves against the folder of the properties file.
        writeProperties(scanFolder(new File(fontDir), false, logLevel), new File(outDir, PROPERTIES_FILE), fontDir);
    }

    /** writes the properties file outFile, naming the fonts of fontDir by their file: URL */
    public static void generateFontPropertiesFile(String fontDir, String outFile, String prefix, short logLevel) throws IOException {
        writeProperties(scanFolder(new File(fontDir), true, logLevel), new File(outFile), prefix + ": " + fontDir);
    }

    private static void writeProperties(Map<String, String> fonts, File out, String comment) throws IOException {
        Properties p = new Properties();
        p.putAll(fonts);
        try (OutputStream os = new FileOutputStream(out)) {
            p.store(os, comment);
        }
    }

    /** maps "family" + style suffix to the TrueType files (and collection members) of a folder */
    static Map<String, String> scanFolder(File dir, boolean absolute, short logLevel) throws IOException {
        // listFiles gives null when dir is not a readable folder. Sorting makes the scan order,
        // and so which face wins a key, the same on every run.
        File[] files = dir.listFiles();
        if (files == null)
            throw new IOException(dir + " is not a font folder");
        Arrays.sort(files);
        // A cache without font paths or embedding, used only to parse the fonts of this folder.
        FontCache reader = new FontCache(new FileCache(null, dir.toURI().toString(), null, null, logLevel), null, false, false, false);
        TreeMap<String, String> result = new TreeMap<>();
        for (File f : files) {
            String name = f.getName(), lc = name.toLowerCase();
            String[] members;
            if (lc.endsWith(".ttc")) {
                byte[] head = new byte[12];
                try (java.io.InputStream in = Files.newInputStream(f.toPath())) {
                    if (in.read(head) < 12)
                        continue;
                }
                // Bytes 8 to 11 of a collection header hold the big-endian font count, clamped to
                // 0..64 before the array is made. Each member gets the suffix _i, as in
                // fonts.ttc_0 and fonts.ttc_1.
                int n = ((head[8] & 0xFF) << 24) | ((head[9] & 0xFF) << 16) | ((head[10] & 0xFF) << 8) | (head[11] & 0xFF);
                members = new String[Math.max(0, Math.min(n, 64))];
                for (int i = 0; i < members.length; i++)
                    members[i] = name + "_" + i;
            } else if (lc.endsWith(".ttf") || lc.endsWith(".otf")) {
                members = new String[]{name};
            } else {
                continue;
            }
            for (String member : members) {
                try {
                    // The substring is the member suffix, empty for a .ttf or .otf, so the
                    // location names either the file or one collection member.
                    TrueTypeFont ttf = new TrueTypeFont(reader, f.toURI().toString() + member.substring(name.length()));
                    String family = familyName(ttf);
                    if (family == null)
                        continue;
                    // The low two bits of the head table's macStyle are bold and italic, which
                    // match the STYLE_SUFFIX order; macStyle 3 gives Family,BoldItalic.
                    String key = family + STYLE_SUFFIX[ttf.headTable.macStyle & 3];
                    String value = absolute ? f.toURI().toString() + member.substring(name.length()) : member;
                    // a face whose style name is plain wins over variants such as Light or Condensed
                    if (!result.containsKey(key) || isPlainStyle(ttf.getStyleName()))
                        result.put(key, value);
                    ttf.release();
                } catch (IOException | RuntimeException e) {
                    // A font that fails to parse is skipped and reported on stderr only when
                    // logLevel is above zero.
                    if (logLevel > 0)
                        System.err.println("font " + member + " skipped: " + e.getMessage());
                }
            }
        }
        return result;
    }

    private static boolean isPlainStyle(String style) {
        return style != null && Arrays.asList("regular", "book", "normal", "roman", "bold", "italic", "oblique",
                "bold italic", "bold oblique").contains(style.toLowerCase());
    }

    /** the English family name of the Windows platform, else the first one */
    private static String familyName(TrueTypeFont ttf) {
        // A font without a PostScript name is treated as unreadable, as in trueTypeFont. Otherwise
        // the first name that is non-blank and has no surrounding spaces is used.
        if (ttf.postScriptName == null)
            return null;
        for (String name : ttf.getFamilyNames())
            if (name != null && name.trim().length() > 0 && name.equals(name.trim()))
                return name;
        return null;
    }

    /** registers a @font-face: a font file URL, or installed fonts by name */
    public synchronized void addFont(String family, String localName, boolean bold, boolean italic, String faceUrl, String embedRange) {
        // Loading first makes fontFiles non-null and filled, so local names can resolve against
        // the font paths.
        loadFontPaths();
        String suffix = STYLE_SUFFIX[(bold ? 1 : 0) | (italic ? 2 : 0)];
        String file = faceUrl;
        if (file == null && localName != null)
            for (String local : localName.split(",")) {
                String localKey = familyKey(local), styled = localKey + suffix.toLowerCase();
                file = fontFiles.containsKey(styled) ? fontFiles.get(styled) : fontFiles.get(localKey);
                if (file != null)
                    break;
            }
        if (file == null)
            return;
        String name = familyKey(family);
        // put, unlike putFont's putIfAbsent, lets @font-face replace an entry from the font paths.
        fontFiles.put(name + suffix.toLowerCase(), file);
        // Cached metrics of this family at every style and size are dropped, so the next lookup
        // sees the new file. The | delimiter leaves foobar untouched when foo is registered.
        metrics.keySet().removeIf(k -> k.startsWith(name + "|"));
        if (embedRange != null)
            usedChars(stripSuffix(file)).or(charSet(EnvironmentUtil.expandCharRange(embedRange)));
    }

    /**
     * Returns the metrics of the first of the families that has the style (or its regular face)
     * and can show the text; the default family when none of them is known.
     */
    public FontMetrics getFontMetrics(String[] families, int style, float size, String text) throws ForcedTerminationException {
        if (fileCache != null)
            fileCache.testTermination();
        FontMetrics first = null;
        if (families != null)
            for (String family : families) {
                FontMetrics fm = family == null ? null : lookup(family, style, size);
                if (fm == null)
                    continue;
                // With empty text the first known family is returned. Otherwise the first family
                // that shows every character wins, and the first known one is kept in case none
                // does. For example, {"nosuch", "Arial"} skips nosuch and, when no font path maps
                // arial, gives Helvetica.
                if (text == null || text.length() == 0 || fm.canDisplay(text))
                    return fm;
                if (first == null)
                    first = fm;
            }
        // The default family still goes through lookup, so a font path or @font-face entry for
        // serif takes precedence over Times-Roman.
        return first != null ? first : lookup(DEFAULT_FAMILY, style, size);
    }

    /** a CSS family name unquoted and in lower case */
    private static String familyKey(String family) {
        String name = family.trim();
        // Only the leading character is checked, and one character is cut from each end: 'Times
        // New Roman' gives times new roman.
        if (name.length() > 1 && (name.charAt(0) == '\'' || name.charAt(0) == '"'))
            name = name.substring(1, name.length() - 1).trim();
        return name.toLowerCase();
    }

    private synchronized FontMetrics lookup(String family, int style, float size) {
        String name = familyKey(family);
        style &= 3;
        String key = name + "|" + style + "|" + size;
        FontMetrics fm = metrics.get(key);
        if (fm != null)
            return fm;
        loadFontPaths();
        String file = fontFiles.get(name + STYLE_SUFFIX[style].toLowerCase());
        // When the styled face is missing, the regular file gets the style suffix, as in
        // Foo.ttf,Bold. stripSuffix removes the suffix to share the used set, and trueTypeFonts
        // keys on it. For style 0, both gets read the same key.
        if (file == null && (file = fontFiles.get(name)) != null)
            file += STYLE_SUFFIX[style];    // the regular face stands in for the style
        if (embed && file != null) {
            try {
                fm = new FontMetrics(this, trueTypeFont(file), file, style, size, usedChars(stripSuffix(file)));
            } catch (IOException e) {
                // A font that fails to load is logged, and the family falls back to a standard
                // font below.
                fileCache.log((short) 4, "cannot load font " + file + ": " + e.getMessage());
            }
        }
        if (fm == null) {
            String pdfName = FontMetrics.standardFont(name, style);
            // A family with neither a file nor a standard font gives null, which is not cached.
            if (pdfName == null)
                return null;
            fm = new FontMetrics(this, pdfName, style, size);
        }
        metrics.put(key, fm);
        return fm;
    }

    /** the parsed font of a file location (with or without a style suffix) */
    synchronized TrueTypeFont trueTypeFont(String file) throws IOException {
        TrueTypeFont ttf = trueTypeFonts.get(file);
        if (ttf == null) {
            ttf = new TrueTypeFont(this, file);
            // A font without a PostScript name counts as unreadable and is not cached, so a later
            // call tries again.
            if (ttf.postScriptName == null)
                throw new IOException("cannot read font " + file);
            trueTypeFonts.put(file, ttf);
        }
        return ttf;
    }

    private synchronized BitSet usedChars(String file) {
        // One set per font file, shared by every FontMetrics of that file, which writes to it
        // under the set's own lock.
        return usedChars.computeIfAbsent(file, f -> new BitSet());
    }

    static BitSet charSet(String text) {
        BitSet set = new BitSet();
        if (text != null)
            for (int i = 0; i < text.length(); i++)
                set.set(text.charAt(i));
        return set;
    }

    private static String stripSuffix(String file) {
        // Index 0 is skipped, since every string ends with the empty suffix. ,Bold cannot match a
        // name ending in ,BoldItalic, so the order of the checks does not matter.
        for (int i = 1; i < STYLE_SUFFIX.length; i++)
            if (file.endsWith(STYLE_SUFFIX[i]))
                return file.substring(0, file.length() - STYLE_SUFFIX[i].length());
        return file;
    }

    /** reads the font paths once: properties files, or folders with or without pd4fonts.properties */
    private void loadFontPaths() {
        if (fontFiles != null)
            return;
        fontFiles = new HashMap<>();
        if (fontPaths == null)
            return;
        for (String path : fontPaths) {
            String lc = path.toLowerCase();
            // Remote and java: locations cannot be listed, so they are always read through a
            // properties file.
            boolean remote = lc.startsWith("http:") || lc.startsWith("https:") || lc.startsWith("java:");
            File local = lc.startsWith("file:") ? new File(java.net.URI.create(path).getPath()) : new File(path);
            try {
                // A local folder without pd4fonts.properties is scanned directly, and its relative
                // names are resolved against the folder's URI.
                if (!remote && local.isDirectory() && !new File(local, PROPERTIES_FILE).exists()) {
                    String base = local.toURI().toString();
                    for (Map.Entry<String, String> e : scanFolder(local, false, (short) 0).entrySet())
                        putFont(e.getKey(), resolve(base, e.getValue()));
                    continue;
                }
                // The properties location is the remote path, the folder's pd4fonts.properties, or
                // the local file itself. A remote path not ending in .properties gets
                // /pd4fonts.properties appended, with the slash added only when it is missing.
                String location = remote ? path : (local.isDirectory() ? new File(local, PROPERTIES_FILE) : local).toURI().toString();
                if (!lc.endsWith(".properties"))
                    location = remote ? path + (path.endsWith("/") ? "" : "/") + PROPERTIES_FILE : location;
                CacheItem item = fileCache.getItem(location);
                byte[] data = item == null ? null : item.getData();
                if (data == null) {
                    fileCache.log((short) 4, "no font list at " + location);
                    continue;
                }
                Properties p = new Properties();
                p.load(new ByteArrayInputStream(data));
                // Relative names resolve against the folder of the properties file, that is,
                // everything up to and including the last slash.
                String base = location.substring(0, location.lastIndexOf('/') + 1);
                for (String family : p.stringPropertyNames())
                    putFont(family, resolve(base, p.getProperty(family).trim()));
            } catch (IOException e) {
                fileCache.log((short) 4, "cannot read fonts of " + path + ": " + e.getMessage());
            }
        }
    }

    private void putFont(String familyAndStyle, String file) {
        // Keys are trimmed and lower-cased like familyKey output, and the first path to name a key
        // keeps it.
        fontFiles.putIfAbsent(familyAndStyle.trim().toLowerCase(), file);
    }

    private static String resolve(String base, String name) {
        int colon = name.indexOf(':');
        // A colon counts as a scheme only past index 1 and before any slash. So file:/x.ttf stays
        // as it is, while C:/x.ttf, Foo.ttf and Foo.ttc_0 get the base prepended.
        if (colon > 1 && (name.indexOf('/') < 0 || colon < name.indexOf('/')))
            return name;    // has a scheme of its own
        return base + name;
    }
}
