/*
 * Keeps the root of a page tree that starts with an empty Kids array and a Count of 0. addPage
 * appends a reference to a page that is already in the store, raises Count by one and points the
 * page's Parent back at this node, so Count always equals the number of Kids added.
 */
package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfReference;

/**
 * The root /Pages node of a document built in memory: pages are appended to its Kids.
 */
public class PagesNode extends PdfDictionary {

  public PagesNode(ObjectStore store) {
    super(store);
    put("Type", new PdfName("Pages"));
    put("Kids", new PdfArray(store));
    put("Count", new PdfInteger(0));
  }

  /**
   * Appends the page, which must already be in the store, and points its Parent at this node.
   */
  public void addPage(PdfPage page) {
    ((PdfArray) get("Kids")).add(new PdfReference(page.objectNumber, document));
    put("Count", new PdfInteger(((PdfInteger) get("Count")).value + 1));
    page.put("Parent", new PdfReference(objectNumber, document));
  }
}
