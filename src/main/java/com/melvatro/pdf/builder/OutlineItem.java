package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;

/**
 * Outline (bookmark) item of a document.
 */
public class OutlineItem extends PdfDictionary {

  protected String destination;
  protected int outlineLevel = -1;
  
  /**
   * Creates an item pointing to the given destination.
   * 
   * @param document 
   * @param context
   * @param dest link's target
   * @param title the item's title
   * @param level outline item's level
   */
  public OutlineItem(ObjectStore document, PdfContext context, String dest, String title, int level) {
    super(document);
    outlineLevel = level;
    destination = dest;
    if (title == null) title = "";
    put("Title", new PdfString(title, true));
  }
  
  /**
   * The placeholder item at the specified level. The
   * entry <code>Title</code> is an empty string.
   * 
   * @param document
   * @param context
   * @param level outline item's level
   */
  public OutlineItem(ObjectStore document, PdfContext context, int level) {
    super(document);
    outlineLevel = level;
    put("Title", new PdfString(""));
  }
  
  /**
   * Appends the child as the last child of this item, updating the entries
   * <code>First</code>, <code>Last</code> and <code>Count</code>, the sibling
   * links and the child's <code>Parent</code>.
   *  
   * @param child 
   * @throws PdfException 
   */
  public void addChild(OutlineItem child) throws PdfException {
    // The Last entry must be a reference, or null for an item with no children yet.
    PdfReference ref = (PdfReference) get("Last");
    OutlineItem last = null;
    if (ref != null) last = (OutlineItem) document.resolve(ref);
    
    if (last == null) {
      // first child
      put("First", new PdfReference(child.objectNumber, document));
      put("Last", new PdfReference(child.objectNumber, document));
      // Count holds the number of direct children added through this method.
      put("Count", new PdfInteger(1));
    } else {
      last.put("Next", new PdfReference(child.objectNumber, document));
      child.put("Prev", new PdfReference(last.objectNumber, document));
      // Count is only read when Last exists, and the first-child branch always sets both.
      int count = ((PdfInteger) get("Count")).value;
      put("Last", new PdfReference(child.objectNumber, document));
      put("Count", new PdfInteger(++count));
    }
    child.put("Parent", new PdfReference(objectNumber, document));
  }
  
}
