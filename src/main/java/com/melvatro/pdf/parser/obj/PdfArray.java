/*
 * An ordered list of PDF values backed by a public ArrayList, with helpers used when documents are
 * merged: hanging another document's page tree under a Kids array, and gathering the name and
 * value pairs of a Dests name tree. setOffsets walks the items to mark reachable objects before
 * numbering. writeValue writes them between brackets and passes the encryption state down, so
 * strings inside are encrypted.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PdfArray extends PdfValue {
    /**
     * Items may be direct values or PdfReferences; writeValue casts each one to PdfValue.
     */
    public List<PdfObject> items = new ArrayList<>();

    public PdfArray(ObjectStore document) {
        this.document = document;
    }

    @Override
    public int getType() {
        return 9;
    }

    public void add(PdfObject item) {
        items.add(item);
    }

    public void add(int index, PdfObject item) {
        items.add(index, item);
    }

    public void set(int index, PdfObject item) {
        items.set(index, item);
    }

    public PdfObject get(int index) {
        return items.get(index);
    }

    public PdfObject remove(int index) {
        return items.remove(index);
    }

    public int size() {
        return items.size();
    }

    /**
     * Also true for an empty array. Any item that is not a number, including a reference to a
     * number, makes it false.
     */
    public boolean isNumberArray() {
        for (PdfObject item : items) {
            if (!(item instanceof PdfNumber)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hangs the page tree root of merged (referenced by mergedRoot) under this Kids array of the
     * root referenced by parent: at the end when behind, else at the start.
     */
    public void addAllFrom(PdfReference mergedRoot, PdfReference parent, PdfDocument merged, boolean behind)
            throws PdfException {
        // The merged root is resolved in the merged document's store. Its Parent is set only when
        // it resolves to a dictionary, but the reference is added either way.
        PdfObject root = merged.objects.resolve(mergedRoot);
        if (root instanceof PdfDictionary) {
            ((PdfDictionary) root).put("Parent", parent);
        }
        if (behind) {
            items.add(mergedRoot);
        } else {
            items.add(0, mergedRoot);
        }
    }

    /**
     * Walks this Kids array of a Dests name tree of doc and appends its name and value pairs to
     * names, each name prefixed with tag.
     */
    public void collectDestinations(PdfDocument doc, PdfArray names, String tag) throws PdfException {
        // Each kid is resolved in doc's store, and kids that are not dictionaries are skipped.
        for (PdfObject kid : items) {
            PdfObject node = doc.objects.resolve(kid);
            if (!(node instanceof PdfDictionary)) {
                continue;
            }
            PdfObject pairs = doc.objects.resolve(((PdfDictionary) node).get("Names"));
            if (pairs instanceof PdfArray) {
                PdfArray a = (PdfArray) pairs;
                // Names alternates name and value. The test i + 1 < size drops an unpaired last
                // entry, so a 5-item array gives two pairs.
                for (int i = 0; i + 1 < a.size(); i += 2) {
                    PdfObject name = a.get(i);
                    // String names get tag in front, so tag "a" and name (p1) give (ap1); entries
                    // that are not strings are copied unchanged.
                    names.add(name instanceof PdfString ? new PdfString(tag + ((PdfString) name).text()) : name);
                    names.add(a.get(i + 1));
                }
            }
            // A node adds its own Names first and then recurses into its Kids, so pairs come depth
            // first in array order.
            PdfObject kids = doc.objects.resolve(((PdfDictionary) node).get("Kids"));
            if (kids instanceof PdfArray) {
                ((PdfArray) kids).collectDestinations(doc, names, tag);
            }
        }
    }

    @Override
    public void setOffsets(HashMap visited) throws PdfException {
        // Only PdfValue items are walked; references among them lead on to their targets.
        for (PdfObject item : items) {
            if (item instanceof PdfValue) {
                ((PdfValue) item).setOffsets(visited);
            }
        }
    }

    @Override
    public void writeValue(PdfOutput out, RenderState rs) throws IOException {
        // Items are separated by one space, with no space at either end, as in [1 /A (x)].
        out.write("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                out.write(" ");
            }
            ((PdfValue) items.get(i)).writeValue(out, rs);
        }
        out.write("]");
    }
}
