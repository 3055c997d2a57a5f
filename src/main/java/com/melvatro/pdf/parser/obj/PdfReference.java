/*
 * An indirect reference that points at an xref entry rather than at a value, so changing target
 * redirects every place this reference is written. setOffsets follows it into its target to mark
 * everything reachable, and can retarget it to a deduplicated resource. writeValue prints the
 * output number, or an identity token while resources are fingerprinted. Equality is identity of
 * the target entry.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;

import java.io.IOException;
import java.util.HashMap;

/** An indirect reference "n g R" to the object of an xref entry. */
public class PdfReference extends PdfValue {
    public XrefEntry target;

    public PdfReference(XrefEntry target, ObjectStore document) {
        this.target = target;
        this.document = document;
    }

    public PdfReference(int objectNumber, ObjectStore document) {
        // Passes generation 0 for the given object number to the store's entryFor.
        this(document.entryFor(objectNumber, 0), document);
    }

    /** A reference to a value registered in the store. */
    public PdfReference(PdfValue value, ObjectStore document) {
        // Targets the value's own entry field, which is null for a value that is not registered.
        this(value.entry, document);
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void writeValue(PdfOutput out, RenderState rs) throws IOException {
        // a target that is not written (never numbered) is written as null
        if (out.fingerprint) {
            // The token depends on the target entry's identity, not its number. Two resources
            // therefore fingerprint alike only when they reference the same entries, even before
            // numbering.
            out.write("R@" + System.identityHashCode(target));
        } else {
            out.write(target.number > 0 ? target + " R" : "null");
        }
    }

    @Override
    public void setOffsets(HashMap visited) throws PdfException {
        // visited records the entries already walked. Checking it before recursing stops cycles
        // such as Parent and Kids pointing at each other.
        Object seen = visited.get(target);
        if (seen instanceof PdfReference) {
            // a duplicate of a resource of the other document: this reference now points there
            target = ((PdfReference) seen).target;
            return;
        } else if (seen != null) {
            return;
        }
        // The entry is marked before recursing, so a reference back to it returns at the check
        // above.
        visited.put(target, Boolean.TRUE);
        target.used = true;
        ObjectStore store = target.document != null ? target.document : document;
        PdfObject value = store.resolve(target, false);
        if (value instanceof PdfValue) {
            ((PdfValue) value).setOffsets(visited);
        } else {
            // A target that does not resolve to a value is set back to unused.
            target.used = false;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two references are equal only when they share the very same XrefEntry object.
        return o instanceof PdfReference && ((PdfReference) o).target == target;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(target);
    }

    @Override
    public String toString() {
        // Uses the objectNumber and generation fields, while writeValue uses number and the
        // entry's own toString, so the two outputs can differ.
        return target.objectNumber + " " + target.generation + " R";
    }

    /** The first and last item of a list of outline items. */
    public static class Pair {
        public PdfReference first;
        public PdfReference last;

        public Pair(PdfReference first, PdfReference last) {
            this.first = first;
            this.last = last;
        }
    }
}
