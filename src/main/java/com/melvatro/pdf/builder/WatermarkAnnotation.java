/*
 * Models a watermark annotation on top of the page class: drawing calls land in a form XObject
 * stream that becomes the normal appearance, while the annotation's own entries are set with
 * super.put because put is redirected to that stream. Annotations can be linked into a doubly
 * linked chain; writeContent and prependContent pass each string to the next annotation, which
 * passes it on, so every later annotation receives the same content. The constructor writes any
 * clip rotation and the resources, finish adds the stream to the store and links it as AP N, and
 * write emits nothing until finish has set committed.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageSize;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfValue;
import com.melvatro.util.EnvironmentUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Watermark annotation whose appearance is a form XObject content stream
 * ({@link #contentStream}), referenced from the <code>AP</code> entry.
 * <p>The annotation is only written by {@link #write(PdfOutput, PdfContext, HashMap, RenderState)}
 * once {@link #committed} is <code>true</code>. Content written to this annotation is
 * also forwarded to the next annotation of the chain.
 */
public class WatermarkAnnotation extends PdfPage {
  
  /**
   * Holds the appearance entries; finish stores N here, and the copy constructor shares this same
   * dictionary.
   */
  public PdfDictionary appearanceDict;
  
  private PdfDictionary pendingDict;
  /**
   * Created on the first call to getAnnotations and returned on every later call.
   */
  public PdfArray cachedArray;

  private float originX;
    private float originY;
  private float rotation;
  private float scale;
  private float fontSize;
  /**
   * Links set by chainAfter and cleared by release; next is where written content is forwarded.
   */
  private WatermarkAnnotation previous;
  private WatermarkAnnotation next;
  /**
   * Set by finish; write does nothing while it is false.
   */
  public boolean committed;

  public WatermarkAnnotation(
      ObjectStore document, 
      PageSize size, 
      float fontSize, 
      boolean clipEnabled, 
      float originX, 
      float originY, 
      float rotation, 
      float scale, 
      boolean printable, 
      boolean visible, 
      PdfContext context) 
  {
    super(document);

    // annotation flags: 4 = Print, 32 = NoView
    int flags = 0;
    // Example: printable and not visible give 4 | 32 = 36.
    if (printable) flags |= 4;
    if (!visible) flags |= 32;
    
    // Stored before the clip branch, which reads pageWidth for the translation.
    pageWidth = size.width;
    pageHeight = size.height;
    
    this.scale = scale;
    this.clipEnabled = clipEnabled;
    this.fontSize = fontSize;
    this.context = context;
    
    this.originX = originX;
    this.originY = originY;
    this.rotation = rotation;
    
    super.put("Type", new PdfName("Annot"));
    super.put("Subtype", new PdfName("Watermark"));
    super.put("F", new PdfInteger(flags));
    
    appearanceDict = new PdfDictionary(document);
    super.put("AP", appearanceDict);
    
    // Must exist before writeContent and getResources below, which both write into it.
    contentStream = new PdfStream(document);
    contentStream.put("Subtype", new PdfName("Form"));
    
    float w = pageWidth;
    float h = pageHeight;
    
    if (clipEnabled) {
      // rotated: the box dimensions are swapped
      w = pageHeight;
      // Example: a 595 by 842 page gives a box 842 wide and 595 high.
      h = pageWidth;
      
      StringBuilder sb = new StringBuilder();
      
      // first, we rotate it by 90 degrees using "0 -1 1 0 x y cm" with
      // x = 0 and y = paper width
      sb.append("0 -1 1 0 ").append(0).append(" ").append(pageWidth)
      .append(" cm\n");

      // now we write the stuff above to the content stream
      writeContent(sb.toString());
    }
    
    // Two separate arrays are built so BBox and Rect are distinct objects holding equal values.
    PdfArray array = new PdfArray(document);
    array.add(new PdfReal(0));
    array.add(new PdfReal(0));
    array.add(new PdfReal(w));
    array.add(new PdfReal(h));
    contentStream.put("BBox", array);
    
    array = new PdfArray(document);
    array.add(new PdfReal(0));
    array.add(new PdfReal(0));
    array.add(new PdfReal(w));
    array.add(new PdfReal(h));
    
    // the same dimensions are the annotation's /Rect
    super.put("Rect", array);
    
    // On the fresh stream this creates an empty Resources dictionary, which the ProcSet array then
    // goes into.
    PdfDictionary resources = getResources();
    procSet = new PdfArray(document);
    resources.put("ProcSet", procSet);
    procSet.add(new PdfName("PDF"));
    procSet.add(new PdfName("Text"));
    procSet.add(new PdfName("ImageB"));
    procSet.add(new PdfName("ImageC"));
    procSet.add(new PdfName("ImageI"));
  }
  
  public WatermarkAnnotation(PdfDictionary dict) {
    super(dict.document);
    // Shares the given dictionary's entry map, so changes through either object show in both.
    entries = dict.entries;
  }
  
  public WatermarkAnnotation(WatermarkAnnotation model) {
    super(model.document);
    // The entry map is a shallow copy, but the appearance dictionary and content stream are the
    // model's own objects, so both annotations draw into one stream.
    entries = new HashMap<>(model.entries);
    appearanceDict = model.appearanceDict;
    contentStream = model.contentStream;
    context = model.context;
  }
  
  public void finish() {
    committed = true;
    // The stream is added before its objectNumber is used for the N reference below.
    document.add(contentStream);    
    
    appearanceDict.put("N", new PdfReference(contentStream.objectNumber, document));
  }
  
  /** Unlinks this annotation from its chain once the store drops it. */
  public void release() {
    // Splices the neighbours together so forwarding along the chain skips this annotation.
    if (previous != null) previous.next = next;
    if (next != null) next.previous = previous;
    previous = null;
    next = null;
  }

  public void chainAfter(WatermarkAnnotation previous) {
    this.previous = previous;
    // Overwrites previous.next, so an annotation that followed previous is no longer reached from
    // it.
    previous.next = this;
  }
  
  /**
   * Entries set on this annotation go to the form stream, not to the annotation dictionary; the
   * annotation's own entries are set through super.put.
   */
  @Override
  public void put(String key, PdfObject value) {
    contentStream.put(key, value);
  }
  
  @Override
  final public void clipToMargins() {
    // no clipping
  }
  
  @Override
  public void writeTransform(boolean forceCTM, boolean clip) {
      // The clip flag is ignored; every transform write resets to the watermark's own placement.
      resetTransform(forceCTM);
  }
  
  @Override
  public final void resetTransform(boolean forceCTM) {
      
    double sin = Math.sin(Math.toRadians(rotation));
    double cos = Math.cos(Math.toRadians(rotation));
      
    StringBuilder sb = new StringBuilder();
    
    // First matrix scales by fontSize * scale, flips y and moves the origin to (originX,
    // pageHeight - originY); fontSize 12, scale 2 and origin (100, 50) on an 842-high page give 24
    // 0 0 -24 100 792 cm.
    sb.append(EnvironmentUtil.formatNumber(fontSize * scale)).append(" 0 0 ")
      .append(EnvironmentUtil.formatNumber(-fontSize * scale)).append(" ")
      .append(EnvironmentUtil.formatNumber(originX)).append(" ")
      .append(EnvironmentUtil.formatNumber(pageHeight - originY)).append(" cm\n");
      
    // Then rotates by rotation degrees about that origin; 30 degrees gives about 0.866 0.5 -0.5
    // 0.866 0 0 cm.
    sb.append(EnvironmentUtil.formatNumber(cos)).append(" ")
      .append(EnvironmentUtil.formatNumber(sin)).append(" ")
      .append(EnvironmentUtil.formatNumber(-sin)).append(" ")
      .append(EnvironmentUtil.formatNumber(cos))
      .append(" ").append(0).append(" ").append(0).append(" cm\n");

    // Miter line join and projecting square line cap.
    sb.append("0 j\n")
        .append("2 J\n");
    
    writeContent(sb.toString());
  }
  
  @Override
  public void addAnnotations(WatermarkAnnotation watermark) {}
  
  @Override 
  float toPdfY(float y) {
    // Example: page height 842, top margin 20, padding 0 and y 100 give 722; topPadding is
    // subtracted only outside background painting.
    return pageHeight
        - (margins != null ? margins.top : 0f)
          - (!backgroundPainting ? topPadding : 0)
            - y;
  }

  @Override
  float toPdfX(float x) {
    return (margins != null ? margins.left : 0f)
        + x;
  }
  
  @Override
  public String getText() throws PdfException {
    StringBuilder sb = new StringBuilder();
    try {
      // Returns the raw stream bytes decoded one byte per character, including operators, not
      // extracted text.
      sb.append(new String(contentStream.data, "ISO8859_1"));
    } catch (UnsupportedEncodingException e) {
    }
    return sb.toString();
  }
  
  @Override
  PdfDictionary getResources() {
    PdfDictionary resources = null;
    PdfValue value = contentStream.get("Resources");
    
    // A missing entry is created as an empty direct dictionary; a type other than the two handled
    // below gives null.
    if (value == null) {
      resources = new PdfDictionary(document);
      contentStream.put("Resources", resources);
    } else if (value.getType() == 2) {
      // indirect reference
      try {
        resources = (PdfDictionary) document.resolve(value);
      } catch(PdfException e) {
        // A failed resolve is printed, and null is returned.
        e.printStackTrace();
      }
    } else if(value.getType() == 10) {
      // direct dictionary
      resources = (PdfDictionary) value;
    }
    
    return resources;
  }
  
  @Override
  public PdfArray getAnnotations() {    
    if (cachedArray == null) {
      cachedArray = new PdfArray(document);
    }
    return cachedArray;
  }
  
  @Override public void prependContent(String str) {
    super.prependContent(str);
    // Recursion along next makes every later annotation in the chain receive the same string.
    if (next != null) next.prependContent(str);
  }
  
  @Override public void writeContent(String str) {
    super.writeContent(str);
    if (next != null) next.writeContent(str);
  }
  
  @Override
  public void flushClipAndCtm() {}

  @Override
  public void setTopPadding(float value) {
    // The argument is ignored and the padding forced to zero, so toPdfY adds no top offset.
    topPadding = 0f;
  }
  
  @Override
  public void setBottomPadding(float value) {
    // The argument is ignored and the padding forced to zero.
    bottomPadding = 0f;
  }
  
  public void inheritResources() {
    if (previous == null) return;
    // put sends both values to this annotation's own stream, so both streams then hold the same
    // Resources and Group values.
    put("Resources", previous.contentStream.get("Resources"));
    put("Group", previous.contentStream.get("Group"));
  }
  
  @Override
  public void write(PdfOutput output, PdfContext ctx, HashMap ris, RenderState renderState) 
  throws IOException {
    if (!committed) return;
    super.write(output, ctx, ris, renderState);
  }
  
}
