package com.melvatro.pdf.builder;

import com.melvatro.fonts.FontMetrics;
import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.XrefEntry;

import java.io.IOException;
import java.util.HashMap;

/**
 * A font dictionary of the document. As is, it is a standard Type1 font, whose /Subtype and
 * /BaseFont its creator puts (PdfBuilder.fontBuilder); subclasses embed a font program and add its
 * objects in {@link #writeObjects(HashMap)}.
 */
public class FontBuilder extends PdfDictionary {

  public FontMetrics font;
  public boolean written;

  public FontBuilder(ObjectStore document, FontMetrics font) {
    super(document);
    this.font = font;
    put("Type", new PdfName("Font"));
    document.add(this);
  }

  /** The name under which pages list this font in their /Font resources. */
  public String getFontName() {
    return "F" + objectNumber;
  }

  /**
   * Adds the objects this font needs to the store, once, before the document is written.
   */
  public void writeObjects(HashMap<XrefEntry, PdfReference> objectsMap) throws IOException {
    written = true;
  }
}
