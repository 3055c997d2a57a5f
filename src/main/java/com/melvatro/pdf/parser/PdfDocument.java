/*
 * Reads or builds a PDF document around an ObjectStore that holds every indirect object, the
 * trailer, the catalog and the info dictionary. A parsed document is loaded by parseObjects, which
 * reads the header version, finds the startxref offset and loads the store. A built document gets
 * a fresh catalog and page tree, and newPage appends pages to it. writeMerged and writeOverlay
 * fold a second document in, give every used entry a sequential object number, write each object
 * in number order, then write the xref table and the trailer. The page list is filled lazily by
 * countPages and shared by page lookup, deletion, scaling and merging, so parsing must come before
 * any of these.
 */
package com.melvatro.pdf.parser;

import com.melvatro.InvalidPasswordException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.fonts.FontCache;
import com.melvatro.pdf.builder.PagesNode;
import com.melvatro.pdf.builder.PdfBuilder;
import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.builder.WatermarkAnnotation;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfRawStream;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.PdfValue;
import com.melvatro.pdf.parser.obj.XrefEntry;
import com.melvatro.pdf.parser.stream.PdfByteStream;
import com.melvatro.util.EnvironmentUtil;
import com.melvatro.util.StringUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Documents made by the byte constructors are readers that must be parsed before use; documents
 * made by the producerVersion constructors set evaluationCopy, so parseObjects returns at once for
 * them.
 */
public class PdfDocument extends PdfContext {

    /**
     * Holds the xref entries, the parsed trailer and, while writing, the encryptor; the overlay
     * and merge paths hand this encryptor to the second document's store.
     */
    public ObjectStore objects;
    /**
     * Defaults to "1.5" for built documents; readVersion overwrites it from the source header, and
     * getVersion puts it into the written header.
     */
    public String pdfVersion = "1.5";
    /**
     * For parsed documents this is replaced in parseObjects by the dictionary the trailer's Root
     * points to; its entry becomes /Root in the written trailer.
     */
    public PdfDictionary catalog;
    /**
     * May be null for a parsed document until parseObjects or setInfo sets it; its entry becomes
     * /Info in the written trailer.
     */
    private PdfDictionary info;
    /**
     * Cached by parseObjects from the trailer's Encrypt entry; getPermissions reads its P value
     * and getEncryptDict returns it once set.
     */
    private PdfDictionary encryption;
    /**
     * Source of the configuration properties read through get(); may be null, in which case get()
     * returns null for every key.
     */
    public FontCache fontCache;
    /**
     * When either calibrated flag is set, buildColorSpace adds calibrated default colour spaces
     * and both write paths skip encryption.
     */
    public boolean calibratedGray;
    public boolean calibratedRgb;
    public boolean compressStreams;
    /**
     * When non-null, findStartXref looks for the first "endobj" near the start of the file instead
     * of reading the trailing startxref, and getLinearizedLength reads from it.
     */
    private Linearization linearization;

    /**
     * Lazily built list of page dictionaries in document order; null means not yet indexed, and
     * countPages fills it on first use, after which deletePage removes entries from it.
     */
    private List pages;
    /**
     * Cached text of the catalog's Metadata stream, filled on the first successful getMetadata
     * call.
     */
    public String metadata;
    /**
     * Raw bytes of a parsed document; header, startxref and linearization searches all move its
     * read position.
     */
    private PdfByteStream source;
    private String producerVersion;
    /**
     * Set at the end of a successful parseObjects so a second call returns without loading the
     * store again.
     */
    private boolean written;
    /**
     * Already wrapped in parentheses so scalePages can place it directly before the Tj operator as
     * a PDF string operand.
     */
    private static final String evaluationText = "(melvatro evaluation copy. visit http://vendor.example)";
    /**
     * True only for documents made by the producerVersion constructors; it stops parseObjects and
     * makes both write paths stamp a CreationDate.
     */
    protected boolean evaluationCopy = false;

    /**
     * Orientation given to the most recent newPage call; setLayout passes this stored value on to
     * the current page.
     */
    protected boolean landscape;
    /**
     * Post-incremented by newPage, so the first page gets index 0 and the second gets 1.
     */
    protected int pageCounter;
    protected String language = "en";
    /**
     * Names recorded by markSeen; contains is a linear scan of the list.
     */
    private ArrayList seenNames = new ArrayList(200000);
    /**
     * Content stream of the page most recently started; newPage flushes it before starting the
     * next page.
     */
    protected PdfStream pendingContents;
    protected PdfPage currentPage;
    /**
     * Their resource objects are added to the names gathered by getResourceNames, so overlay
     * duplicates of them are mapped as well.
     */
    protected HashMap<String, WatermarkAnnotation> watermarks;
    public boolean pdfaMode;

    /**
     * Wraps the bytes in a PdfByteStream and delegates; nothing is parsed until parse or
     * parseObjects is called.
     */
    public PdfDocument(byte[] data, String password, String producerVersion) throws IOException {
        this(new PdfByteStream(data), password, producerVersion);
    }

    public PdfDocument(PdfByteStream source, String password, String producerVersion) throws IOException {
        // An empty source is rejected before the store exists, so no later method sees a
        // zero-length stream.
        if (source.length <= 0) {
            throw new IOException("stream must have data");
        }
        this.producerVersion = producerVersion;
        this.source = source;
        // The password goes to the ObjectStore, which receives the source bytes here but loads no
        // objects until parseObjects calls load.
        objects = new ObjectStore(source, password);
    }

    /**
     * Builds a new document without a font cache, so every configuration property falls back to
     * its default.
     */
    public PdfDocument(String producerVersion) {
        this(producerVersion, null);
    }

    /**
     * Starts a new document: an empty catalog and info dictionary, a page layout from
     * configuration, the language, and an empty root page tree referenced from the catalog.
     */
    public PdfDocument(String producerVersion, FontCache fontCache) {
        evaluationCopy = true;
        // Properties are taken from the font cache's file cache only when both are present;
        // otherwise an empty Properties object makes every lookup below return its default.
        Properties configuration = fontCache != null && fontCache.fileCache.properties != null ?
                fontCache.fileCache.properties :
                new Properties();
        // The catalog and info dictionaries are made before the store because the ObjectStore
        // constructor further down takes both of them.
        info = new PdfDictionary(objects);
        catalog = new PdfDictionary(objects);
        String viewMode = configuration.getProperty("melvatro.document.view.mode", "SinglePage");
        // Any layout name outside the six accepted ones falls back to SinglePage; for example a
        // configured value of "Foo" is written as /PageLayout /SinglePage.
        if (!viewMode.equals("SinglePage") &&
                !viewMode.equals("OneColumn") &&
                !viewMode.equals("TwoColumnLeft") &&
                !viewMode.equals("TwoColumnRight") &&
                !viewMode.equals("TwoPageLeft") &&
                !viewMode.equals("TwoPageRight")
        ) {
            viewMode = "SinglePage";
        }

        catalog.put("Type", new PdfName("Catalog"));
        catalog.put("PageLayout", new PdfName(viewMode));
        // Written from the field's default "en"; setLanguage replaces this entry when the language
        // changes.
        catalog.put("Lang", new PdfString(language));

        this.producerVersion = producerVersion;
        this.fontCache = fontCache;
        // The store is created with this document, the catalog and the info dictionary, so it
        // exists before the page tree is added.
        objects = new ObjectStore(this, catalog, info);

        // The root page-tree node is added to the store first so that it has an entry whose object
        // number the catalog's Pages reference can use with generation 0; newPage later resolves
        // this reference to append pages.
        PagesNode pages = new PagesNode(objects);
        objects.add(pages);
        catalog.put("Pages", new PdfReference(objects.entryFor(pages.entry.objectNumber, 0), objects));
    }

    public String getLanguage() {
        return language;
    }

    /**
     * A null language or the one already set is ignored; otherwise both the field and the
     * catalog's Lang entry are replaced.
     */
    public void setLanguage(String language) {
        if (language != null && !this.language.equals(language)) {
            this.language = language;
            catalog.put("Lang", new PdfString(language));
        }
    }

    /**
     * Adds new page to the document
     *
     * @param pageSize      predefined page size
     */
    public PdfPage newPage(PageSize pageSize,
                     PageMargins margins, boolean landscape,
                     float scaleFactor, float startX, float startY, float shiftX)
            throws PdfException {
        // Stored so that setLayout can pass the orientation of the latest page on to it.
        this.landscape = landscape;
        // The catalog must hold /Pages as a reference; a missing entry raises PdfException before
        // any page state changes.
        PdfReference ref = (PdfReference) catalog.get("Pages");
        if (ref == null) {
            throw new PdfException("Missing /Pages object reference");
        }
        // The resolved node is cast to PagesNode, so this works for the page tree built by the
        // constructor rather than a parsed one.
        PagesNode pages = (PagesNode) objects.resolve((PdfObject) ref);
        if (pages == null) {
            throw new PdfException("Missing /Pages object");
        }

        // flush the content stream of the previous page
        if (pendingContents != null && pendingContents.data != null) {
            // A pending stream whose data is still null is skipped, so on the first call nothing
            // is flushed.
            pendingContents.flush(this);
        }
        // The page gets the running counter as its index, and the counter advances by one for the
        // next call.
        this.currentPage = new PdfPage(
                objects,
                pageSize, margins, landscape,
                scaleFactor, startX, startY, shiftX, pageCounter++,
                this
        );

        // The page is added to the store before it is linked into the page tree, so it already has
        // an entry when addPage attaches it.
        objects.add(currentPage);
        pages.addPage(currentPage);

        // Each new page gets a fresh content stream in the store; pendingContents then points at
        // the stream the page exposes, so the next newPage call can flush it.
        PdfStream contents = new PdfStream(objects);
        objects.add(contents);

        currentPage.addContentStream(contents);
        pendingContents = currentPage.contentStream;

        return currentPage;
    }

    /**
     * Finishes the current page
     */
    public void finishPage() {
        // Requires a preceding newPage call, because currentPage is otherwise null.
        currentPage.endPage();
    }

    /**
     * Has no effect before the first newPage call.
     */
    public void setScale(float scale) {
        if (currentPage != null) {
            currentPage.setScale(scale);
        }
    }

    public void setLayout(boolean resetScaling, boolean landscape) {
        // Has no effect before the first newPage call; the orientation handed on is the one stored
        // by the last newPage.
        if (currentPage == null) return;
        currentPage.setLayout(resetScaling, this.landscape);
    }

    public void flushPage() {
        // Flushes the clip and transformation state of the current page; nothing happens when no
        // page exists yet.
        if (currentPage == null) return;
        currentPage.flushClipAndCtm();
    }

    public void mergeDocument(PdfDocument mergedDocument, boolean asPrefix) throws Exception {
        // Loads this document at base number 0 and the other document with this document's object
        // count as its base number, the same pairing mergeFiles uses.
        parseObjects(0, false);
        mergedDocument.parseObjects(getObjectCount(), false);
    }

    /**
     * Builds the document object store
     */
    public void parse(boolean skipMissing) throws IOException {
        // Loads the whole store starting at base number 0; skipMissing is passed through to the
        // store.
        parseObjects(0, skipMissing);
    }

    public void parseObjects(int baseNumber, boolean skipMissing) throws IOException {
        // Built documents have no source to parse, and an already parsed document must not be
        // loaded twice.
        if (written || evaluationCopy) {
            return;
        }

        // readVersion and findStartXref both move the source position, so they run before load
        // reads the objects.
        readVersion();
        int startXref = findStartXref();
        // The startxref offset is queued on the store as a pending offset for load to use.
        addNumber(startXref);
        boolean success = false;
        try {
            objects.load(baseNumber, skipMissing);
            success = true;
        } catch (FatalPdfException pe) {
           throw pe;
        } catch (InvalidPasswordException pe) {
           throw pe;
        } catch (Exception e) {
            PdfUtil.warn(e.getMessage());
            e.printStackTrace();
        }
        if (!success) {
            return;
        }

        // The catalog comes from the trailer's Root and may be null if that lookup fails;
        // getInfoDict returns a new empty dictionary when the trailer has no Info reference.
        catalog = getCatalog();
        info = getInfoDict();

        // Covers the case where getInfoDict found an Info value that was not a dictionary and
        // returned null.
        if (info == null) {
            info = new PdfDictionary(objects);
        }
        // Both dictionaries are added to the store so they take part in numbering and writing like
        // any other object.
        objects.add(catalog);
        objects.add(info);
        encryption = getEncryptDict();

        // Marks the document as loaded, so later parse calls do nothing.
        written = true;
    }

    /**
     * Returns the four coordinates of a named page box, searching up the page's Parent chain when
     * the page itself lacks the entry.
     */
    public float[] getPageBox(int index, String name) throws PdfException, IOException {
        // The name is matched against these six box names ignoring case; any other name returns
        // null without reading the page.
        String[] boxTypes = new String[] {"ArtBox", "BleedBox", "TrimBox", "MediaBox", "CropBox", "BBox"};
        float[] result = null;
        for (String t : boxTypes) {
            if (t.equalsIgnoreCase(name)) {
                result = new float[4];
                break;
            }
        }
        if (result == null) {
            return null;
        }
        PdfDictionary pageNode = getPage(index);
        if (pageNode != null) {
            // Box entries can be inherited, so a missing value sends the search to the parent
            // node, and reaching the root without a value gives null.
            PdfValue value = pageNode.getResolved(name);
            while (value == null) {
                pageNode = getParentNode(pageNode);
                if (pageNode == null) {
                    result = null;
                    break;
                } else {
                    value = pageNode.getResolved(name);
                }
            }
            if (result != null) {
                // Only a number array is read, taking its first four elements; for example [0 0
                // 612 792] gives {0, 0, 612, 792}, while any other kind of value gives null.
                if (value instanceof PdfArray && ((PdfArray) value).isNumberArray()) {
                    result[0] = ((PdfNumber) ((PdfArray) value).get(0)).floatValue();
                    result[1] = ((PdfNumber) ((PdfArray) value).get(1)).floatValue();
                    result[2] = ((PdfNumber) ((PdfArray) value).get(2)).floatValue();
                    result[3] = ((PdfNumber) ((PdfArray) value).get(3)).floatValue();
                } else {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Writes the document alone, with no second document, no password and permissions -1, so
     * writeMerged sets up no encryption.
     */
    public void write(OutputStream stream) throws IOException {
        writeMerged(stream, null, false, /* password */null, -1);
    }

    /**
     * Writes the document to an output stream
     *
     * @param password     user password for encrypting the output document.
     * @param stream       output stream
     */
   public void writeEncrypted(
            OutputStream stream, String password, int permissions)
            throws IOException {
        // Encryption is enabled inside writeMerged when the password is non-null or permissions is
        // positive; the literal password "empty" is turned into a null user password there.
        writeMerged(stream, null, false, /* password */password, permissions);
    }

    /**
     * write overlay document over current document
     *
     * @param out          PDF output stream
     * @param ovr          document for overlay
     * @param pages        array of booleans to indicate modifying pages
     * @param opacity      overlay opacity
     * @param behind       overlay behind page contents
     * @param userPassword user password to encrypt final document
     * @param permissions  permission bits to encrypt final document
     * @throws IOException
     */
    public void writeOverlay(
            OutputStream out, PdfDocument ovr, boolean[] pages, int opacity,
            boolean behind, String userPassword, int permissions
    )
            throws IOException {

        // The overlay is required; every later step reads its pages and store.
        if (ovr == null) {
            throw new IOException("Runtime Error: a document to overlay is missing");
        }
        // Each object write receives a null RenderState; the encryptor set on the store below is
        // what the overlay store later shares.
        RenderState cipher = null;
        // The same id bytes seed the encryption dictionary and are written twice in the trailer's
        // /ID array.
        byte[] id = getFileId();
        PdfDictionary encrypt = null;
        boolean aes128Bit = true;
        int revision = 0;
        int keyLength = 0;
        // Encryption needs a password and neither calibrated colour flag; because aes128Bit is
        // fixed at true, revision 2 and a key length of 128 are always used.
        if (userPassword != null && !(calibratedGray | calibratedRgb)) {
            revision = aes128Bit ? 2 : 1;
            keyLength = aes128Bit ? 128 : 40;
            encrypt = new PdfDictionary(objects);
            objects.add(encrypt);
            objects.encryptor = new PdfEncryption(
                    encrypt, id, userPassword, permissions, revision, keyLength
            );
        }

        // Only built documents get a CreationDate stamped at write time.
        if (evaluationCopy) {
            setCreationDate();
        }
        String producerName = "";
        // The tag is the current time in milliseconds plus 500, with "-" appended and the first
        // seven characters dropped; for example 1234567890123 gives "1234567890623-" and then
        // "890623-", which prefixes every overlay resource name.
        String overlayTag = (System.currentTimeMillis() + 500 + "-").substring(7);
        boolean firstInOH = true;
        // Overwrites any existing Producer entry with a fixed prefix and the version given at
        // construction.
        setInfo("Producer", "MELVATRO " + producerVersion);

        // PdfOutput wraps the caller's stream; its position is read later as the xref offset.
        OutputStream bc = new PdfOutput(out);
        // Filled through each value.write call, then read below as object number (Integer) to byte
        // offset (Long) when the xref table is built.
        HashMap offsets = new HashMap();
        try {
            // ISO8859_1 is one of the standard charsets every Java runtime must provide, so the
            // catch is not expected to run.
            byte[] header = ("%PDF-" + getVersion() + "\n%").getBytes("ISO8859_1");
            byte[] binSignature = new byte[] {
                -57, -27, -12, -27, -16, 10
            };
            bc.write(header, 0, header.length);
            bc.write(binSignature, 0, binSignature.length);
        } catch (UnsupportedEncodingException uee) {
        }
        HashMap overlayOffsets = new HashMap();
        // Resource objects already used by this document's pages and watermarks; the overlay maps
        // its own duplicates of them into overlayOffsets.
        HashSet names = getResourceNames();
        if (names.size() > 0) {
            ovr.collectResources(names, overlayOffsets);
        }

        try {
            // When the overlay catalog has a base URI and this one does not, it is copied: the
            // whole URI dictionary if this catalog has none, otherwise only its Base entry.
            PdfDictionary trailer = getCatalog();
            PdfDictionary top = ovr.getCatalog();
            PdfDictionary u1 = (PdfDictionary) trailer.document.resolve((PdfObject) trailer.get("URI"));
            PdfDictionary u2 = (PdfDictionary) top.document.resolve((PdfObject) top.get("URI"));
            PdfString s1 = null, s2 = null;
            if (u1 != null) {
                s1 = (PdfString) u1.get("Base");
            }
            if (u2 != null) {
                s2 = (PdfString) u2.get("Base");
                if (s1 == null && s2 != null) {
                    if (u1 == null) {
                        trailer.put("URI", u2);
                    } else {
                        u1.put("Base", s2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PdfUtil.logError("Cannot get number of pages of merged document");
        }

        try {
            // countPages on this document is also called here so that its page list exists before
            // the page loop below reads it.
            int overlayPageCount = ovr.countPages();
            if (this.pages == null) {
                countPages();
            }
            // One slot per overlay page for each resource kind, filled in the loop and then merged
            // into the target pages.
            PdfDictionary[] fonts = new PdfDictionary[overlayPageCount];
            PdfDictionary[] xobj = new PdfDictionary[overlayPageCount];
            PdfDictionary[] gstates = new PdfDictionary[overlayPageCount];
            PdfDictionary[] shadings = new PdfDictionary[overlayPageCount];
            PdfDictionary[] patterns = new PdfDictionary[overlayPageCount];
            PdfDictionary[] colors = new PdfDictionary[overlayPageCount];
            PdfDictionary[] resources = new PdfDictionary[overlayPageCount];
            PdfArray[] annots = new PdfArray[overlayPageCount];

            PdfReference gstateStart = null, gstateEnd = null;
            // For a foreground overlay two shared streams holding the save and restore operators q
            // and Q are added to the overlay store, so the page's own content can be wrapped
            // before the overlay draws on top.
            if (!behind) {
                PdfStream streamStart = new PdfStream(ovr.objects, true);
                ovr.objects.add(streamStart);
                streamStart.data = "q\n".getBytes();
                gstateStart = new PdfReference(streamStart.entry, ovr.objects);
                PdfStream streamEnd = new PdfStream(ovr.objects, true);
                ovr.objects.add(streamEnd);
                streamEnd.data = "Q\n".getBytes();
                gstateEnd = new PdfReference(streamEnd.entry, ovr.objects);
            }
            String[] content = new String[overlayPageCount];
            PdfStream[] streamContents = new PdfStream[overlayPageCount];
            PdfReference[] contentRefs = new PdfReference[overlayPageCount];
            // Prepares each overlay page: reads its resources, rewrites its content into a new
            // stream, and renames its resources so they cannot clash with names on the target
            // pages.
            for (int k = 0; k < overlayPageCount; k++) {
                PdfPage page = ovr.getPage(k);
                // A missing overlay page means its page list does not match its count, so writing
                // stops with an IOException.
                if (page == null) {
                    throw new IOException("Runtime Error: overlay data structure is inconsistent");
                }
                // Each resource kind is resolved from a reference or used directly; a page without
                // Resources gets a new empty dictionary so later puts have a target.
                resources[k] = (PdfDictionary) page.getResolved("Resources");
                if (resources[k] != null) {
                    PdfValue value = resources[k].get("Font");
                    fonts[k] = (PdfDictionary) page.document.resolve((PdfObject) value);
                    value = resources[k].get("XObject");
                    xobj[k] = (PdfDictionary) page.document.resolve((PdfObject) value);
                    value = resources[k].get("ExtGState");
                    gstates[k] = (PdfDictionary) page.document.resolve((PdfObject) value);
                    value = resources[k].get("Shading");
                    shadings[k] = (PdfDictionary) page.document.resolve((PdfObject) value);
                    value = resources[k].get("Pattern");
                    patterns[k] = (PdfDictionary) page.document.resolve((PdfObject) value);
                    value = resources[k].get("ColorSpace");
                    colors[k] = (PdfDictionary) page.document.resolve((PdfObject) value);
                } else {
                    resources[k] = new PdfDictionary(ovr.objects);
                    page.put("Resources", resources[k]);
                }
                PdfValue anns = page.get("Annots");
                annots[k] = (PdfArray) page.document.resolve((PdfObject) anns);

                // The page's decoded content text is rewritten as a string and stored in a new
                // stream further down.
                content[k] = page.getText();
                String transparencySet = "";
                String transparencyReset = "";
                if (opacity < 255) {
                    if (gstates[k] == null) {
                        gstates[k] = new PdfDictionary(ovr.objects);
                        resources[k].put("ExtGState", gstates[k]);
                    }
                    PdfDictionary group = (PdfDictionary) page.document.resolve((PdfObject) page.get("Group"));
                    if (group == null) {
                        group = new PdfDictionary(ovr.objects);
                        group.put("Type", new PdfName("Group"));
                        group.put("CS", new PdfName("DeviceRGB"));
                        page.put("Group", group);
                    }
                    group.put("I", new PdfBoolean(false));
                    group.put("K", new PdfBoolean(false));
                    group.put("S", new PdfName("Transparency"));

                    // Two graphics states are added: one setting stroke and fill alpha to
                    // opacity/255 (for example 128 gives about 0.502) and one resetting both to
                    // 1.0.
                    PdfDictionary gstate = new PdfDictionary(ovr.objects);
                    PdfReal opsetv = new PdfReal(opacity / 255.0f);
                    gstate.put("CA", opsetv);
                    gstate.put("ca", opsetv);
                    ovr.objects.add(gstate);
                    PdfReference setopacity = new PdfReference(gstate.entry, ovr.objects);
                    setopacity.setOffsets(overlayOffsets);

                    gstate = new PdfDictionary(ovr.objects);
                    opsetv = new PdfReal(1.0);
                    gstate.put("CA", opsetv);
                    gstate.put("ca", opsetv);
                    ovr.objects.add(gstate);
                    PdfReference resetopacity = new PdfReference(gstate.entry, ovr.objects);
                    resetopacity.setOffsets(overlayOffsets);

                    // The keys are stored without the tag while the content uses the tagged names;
                    // renameResources then adds the tag to the keys, so "/890623-Overlay-Set gs"
                    // ends up matching the key "890623-Overlay-Set".
                    String name1 = "Overlay-Set";
                    String name2 = "Overlay-Reset";
                    gstates[k].put(name1, setopacity);
                    gstates[k].put(name2, resetopacity);

                    name1 = "/" + overlayTag + name1;
                    name2 = "/" + overlayTag + name2;
                    transparencySet = name1 + " gs\n";
                    transparencyReset = "\n" + name2 + " gs\n";
                    content[k] = transparencySet + content[k] + transparencyReset;
                }
                // When this document's first page has a CropBox, the overlay content is wrapped in
                // q/Q with a translation to the box's lower-left corner; without one, only
                // overlays drawn behind get a bare q/Q wrapper.
                float[] rect = getPageBox(0, "CropBox");
                if (rect != null) {
                    content[k] = "q\n1 0 0 1 " + rect[0] + " " + rect[1] + " cm\n" + content[k] + "\nQ";
                } else {
                    if (behind) {
                        content[k] = "q\n" + content[k] + "\nQ";
                    }
                }
                // The rewritten content goes into a new stream in the overlay store, which
                // replaces the page's Contents; its data is set once all renaming is done.
                streamContents[k] = new PdfStream(ovr.objects, true);
                ovr.objects.add(streamContents[k]);
                contentRefs[k] = new PdfReference(streamContents[k].entry, ovr.objects);
                contentRefs[k].setOffsets(overlayOffsets);

                page.put("Contents", contentRefs[k]);

                // For each of the six resource kinds the keys get the tag prefix and the content
                // text is rewritten to match, then the new dictionary replaces the old one in both
                // the resources and the array slot used for merging.
                if (fonts[k] != null) {
                    PdfDictionary newDict = new PdfDictionary(ovr.objects);
                    content[k] = renameResources(overlayTag, overlayOffsets, fonts[k], content[k], newDict);
                    resources[k].put("Font", newDict);
                    fonts[k] = newDict;
                }
                if (xobj[k] != null) {
                    PdfDictionary newDict = new PdfDictionary(ovr.objects);
                    content[k] = renameResources(overlayTag, overlayOffsets, xobj[k], content[k], newDict);
                    resources[k].put("XObject", newDict);
                    xobj[k] = newDict;
                }
                if (shadings[k] != null) {
                    PdfDictionary newDict = new PdfDictionary(ovr.objects);
                    content[k] = renameResources(overlayTag, overlayOffsets, shadings[k], content[k], newDict);
                    resources[k].put("Shading", newDict);
                    shadings[k] = newDict;
                }
                if (gstates[k] != null) {
                    PdfDictionary newDict = new PdfDictionary(ovr.objects);
                    content[k] = renameResources(overlayTag, overlayOffsets, gstates[k], content[k], newDict);
                    resources[k].put("ExtGState", newDict);
                    gstates[k] = newDict;
                }
                if (patterns[k] != null) {
                    PdfDictionary newDict = new PdfDictionary(ovr.objects);
                    content[k] = renameResources(overlayTag, overlayOffsets, patterns[k], content[k], newDict);
                    resources[k].put("Pattern", newDict);
                    patterns[k] = newDict;
                }
                if (colors[k] != null) {
                    PdfDictionary newDict = new PdfDictionary(ovr.objects);
                    content[k] = renameResources(overlayTag, overlayOffsets, colors[k], content[k], newDict);
                    resources[k].put("ColorSpace", newDict);
                    colors[k] = newDict;
                }
                if (annots[k] != null) {
                    // only link annotations of the overlay are kept
                    PdfArray newAnnots = new PdfArray(ovr.objects);
                    for (PdfObject item : (List<PdfObject>) annots[k].items) {
                        // Only indirect entries are considered, and of those only resolved
                        // dictionaries whose Subtype is /Link are copied into the new array.
                        if (item.getType() != 2) {
                            continue;
                        }
                        PdfValue value = (PdfValue) ovr.objects.resolve((PdfReference) item);
                        if (value.getType() != 10) {
                            continue;
                        }
                        PdfValue subtype = ((PdfDictionary) value).get("Subtype");
                        if (subtype == null || !"/Link".equals(subtype.toString())) {
                            continue;
                        }
                        newAnnots.add(item);
                    }
                    newAnnots.setOffsets(overlayOffsets);
                    page.put("Annots", newAnnots);
                    annots[k] = newAnnots;
                }
                // The finished text is encoded with the platform default charset.
                streamContents[k].data = content[k].getBytes();
            }

            // Target pages marked true in the flags array take overlay pages in turn, cycling
            // through them; with two overlay pages and flags true for pages 0, 1 and 2, those
            // pages get overlay pages 0, 1 and 0. The flags array needs one entry per page of this
            // document.
            int pagePtr = 0;
            if (overlayPageCount > 0) {
                for (int i = 0; i < countPages(); i++) {
                    if (!pages[i]) {
                        continue;
                    }
                    int j = pagePtr % overlayPageCount;
                    PdfPage page = getPage(i);
                    // A target page without Resources gets a new dictionary in this document's
                    // store before the overlay resources are merged into it.
                    PdfDictionary resourcer = (PdfDictionary) page.getResolved("Resources");
                    if (resourcer == null) {
                        resourcer = new PdfDictionary(objects);
                        page.put("Resources", resourcer);
                    }

                    // Each non-empty overlay resource dictionary is merged into the matching
                    // target dictionary, which is created when missing; fonts, XObjects, shadings,
                    // graphics states and patterns pass true to merge and colour spaces pass
                    // false.
                    PdfDictionary ovrResources = fonts[j];
                    if (ovrResources != null && !ovrResources.isEmpty()) {
                        PdfDictionary resourceDict = getSubDict(resourcer, "Font");
                        if (resourceDict == null) {
                            resourceDict = new PdfDictionary(objects);
                            resourcer.put("Font", resourceDict);
                        }
                        resourceDict.merge(ovrResources, true);
                    }
                    ovrResources = xobj[j];
                    if (ovrResources != null && !ovrResources.isEmpty()) {
                        PdfDictionary resourceDict = getSubDict(resourcer, "XObject");
                        if (resourceDict == null) {
                            resourceDict = new PdfDictionary(objects);
                            resourcer.put("XObject", resourceDict);
                        }
                        resourceDict.merge(ovrResources, true);
                    }
                    ovrResources = shadings[j];
                    if (ovrResources != null && !ovrResources.isEmpty()) {
                        PdfDictionary resourceDict = getSubDict(resourcer, "Shading");
                        if (resourceDict == null) {
                            resourceDict = new PdfDictionary(objects);
                            resourcer.put("Shading", resourceDict);
                        }
                        resourceDict.merge(ovrResources, true);
                    }
                    ovrResources = gstates[j];
                    if (ovrResources != null && !ovrResources.isEmpty()) {
                        PdfDictionary resourceDict = getSubDict(resourcer, "ExtGState");
                        if (resourceDict == null) {
                            resourceDict = new PdfDictionary(objects);
                            resourcer.put("ExtGState", resourceDict);
                        }
                        resourceDict.merge(ovrResources, true);
                    }
                    ovrResources = patterns[j];
                    if (ovrResources != null && !ovrResources.isEmpty()) {
                        PdfDictionary resourceDict = getSubDict(resourcer, "Pattern");
                        if (resourceDict == null) {
                            resourceDict = new PdfDictionary(objects);
                            resourcer.put("Pattern", resourceDict);
                        }
                        resourceDict.merge(ovrResources, true);
                    }
                    ovrResources = colors[j];
                    if (ovrResources != null && !ovrResources.isEmpty()) {
                        PdfDictionary resourceDict = getSubDict(resourcer, "ColorSpace");
                        if (resourceDict == null) {
                            resourceDict = new PdfDictionary(objects);
                            resourcer.put("ColorSpace", resourceDict);
                        }
                        resourceDict.merge(ovrResources, false);
                    }
                    PdfArray ovrArray = annots[j];
                    // The overlay page's kept link annotations are appended to the target page's
                    // Annots array, which is created when the page has none.
                    if (ovrArray != null && ovrArray.size() > 0) {
                        PdfArray pageArray = getSubArray(page, "Annots");
                        if (pageArray == null) {
                            pageArray = new PdfArray(objects);
                            page.put("Annots", pageArray);
                        }
                        for (int m = 0; m < ovrArray.size(); m++) {
                            pageArray.add(ovrArray.get(m));
                        }
                    }

                    // With partial opacity the target page also gets the transparency group
                    // settings used for the overlay page.
                    if (opacity < 255) {
                        PdfDictionary group = getSubDict(resourcer, "Group");
                        if (group == null) {
                            group = new PdfDictionary(ovr.objects);
                            group.put("Type", new PdfName("Group"));
                            group.put("CS", new PdfName("DeviceRGB"));
                            page.put("Group", group);
                        }
                        group.put("I", new PdfBoolean(false));
                        group.put("K", new PdfBoolean(false));
                        group.put("S", new PdfName("Transparency"));
                    }

                    // Contents is turned into an array that can take extra entries: a missing
                    // entry becomes an empty array, a reference to a single stream becomes a
                    // one-element array holding that reference, and a reference to an array is
                    // edited through the resolved array.
                    PdfValue value = page.get("Contents");
                    if (value == null) {
                        value = new PdfArray(objects);
                        page.put("Contents", value);
                    }
                    switch (value.getType()) {
                        case 2:
                            PdfValue contents = page.getResolved("Contents");
                            if (contents.getType() == 11) {
                                PdfArray tempCont = new PdfArray(contents.document);
                                tempCont.add(value);
                                page.put("Contents", tempCont);
                                value = tempCont;
                            }
                            if (contents.getType() == 9) {
                                value = contents;
                            }
                            break;
                        default:
                            break;
                    }
                    // Behind overlays are inserted first so they are drawn under the page;
                    // otherwise the result is [q, original streams..., Q, overlay], which restores
                    // the graphics state before the overlay draws.
                    if (behind) {
                        ((PdfArray) value).add(0, contentRefs[j]);
                    } else {
                        ((PdfArray) value).add(0, gstateStart);
                        ((PdfArray) value).add(gstateEnd);
                        ((PdfArray) value).add(contentRefs[j]);
                    }
                    ++pagePtr;
                }
            }
        } catch (PdfException e) {
            // PdfException is passed on unchanged, while any other failure is printed and wrapped
            // in an IOException that keeps the cause.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage(), e);
        }

        // This document is numbered from 1 with its catalog and info included; the overlay then
        // continues from the next free number with its catalog and info skipped, so object numbers
        // never overlap.
        ovr.numberObjects(numberObjects(1, overlayOffsets, true), overlayOffsets, false);
        finishPages();
        // Entries are written in key order of the store's entry map; unused entries are skipped,
        // and an entry whose value cannot be resolved is marked unused so it gets no offset.
        Set set = new TreeMap(objects.entries).entrySet();
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            XrefEntry xrefEntry = (XrefEntry) entry.getValue();
            if (!xrefEntry.used) {
                continue;
            }
            PdfValue value = (PdfValue) objects.resolve(xrefEntry, false);
            if (value == null) {
                xrefEntry.used = false;
                continue;
            }
            prefixDestinations(producerName, value, firstInOH);
            value.write((PdfOutput) bc, this, offsets, cipher);
        }
        // The overlay shares this store's encryptor, and its catalog is marked unused so the
        // trailer's Root is this document's catalog.
        ovr.objects.encryptor = objects.encryptor;
        ovr.catalog.entry.used = false;
        set = new TreeMap(ovr.objects.entries).entrySet();
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            XrefEntry xrefEntry = (XrefEntry) entry.getValue();
            if (!xrefEntry.used) {
                continue;
            }
            PdfValue value = (PdfValue) ovr.objects.resolve(xrefEntry, false);
            // Only overlay objects that received a positive number during numbering are written.
            if (value != null && value.entry != null && value.entry.number > 0) {
                value.write((PdfOutput) bc, ovr, offsets, cipher);
            }
        }
        // The encryption dictionary is written last, after the store's encryptor has been cleared
        // and with a null RenderState.
        if (encrypt != null) {
            objects.encryptor = null;
            encrypt.write((PdfOutput) bc, this, offsets, null);
        }

        // The xref offset is the output position after the last object, which the trailer writes
        // after startxref.
        long xrefOffset = ((PdfOutput) bc).position();
        set = new TreeMap(offsets).entrySet();
        Object values[] = set.toArray();
        // The highest object number sets the subsection size; offsets for objects 1, 2 and 5 give
        // "xref\n0 6". At least one object must have been written, because the last element of the
        // offsets array is read here.
        Map.Entry last = (Map.Entry) values[values.length - 1];
        Integer i1 = (Integer) last.getKey();
        bc.write(("xref\n0 " + (i1.intValue() + 1) + "\n").getBytes());
        bc.write("0000000000 65535 f \n".getBytes());
        // object numbers without an offset are written as free entries
        int expected = 1;
        // Numbers with no recorded offset get a fixed free-entry line; with offsets for 1, 2 and
        // 5, objects 3 and 4 are written as free entries before object 5.
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            i1 = (Integer) entry.getKey();
            for (; expected < i1.intValue(); expected++) {
                bc.write("0000000016 00000 f \n".getBytes());
            }
            Long l = (Long) entry.getValue();
            // Offsets are left-padded with zeros to ten digits, so 1234 is written as "0000001234
            // 00000 n".
            int i = l.toString().length();
            if (i < 10) {
                bc.write("0000000000".substring(i).getBytes());
            }
            bc.write((l.toString() + " 00000 n \n").getBytes());
            expected++;
        }

        StringBuilder builder = new StringBuilder();
        // The trailer names Info and Root by their entries' text forms and gives /Size as the
        // number of recorded offsets plus one.
        builder.append("trailer\n")
                .append("<<\n")
                .append("/Info ")
                .append(info.entry.toString())
                .append(" R\n")
                .append("/Root ")
                .append(catalog.entry.toString())
                .append(" R\n")
                .append("/Size ")
                .append(offsets.size() + 1)
                .append("\n");
        if (encrypt != null) {
            String ref = encrypt.entry.toString();
            builder.append("/Encrypt ")
                    .append(ref)
                    .append(" R\n");
        }
        // Both elements of /ID are the same hex-encoded id bytes.
        builder.append("/ID [<")
                .append(PdfUtil.toHex(id))
                .append("><")
                .append(PdfUtil.toHex(id))
                .append(">]\n");
        builder.append(">>\n")
                .append("startxref\n")
                .append(xrefOffset)
                .append("\n")
                .append("%%EOF\n");
        bc.write(builder.toString().getBytes());
        bc.flush();
    }

    /**
     * Returns the named entry as a dictionary whether it is stored directly or as a reference; a
     * missing entry or any other kind of value gives null.
     */
    private PdfDictionary getSubDict(PdfDictionary parent, String name) throws PdfException {
        PdfDictionary result = null;
        PdfValue first = parent.get(name);
        if (first == null) {
            return result;
        }
        if (first.getType() == 2) {
            PdfValue second = (PdfValue) first.document.resolve((PdfReference) first);
            if (second.getType() == 10) {
                result = (PdfDictionary) second;
            }
        } else if (first.getType() == 10) {
            result = (PdfDictionary) first;
        }
        return result;
    }

    /**
     * Same lookup as getSubDict but for arrays: direct or referenced arrays are returned, anything
     * else gives null.
     */
    private PdfArray getSubArray(PdfDictionary parent, String name) throws PdfException {
        PdfArray result = null;
        PdfValue first = parent.get(name);
        if (first == null) {
            return result;
        }
        if (first.getType() == 2) {
            PdfValue second = (PdfValue) first.document.resolve((PdfReference) first);
            if (second.getType() == 9) {
                result = (PdfArray) second;
            }
        } else if (first.getType() == 9) {
            result = (PdfArray) first;
        }
        return result;
    }

    /**
     * Copies every entry of oldDict into newDict under the key with the tag in front, and passes
     * the content through EnvironmentUtil.replace for each key; with tag "890623-" the key F1
     * becomes "890623-F1" and "/F1 12 Tf" becomes "/890623-F1 12 Tf". The values are put into
     * newDict as they are, so both dictionaries refer to the same objects.
     */
    private String renameResources(String overlayTag,
                                   HashMap overlayOffsets,
                                   PdfDictionary oldDict,
                                   String content,
                                   PdfDictionary newDict
    )
            throws IOException {
        Object ids[] = oldDict.entries.keySet().toArray();
        for (int j = 0; j < ids.length; j++) {
            Object obj = ids[j];
            Object obj1 = oldDict.entries.get(obj);
            newDict.put(overlayTag + obj.toString(), (PdfObject) obj1);
            content = EnvironmentUtil.replace(content, "/" + obj.toString(), "/" + overlayTag + obj.toString());
        }
        newDict.setOffsets(overlayOffsets);
        return content;
    }


    /**
     * Returns information about the document producing software
     *
     * @return producer name
     */
    public String producerName() {
        // When the document id property is set in the configuration, a fixed test producer string
        // is returned; otherwise the string carries the library version.
        Object result = this.get("melvatro.document.id");
        if (result != null) {
            return "MELVATRO Test";
        } else {
            return "MELVATRO v." + MELVATRO.getVersion();
        }
    }

    /**
     * Writes this document, optionally with a second document whose pages, outlines and named
     * destinations are merged in; behind decides whether the second document's objects are written
     * before (false) or after (true) this document's.
     */
    public void writeMerged(
            OutputStream out, PdfDocument merged,
            boolean behind, String userPassword, int permissions)
            throws IOException {

        RenderState cipher = null;
        byte[] id = getFileId();
        PdfDictionary encrypt = null;
        boolean aes128Bit = true;
        int revision = 0;
        int keyLength = 0;

        // Encryption starts for a non-null password or positive permissions unless a calibrated
        // colour flag is set; the literal "empty" is then dropped to a null user password, so
        // writeEncrypted(out, "empty", 4) encrypts with permissions 4 and no user password.
        if ((userPassword != null || permissions > 0) && !(calibratedGray | calibratedRgb)) {
            revision = aes128Bit ? 2 : 1;
            keyLength = aes128Bit ? 128 : 40;
            if ("empty".equals(userPassword)) userPassword = null;
            encrypt = new PdfDictionary(objects);
            objects.add(encrypt);
            objects.encryptor = new PdfEncryption(
                    encrypt, id, userPassword, permissions, revision, keyLength
            );
        }

        if (evaluationCopy) {
            setCreationDate();
        }
        String producerName = "";
        // Unlike writeOverlay the whole number is kept; 1234567890123 gives "1234567890623-",
        // which prefixes the second document's destination names.
        String overlayTag = (System.currentTimeMillis() + 500 + "-");
        boolean firstInOH = true;

        String producer = producerName();
        try {
            // A system property can replace the producer string; a Throwable such as a
            // SecurityException from getProperty is ignored and the computed name is kept.
            producer = System.getProperty("melvatro.producer.application", producer);
        } catch (Throwable t) {
        }

        setInfo("Producer", producer);

        OutputStream bc = new PdfOutput(out);
        HashMap offsets = new HashMap();
        try {
            byte[] header = ("%PDF-" + getVersion() + "\n%").getBytes("ISO8859_1");
            byte[] binSignature = new byte[] {
                -57, -27, -12, -27, -16, 10
            };
            bc.write(header, 0, header.length);
            bc.write(binSignature, 0, binSignature.length);
        } catch (UnsupportedEncodingException uee) {
        }

        HashMap overlayOffsets = new HashMap();

        if (merged != null) {
            // Resources of the second document that duplicate this document's are mapped into
            // overlayOffsets, as in writeOverlay.
            HashSet names = getResourceNames();
            if (names.size() > 0) {
                merged.collectResources(names, overlayOffsets);
            }

            try {

                // The base URI is copied from the second catalog when this catalog lacks one, in
                // the same way as in writeOverlay.
                PdfDictionary u1 = null, u2 = null;
                PdfDictionary trailer = getCatalog();
                PdfDictionary top = merged.getCatalog();

                u1 = (PdfDictionary) objects.resolve((PdfObject) trailer.get("URI"));
                u2 = (PdfDictionary) merged.objects.resolve((PdfObject) top.get("URI"));

                PdfString s1 = null, s2 = null;
                if (u1 != null) {
                    s1 = (PdfString) u1.get("Base");
                }
                if (u2 != null) {
                    s2 = (PdfString) u2.get("Base");
                    if (s1 == null && s2 != null) {
                        if (u1 == null) {
                            trailer.put("URI", u2);
                        } else {
                            u1.put("Base", s2);
                        }
                    }
                }

                // The second document's pages are added through this root's Kids array, which must
                // be stored directly in the root node; its Count becomes the sum of both page
                // counts, for example 3 + 2 gives 5.
                PdfReference r1 = (PdfReference) trailer.get("Pages");
                if (r1 != null) {
                    PdfDictionary p1 = (PdfDictionary) objects.resolve((PdfObject) r1);
                    if (p1 != null) {
                        PdfArray a = (PdfArray) p1.get("Kids");
                        PdfReference r2 = (PdfReference) top.get("Pages");
                        if (r2 != null) {
                            int n1 = countPages();
                            int n2 = merged.countPages();
                            a.addAllFrom(r2, r1, merged, behind);

                            PdfInteger c1 = new PdfInteger(n1 + n2);
                            p1.put("Count", (c1));
                        }
                    }
                }

                // The flag comes back false once named destinations have been merged, which turns
                // on destination prefixing in the write loops below.
                firstInOH = mergeOutlines(merged, behind, producerName, overlayTag, firstInOH);
            } catch (Exception e) {
                // Any failure while merging the structure is printed and logged, and writing
                // continues with whatever was merged before the failure.
                e.printStackTrace();
                PdfUtil.logError("Cannot get number of pages of merged document");
            }
        }

        // This document is numbered from 1 and the second one continues from the returned number,
        // so, for example, 40 entries here make the second document start at 41.
        int n = numberObjects(1, overlayOffsets, true);
        if (merged != null) {
            merged.numberObjects(n, overlayOffsets, true);
            merged.finishPages();
        }

        // With behind false the second document's objects are written before this document's; only
        // entries owned by its own store are written, so shared entries are not written twice.
        if (merged != null && !behind) {
            merged.objects.encryptor = objects.encryptor;
            Set set = new TreeMap(merged.objects.entries).entrySet();
            for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                XrefEntry xrefEntry = (XrefEntry) entry.getValue();
                if (!xrefEntry.used) {
                    continue;
                }
                if (xrefEntry.document != merged.objects) {
                    continue;
                }
                PdfValue value = (PdfValue) merged.objects.resolve(xrefEntry, false);
                // Destination strings in the second document's objects get the tag, matching the
                // tagged names added to the name tree by mergeOutlines.
                prefixDestinations(overlayTag, value, firstInOH);
                value.write((PdfOutput) bc, merged, offsets, cipher);
            }
        }
        finishPages();
        // objects.finish runs after finishPages and before any of this document's objects are
        // written.
        objects.finish();
        Set set;
        Iterator iterator;
        set = new TreeMap(objects.entries).entrySet();
        for (iterator = set.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            XrefEntry xrefEntry = (XrefEntry) entry.getValue();
            if (!xrefEntry.used) {
                continue;
            }
            PdfValue value = (PdfValue) objects.resolve(xrefEntry, false);
            // A used entry whose value cannot be resolved is written as an empty dictionary, so
            // its number still gets an offset.
            if (value == null) {
                value = new PdfDictionary(objects);
                value.entry = xrefEntry;
            }
            // With the empty tag this document's destination strings keep their text even when
            // prefixing is on.
            prefixDestinations(producerName, value, firstInOH);
            value.write((PdfOutput) bc, this, offsets, cipher);
        }

        // With behind true the second document's objects follow this document's, under the same
        // filtering and prefixing rules as the earlier loop.
        if (merged != null && behind) {
            merged.objects.encryptor = objects.encryptor;
            for (set = new TreeMap(merged.objects.entries).entrySet(), iterator = set.iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                XrefEntry xrefEntry = (XrefEntry) entry.getValue();
                if (!xrefEntry.used) {
                    continue;
                }
                if (xrefEntry.document != merged.objects) {
                    continue;
                }
                PdfValue value = (PdfValue) merged.objects.resolve(xrefEntry, false);
                if (value == null) {
                    value = new PdfDictionary(objects);
                    value.entry = xrefEntry;
                }
                prefixDestinations(overlayTag, value, firstInOH);
                value.write((PdfOutput) bc, merged, offsets, cipher);
            }
        }

        // The encryption dictionary is written last, after the store's encryptor has been cleared
        // and with a null RenderState.
        if (encrypt != null) {
            objects.encryptor = null;
            encrypt.write((PdfOutput) bc, this, offsets, null);
        }

        long xrefOffset = ((PdfOutput) bc).position();
        Long l;
        // A single subsection with one line per recorded offset in ascending key order, so it is
        // correct only when numbering left no gaps; offsets for objects 1 to 3 give "xref\n0 4".
        bc.write(("xref\n0 " + (offsets.size() + 1) + "\n").getBytes());
        bc.write("0000000000 65535 f \n".getBytes());
        for (iterator = new TreeMap(offsets).entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            l = (Long) entry.getValue();
            int i = l.toString().length();
            // Offsets are left-padded with zeros to ten digits, so 512 is written as "0000000512
            // 00000 n".
            if (i < 10) {
                bc.write("0000000000".substring(i).getBytes());
            }
            bc.write((l.toString() + " 00000 n \n").getBytes());
        }

        StringBuilder builder = new StringBuilder();
        // Same trailer layout as writeOverlay: Info, Root, Size, optional Encrypt, a duplicated
        // ID, then startxref and the end marker.
        builder.append("trailer\n")
                .append("<<\n")
                .append("/Info ")
                .append(info.entry.toString())
                .append(" R\n")
                .append("/Root ")
                .append(catalog.entry.toString())
                .append(" R\n")
                .append("/Size ")
                .append(offsets.size() + 1)
                .append("\n");
        if (encrypt != null) {
            String ref = encrypt.entry.toString();
            builder.append("/Encrypt ")
                    .append(ref)
                    .append(" R\n");
        }
        builder.append("/ID [<")
                .append(PdfUtil.toHex(id))
                .append("><")
                .append(PdfUtil.toHex(id))
                .append(">]\n");
        builder.append(">>\n")
                .append("startxref\n")
                .append(xrefOffset)
                .append("\n")
                .append("%%EOF\n");
        bc.write(builder.toString().getBytes());
        bc.flush();
    }

    /**
     * Walks one outline level depth-first, adding each Title indented two spaces per depth and
     * descending through First before following Next; a top item A with child B and a sibling C
     * gives "A\n  B\nC\n". current must not be null.
     */
    private String collectOutlines(String outlineTree, int depth, PdfDictionary current)
            throws PdfException {
        String padding = "";
        for (int j = 0; j < depth; j++) {
            padding += "  ";

        }
        do {
            PdfString title = (PdfString) current.get("Title");
            if (title != null) {
                outlineTree += padding + title.text() + "\n";
            }

            PdfDictionary inner = (PdfDictionary) (objects.resolve((PdfObject) current.get("First")));
            if (inner != null) {
                outlineTree = collectOutlines(outlineTree, depth + 1, inner);
            }
            PdfDictionary next = (PdfDictionary) (objects.resolve((PdfObject) current.get("Next")));
            current = next;
        }
        while (current != null);

        return outlineTree;
    }

    /**
     * Returns an empty string when the catalog has no Outlines; otherwise the outline root is
     * expected to have a First item.
     */
    public String getOutlineTree()
            throws PdfException {
        String outlineTree = "";
        PdfDictionary trailer = getCatalog();
        PdfDictionary outlines = trailer.getSubDict(this, "Outlines");

        if (outlines == null) {
            return outlineTree;
        }

        PdfReference first = (PdfReference) outlines.get("First");
        PdfDictionary inner = (PdfDictionary) objects.resolve((PdfObject) first);

        return collectOutlines(outlineTree, 0, inner);
    }

    /**
     * Joins the second document's outline and name tree onto this document's; mergeAsFirst true
     * appends the second outline after this one, false puts it in front.
     */
    private boolean mergeOutlines(
            PdfDocument merged, boolean mergeAsFirst,
            String producerName, String overlayTag,
            boolean firstInOH
    )
            throws PdfException {
        PdfDictionary trail1 = getCatalog();
        PdfDictionary trail2 = merged.getCatalog();

        PdfDictionary trailer = trail1;
        PdfDictionary top = trail2;

        // When only the second document has an outline, this catalog simply takes its Outlines
        // reference.
        PdfDictionary trailer2 = top.getSubDict(merged, "Outlines");
        if (trailer2 != null) {
            PdfDictionary newTrailer = trailer.getSubDict(this, "Outlines");
            if (newTrailer != null) {
                PdfReference last1 = null;
                PdfDictionary inner1 = null;
                PdfDocument m1 = this;
                // Appending: this outline's Last item gets Next set to the second outline's First,
                // that item gets Prev set to the old Last, and Last is moved to the second
                // outline's Last.
                if (mergeAsFirst) {
                    last1 = (PdfReference) newTrailer.get("Last");
                    inner1 = (PdfDictionary) m1.objects.resolve((PdfObject) last1);
                    PdfReference first2 = (PdfReference) trailer2.get("First");
                    PdfDictionary inner2 = (PdfDictionary) merged.objects.resolve((PdfObject) first2);
                    inner1.put("Next", first2);
                    inner2.put("Prev", last1);
                    last1 = (PdfReference) trailer2.get("Last");
                    newTrailer.pruneOutline(inner2, (PdfReference) trail1.get("Outlines"), merged);
                    newTrailer.put("Last", (last1));
                } else {
                    // Prepending: the second outline's Last item gets Next set to this outline's
                    // First, that item gets Prev set back to it, and First is moved to the second
                    // outline's First.
                    PdfReference last2 = (PdfReference) trailer2.get("First");
                    PdfDictionary inner2 = (PdfDictionary) merged.objects.resolve((PdfObject) last2);

                    PdfReference last = (PdfReference) trailer2.get("Last");
                    PdfDictionary last2inner = (PdfDictionary) merged.objects.resolve((PdfObject) last);

                    PdfReference first1 = (PdfReference) newTrailer.get("First");
                    PdfDictionary first1inner = (PdfDictionary) m1.objects.resolve((PdfObject) first1);

                    newTrailer.pruneOutline(inner2, (PdfReference) trail1.get("Outlines"), merged);

                    last2inner.put("Next", (first1));
                    first1inner.put("Prev", (last));
                    newTrailer.put("First", (last2));
                }
                // The item counts are added in place, for example 4 + 3 gives 7, and the second
                // catalog loses its Outlines so its outline root is not referenced from there any
                // more.
                PdfInteger i1 = (PdfInteger) newTrailer.get("Count");
                PdfInteger i2 = (PdfInteger) trailer2.get("Count");
                if (i1 != null && i2 != null) {
                    i1.value += i2.value;
                }
                trail2.remove("Outlines");
            } else {
                trail1.put("Outlines", (PdfReference) trail2.get("Outlines"));
            }
        }
        trailer2 = top.getSubDict(merged, "Names");
        if (trailer2 != null) {
            PdfDictionary newNames = trailer.getSubDict(this, "Names");
            if (newNames != null) {
                PdfDictionary t1 = newNames.getSubDict(this, "Dests");
                PdfDictionary t2 = trailer2.getSubDict(merged, "Dests");
                // When both documents have a Dests name tree, Kids-based trees are turned into
                // flat Names arrays, this one with the empty producerName tag and the second with
                // overlayTag.
                if (t1 != null && t2 != null) {
                    PdfArray kids1 = (PdfArray) t1.get("Kids");
                    PdfArray kids2 = (PdfArray) t2.get("Kids");
                    PdfArray names1 = (PdfArray) t1.get("Names");
                    PdfArray names2 = (PdfArray) t2.get("Names");
                    if (kids1 != null) {
                        if (names1 == null) {
                            names1 = new PdfArray(objects);
                            t1.put("Names", names1);
                            t1.remove("Kids");
                        }
                        kids1.collectDestinations(this, names1, producerName);
                    }
                    if (kids2 != null) {
                        if (names2 == null) {
                            names2 = new PdfArray(objects);
                            t2.put("Names", names2);
                            t2.remove("Kids");
                        }
                        kids2.collectDestinations(merged, names2, overlayTag);
                    }

                    // Clearing the flag turns on prefixDestinations in the write loops, so link
                    // destinations in the second document gain the same tag as its names.
                    firstInOH = false;
                    // Name and value are appended as pairs, two elements per step, after this
                    // tree's own entries.
                    for (int i = 0; i < names2.size(); i += 2) {
                        names1.add(names2.get(i));
                        names1.add(names2.get(i + 1));
                    }
                }
            } else {
                // When only the second document has a Names dictionary, this catalog takes it over
                // as it is.
                trail1.put("Names", trail2.get("Names"));
            }

        }
        return firstInOH;
    }

    private void mergeStructTree(PdfDocument merged, boolean mergeAsFirst)
            throws PdfException {
        PdfDictionary trail1 = getCatalog();
        PdfDictionary trail2 = merged.getCatalog();

        PdfDictionary trailer = trail1;
        PdfDictionary top = trail2;

        PdfDictionary trailer2 = top.getSubDict(merged, "StructTreeRoot");
        if (trailer2 != null) {
            PdfDictionary newTrailer = trailer.getSubDict(this, "StructTreeRoot");
            if (newTrailer != null) {
                PdfInteger key1 = (PdfInteger) newTrailer.get("ParentTreeNextKey");
                PdfInteger key2 = (PdfInteger) trailer2.get("ParentTreeNextKey");
                PdfValue value = newTrailer.get("ParentTree");
                PdfDictionary t1 = (PdfDictionary) objects.resolve((PdfObject) value);
                value = trailer2.get("ParentTree");
                PdfDictionary t2 = (PdfDictionary) merged.objects.resolve((PdfObject) value);
                PdfValue k1 = newTrailer.get("K");
                PdfArray ka1 = (PdfArray) t1.document.resolve((PdfObject) k1);
                PdfValue k2 = trailer2.get("K");
                PdfArray ka2 = (PdfArray) t2.document.resolve((PdfObject) k2);

                if (!mergeAsFirst) {
                    PdfDictionary tmp;
                    tmp = t1;
                    t1 = t2;
                    t2 = tmp;

                    PdfInteger iii;
                    iii = key1;
                    key1 = key2;
                    key2 = iii;

                    PdfArray aaa;
                    aaa = ka1;
                    ka1 = ka2;
                    ka2 = aaa;
                }

                value = t1.get("Nums");
                PdfArray numsA1 = (PdfArray) t1.document.resolve((PdfObject) value);
                value = t2.get("Nums");
                PdfArray numsA2 = (PdfArray) t2.document.resolve((PdfObject) value);
                if (numsA1 == null) {
                    t1.put("Nums", numsA2);
                } else if (numsA2 != null) {
                    for (int i = 0; i < numsA2.size(); i += 2) {
                        PdfInteger ki2 = (PdfInteger) numsA2.get(i);
                        ki2.value += key1.value;
                        numsA1.add(ki2);
                        numsA1.add(numsA2.get(i + 1));
                    }
                }
                if (ka1 == null) {
                    newTrailer.put("K", ka2);
                } else if (numsA2 != null) {
                    for (int i = 0; i < ka2.size(); i++) {
                        ka1.add(ka2.get(i));
                    }
                }
                if (key1 != null && key2 != null) {
                    key1.value += key2.value;
                }
                newTrailer.put("ParentTreeNextKey", (key1));
                trail2.remove("StructTreeRoot");
            } else {
                trail1.put("StructTreeRoot", (PdfReference) trail2.get("StructTreeRoot"));
            }

        }


    }

    /**
     * Gives sequential numbers to used entries that have none yet (number 0 or less) and returns
     * the next free number; starting at 1 with three such entries assigns 1, 2 and 3 and returns
     * 4.
     */
    private int numberObjects(int objectNumber, HashMap offsets, boolean skipCatalog)
            throws IOException {

        // With skipCatalog set, the catalog and info dictionaries get setOffsets first; a
        // PdfException there is replaced by a generic structure error.
        if (skipCatalog) {
            try {
                catalog.setOffsets(offsets);
                info.setOffsets(offsets);
            } catch (PdfException pe) {
                throw new PdfException("PDF parsing error: unrecoverable corrupt PDF file structure");
            }
        }

        Collection values = objects.entries.values();
        Iterator iterator = values.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            XrefEntry entry = (XrefEntry) iterator.next();
            // Already numbered entries keep their numbers, so calling this again after new objects
            // are added numbers only the new ones.
            if (!entry.used || entry.number > 0) {
                continue;
            }
            if (skipCatalog) {
                entry.setNumber(objectNumber++, 0);
            } else {
                // For the second document the catalog, the info dictionary and any other
                // dictionary typed /Catalog stay unnumbered, so only one catalog is written.
                if (entry != catalog.entry && entry != info.entry) {

                    PdfObject o = objects.resolve(entry, false);
                    if (o == null) {
                        continue;
                    }
                    if (o.getType() == 10) {
                        PdfValue typeName = ((PdfDictionary) o).get("Type");
                        if (typeName != null) {
                            if ("/Catalog".equals(typeName.toString())) {
                                continue;
                            }
                        }
                    }

                    entry.setNumber(objectNumber++, 0);
                }
            }
        }
        while (true);
        return objectNumber;
    }

    /**
     * When prefixing is on and the value is a dictionary, a string Dest and the string D of a Link
     * annotation's direct action dictionary get the tag in front; with tag "1234567890623-" the
     * destination chap1 becomes 1234567890623-chap1. Actions stored as references are left alone.
     */
    private void prefixDestinations(String tag, PdfValue value, boolean firstInOH) {
        if (!firstInOH && value instanceof PdfDictionary) {
            PdfDictionary trailer = (PdfDictionary) value;
            PdfValue dest = trailer.get("Dest");
            if (dest instanceof PdfString) {
                dest = new PdfString(tag + ((PdfString) dest).text());
                trailer.put("Dest", dest);
            }
            PdfName subtype = (PdfName) trailer.get("Subtype");
            if (subtype != null && "Link".equals(subtype.getName())) {
                PdfValue action = trailer.get("A");
                if (action instanceof PdfDictionary) {
                    PdfValue actDest = ((PdfDictionary) action).get("D");
                    if (actDest instanceof PdfString) {
                        PdfString s = new PdfString(tag + ((PdfString) actDest).text());
                        ((PdfDictionary) action).put("D", s);
                    }
                }
            }
        }
    }

    /**
     * Shrinks or enlarges every page by changing its MediaBox and putting a scaling content stream
     * in front of its existing content.
     */
    public void scalePages(double scale, Color bgColor, boolean evaluationText) {
        int pc = countPages();
        for (int i = 0; i < pc; i++) {
            PdfDictionary page = getPage(i);
            if (page != null) {
                // MediaBox must be a direct array on the page itself; the upper-right coordinates
                // at indices 2 and 3 are multiplied by scale and truncated, so 612 × 0.5 gives 306
                // and 792.5 × 0.5 gives 396.
                PdfArray pageBox = (PdfArray) page.get("MediaBox");
                PdfValue corner = (PdfValue) pageBox.get(2);
                double dims;
                if (corner.getType() == 7) {
                    dims = ((PdfInteger) corner).value;
                } else {
                    dims = ((PdfReal) corner).value;
                }
                dims *= scale;
                pageBox.set(2, new PdfInteger((int) dims));
                corner = (PdfValue) pageBox.get(3);
                double dims2;
                if (corner.getType() == 7) {
                    dims2 = ((PdfInteger) corner).value;
                } else {
                    dims2 = ((PdfReal) corner).value;
                }
                dims2 *= scale;
                pageBox.set(3, new PdfInteger((int) dims2));
                String scaleStr = "";
                // The background is a fill in the given colour, with each channel divided by 255,
                // over a rectangle of the unscaled size; after the scale matrix it covers the new
                // box, and the fill colour is then set back to white.
                if (bgColor != null) {
                    scaleStr = EnvironmentUtil.formatNumber(bgColor.getRed() / 255.0f) + " " +
                            EnvironmentUtil.formatNumber(bgColor.getGreen() / 255.0f) + " " +
                            EnvironmentUtil.formatNumber(bgColor.getBlue() / 255.0f) + " rg\n";
                    scaleStr += "0 0 " + EnvironmentUtil.formatNumber(dims / scale) + " " + EnvironmentUtil.formatNumber(dims2 / scale) + " re f\n";
                    scaleStr += "1 1 1 rg\n";
                }
                String evaluationTextStr = "";
                // The evaluation line is drawn in grey Courier, raised 5 units; the text offset
                // and font size are divided by scale so they come out near 5 and 12 units once the
                // page scale matrix is applied.
                if (evaluationText) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("q\n\t")
                            .append("0.7 0.7 0.7 RG\n")
                            .append("0.7 0.7 0.7 rg\n")
                            .append("1 0 0 1 0 ")
                            .append(5)
                            .append(" cm\n\t")
                            .append("BT\n\t")
                            .append(5 / scale)
                            .append(" ")
                            .append(5 / scale)
                            .append(" Td\n\t")
                            .append("/")
                            .append("Courier")
                            .append(" ")
                            .append(12 / scale)
                            .append(" Tf\n\t")
                            .append(PdfDocument.evaluationText)
                            .append("Tj")
                            .append("\n\t")
                            .append("ET\n")
                            .append("Q\n");
                    evaluationTextStr = builder.toString();
                }

                PdfValue content = page.get("Contents");
                // The scale matrix comes first so the background, the text and all original
                // content are drawn scaled.
                byte[] scaleCmd = (scale + " 0 0 " + scale + " 0 0 cm\n" + scaleStr + evaluationTextStr).getBytes();
                PdfDictionary dict = new PdfDictionary(objects);
                dict.put("Length", new PdfInteger(scaleCmd.length));
                PdfRawStream scaleStream = new PdfRawStream(dict, new PdfByteStream(scaleCmd));
                // The stream is added to the store and referenced by the object number the store
                // returns for it.
                int objectNumber = objects.add(scaleStream);
                PdfArray a;
                // An array of Contents gets the scaling stream at index 0; any other value is
                // wrapped in a new array with the scaling stream in front of it.
                if (content.getType() == 9) {
                    a = (PdfArray) content;
                } else {
                    a = new PdfArray(objects);
                    a.add(content);
                    page.put("Contents", a);
                }
                a.add(0, new PdfReference(objects.entryFor(objectNumber, 0), objects));
            }
        }
    }

    /**
     * Returns the P value of the cached encryption dictionary, or -1 when the document is not
     * encrypted or P is missing.
     */
    public int getPermissions() {
        if (encryption != null) {
            PdfInteger pim = (PdfInteger) encryption.get("P");
            if (pim != null) {
                return pim.value;
            }
        }
        return -1;
    }

    public String getInfo(String name) {
        // Requires an info dictionary whose entry, when present, is a PdfString; a missing entry
        // returns null.
        return info.containsKey(name) ? ((PdfString) info.get(name)).text() : null;
    }

    /**
     * Null values are ignored; otherwise the info dictionary is created on first use, and setting
     * Title also replaces ViewerPreferences with a dictionary asking viewers to show the document
     * title.
     */
    public void setInfo(String name, String value) {
        if (value != null) {
            if (info == null) {
                info = new PdfDictionary(objects);
                objects.add(info);
            }
            info.put(name, new PdfString(value));
            if ("Title".equals(name)) {
                PdfDictionary viewerDict = new PdfDictionary(objects);
                viewerDict.put("DisplayDocTitle", new PdfBoolean(true));
                catalog.put("ViewerPreferences", viewerDict);
            }
        }
    }

    /**
     * @return PDF version of the document content
     */
    public String getVersion() {
        return pdfVersion;
    }

    public void setModificationDate() {
        // Requires an existing info dictionary; the date comes from PdfUtil.currentDate.
        info.put("ModDate", new PdfString(PdfUtil.currentDate(false)));
    }

    public void setCreationDate() {
        String creationDate = null;
        // Only PdfBuilder instances may take a fixed creation date from configuration; all other
        // documents use the current date.
        if (this instanceof PdfBuilder) {
            Object result = this.get("melvatro.document.date");
            if (result != null) {
                creationDate = (String) result;
            }
        }
        if (creationDate != null) {
            info.put("CreationDate", new PdfString(creationDate));
        } else {
            info.put("CreationDate", new PdfString(PdfUtil.currentDate(false)));
        }
    }

    /**
     * Prints the store, then each object from 1 to objectCount - 1 that has a reference, headed by
     * its number and generation.
     */
    public void dump()
            throws Exception {
        System.out.println(objects.toString());
        for (int i = 1; i < objects.objectCount; i++) {
            PdfReference reference = objects.referenceFor(i);
            if (reference == null) {
                continue;
            }
            PdfObject o = objects.resolve(reference);
            System.out.println(reference.target.objectNumber +
                    " " +
                    reference.target.generation +
                    " obj");
            System.out.println(o);
            System.out.println();
        }
    }

    /**
     * Reads up to range bytes from the current position, one char per byte, restores the position,
     * then moves it to the first or last match and returns true; with no match it returns false
     * and the position stays where it was.
     */
    private boolean seekString(PdfByteStream stream, String text, int range, boolean last) {
        int savedPos = stream.position;
        int end = stream.end;
        String buffer = "";

        // The range is cut to what remains; at position 100 with end 600, a range of 1024 becomes
        // 500, and a match at index 20 then leaves the position at 120.
        if ((savedPos + range) > end) {
            range = end - savedPos;
        }

        for (int i = 0; i < range; i++) {
            int c = stream.read();
            buffer += (char) c;
        }

        stream.position = savedPos;
        int index = last ?
                buffer.lastIndexOf(text) :
                buffer.indexOf(text);
        if (index == -1) {
            return false;
        }
        stream.position += index;
        return true;
    }

    public Linearization getLinearization() {
        // A linearization object is kept only when the source reports a positive start offset and
        // the object's length equals that offset; a read failure is logged and gives null.
        int startOffset = source.findStartOffset();
        Linearization result = null;
        if (startOffset > 0) {
            try {
                result = new Linearization(source, objects);
                if (result.getLength() != startOffset) {
                    result = null;
                }
            } catch (Exception e) {
                PdfUtil.logError("The linearization data is not available or unreadable PDF data is found");
                result = null;
            }
        }
        return result;
    }

    public int findStartXref() {
        int result = 0;
        // For a linearized file the result is the position just after the first "endobj" within
        // the first 1024 bytes, the 6 being the keyword's length.
        if (linearization != null) {
            source.reset();
            if (seekString(source, "endobj", 1024, false)) {
                result = source.position + 6;
            }
        } else {
            int range = 1024;
            boolean found = false;
            int startPos = source.end;

            // Searches backwards in 1024-byte windows that overlap by the nine characters of
            // "startxref", so the keyword is still found when it crosses a window edge; with an
            // end of 5000 the windows start at 3985, 2970 and so on down to 0.
            while ((!found) &&
                    (startPos > 0)) {
                startPos -= range - "startxref".length();
                if (startPos < 0) {
                    startPos = 0;
                }
                source.position = startPos;
                found = seekString(source, "startxref", range, true);
            }

            if (found) {
                // After the keyword, whitespace is skipped and characters from '!' through '9' are
                // collected; text that does not parse as a decimal integer gives 0, and so does a
                // file without the keyword.
                source.skip(9);
                int c = source.read();
                String xrefOffset = "";
                while (PdfChars.isWhitespace(c)) {
                    c = source.read();
                }
                while (c > ' ' && c <= '9') {
                    xrefOffset += (char) c;
                    c = source.read();
                }

                try {
                    result = Integer.parseInt(xrefOffset, 10);
                } catch (Exception e) {
                    result = 0;
                }
            }
        }
        return result;
    }

    public int getLinearizedLength()
            throws PdfException {
        int result = 0;
        if (linearization != null) {
            result = linearization.read();
        }
        return result;
    }

    /**
     * Finds "%PDF-" in the first 1024 bytes and reads up to 12 non-space characters from the
     * match, so "%PDF-1.7\n" yields version "1.7"; without a header pdfVersion keeps its previous
     * value.
     */
    public void readVersion() {
        source.reset();
        if (seekString(source, "%PDF-", 1024, false)) {
            source.skipWhitespace();
        } else {
            return;
        }
        String version = "";
        int maxVersionLength = 12;
        int c;
        do {
            c = source.read();
            if (c > ' ' && version.length() < maxVersionLength) {
                version += (char) c;
            } else {
                break;
            }
        }
        while (true);
        pdfVersion = version.substring("%PDF-".length());
    }

    public void addNumber(int value) {
        // Queues the value on the store as a pending offset, which parseObjects does with the
        // startxref offset before calling load.
        objects.addPendingOffset(new PdfInteger(value));
    }

    public int getObjectCount() {
        return objects.objectCount;
    }

    /**
     * An absent or non-reference Info gives a new empty dictionary; a value that resolves to
     * something other than a dictionary, or any failure, is logged and gives null.
     */
    public PdfDictionary getInfoDict() {
        PdfDictionary result = null;
        try {
            PdfObject value = objects.trailer.get("Info");
            if (value == null || value.getType() != 2) {
                value = new PdfDictionary(objects);
            } else {
                try {
                    value = objects.resolve(value);
                } catch (Exception re) {
                    re.printStackTrace();
                }
            }
            if (value instanceof PdfDictionary) {
                result = (PdfDictionary) value;
            } else {
                result = null;
                PdfUtil.logError("The document information dictionary corrupted.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
            PdfUtil.logError("The document information dictionary is invalid.");
        }
        return result;
    }

    /**
     * Resolves the trailer's Root; a missing Root or any failure is logged and gives null, which
     * later callers dereference without checking.
     */
    public PdfDictionary getCatalog() {
        PdfDictionary result = null;
        try {
            PdfValue value = objects.trailer.get("Root");
            if (value == null) {
                throw new PdfException("Cannot read root object");
            }
            result = (PdfDictionary) objects.resolve((PdfObject) value);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
            PdfUtil.logError("The document root is invalid.");
        }
        return result;
    }

    /**
     * @return document metadata
     */
    public String getMetadata() {
        // Only a successful read is cached; when the catalog has no Metadata, null is returned and
        // the lookup is repeated on the next call.
        if (metadata != null) {
            return metadata;  //cached
        }
        String result = null;
        try {
            PdfDictionary trailer = getCatalog();
            PdfReference value = (PdfReference) trailer.get("Metadata");
            if (value == null) {
                return result;
            }
            PdfRawStream rawStream =
                    (PdfRawStream) objects.resolve((PdfObject) value);
            if (rawStream == null) {
                return result;
            }
            // The stream bytes are decoded with the platform default charset.
            byte[] buffer = rawStream.data.toByteArray();
            metadata = new String(buffer);
            result = metadata;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
            PdfUtil.logError("Cannot get document metadata");
        }

        return result;
    }

    /**
     * @return encrypt dictionary
     */
    public PdfDictionary getEncryptDict() {
        // The cache is filled by parseObjects, not by this method; a referenced Encrypt is
        // resolved, a direct dictionary is returned as it is, and failures are logged and give
        // null.
        if (encryption != null) {
            return encryption;  //cached
        }
        PdfDictionary result = null;
        try {
            PdfValue value = objects.trailer.get("Encrypt");
            if (value == null) {
                return null;
            }
            if (value instanceof PdfReference) {
                result = (PdfDictionary) objects.resolve((PdfObject) (PdfReference) value);
            } else {
                if (value instanceof PdfDictionary) {
                    return (PdfDictionary) value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
            PdfUtil.logError("Cannot get document encrypt");
        }

        return result;
    }

    /**
     * Looks up the key in the font cache's file-cache properties; if any link in that chain is
     * null, the result is null.
     */
    public String get(String key) {
        if (fontCache != null) {
            if (fontCache.fileCache != null) {
                if (fontCache.fileCache.properties != null) {
                    return fontCache.fileCache.properties.getProperty(key);
                }
            }
        }
        return null;
    }

    /**
     * Returns the first string of the trailer's ID, or the ID itself when it is a single string;
     * without an ID, a seed taken from a system property, then from configuration, then from free
     * memory, a fixed digit string and the current time is hashed with MD5 into 16 bytes.
     */
    public byte[] getFileId() {
        MessageDigest md5 = null;
        try {
            // MD5 is an algorithm every Java runtime must provide, so the null return is not
            // expected to happen.
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return null;
        }
        PdfValue trailerId = objects.trailer == null ? null : objects.trailer.get("ID");
        byte[] id = null;
        if (trailerId != null) {
            PdfString idString;
            if (trailerId.getType() == 9) {
                idString = (PdfString) ((PdfArray) trailerId).get(0);
            } else {
                idString = (PdfString) trailerId;
            }
            id = idString.getBytes();
        } else {
            String realId = null;
            try {
                realId = System.getProperty("melvatro.document.id");
            } catch (Throwable t) {
            }
            if (realId == null || realId.length() == 0) {
                realId = get("melvatro.document.id");
            }
            if (realId == null || realId.length() == 0) {
                long time = System.currentTimeMillis();
                long mem = Runtime.getRuntime().freeMemory();
                realId = mem + "320202" + time;
            }
            id = md5.digest(realId.getBytes());
        }
        return id;
    }

    /**
     * Negative indexes give null; the first call builds the page list through countPages, and
     * every entry is cast to PdfPage.
     */
    public PdfPage getPage(int index) {
        if (index < 0) {
            return null;
        }
        if (pages == null) {
            if (index > countPages()) {
                return null;
            }
        }
        return (PdfPage) pages.get(index);
    }

    /**
     * Returns the parent of the page at index when it is typed /Page or /Pages; otherwise null.
     */
    public PdfDictionary getPageNode(int index)
            throws PdfException {
        if (index < 0) {
            return null;
        }
        PdfPage page = getPage(index);
        PdfReference ref = (PdfReference) page.get("Parent");
        if (ref == null) {
            return null;
        }
        PdfDictionary o = (PdfDictionary) objects.resolve((PdfObject) ref);
        if (o == null) {
            return null;
        }
        PdfValue typeO = o.get("Type");
        if (typeO != null &&
                ("/Page".equals(typeO.toString()) ||
                        "/Pages".equals(typeO.toString()))) {
            return o;
        }
        return null;
    }

    /**
     * Used by getPageBox to climb the page tree: returns the resolved Parent when it is typed
     * /Page or /Pages, and null for a null page, a missing Parent or any other type.
     */
    public PdfDictionary getParentNode(PdfDictionary page)
            throws PdfException {
        if (page == null) {
            return null;
        }
        PdfReference ref = (PdfReference) page.get("Parent");
        if (ref == null) {
            return null;
        }
        PdfDictionary o = (PdfDictionary) objects.resolve((PdfObject) ref);
        if (o == null) {
            return null;
        }
        PdfValue typeO = o.get("Type");
        if (typeO != null &&
                ("/Page".equals(typeO.toString()) ||
                        "/Pages".equals(typeO.toString()))) {
            return o;
        }
        return null;
    }

    /**
     * Returns the decoded content text of the page, or null when getPage finds none.
     */
    public String getPageContents(int index)
            throws PdfException {
        PdfPage page = getPage(index);
        if (page == null) {
            return null;
        }
        return page.getText();
    }

    /**
     * @return number of pages of PDF document
     */
    public int countPages() {

        // The list is built once; the catalog's Pages tree is walked through its Kids, adding
        // /Page entries and expanding /Pages entries through collectPages.
        if (pages == null) {
            pages = new ArrayList();
            try {
                PdfDictionary trailer = getCatalog();
                PdfReference ref = (PdfReference) trailer.get("Pages");
                // Early returns leave an empty non-null list, so later calls also report 0 without
                // walking the tree again.
                if (ref == null) {
                    return 0;
                }
                PdfDictionary tree = (PdfDictionary) objects.resolve((PdfObject) ref);
                if (tree == null) {
                    return 0;
                }

                PdfArray outerKids =
                        (PdfArray) objects.resolve((PdfObject) tree.get("Kids"));
                if (outerKids == null) {
                    return 0;
                }
                for (int i = 0; i < outerKids.size(); i++) {
                    PdfReference polxRef =
                            (PdfReference) outerKids.get(i);
                    PdfDictionary innerPage =
                            (PdfDictionary) objects.resolve((PdfObject) polxRef);
                    PdfValue unsureObj = innerPage.get("Type");
                    if (unsureObj != null) {
                        if ("/Page".equals(unsureObj.toString())) {
                            pages.add(innerPage);
                        }
                    }

                    if (unsureObj != null) {
                        if ("/Pages".equals(unsureObj.toString())) {
                            pages.addAll(innerPage.collectPages());
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                PdfUtil.logError("Cannot index PDF document pages");
                return 0;
            }
        }
        return pages.size();
    }

    /**
     * Builds the page list if needed, then flushes the clip and transformation state of every
     * page, as both write paths do before writing objects.
     */
    public void finishPages() {
        if (pages == null) {
            countPages();
        }
        for (int i = 0; i < pages.size(); i++) {
            PdfPage pg = (PdfPage) pages.get(i);
            pg.flushClipAndCtm();
        }
    }

    /**
     * Reads both inputs fully, loads the second document with the first one's object count as its
     * base number, writes them with the second document's objects after the first's, and closes
     * the output stream.
     */
    public static void mergeFiles(InputStream one, InputStream two, OutputStream stream, String producerName)
            throws Exception {
        byte[] data1 = StringUtil.readAll(one);
        byte[] data2 = StringUtil.readAll(two);
        PdfDocument pdf1 = new PdfDocument(data1, null, producerName);
        pdf1.parse(false);
        PdfDocument pdf2 = new PdfDocument(data2, null, producerName);
        pdf2.parseObjects(pdf1.getObjectCount(), false);
        pdf1.writeMerged(stream, pdf2, true, null, -1);
        stream.close();
    }

    /**
     * Returns false the first time a name is seen and records it, and true on every later call
     * with that name.
     */
    public boolean markSeen(String name) {
        if (seenNames.contains(name)) {
            return true;
        } else {
            seenNames.add(name);
            return false;
        }
    }

    public PdfValue findKidPage(PdfDictionary p1, int pageNo) {
        try {
            PdfArray outerKids = (PdfArray) p1.get("Kids");
            if (outerKids == null) {
                return null;
            }
            int count = 0;
            for (int i = 0; i < outerKids.size(); i++) {
                PdfReference pr = (PdfReference) outerKids.get(i);
                PdfDictionary pi = (PdfDictionary) objects.resolve((PdfObject) pr);
                PdfName name = (PdfName) pi.get("Type");
                if (("Page").equals(name.getName())) {
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PdfUtil.logError("Cannot get number of pages of merged document");
            return null;
        }
        return null;
    }

    /**
     * Unlinks, from the sibling list that starts at container, every item whose /Dest is an array
     * whose first element is wanted, or whose /Dest is one of the given names. It recurses into
     * children. Returns the list's new first and last items. It returns null when the only item is
     * removed, and callers then drop First and Last.
     */
    private PdfReference.Pair pruneOutline(PdfDictionary container, List names, PdfReference wanted)
            throws PdfException {
        // Walks the siblings one by one; a Next that does not resolve to a dictionary ends the
        // walk.
        PdfDictionary current = container;
        PdfDictionary last;
        do {
            PdfObject oj1 = objects.resolve((PdfObject) current.get("Next"));
            if (!(oj1 instanceof PdfDictionary)) {
                oj1 = null;
            }
            PdfDictionary next = (PdfDictionary) oj1;

            PdfValue dest = current.get("Dest");
            // An item matches when its Dest is an array whose first element equals the wanted
            // reference, or when its Dest is among the collected names.
            if (dest != null && (dest.getType() == 9 && wanted.equals(((PdfArray) dest).get(0))
                    || names != null && names.contains(dest))) {
                // unlink the item pointing to the wanted page
                PdfObject pr = objects.resolve((PdfObject) current.get("Prev"));
                // Removing the only item of a list returns null, so the caller drops First and
                // Last.
                if (pr == null && next == null) {
                    return null;
                }
                if (pr instanceof PdfDictionary || pr == null) {
                    PdfDictionary prev = (PdfDictionary) pr;
                    // A middle item is spliced out by linking its neighbours; with siblings A, B,
                    // C and B removed, A.Next becomes C and C.Prev becomes A, and the result is
                    // (A, C).
                    if (next != null && prev != null) {
                        next.put("Prev", current.get("Prev"));
                        prev.put("Next", current.get("Next"));
                    } else if (next != null && prev == null) {
                        next.remove("Prev");
                        container = next;
                    } else if (next == null && prev != null) {
                        prev.remove("Next");
                        last = prev;
                        break;
                    }
                }
            } else {
                // Items that are kept have their children pruned recursively, and their First and
                // Last are updated or removed to match the result.
                PdfObject first = objects.resolve((PdfObject) current.get("First"));
                if (first instanceof PdfDictionary) {
                    PdfDictionary inner = (PdfDictionary) first;
                    if (inner != null) {
                        PdfReference.Pair rr = pruneOutline(inner, names, wanted);
                        if (rr == null) {
                            current.remove("First");
                            current.remove("Last");
                        } else {
                            current.put("First", rr.first);
                            current.put("Last", rr.last);
                        }
                    }
                }
            }
            last = current;
            current = next;
        } while (current != null);

        // Returns references to the current head and the last item visited, built from their
        // entries' numbers and generations.
        return new PdfReference.Pair(
                new PdfReference(objects.entryFor(container.entry.objectNumber, container.entry.generation), objects),
                new PdfReference(objects.entryFor(last.entry.objectNumber, last.entry.generation), objects)
        );
    }

    /**
     * Follows Names, then Dests, then Kids from the catalog, resolving references at each step,
     * and returns an empty list when any step is missing; a Dests tree with no Kids also gives an
     * empty list.
     */
    private ArrayList findNamedDestinations(PdfReference wanted)
            throws PdfException {
        ArrayList list = new ArrayList();
        PdfDictionary catalog = getCatalog();
        PdfValue o1 = catalog.get("Names");
        if (o1 == null) {
            return list;
        }
        if (o1.getType() == 2) {
            o1 = (PdfValue) objects.resolve((PdfObject) o1);
        }
        o1 = ((PdfDictionary) o1).get("Dests");
        if (o1 == null) {
            return list;
        }
        if (o1.getType() == 2) {
            o1 = (PdfValue) objects.resolve((PdfObject) o1);
        }
        o1 = ((PdfDictionary) o1).get("Kids");
        if (o1 == null) {
            return list;
        }
        if (o1.getType() == 2) {
            o1 = (PdfValue) objects.resolve((PdfObject) o1);
        }
        collectDestinations(wanted, list, (PdfArray) o1);
        return list;
    }

    /**
     * For each node in the Kids list the Names pairs are checked from the end, and every pair
     * whose destination starts with the wanted page is recorded and removed; child Kids lists are
     * searched recursively.
     */
    private void collectDestinations(PdfReference wanted, ArrayList list, PdfArray names)
            throws PdfException {
        for (int i = 0; i < names.size(); i++) {
            PdfReference pr = (PdfReference) names.get(i);
            PdfDictionary pi = (PdfDictionary) objects.resolve((PdfObject) pr);
            PdfArray a = (PdfArray) pi.get("Names");
            if (a != null) {
                // the names array holds name/reference pairs, walked from the end
                for (int j = a.size() - 1; j >= 0; j--) {
                    // Each step reads the value at j and then the name at j - 1; with [(a) R1 (b)
                    // R2] the first step takes R2 and (b), the next R1 and (a), and because
                    // removals happen at the end of the array the earlier indexes stay valid.
                    PdfObject target = (PdfObject) a.get(j--);
                    PdfString name = (PdfString) a.get(j);

                    PdfObject obj = objects.resolve((PdfObject) target);
                    // A destination matches when it resolves to a dictionary whose D array starts
                    // with the wanted page, or to an array that starts with it.
                    if (obj instanceof PdfDictionary
                            && ((PdfReference) ((PdfArray) ((PdfDictionary) obj).get("D")).get(0)).equals(wanted)) {
                        list.add(name);
                        a.remove(j + 1);
                        a.remove(j);
                    }

                    if (obj instanceof PdfArray
                            && wanted.equals(((PdfArray) obj).get(0))) {
                        list.add(name);
                        a.remove(j + 1);
                        a.remove(j);
                    }
                }
            }
            a = (PdfArray) pi.get("Kids");
            if (a != null) {
                collectDestinations(wanted, list, a);
            }
        }
    }

    /**
     * Deletes a 1-based page and returns the new page count; a single-page document or an
     * out-of-range number returns the count unchanged.
     */
    public int deletePage(int pageNo) throws PdfException {
        int pageCount = countPages();
        if (pageCount == 1) {
            return pageCount;
        }
        if (pageNo <= 0 || pageNo > pageCount) {
            return pageCount;
        }
        PdfDictionary catalog = getCatalog();
        PdfDictionary oline = catalog.getSubDict(this, "Outlines");
        // The page is dropped from the cached list at once, and a reference built from its number
        // and generation is what the outline, named destinations and link annotations are compared
        // against.
        PdfPage pg = (PdfPage) pages.get(pageNo - 1);
        pages.remove(pageNo - 1);
        PdfReference wanted = new PdfReference(objects.entryFor(pg.entry.objectNumber, pg.entry.generation), objects);

        PdfReference parentRef = (PdfReference) pg.get("Parent");
        PdfDictionary outerPages = (PdfDictionary) objects.resolve((PdfObject) parentRef);
        PdfArray outerKids = (PdfArray) outerPages.get("Kids");
        boolean ok = false;
        List list = null;

        // Only the direct parent's Kids array is searched; when the page is found there it is
        // removed, the page dictionary gets a Deleted entry, and outline items pointing to it are
        // pruned.
        for (int i = 0; i < outerKids.size(); i++) {
            if (((PdfReference) outerKids.get(i)).equals(wanted)) {
                outerKids.remove(i);
                pg.put("Deleted", new PdfString("Aga"));
                ok = true;
                if (oline != null) {
                    list = findNamedDestinations(wanted);
                    PdfReference ref = (PdfReference) oline.get("First");
                    PdfDictionary inner = (PdfDictionary) objects.resolve((PdfObject) ref);
                    if (inner != null) {
                        PdfReference.Pair pr = pruneOutline(inner, list, wanted);
                        if (pr == null) {
                            oline.remove("First");
                            oline.remove("Last");
                        } else {
                            oline.put("First", pr.first);
                            oline.put("Last", pr.last);
                        }
                    }
                }
                break;
            }
        }

        if (ok) {
            // decrement /Count up the page tree
            do {
                PdfInteger key = (PdfInteger) outerPages.get("Count");
                if (key == null) {
                    break;
                }
                outerPages.put("Count", new PdfInteger(key.value - 1));
                PdfReference pr = (PdfReference) outerPages.get("Parent");
                outerPages = (PdfDictionary) objects.resolve((PdfObject) pr);
            }
            while (outerPages != null);
        }


        // Link annotations on the remaining pages whose D leads to the deleted page, or names one
        // of its removed destinations, are taken out; each array is walked backwards so a removal
        // does not shift entries still to be checked.
        for (Iterator it = pages.iterator(); it.hasNext(); ) {
            PdfPage top = (PdfPage) it.next();
            PdfArray a = (PdfArray) objects.resolve((PdfObject) top.get("Annots"));
            if (a != null) {
                for (int i = a.size() - 1; i >= 0; i--) {
                    parentRef = (PdfReference) a.get(i);
                    PdfDictionary pi = (PdfDictionary) objects.resolve((PdfObject) parentRef);
                    if (pi != null) {
                        PdfName name = (PdfName) pi.get("Subtype");
                        if (name != null && ("/Link").equals(name.toString())) {
                            pi = (PdfDictionary) objects.resolve((PdfObject) pi.get("A"));
                            if (pi != null) {
                                PdfValue o1 = pi.get("D");
                                if (o1 != null) {
                                    if (o1.getType() == 2) {
                                        PdfObject target = objects.resolve((PdfObject) o1);
                                        if (target instanceof PdfArray) {
                                            PdfArray a1 = (PdfArray) target;
                                            if (a1 != null) {
                                                target = a1.get(0);
                                                if (target instanceof PdfReference
                                                        && wanted.equals((PdfReference) a1.get(0))) {
                                                    a.remove(i);
                                                }
                                            }
                                        }
                                        if (target instanceof PdfDictionary) {
                                        }
                                    } else if (list != null && list.contains(o1)) {
                                        a.remove(i);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The root's Count is then set to the size of the cached page list, which already excludes
        // the deleted page.
        parentRef = (PdfReference) catalog.get("Pages");
        if (parentRef != null) {
            PdfDictionary p1 = (PdfDictionary) objects.resolve((PdfObject) parentRef);
            pageCount = countPages();
            p1.put("Count", new PdfInteger(pageCount));
        } else {
            pageCount = countPages();
        }
        return pageCount;
    }

    /**
     * Asks every page to map its resources that duplicate the given names into offsets.
     */
    private void collectResources(HashSet nameSet, HashMap offsets)
            throws PdfException {
        int c = countPages();
        for (int i = 0; i < c; i++) {
            PdfPage page = getPage(i);
            page.mapDuplicateResources(nameSet, offsets);
        }
    }

    /**
     * Gathers the resource objects of every page and every watermark into a set, so duplicates
     * collapse.
     */
    private HashSet getResourceNames() {
        ArrayList list = new ArrayList();
        int pc = countPages();
        for (int i = 0; i < pc; i++) {
            PdfPage page = getPage(i);
            list.addAll(page.getResourceObjects());
        }
        if (watermarks != null) {
            for (WatermarkAnnotation wm : watermarks.values()) {
                list.addAll(wm.getResourceObjects());
            }
        }
        return new HashSet(list);
    }

    /**
     * Always returns a dictionary with PCSp set to [/Pattern /DeviceRGB]; the calibrated flags add
     * DefaultRGB and DefaultGray as well.
     */
    public PdfDictionary buildColorSpace(ObjectStore store) {
        PdfDictionary dict = new PdfDictionary(store);
        if (calibratedGray | calibratedRgb) {
            // The white point array is one object shared by the CalRGB and CalGray dictionaries.
            PdfArray whitePoint = new PdfArray(store);
            whitePoint.add(new PdfReal(0.9505000114440918));
            whitePoint.add(new PdfReal(1.0));
            whitePoint.add(new PdfReal(1.0889999866485596));
            PdfArray matrix = new PdfArray(store);
            matrix.add(new PdfReal(0.4124000072479248));
            matrix.add(new PdfReal(0.2125999927520752));
            matrix.add(new PdfReal(0.019300000742077827));
            matrix.add(new PdfReal(0.35760000348091125));
            matrix.add(new PdfReal(0.7152000069618225));
            matrix.add(new PdfReal(0.11919999867677689));
            matrix.add(new PdfReal(0.18050000071525574));
            matrix.add(new PdfReal(0.0722000002861023));
            matrix.add(new PdfReal(0.9505000114440918));
            PdfArray gamma = new PdfArray(store);
            gamma.add(new PdfReal(2.200000047683716));
            gamma.add(new PdfReal(2.200000047683716));
            gamma.add(new PdfReal(2.200000047683716));
            // DefaultRGB becomes [/CalRGB dict] with the matrix, gamma and white point above, and
            // DefaultGray becomes [/CalGray dict] carrying only the white point.
            PdfArray item = new PdfArray(store);
            dict.put("DefaultRGB", item);
            item.add(new PdfName("CalRGB"));
            PdfDictionary calRGB = new PdfDictionary(store);
            calRGB.put("Matrix", matrix);
            calRGB.put("Gamma", gamma);
            calRGB.put("WhitePoint", whitePoint);
            item.add(calRGB);
            PdfArray grayItem = new PdfArray(store);
            PdfDictionary calGray = new PdfDictionary(store);
            calGray.put("WhitePoint", whitePoint);
            grayItem.add(new PdfName("CalGray"));
            grayItem.add(calGray);
            dict.put("DefaultGray", grayItem);
        }
        PdfArray pcsp = new PdfArray(store);
        dict.put("PCSp", pcsp);
        pcsp.add(new PdfName("Pattern"));
        pcsp.add(new PdfName("DeviceRGB"));
        return dict;
    }


}
