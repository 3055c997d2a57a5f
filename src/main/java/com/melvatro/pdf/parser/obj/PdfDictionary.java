/*
 * A PDF dictionary whose entries keep insertion order, so output lists keys in the order they were
 * put. Both stream classes extend it, and PdfResource gives it content equality. Besides map
 * access it resolves references through the owning store, merges dictionaries, relinks outline
 * siblings and flattens a page tree. Like arrays, it walks its values in setOffsets and writes
 * each key as a name followed by its value.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PdfDictionary extends PdfResource {
    /**
     * Declared as HashMap but created as LinkedHashMap, which keeps key order. PdfRawStream reuses
     * the map of the dictionary it wraps.
     */
    public HashMap<String, PdfObject> entries = new LinkedHashMap<>();

    public PdfDictionary(ObjectStore document) {
        this.document = document;
    }

    @Override
    public int getType() {
        return 10;
    }

    public PdfValue get(String key) {
        // Returns the raw entry cast to PdfValue, without resolving it; a missing key gives null.
        return (PdfValue) entries.get(key);
    }

    /** A null value removes the key. */
    public void put(String key, PdfObject value) {
        // Null is never stored, so containsKey reflects only real entries.
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    /** The value under key, with a reference resolved in the store. */
    public PdfValue getResolved(String key) throws PdfException {
        PdfObject value = entries.get(key);
        // Type code 2 is a reference. It is resolved in the store that owns its target, or in this
        // dictionary's store when the target names none.
        if (value != null && value.getType() == 2) {
            PdfReference ref = (PdfReference) value;
            value = (ref.target.document != null ? ref.target.document : document).resolve(ref.target, false);
        }
        return (PdfValue) value;
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public PdfObject remove(String key) {
        return entries.remove(key);
    }

    public Collection<PdfObject> values() {
        return entries.values();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** Copies the entries of other into this one; existing keys are replaced only when overwrite. */
    public void merge(PdfDictionary other, boolean overwrite) {
        for (Map.Entry<String, PdfObject> e : other.entries.entrySet()) {
            // With overwrite false the entries already here are kept; with true, other's entries
            // win. Value objects are shared between both dictionaries, not copied.
            if (overwrite || !entries.containsKey(e.getKey())) {
                entries.put(e.getKey(), e.getValue());
            }
        }
    }

    /** The dictionary under name, resolved in doc's store, or null. */
    public PdfDictionary getSubDict(PdfDocument doc, String name) throws PdfException {
        // Resolved in doc's store, not in this dictionary's own store.
        PdfObject value = doc.objects.resolve(entries.get(name));
        return value instanceof PdfDictionary ? (PdfDictionary) value : null;
    }

    /**
     * Gives first and each of its following siblings (outline items of doc) the Parent given,
     * so that they hang under this outline dictionary.
     */
    public void pruneOutline(PdfDictionary first, PdfReference parent, PdfDocument doc) throws PdfException {
        PdfObject item = first;
        // Follows Next links and stops at the first one that is missing or does not resolve to a
        // dictionary.
        while (item instanceof PdfDictionary) {
            ((PdfDictionary) item).put("Parent", parent);
            item = doc.objects.resolve(((PdfDictionary) item).get("Next"));
        }
    }

    /** The /Page leaves under this /Pages node, in order. */
    public List collectPages() throws PdfException {
        List pages = new ArrayList();
        // Kids is resolved in this dictionary's store; a missing or non-array Kids gives an empty
        // list.
        PdfObject kids = document.resolve(get("Kids"));
        if (!(kids instanceof PdfArray)) {
            return pages;
        }
        for (PdfObject kid : ((PdfArray) kids).items) {
            PdfObject node = document.resolve(kid);
            if (!(node instanceof PdfDictionary)) {
                continue;
            }
            // Type is compared through toString, which writes the name with its slash. Nodes of
            // any other Type, or of none, are skipped, and nested /Pages nodes are flattened
            // recursively, so leaf pages come depth first.
            PdfValue type = ((PdfDictionary) node).get("Type");
            if (type != null && "/Pages".equals(type.toString())) {
                pages.addAll(((PdfDictionary) node).collectPages());
            } else if (type != null && "/Page".equals(type.toString())) {
                pages.add(node);
            }
        }
        return pages;
    }

    @Override
    public void setOffsets(HashMap visited) throws PdfException {
        for (PdfObject value : entries.values()) {
            if (value instanceof PdfValue) {
                ((PdfValue) value).setOffsets(visited);
            }
        }
    }

    @Override
    public void writeValue(PdfOutput out, RenderState rs) throws IOException {
        out.write("<<");
        // Each entry is written as /Key value on its own line. Keys go through PdfName, so special
        // characters are escaped with #.
        for (Map.Entry<String, PdfObject> e : entries.entrySet()) {
            new PdfName(e.getKey()).writeValue(out, rs);
            out.write(" ");
            ((PdfValue) e.getValue()).writeValue(out, rs);
            out.write("\n");
        }
        out.write(">>");
    }
}
