/*
 * Keeps the cross-reference table of one PDF document and turns object numbers into parsed
 * objects. Reading starts from offsets queued with addPendingOffset. load walks them through
 * readXrefChain, which follows xref tables, xref streams and their /Prev and /XRefStm links. When
 * that fails it falls back to rebuildXref, a scan of every byte. loadObject then uses the entries
 * to parse an object at its offset or out of an object stream, caching each result in objectCache.
 * The second constructor instead starts an empty in-memory document whose objects are registered
 * with add and trimmed by finish.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.builder.WatermarkAnnotation;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfRawStream;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.PdfValue;
import com.melvatro.pdf.parser.obj.XrefEntry;
import com.melvatro.pdf.parser.stream.PdfByteStream;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class ObjectStore {
    /**
     * Counts down from Integer.MAX_VALUE; add takes the next lower number for each object made in
     * memory.
     */
    public int nextObjectNumber;
    /**
     * The first section dictionary read, from a table trailer or an xref stream; the chain starts
     * at the newest section, so this becomes the document trailer.
     */
    private PdfDictionary firstTrailer;
    public PdfDictionary trailer;
    private PdfByteStream source;
    /**
     * Shared XrefEntry objects by number; references hold them directly, which is why record fills
     * a known entry in place instead of replacing it.
     */
    public HashMap<Integer, XrefEntry> entries;
    private String name;
    /**
     * Offsets of xref streams already queued or found by the scan, consulted before an /XRefStm
     * link is queued.
     */
    private HashMap seenStreamOffsets;
    /**
     * Xref stream offsets collected by the recovery scan in rebuildXref.
     */
    private Vector xrefOffsets;
    /**
     * Parsed and in-memory objects by number; objects made with add have no file offset and can
     * only be found here.
     */
    private HashMap<Integer, PdfValue> objectCache;
    /**
     * Resume point of readXrefSubsections; cleared once a trailer is read or a chain read fails.
     */
    private XRefSubsectionState subsectionState;
    /**
     * Resume point of parseXrefStreamEntries; cleared after each stream and on a chain read
     * failure.
     */
    private XRefStreamState xrefStreamState;
    /**
     * Queue of section offsets; readXrefChain appends /Prev and /XRefStm offsets to it while
     * walking it, and never removes the ones it has read.
     */
    private Vector pendingOffsets;
    public PdfEncryption encryptor;
    /**
     * Set by readXref only when the trailer has an /Encrypt dictionary and an /ID array;
     * loadObject decrypts with it.
     */
    public PdfEncryption decryption;
    private PdfContext parent;
    public int revision;
    /**
     * The next free object number after load: baseNumber plus the highest number seen, plus one.
     */
    public int objectCount;

    /**
     * Store for a parsed document; nothing is read until offsets are queued and load is called.
     */
    public ObjectStore(PdfByteStream source, String name) {
        this.nextObjectNumber = Integer.MAX_VALUE;
        this.source = source;
        this.entries = new HashMap();
        this.seenStreamOffsets = new HashMap();
        this.xrefOffsets = new Vector();
        this.pendingOffsets = new Vector();
        this.objectCache = new HashMap();
        this.name = name;
    }

    /**
     * Store for a new in-memory document: root and info are registered with add, so root gets
     * Integer.MAX_VALUE - 1 and info the number below, and a trailer links them. source,
     * pendingOffsets and the other reading fields stay null here, so only the in-memory methods
     * apply.
     */
    public ObjectStore(PdfContext parent, PdfDictionary root, PdfDictionary info) {
        this.nextObjectNumber = Integer.MAX_VALUE;
        this.objectCache = new HashMap();
        this.entries = new HashMap();
        this.parent = parent;
        int rootNumber = this.add(root);
        int infoNumber = this.add(info);
        this.trailer = new PdfDictionary(this);
        // The same generated string object fills both places of the /ID array.
        PdfString documentId = new PdfString(generateDocumentId());
        PdfArray idArray = new PdfArray(this);
        idArray.add(documentId);
        idArray.add(documentId);
        this.trailer.put("ID", idArray);
        this.trailer.put("Info", new PdfReference(this.entryFor(infoNumber, 0), this));
        this.trailer.put("Root", new PdfReference(this.entryFor(rootNumber, 0), this));
    }

    /** The entry of an object number; one is made (unused, with no offset) for an unknown number. */
    public XrefEntry entryFor(int objectNumber, int generation) {
        // The first caller fixes the generation; a later call with another generation gets the
        // stored entry unchanged.
        Integer key = new Integer(objectNumber);
        XrefEntry ref = this.entries.get(key);
        if (ref == null) {
            ref = new XrefEntry(objectNumber, generation, this);
            this.entries.put(key, ref);
        }

        return ref;
    }

    /**
     * Reads the cross-reference data from the offsets added with addPendingOffset. Object numbers
     * of this store are counted from baseNumber on, so that objectCount gives the next free number.
     */
    public void load(int baseNumber, boolean skipMissing) throws Exception {
        // A failed normal pass is retried by readXref as a full scan, which throws if it finds
        // nothing; a trailer still null afterwards becomes a FatalPdfException here.
        this.readXref(0, false);
        if (this.trailer == null) {
            throw new FatalPdfException("no cross-reference data found");
        }
        int highest = 0;
        for (Integer number : this.entries.keySet()) {
            highest = Math.max(highest, number);
        }
        // Example: entries numbered up to 41 with baseNumber 0 give objectCount 42.
        this.objectCount = baseNumber + highest + 1;
    }

    public void addPendingOffset(PdfInteger offset) {
        this.pendingOffsets.add(offset);
    }

    /**
     * Keeps an xref row. References read before it (as in the dictionary of an xref stream) hold
     * the entry made for them, so a known entry is filled in place: always when replace, else
     * only while it has no row yet (an older section must not replace a newer one).
     */
    private void record(XrefEntry row, boolean replace) {
        XrefEntry known = this.entries.get(row.objectNumber);
        if (known == null) {
            this.entries.put(row.objectNumber, row);
        } else if (replace || known.offset == 0 && !known.generated) {
            known.offset = row.offset;
            known.generation = row.generation;
            known.uncompressed = row.uncompressed;
            known.free = row.free;
        }
    }

    /**
     * Reads the xref data and trailer, then sets up decryption. A failure or a missing trailer in
     * the normal pass calls this method again with recovery true. In recovery a failure
     * propagates, while a missing trailer only warns and leaves the previous trailer in place.
     */
    public void readXref(int revision, boolean recovery) throws Exception {
        this.revision = revision;
        PdfDictionary xrefTrailer = null;

        try {
            if (!recovery) {
                xrefTrailer = this.readXrefChain(false);
            } else {
                PdfUtil.info("Re-indexing all PDF objects");
                xrefTrailer = this.rebuildXref();
            }
        } catch (Exception e) {
            if (!recovery) {
                PdfUtil.warn("Attempt to re-parse in recovery mode");
                this.readXref(revision, true);
                return;
            }

            throw e;
        }

        if (xrefTrailer == null) {
            if (!recovery) {
                PdfUtil.warn("Attempt to re-parse PDF in recovery mode");
                this.readXref(revision, true);
                return;
            }

            PdfUtil.warn("Cannot read document XREF");
        } else {
            // Tying the trailer to this store makes the references inside it resolve here.
            xrefTrailer.document = this;
            this.trailer = xrefTrailer;
            PdfDictionary encryptDict = null;
            PdfObject encryptRef = this.trailer.get("Encrypt");
            if (encryptRef != null) {
                // /Encrypt may be a reference, so it is resolved; on a first read decryption is
                // still unset, so the encryption dictionary itself is parsed as stored.
                encryptDict = (PdfDictionary) this.resolve(encryptRef);
            }

            if (encryptDict != null) {
                PdfObject id = xrefTrailer.get("ID");
                // Without an /ID array decryption stays unset, even though /Encrypt is present.
                if (id != null && id.getType() == 9) {
                    PdfArray idArray = (PdfArray) id;
                    byte[] idBytes = null;
                    // An empty /ID array passes null ID bytes to PdfEncryption.
                    if (idArray.size() > 0) {
                        PdfString firstId = (PdfString) idArray.get(0);
                        idBytes = firstId.getBytes();
                    }

                    this.decryption = new PdfEncryption(encryptDict, idBytes, this.name);
                }
            }

        }
    }

    public PdfDictionary readTrailer(PdfParser parser) throws PdfException {
        // A fresh state starts at the parser's current position, just after the xref keyword; an
        // existing state is a resume point left by an earlier call.
        if (this.subsectionState == null) {
            this.subsectionState = new XRefSubsectionState(0, parser.lexer.source.position, parser.lookahead,
                    parser.secondLookahead);
        }

        PdfObject token;
        if ((token = this.readXrefSubsections(parser)) != PdfKeyword.of("trailer")) {
            throw new PdfException("invalid XRef table: could not find trailer dictionary");
        } else {
            token = parser.next();
            // Clearing the state lets the next table start fresh.
            this.subsectionState = null;
            if (token.getType() != 10) {
                throw new PdfException("invalid XRef table: could not parse trailer dictionary");
            } else {
                return (PdfDictionary) token;
            }
        }
    }

    /**
     * Reads subsection headers and rows up to the trailer keyword, which it returns. Before each
     * row it saves the byte position, the row index and the parser's lookahead fields in
     * subsectionState. It also keeps the header pair in savedToken and savedObject, so a later
     * call resumes at the row being read instead of rereading the table.
     */
    public PdfObject readXrefSubsections(PdfParser parser) throws PdfException {
        PdfByteStream data = parser.lexer.source;
        // resume from the position saved in the subsection state
        data.position = this.subsectionState.savedPosition;
        parser.lookahead = this.subsectionState.savedParser;
        parser.secondLookahead = this.subsectionState.savedCount;

        while (true) {
            if (this.subsectionState.savedToken == null || this.subsectionState.savedObject == null) {
                PdfObject token;
                if ((token = parser.next()) == PdfKeyword.of("trailer")) {
                    // Object 0 may appear only as a free row; a used entry under 0 fails the
                    // table.
                    XrefEntry firstEntry = (XrefEntry) this.entries.get(new Integer(0));
                    if (firstEntry != null && !firstEntry.free) {
                        throw new PdfException("invalid XRef table: unexpected first object");
                    }

                    return token;
                }

                this.subsectionState.savedToken = token;
                this.subsectionState.savedObject = parser.next();
            }

            PdfObject firstNumber = this.subsectionState.savedToken;
            PdfObject count = this.subsectionState.savedObject;
            // Both header values must be integers before the casts below.
            if (firstNumber.getType() != 7 || count.getType() != 7) {
                throw new PdfException("invalid XRef table: wrong types in subsection header");
            }

            for (int index = this.subsectionState.subsectionIndex; index < ((PdfInteger) count).value; ++index) {
                this.subsectionState.savedPosition = data.position;
                this.subsectionState.subsectionIndex = index;
                this.subsectionState.savedParser = parser.lookahead;
                this.subsectionState.savedCount = parser.secondLookahead;
                PdfObject offsetToken = parser.next();
                PdfObject generationToken = parser.next();
                PdfObject kindToken = parser.next();
                XrefEntry entry = new XrefEntry(0, 0, this);
                if (kindToken == PdfKeyword.of("f")) {
                    entry.free = true;
                } else if (kindToken == PdfKeyword.of("n")) {
                    entry.uncompressed = true;
                }

                // A row must be an integer offset, an integer generation and an f or n keyword;
                // any other keyword leaves both flags false and fails here.
                if (offsetToken.getType() != 7 || generationToken.getType() != 7 || !entry.free && !entry.uncompressed) {
                    throw new PdfException("invalid entry in XRef subsection: " + firstNumber + ", " + count);
                }

                entry.offset = ((PdfInteger) offsetToken).value;
                entry.generation = ((PdfInteger) generationToken).value;
                // Example: the header 10 3 numbers its rows 10, 11 and 12.
                entry.objectNumber = index + ((PdfInteger) firstNumber).value;
                // Free rows and rows with offset 0 are not kept; record never overwrites a filled
                // row, and the newest section is read first, so newer rows win.
                if (!entry.free && entry.offset != 0) {
                    this.record(entry, false);
                }
            }

            // The subsection is done: the resume point moves past it and the header pair is
            // cleared, so the next loop iteration reads a new header.
            this.subsectionState.subsectionIndex = 0;
            this.subsectionState.savedPosition = data.position;
            this.subsectionState.savedParser = parser.lookahead;
            this.subsectionState.savedCount = parser.secondLookahead;
            this.subsectionState.savedToken = null;
            this.subsectionState.savedObject = null;
        }
    }

    /**
     * Reads the binary rows of an xref stream into entries and returns its dictionary, which
     * serves as the section trailer. /W gives the three field widths in bytes.
     */
    public PdfDictionary readXrefStream(PdfByteStream stream) throws PdfException {
        if (this.xrefStreamState == null) {
            PdfDictionary dictionary = stream.dictionary;
            PdfArray widths = (PdfArray) dictionary.get("W");
            PdfArray index = (PdfArray) dictionary.get("Index");
            // Without /Index the stream covers one range, object 0 up to /Size - 1.
            if (index == null) {
                index = new PdfArray(this);
                index.add(new PdfInteger(0));
                index.add((PdfInteger) dictionary.get("Size"));
            }

            // The state starts at the stream's current position, where the row data begins.
            this.xrefStreamState = new XRefStreamState(index, widths, 0, stream.position);
        }

        this.parseXrefStreamEntries(stream);
        this.xrefStreamState = null;
        return stream.dictionary;
    }

    /**
     * Consumes /Index as pairs of first number and count, removing each pair from the array once
     * its rows are read. Progress is saved in xrefStreamState before each row.
     */
    public void parseXrefStreamEntries(PdfByteStream stream) throws PdfException {
        XRefStreamState state = this.xrefStreamState;
        stream.position = state.streamPosition;
        PdfArray widths = state.widthArray;
        PdfArray index = state.indexArray;
        PdfInteger typeWidth = (PdfInteger) widths.get(0);
        PdfInteger offsetWidth = (PdfInteger) widths.get(1);
        PdfInteger generationWidth = (PdfInteger) widths.get(2);

        while (true) {
            while (index.size() > 1) {
                PdfInteger firstNumber = (PdfInteger) index.get(0);
                PdfInteger count = (PdfInteger) index.get(1);
                if (firstNumber.getType() == 7 && count.getType() == 7) {
                    if (typeWidth.getType() == 7 && offsetWidth.getType() == 7 && generationWidth.getType() == 7) {
                        for (int entryIndex = state.entryIndex; entryIndex < count.value; ++entryIndex) {
                            state.entryIndex = entryIndex;
                            state.streamPosition = stream.position;
                            int type = 0;
                            int offset = 0;
                            // Example: with /W [1 2 1] the row bytes 01 00 A0 00 give type 1,
                            // offset 0x00A0 = 160 and generation 0.
                            int generation = 0;

                            // each field is a big-endian number of the width given in /W
                            for (int i = 0; i < typeWidth.value; ++i) {
                                type = type << 8 | stream.read();
                            }

                            // a missing type field means an uncompressed entry
                            if (typeWidth.value == 0) {
                                type = 1;
                            }

                            for (int i = 0; i < offsetWidth.value; ++i) {
                                offset = offset << 8 | stream.read();
                            }

                            for (int i = 0; i < generationWidth.value; ++i) {
                                generation = generation << 8 | stream.read();
                            }

                            XrefEntry entry = new XrefEntry(0, 0, this);
                            entry.offset = offset;
                            entry.generation = generation;
                            // Type 0 is free and type 1 a plain file offset. Type 2 leaves both
                            // flags off and marks an object inside an object stream; its offset
                            // field then holds the stream number and its generation field the
                            // index, as loadObject reads them.
                            switch (type) {
                                case 0:
                                    entry.free = true;
                                    break;
                                case 1:
                                    entry.uncompressed = true;
                                    break;
                                case 2:
                                    break;
                                default:
                                    throw new PdfException("invalid XRef entry type: " + type);
                            }

                            entry.objectNumber = entryIndex + firstNumber.value;
                            // As with table rows, free and zero-offset rows are dropped, and rows
                            // from sections read earlier are not overwritten.
                            if (!entry.free && entry.offset != 0) {
                                this.record(entry, false);
                            }
                        }

                        state.entryIndex = 0;
                        state.streamPosition = stream.position;
                        // Removing the pair moves the next range to the front; the loop ends when
                        // fewer than two values remain.
                        index.remove(0);
                        index.remove(0);
                    } else {
                        throw new PdfException("invalid XRef entry fields length: " + firstNumber + ", " + count);
                    }
                } else {
                    throw new PdfException("invalid XRef range fields: " + firstNumber + ", " + count);
                }
            }

            return;
        }
    }

    /**
     * Collects bytes from pos until a line end or comment start, one char per byte, stopping early
     * at the array end. For the bytes "12 0 obj" followed by a line end it gives "12 0 obj".
     */
    private String readLine(byte[] bytes, int pos) {
        String line = "";

        for (byte current = bytes[pos]; current != 13 && current != 10 && current != 37; current = bytes[pos]) {
            if (++pos >= bytes.length) {
                break;
            }

            line = line + (char) current;
        }

        return line;
    }

    /**
     * Returns how many bytes lie between pos and the first full match of pattern, or the bytes
     * left to the end when nothing matches. Example: in "1 0 R trailer" from 0 it returns 6;
     * callers add the result to pos to get the match offset.
     */
    private int countBytesBeforeMatch(byte[] bytes, int pos, byte[] pattern) {
        int patternLength = pattern.length;
        int length = bytes.length;
        int count = 0;

        while (pos < length) {
            int matched;
            for (matched = 0; matched < patternLength && pos + matched < length
                    && bytes[pos + matched] == pattern[matched]; matched++) {
            }

            if (matched >= patternLength) {
                break;
            }

            pos++;
            count++;
        }

        return count;
    }

    /**
     * Recovery: scans the whole buffer for object headers, xref keywords and xref streams,
     * rebuilds entries from them, then picks a trailer. The xref streams found are read
     * afterwards, so objects held only in object streams gain entries too. Their rows cannot
     * overwrite the scanned ones, which already have offsets.
     */
    private PdfDictionary rebuildXref() throws Exception {
        // ASCII "trailer", "startxref", "endobj" and "/XRef"
        byte[] trailerBytes = new byte[]{116, 114, 97, 105, 108, 101, 114};
        byte[] startxrefBytes = new byte[]{115, 116, 97, 114, 116, 120, 114, 101, 102};
        byte[] endobjBytes = new byte[]{101, 110, 100, 111, 98, 106};
        byte[] xrefTypeBytes = new byte[]{47, 88, 82, 101, 102};
        this.source.position = 0;
        // the offsets of the failed pass are not read again
        this.pendingOffsets.clear();
        byte[] data = this.source.getBytes();
        int pos = this.source.start;
        int length = data.length;
        Vector trailerOffsets = new Vector();

        while (true) {
            while (pos < length) {
                byte current = data[pos];
                if (current != 32 && current != 9 && current != 13 && current != 10) {
                    if (current == 37) {
                        // skip a comment up to the end of the line
                        while (++pos < length) {
                            current = data[pos];
                            if (current == 13 || current == 10) {
                                break;
                            }
                        }
                        continue;
                    }

                    String line = this.readLine(data, pos);
                    // The rows of an xref table are not parsed: the trailer position is kept for
                    // later and the scan jumps to the startxref after it.
                    if ("xref".equals(line)) {
                        int trailerOffset = pos + this.countBytesBeforeMatch(data, pos, trailerBytes);
                        trailerOffsets.add(new Integer(trailerOffset));
                        pos = trailerOffset + this.countBytesBeforeMatch(data, trailerOffset, startxrefBytes);
                    } else {
                        StringTokenizer tokenizer = new StringTokenizer(line, " ");
                        // Only a line of three space-separated tokens can be an object header such
                        // as "12 0 obj".
                        if (tokenizer.countTokens() == 3) {
                            String numberToken = tokenizer.nextToken();
                            String generationToken = tokenizer.nextToken();
                            String keywordToken = tokenizer.nextToken();

                            try {
                                int objectNumber = Integer.parseInt(numberToken);
                                if ("obj".equals(keywordToken)) {
                                    XrefEntry entry = new XrefEntry(0, 0, this);
                                    entry.offset = pos;
                                    entry.objectNumber = objectNumber;
                                    entry.generation = Integer.parseInt(generationToken);
                                    entry.uncompressed = true;
                                    // replace is true and the scan moves forward, so of two
                                    // definitions of one number the later in the file wins.
                                    this.record(entry, true);
                                }

                                // The scan jumps past the object, to a few bytes after its first
                                // endobj match and capped at the data end, so stream contents are
                                // not read as lines; with no endobj it jumps to the end.
                                byte tailLength = 7;
                                int objectLength = Math.min(this.countBytesBeforeMatch(data, pos, endobjBytes) + tailLength,
                                        length - pos);
                                byte[] objectBytes = new byte[objectLength];
                                System.arraycopy(data, pos, objectBytes, 0, objectLength);
                                // Searching a copy of the span limits the /XRef search to this
                                // object; a miss returns the span length and fails the bounds
                                // check below.
                                int xrefTypeIndex = this.countBytesBeforeMatch(objectBytes, 0, xrefTypeBytes);
                                // "/XRef" not followed by a letter marks an XRef stream object
                                if (xrefTypeIndex + 5 < objectLength && objectBytes[xrefTypeIndex + 5] < 64) {
                                    this.xrefOffsets.add(new PdfInteger(pos));
                                    // The offset goes into seenStreamOffsets as well, which
                                    // readXrefChain consults before queuing an /XRefStm offset.
                                    this.seenStreamOffsets.put(new PdfInteger(pos), Boolean.TRUE);
                                }

                                pos += objectLength;
                            } catch (NumberFormatException e) {
                                // A first or second token that is not a number means no header, so
                                // the scan moves to the next line.
                                pos += line.length() + 1;
                            }
                        } else {
                            pos += line.length() + 1;
                        }
                    }
                } else {
                    ++pos;
                }
            }

            int streamCount = this.xrefOffsets.size();

            for (int i = 0; i < streamCount; ++i) {
                // Each stream gets a queue of its own, though readXrefChain still follows its
                // /Prev links; with recovery true a broken stream returns null instead of ending
                // the scan.
                this.pendingOffsets.clear();
                this.pendingOffsets.add(this.xrefOffsets.get(i));
                this.readXrefChain(true);
            }

            PdfDictionary found = null;
            int trailerCount = trailerOffsets.size();

            // The first trailer carrying /ID is returned at once; otherwise the last one that
            // parsed as a dictionary is used.
            for (int i = 0; i < trailerCount; ++i) {
                this.source.position = (Integer) trailerOffsets.get(i);
                PdfParser parser = new PdfParser(new PdfLexer(this.source), true, this);
                if (parser.next() == PdfKeyword.of("trailer")) {
                    PdfObject candidate = parser.next();
                    if (candidate.getType() == 10) {
                        found = (PdfDictionary) candidate;
                        if (found.containsKey("ID")) {
                            return found;
                        }
                    }
                }
            }

            if (found != null) {
                return found;
            }

            // without a trailer keyword, the dictionary of an xref stream is the trailer
            if (this.firstTrailer != null) {
                return this.firstTrailer;
            }

            throw new PdfException("invalid PDF structure");
        }
    }

    /**
     * Walks the queue of section offsets, reading each one as an xref table or as an xref stream
     * object. Offsets from /XRefStm and /Prev are appended while the loop runs, and its bound is
     * re-read on each pass, so the whole chain is read in this one call. isPending keeps a /Prev
     * loop from repeating. Returns firstTrailer, the dictionary of the newest section.
     */
    public PdfDictionary readXrefChain(boolean recovery) throws Exception {
        try {
            for (int i = 0; i < this.pendingOffsets.size(); ++i) {
                PdfInteger offset = (PdfInteger) this.pendingOffsets.get(i);
                this.source.position = offset.value;
                PdfParser parser = new PdfParser(new PdfLexer(this.source), true, this);
                PdfObject token = parser.next();
                PdfDictionary section = null;
                if (token == PdfKeyword.of("xref")) {
                    section = this.readTrailer(parser);
                    if (this.firstTrailer == null) {
                        this.firstTrailer = section;
                    }

                    PdfObject streamOffset = section.get("XRefStm");
                    if (streamOffset != null && streamOffset.getType() == 7) {
                        PdfInteger streamPosition = (PdfInteger) streamOffset;
                        // seenStreamOffsets limits each /XRefStm offset to one read.
                        if (!this.seenStreamOffsets.containsKey(streamPosition)) {
                            this.seenStreamOffsets.put(streamPosition, Boolean.TRUE);
                            this.pendingOffsets.add(streamPosition);
                        }
                    }
                } else if (token.getType() == 7) {
                    if (parser.next().getType() != 7
                            || parser.next() != PdfKeyword.of("obj")
                            || (token = parser.next()).getType() != 11) {
                        throw new PdfException("corrupted XRef stream");
                    }

                    section = this.readXrefStream(((PdfRawStream) token).data);
                    if (this.firstTrailer == null) {
                        this.firstTrailer = section;
                    }

                    if (section == null) {
                        throw new PdfException("failed to read XRef stream");
                    }
                }

                if (section != null) {
                    token = section.get("Prev");
                    if (token != null && token.getType() == 7 && !this.isPending(((PdfInteger) token).value)) {
                        this.pendingOffsets.add(token);
                    } else if (token != null && token.getType() == 2
                            && !this.isPending(((PdfReference) token).target.objectNumber)) {
                        this.pendingOffsets.add(new PdfInteger(((PdfReference) token).target.objectNumber));
                    }
                }
            }

            return this.firstTrailer;
        } catch (Exception e) {
            PdfUtil.warn("(error while reading XRef): " + e);
            this.xrefStreamState = null;
            this.subsectionState = null;
            if (recovery) {
                return null;
            } else {
                throw new Exception("xref parsing failed");
            }
        }
    }

    /**
     * Linear scan of the queue; an offset already queued or already read is not added again.
     */
    private boolean isPending(int offset) {
        for (int i = 0; i < this.pendingOffsets.size(); ++i) {
            if (((PdfInteger) this.pendingOffsets.get(i)).value == offset) {
                return true;
            }
        }
        return false;
    }

    public int getEntryCount() {
        return this.entries.size();
    }

    /**
     * Null for a number without an entry; the reference wraps the stored entry itself, as entryFor
     * returns it.
     */
    public PdfReference referenceFor(int objectNumber) {
        XrefEntry entry = (XrefEntry) this.entries.get(new Integer(objectNumber));
        return entry == null ? null : new PdfReference(this.entryFor(entry.objectNumber, entry.generation), this);
    }

    /**
     * An entry counts as used only when it is not free and has a nonzero offset; objects from add
     * have offset 0, so they are reachable only through objectCache.
     */
    private XrefEntry getUsedEntry(int objectNumber) {
        XrefEntry entry = (XrefEntry) this.entries.get(new Integer(objectNumber));
        if (entry == null) {
            return null;
        } else {
            return !entry.free && entry.offset != 0 ? entry : null;
        }
    }

    /**
     * Null stays null and values that are not references pass through unchanged; a reference is
     * loaded through its target entry.
     */
    public PdfObject resolve(PdfObject obj) throws PdfException {
        if (obj == null) {
            return null;
        } else {
            return obj.getType() != 2 ? obj : this.resolve(((PdfReference) obj).target, false);
        }
    }

    /**
     * An entry owned by another store is loaded by that store, so a reference reads from its own
     * document's source.
     */
    public PdfObject resolve(XrefEntry ref, boolean skipDecryption) throws PdfException {
        return ref.document != this
                ? ref.document.loadObject(ref.objectNumber, ref.generation, skipDecryption)
                : this.loadObject(ref.objectNumber, ref.generation, skipDecryption);
    }

    /**
     * Unlike resolve, this always loads from this store, whichever store owns the entry.
     */
    public PdfObject resolveReference(PdfReference ref) throws PdfException {
        return this.loadObject(ref.target.objectNumber, ref.target.generation, false);
    }

    private PdfObject loadEntry(XrefEntry ref) throws PdfException {
        return this.loadObject(ref.objectNumber, ref.generation, false);
    }

    /**
     * Returns the object for a number from objectCache if present, else parsed at its xref offset,
     * else taken from its object stream. A missing, free or zero-offset entry gives null.
     * skipDecryption is true on the retry after a failed decryption.
     */
    public PdfObject loadObject(int objectNumber, int generation, boolean skipDecryption) throws PdfException {
        Integer key = new Integer(objectNumber);
        PdfValue cached = this.objectCache.get(key);
        // On a cache hit the value's entry is set from entryFor for the requested number before it
        // is returned.
        if (cached instanceof PdfValue) {
            if (cached != null) {
                if (cached instanceof PdfValue) {
                    ((PdfValue) cached).entry = this.entryFor(objectNumber, generation);
                }

                return (PdfObject) cached;
            }
        } else if (cached instanceof PdfObject) {
            return new PdfDictionary(this);
        }

        XrefEntry entry = this.getUsedEntry(objectNumber);
        if (entry == null) {
            this.objectCache.remove(key);
            return null;
        } else {
            if (entry.uncompressed) {
                // A table row may only be read with the generation it records.
                if (entry.generation != generation) {
                    throw new PdfException("inconsistent generation in XRef (" + objectNumber + " " + entry.generation + ")");
                }

                // Parsing starts at the recorded offset, where the header of number, generation
                // and obj must match the request.
                PdfByteStream objectData = this.source.slice(entry.offset, -1, null);
                PdfParser parser = new PdfParser(new PdfLexer(objectData), true, this);
                PdfObject numberToken = parser.next();
                PdfObject generationToken = parser.next();
                PdfObject keyword = parser.next();
                if (numberToken.getType() == 7 && objectNumber == ((PdfInteger) numberToken).value
                        && generationToken.getType() == 7 && ((PdfInteger) generationToken).value == generation
                        && keyword.getType() == 13) {
                    if (keyword != PdfKeyword.of("obj")) {
                        // "obj" glued to a number is read as that number
                        if (((PdfKeyword) keyword).text.indexOf("obj") == 0) {
                            // Example: for the text obj5, substring(3) is "5", so the result is
                            // PdfInteger 5; this value is not cached.
                            try {
                                return new PdfInteger(Integer.parseInt(((PdfKeyword) keyword).text.substring(3), 10));
                            } catch (NumberFormatException e) {
                            }
                        }
                        throw new PdfException("bad XRef entry (" + objectNumber + " " + entry.generation + ")");
                    } else {
                        PdfObject value;
                        if (this.decryption != null && !skipDecryption) {
                            try {
                                // Each object is decrypted with a key from forObject for its own
                                // number and generation.
                                value = parser.nextDecrypted(this.decryption.forObject(objectNumber, generation));
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If decryption fails the object is loaded again with
                                // skipDecryption true and read as stored.
                                value = this.loadObject(objectNumber, generation, true);
                            }
                        } else {
                            value = parser.next();
                        }

                        if (value instanceof PdfValue) {
                            ((PdfValue) value).entry = this.entryFor(objectNumber, generation);
                            ((PdfValue) value).objectNumber = objectNumber;
                            ((PdfValue) value).document = this;
                        }

                        // Caching under the object number makes later loads return this same
                        // instance.
                        this.objectCache.put(key, (PdfValue) value);
                        return value;
                    }
                } else {
                    throw new PdfException("corrupted XRef entry (" + objectNumber + " " + entry.generation + ")");
                }
            } else {
                // compressed entry: offset holds the object stream number, generation the index in it
                int streamNumber = entry.offset;
                // The object stream is itself loaded through this method, with generation 0.
                PdfRawStream objectStream = (PdfRawStream) this.resolveReference(
                        new PdfReference(this.entryFor(streamNumber, 0), this));
                if (objectStream.getType() != 11) {
                    throw new PdfException("bad ObjStm stream");
                } else {
                    PdfValue first = objectStream.get("First");
                    PdfValue count = objectStream.get("N");
                    if (first.getType() == 7 && count.getType() == 7) {
                        int objectCount = ((PdfInteger) count).value;
                        // The index held in generation must lie in 0..N-1; for N 3 that allows 0,
                        // 1 and 2.
                        if (entry.generation < 0 || entry.generation >= objectCount) {
                            throw new PdfException("bad XRef entry for compressed object");
                        }

                        // Resetting starts parsing at the first byte of the stream data, where the
                        // header pairs begin.
                        objectStream.data.reset();
                        PdfParser streamParser = new PdfParser(new PdfLexer(objectStream.data), false, this);
                        streamParser.inObjectStream = true;
                        Vector objects = new Vector();
                        Vector numbers = new Vector();

                        int index;
                        // The header holds N pairs of object number and offset; only the numbers
                        // are kept, and the objects are then parsed one after another rather than
                        // at their offsets.
                        for (index = 0; index < objectCount; ++index) {
                            PdfObject token;
                            if ((token = streamParser.next()).getType() != 7) {
                                throw new PdfException("invalid object number in the ObjStm stream: " + token);
                            }

                            numbers.add((PdfInteger) token);
                            token = streamParser.next();
                            if (token.getType() != 7) {
                                throw new PdfException("invalid object offset in the ObjStm stream: " + token);
                            }
                        }

                        for (index = 0; index < objectCount; ++index) {
                            objects.add((PdfValue) streamParser.next());
                            PdfInteger number = (PdfInteger) numbers.get(index);
                            XrefEntry sibling = (XrefEntry) this.entries.get(new Integer(number.value));
                            // A sibling is cached only when its own entry points to this stream at
                            // this index, so a copy stored elsewhere is not shadowed; the others
                            // avoid a later reparse of the stream.
                            if (sibling != null && sibling.offset == streamNumber && sibling.generation == index) {
                                this.objectCache.put(new Integer(number.value), (PdfValue) objects.get(index));
                            }
                        }

                        // Example: generation 1 picks the second object parsed.
                        PdfValue compressed = (PdfValue) objects.get(entry.generation);
                        if (compressed == null) {
                            throw new PdfException("bad XRef entry for compressed object");
                        } else {
                            if (compressed instanceof PdfValue) {
                                compressed.entry = this.entryFor(objectNumber, generation);
                                compressed.objectNumber = objectNumber;
                                compressed.document = this;
                            }

                            return compressed;
                        }
                    } else {
                        throw new PdfException("invalid first and n parameters for ObjStm stream");
                    }
                }
            }
        }
    }

    /**
     * Registers a value made in memory under a new object number (counted down from the top, so
     * it cannot clash with a parsed one) and marks it used. A value already in this store keeps its
     * number.
     */
    public int add(PdfValue obj) {
        // A null value gets -1 and is not registered.
        if (obj == null) {
            return -1;
        } else if (obj.entry != null && obj.entry.document == this) {
            obj.entry.used = true;
            this.objectCache.put(new Integer(obj.entry.objectNumber), obj);
            return obj.entry.objectNumber;
        } else {
            // The pre-decrement means the first call on a new store yields Integer.MAX_VALUE - 1.
            // generated keeps record from filling this entry from a later xref row.
            obj.entry = this.entryFor(--this.nextObjectNumber, 0);
            obj.entry.generated = true;
            obj.entry.used = true;
            obj.objectNumber = obj.entry.objectNumber;
            obj.document = this;
            this.objectCache.put(new Integer(this.nextObjectNumber), obj);
            return obj.entry.objectNumber;
        }
    }

    /**
     * Returns the MD5 hash of a seed as hex text, or null when MD5 is unavailable. The seed is the
     * melvatro.document.id system property when set and non-empty, so a fixed value gives the same
     * ID on every run; otherwise it is built from free memory and the current time.
     */
    public static String generateDocumentId() {
        MessageDigest digest;
        String seed = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return null;
        }

        try {
            // A security manager may refuse the property; the catch then falls through to the
            // generated seed.
            seed = System.getProperty("melvatro.document.id");
        } catch (Throwable e) {
        }

        if (seed == null || seed.length() == 0) {
            long now = System.currentTimeMillis();
            seed = Runtime.getRuntime().freeMemory() + "320202" + now;
        }

        return PdfUtil.toHex(digest.digest(seed.getBytes()));
    }


    /** Before writing: watermark annotations that were never committed are dropped. */
    public void finish() {
        // Removing through the iterator avoids a ConcurrentModificationException. A removed
        // annotation loses its only slot and, having offset 0, can no longer be resolved; release
        // runs on every watermark, committed or not.
        Iterator iterator = this.objectCache.keySet().iterator();
        while (iterator.hasNext()) {
            Integer key = (Integer) iterator.next();
            PdfValue value = this.objectCache.get(key);
            if (value instanceof WatermarkAnnotation) {
                if (!((WatermarkAnnotation) value).committed) {
                    iterator.remove();
                }
                ((WatermarkAnnotation) value).release();
            }
        }
    }

    @Override
    public String toString() {
        // Lists entries sorted by object number as number, generation and offset, then n for an
        // uncompressed row or c otherwise, plus f when free.
        StringBuilder builder = new StringBuilder();
        builder.append("xref\n");
        TreeMap sorted = new TreeMap(this.entries);
        Iterator iterator = sorted.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) iterator.next();
            XrefEntry entry = (XrefEntry) mapEntry.getValue();
            builder.append(entry.objectNumber).
                    append(' ').append(entry.generation).append(' ').append(entry.offset).
                    append(entry.uncompressed ? " n" : " c").append(entry.free ? " f" : "").append('\n');
        }

        builder.append("\n");
        return builder.toString();
    }

    /**
     * Prints the table size, then loads every non-free entry and prints the decoding state of each
     * stream, with its text when decoded. A load that throws ends the dump.
     */
    public void dump() throws Exception {
        System.out.println("xref");
        System.out.println("size: " + this.entries.size());
        TreeMap sorted = new TreeMap(this.entries);
        Iterator iterator = sorted.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) iterator.next();
            XrefEntry entry = (XrefEntry) mapEntry.getValue();
            (new StringBuilder()).append(entry.objectNumber).append(' ').
                    append(entry.generation).append(' ').append(entry.offset).append(entry.uncompressed ? " n" : " c").
                    append(entry.free ? " f" : "");
            if (!entry.free) {
                PdfObject value = this.loadEntry(entry);
                if (value.getType() == 11) {
                    System.out.println("STREAM decoded: " + ((PdfRawStream) value).data.decoded);
                    if (((PdfRawStream) value).data.decoded) {
                        System.out.println(value.toString());
                    }
                }
            }
        }

    }

    /**
     * Resume point for parseXrefStreamEntries: the remaining /Index pairs, the /W widths, and the
     * row index and byte position inside the current range.
     */
    public class XRefStreamState {
        public PdfArray indexArray;
        public PdfArray widthArray;
        public int entryIndex;
        public int streamPosition;

        public XRefStreamState(PdfArray indexArray, PdfArray widthArray, int entryIndex, int streamPosition) {
            this.indexArray = indexArray;
            this.widthArray = widthArray;
            this.entryIndex = entryIndex;
            this.streamPosition = streamPosition;
        }
    }

    /**
     * Resume point for readXrefSubsections: the row index within the current subsection, the byte
     * position, the two parser lookahead values and the subsection header pair. A null savedToken
     * or savedObject means a header must be read next.
     */
    public class XRefSubsectionState {
        public int subsectionIndex;
        public int savedPosition;
        public PdfObject savedParser;
        public PdfObject savedCount;
        public PdfObject savedToken;
        public PdfObject savedObject;

        public XRefSubsectionState(int subsectionIndex, int savedPosition, PdfObject savedParser, PdfObject savedCount) {
            this.subsectionIndex = subsectionIndex;
            this.savedPosition = savedPosition;
            this.savedParser = savedParser;
            this.savedCount = savedCount;
        }
    }
}
