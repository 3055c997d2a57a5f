/*
 * Abstract base that pages and the object store consult for document-wide output flags, and for
 * the colour space dictionary that subclasses build through buildColorSpace.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.util.LoggingResourceBase;

/**
 * What pages and the object store see of the document they belong to: its output options and
 * its colour spaces.
 */
public abstract class PdfContext extends LoggingResourceBase {
    /** Content is written without the landscape rotation. */
    public boolean flatten;
    /** Some content uses transparency, so pages get a transparency group and colour spaces. */
    public boolean transparencyUsed;

    public abstract PdfDictionary buildColorSpace(ObjectStore store);
}
