package com.melvatro.pdf.builder;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.CacheItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.TiffDirectory;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontMetrics;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.GradientFill;
import com.melvatro.html.doc.util.Rectangle2;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfLexer;
import com.melvatro.pdf.parser.PdfParser;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.PdfValue;
import com.melvatro.pdf.parser.obj.PdfXObject;
import com.melvatro.pdf.parser.obj.XrefEntry;
import com.melvatro.pdf.parser.stream.PdfByteStream;
import com.melvatro.util.EnvironmentUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Builds a PDF document page by page from the drawing calls of the PDF canvas. Coordinates are
 * layout units with y growing downwards; the page's matrix (PdfPage.beginPage) maps them onto the
 * printable area. Drawing operators are buffered and committed to the page's content stream.
 */
public class PdfBuilder extends PdfDocument {

  private static final Charset CP1252 = Charset.forName("windows-1252");

  /** "pdf", "pdfa" or "pdfua" */
  private final String mode;
  private Properties settings;
  private String creator;
  private StringBuilder ops = new StringBuilder();
  private boolean pageOpen;
  private int pageIndex = -1;

  // graphics state, saved and restored with q/Q
  private static class State implements Cloneable {
    Color color = Color.BLACK;
    int alpha = 255;
    float lineWidth = 1;
    String dash = "[] 0 d";
    int clipDepth;

    State copy() {
      try {
        return (State) clone();
      } catch (CloneNotSupportedException e) {
        throw new IllegalStateException(e);
      }
    }
  }
  private State state = new State();
  private final ArrayList<State> saved = new ArrayList<>();
  /** start of the last path in ops, for turning it into a clip */
  private int lastPath;
  /** whether each open startContent block is an artifact */
  private final ArrayList<Boolean> blockHeader = new ArrayList<>();

  // text
  private FontMetrics font;
  /** a size other than the font's for drawTextAt, 0 for none */
  private float fontSize;
  private float charSpacing;
  private boolean invisibleText;
  private float textY, lastX, lastY;
  private String textAlign = "LEFT";
  private float[] underline;
  private final ArrayList<String> fontNames = new ArrayList<>();
  private final HashMap<String, FontBuilder> fontBuilders = new HashMap<>();

  // resources
  private final IdentityHashMap<CachedImage, PdfXObject> images = new IdentityHashMap<>();
  private final HashMap<String, PdfDictionary> graphicStates = new HashMap<>();

  // navigation
  private final TreeMap<String, PdfArray> destinations = new TreeMap<>();
  private final ArrayList<OutlineItem> outlineStack = new ArrayList<>();
  private OutlineItem outlineRoot;
  private int contentBlocks;
  private int gradients;

  // forms
  private PdfArray fields;
  private PdfDictionary formFonts;
  /** SubmitForm flags of the push buttons, from setFormSubmit. */
  private int submitFlags;

  // structure
  private PdfDictionary structRoot;
  private PdfArray structKids;
  private final TreeMap<Integer, PdfArray> parentTree = new TreeMap<>();
  private PdfDictionary openElement;
  private boolean artifactOpen;
  private int markedContent;

  private final LinkedHashMap<String, String> metadataEntries = new LinkedHashMap<>();

  /**
   * @param producerVersion version written into the producer entry
   * @param mode "pdf", "pdfa" (PDF/A-2b) or "pdfua" (PDF/UA-1)
   * @param fontCache the fonts of the document
   * @param owner the canvas drawing through this builder
   */
  public PdfBuilder(String producerVersion, String mode, FontCache fontCache, Object owner) {
    super(producerVersion, fontCache);
    this.mode = mode == null ? "pdf" : mode;
    pdfaMode = "pdfa".equals(this.mode);
    if (pdfaMode || "pdfua".equals(this.mode)) {
      pdfVersion = "1.7";
    }
  }

  /** Settings of the document (such as melvatro.document.date) that take precedence over the font cache's. */
  public void setDocumentSettings(Properties settings) {
    this.settings = settings;
  }

  @Override
  public String get(String key) {
    String value = settings == null ? null : settings.getProperty(key);
    return value != null ? value : super.get(key);
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  // ---------------------------------------------------------------- pages

  /**
   * Starts a page. The canvas hands the page size already turned for landscape, so the content is
   * not rotated again.
   */
  public void startPage(PageSize size, PageMargins margins, boolean landscape, float scale,
                        float headerHeight, float footerHeight, float pageGap) throws PdfException {
    if (pageOpen) {
      endPage();
    }
    newPage(size, margins, false, scale, headerHeight, footerHeight, pageGap);
    currentPage.beginPage(false, false);
    pageOpen = true;
    pageIndex++;
    state = new State();
    saved.clear();
    markedContent = 0;
  }

  public void endPage() {
    if (!pageOpen) {
      return;
    }
    endText();
    closeDocument();
    closeSaved(0);
    commit();
    finishPage();
    pageOpen = false;
  }

  /** Ends the open page; the document itself is completed by finish. */
  public void close() {
    endPage();
  }

  /**
   * Starts a block of content placed at x, y (header, footer, a page drawn into another) with its
   * own scaling and rotation, on a new page of pageSize when none is open. Header content is
   * marked as an artifact. Returns the block's name, which is also a destination at its origin.
   */
  public String startContent(float x, float y, PageSize pageSize, float scaling, float pageGap,
                             float imageScaling, float angle, boolean line, boolean header) {
    if (!pageOpen) {
      try {
        startPage(pageSize, new PageMargins(0, 0, 0, 0), false, 1, 0, 0, pageGap);
      } catch (PdfException e) {
        log(4, e.getMessage());
        return null;
      }
    }
    String name = "content-" + (++contentBlocks);
    addDestination(name, x, y);
    save();
    AffineTransform t = new AffineTransform();
    t.translate(x, y);
    t.scale(scaling, scaling);
    t.rotate(Math.toRadians(angle));
    t.scale(imageScaling, imageScaling);
    double[] m = new double[6];
    t.getMatrix(m);
    setMatrix(m);
    if (header) {
      out("/Artifact BMC\n");
    }
    if (line) {
      out("0 0 m " + num(pageSize.width / scaling) + " 0 l S\n");
    }
    blockHeader.add(header);
    return name;
  }

  /** Ends the block begun by startContent. */
  public void endDrawing() {
    if (blockHeader.isEmpty()) {
      return;
    }
    if (blockHeader.remove(blockHeader.size() - 1)) {
      out("EMC\n");
    }
    restore();
  }

  // ---------------------------------------------------------------- state

  /** Appends the buffered operators to the page's content stream. */
  public void commit() {
    if (ops.length() > 0 && currentPage != null) {
      currentPage.writeContent(ops.toString());
      ops.setLength(0);
    }
  }

  private void out(String s) {
    if (pageOpen) {
      ops.append(s);
    }
  }

  private static String num(double v) {
    return EnvironmentUtil.formatNumber(v);
  }

  public void save() {
    out("q\n");
    saved.add(state.copy());
  }

  public void restore() {
    if (saved.isEmpty()) {
      return;
    }
    out("Q\n");
    state = saved.remove(saved.size() - 1);
  }

  private void closeSaved(int depth) {
    while (saved.size() > depth) {
      restore();
    }
  }

  /** Sets the page's content state up again for a layout pass (see PdfPage.setLayout). */
  @Override
  public void setLayout(boolean resetScaling, boolean landscape) {
    closeSaved(0);
    commit();
    super.setLayout(resetScaling, landscape);
    reapply();
  }

  /** Back to the page's own matrix and clip, keeping colour, opacity and line style. */
  public void resetTransform() {
    setLayout(false, false);
  }

  /** Back to the page's own matrix and clip with the default colour, opacity and line style. */
  public void resetState() {
    closeSaved(0);
    commit();
    super.setLayout(false, false);
    state = new State();
  }

  private void reapply() {
    State s = state;
    state = new State();
    setColor(s.color);
    setLineWidth(s.lineWidth);
    setAlpha(s.alpha);
    if (!s.dash.equals(state.dash)) {
      out(s.dash + "\n");
      state.dash = s.dash;
    }
  }

  public void setMatrix(double[] m) {
    out(num(m[0]) + " " + num(m[1]) + " " + num(m[2]) + " " + num(m[3]) + " " + num(m[4]) + " " + num(m[5]) + " cm\n");
  }

  public void setColor(Color color) {
    if (color == null) {
      return;
    }
    state.color = color;
    String c = num(color.getRed() / 255.0) + " " + num(color.getGreen() / 255.0) + " " + num(color.getBlue() / 255.0);
    out(c + " rg " + c + " RG\n");
  }

  public void setLineWidth(float width) {
    state.lineWidth = width;
    out(num(width) + " w\n");
  }

  /** Dotted lines, dashed lines, or solid ones when neither. */
  public void setDash(boolean dotted, boolean dashed) {
    float w = Math.max(state.lineWidth, 1);
    state.dash = dotted ? "[" + num(w) + " " + num(2 * w) + "] 0 d" : dashed ? "[" + num(3 * w) + " " + num(3 * w) + "] 0 d" : "[] 0 d";
    out(state.dash + "\n");
  }

  /** Opacity of what follows, 0 (transparent) to 255 (opaque), through an ExtGState. */
  public void setAlpha(int alpha) {
    if (alpha == state.alpha) {
      return;
    }
    state.alpha = alpha;
    if (alpha < 255) {
      transparencyUsed = true;
    }
    useGraphicState("GSa" + alpha, "CA", new PdfReal(alpha / 255.0), "ca", new PdfReal(alpha / 255.0));
  }

  /** Smoothing on switches automatic stroke adjustment (pixel snapping) off. */
  public void setSmoothing(boolean on) {
    useGraphicState(on ? "GSsm" : "GSsa", "SA", new PdfBoolean(!on), null, null);
  }

  private void useGraphicState(String name, String key1, PdfValue value1, String key2, PdfValue value2) {
    PdfDictionary gs = graphicStates.get(name);
    if (gs == null) {
      gs = new PdfDictionary(objects);
      gs.put("Type", new PdfName("ExtGState"));
      gs.put(key1, value1);
      if (key2 != null) {
        gs.put(key2, value2);
      }
      objects.add(gs);
      graphicStates.put(name, gs);
    }
    PdfDictionary resources = currentPage.getResources();
    PdfDictionary states = (PdfDictionary) resources.get("ExtGState");
    if (states == null) {
      states = new PdfDictionary(objects);
      resources.put("ExtGState", states);
    }
    states.put(name, new PdfReference(gs, objects));
    out("/" + name + " gs\n");
  }

  /** A null shape ends the clip set since the last state was saved. */
  public void setClip(Shape shape) {
    if (shape == null) {
      if (state.clipDepth > 0) {
        closeSaved(state.clipDepth - 1);
      }
      return;
    }
    paintShape(shape, false, false, PathIterator.WIND_NON_ZERO);
  }

  // ---------------------------------------------------------------- paths

  /**
   * Fills, strokes, or (with neither) clips to the shape. A clip saves the state first so that
   * setClip(null) can end it.
   */
  public void paintShape(Shape shape, boolean fill, boolean stroke, int fillRule) {
    path(shape.getPathIterator(null));
    paint(fill, stroke, fillRule);
  }

  private void paint(boolean fill, boolean stroke, int fillRule) {
    String evenOdd = fillRule == PathIterator.WIND_EVEN_ODD ? "*" : "";
    if (!fill && !stroke) {
      String clip = ops.substring(lastPath);
      ops.setLength(lastPath);
      save();
      state.clipDepth = saved.size();
      out(clip + "W" + evenOdd + " n\n");
    } else {
      out(fill && stroke ? "B" + evenOdd + "\n" : fill ? "f" + evenOdd + "\n" : "S\n");
    }
  }

  private void path(PathIterator it) {
    lastPath = ops.length();
    double[] c = new double[6];
    double cx = 0, cy = 0;
    for (; !it.isDone(); it.next()) {
      switch (it.currentSegment(c)) {
        case PathIterator.SEG_MOVETO:
          out(num(c[0]) + " " + num(c[1]) + " m\n");
          cx = c[0]; cy = c[1];
          break;
        case PathIterator.SEG_LINETO:
          out(num(c[0]) + " " + num(c[1]) + " l\n");
          cx = c[0]; cy = c[1];
          break;
        case PathIterator.SEG_QUADTO:
          // the quadratic curve as the cubic through the same points
          out(num(cx + 2 * (c[0] - cx) / 3) + " " + num(cy + 2 * (c[1] - cy) / 3) + " "
              + num(c[2] + 2 * (c[0] - c[2]) / 3) + " " + num(c[3] + 2 * (c[1] - c[3]) / 3) + " "
              + num(c[2]) + " " + num(c[3]) + " c\n");
          cx = c[2]; cy = c[3];
          break;
        case PathIterator.SEG_CUBICTO:
          out(num(c[0]) + " " + num(c[1]) + " " + num(c[2]) + " " + num(c[3]) + " " + num(c[4]) + " " + num(c[5]) + " c\n");
          cx = c[4]; cy = c[5];
          break;
        default:
          out("h\n");
      }
    }
  }

  public void closePath() {
    out("h\n");
  }

  /** Fills the shape with the gradient through a shading pattern of the page (PdfPage.addGradientPattern). */
  public void paintGradient(GradientFill gradient, Shape shape) {
    String name = "Sh" + (++gradients);
    Rectangle r = shape.getBounds();
    currentPage.addGradientPattern(name, gradient, r.x, r.y, r.width, r.height);
    save();
    out("/Pattern cs /" + name + " scn\n");
    paintShape(shape, true, false, PathIterator.WIND_NON_ZERO);
    restore();
  }

  public void fillRect(int x, int y, int width, int height, int fillRule) {
    paintRect(x, y, width, height, false, fillRule);
  }

  public void drawRect(int x, int y, int width, int height) {
    paintRect(x, y, width, height, true, PathIterator.WIND_NON_ZERO);
  }

  public void paintRect(float x, float y, float width, float height, boolean stroke, int fillRule) {
    lastPath = ops.length();
    out(num(x) + " " + num(y) + " " + num(width) + " " + num(height) + " re\n");
    paint(!stroke, stroke, fillRule);
  }

  public void fillOval(int x, int y, int width, int height, int fillRule) {
    paintShape(new Ellipse2D.Float(x, y, width, height), true, false, fillRule);
  }

  public void drawOval(int x, int y, int width, int height, int fillRule) {
    paintShape(new Ellipse2D.Float(x, y, width, height), false, true, fillRule);
  }

  /** A clip (closed), a filled polygon, or an open polyline stroked. */
  public void paintPolygon(int[] xs, int[] ys, int n, boolean clip, boolean closed) {
    if (n < 2) {
      return;
    }
    Path2D.Float p = new Path2D.Float();
    p.moveTo(xs[0], ys[0]);
    for (int i = 1; i < n; i++) {
      p.lineTo(xs[i], ys[i]);
    }
    if (closed) {
      p.closePath();
    }
    paintShape(p, !clip && closed, !clip && !closed, PathIterator.WIND_EVEN_ODD);
  }

  /**
   * Paints a path given as PathIterator segment types (data) and their coordinates, placed at x, y
   * and turned by angle degrees about the centre of its width and height box. It is filled when
   * fill, stroked when draw or stroke, and clipped to otherwise.
   */
  public void paintPath(int x, int y, int width, int height, int pathType, int[] data, int[] coords,
                        int cellSize, int scheme, boolean fill, int layout, int angle, boolean draw, boolean stroke) {
    Path2D.Float p = new Path2D.Float();
    int k = 0;
    for (int seg : data) {
      switch (seg) {
        case PathIterator.SEG_MOVETO: p.moveTo(coords[k], coords[k + 1]); k += 2; break;
        case PathIterator.SEG_LINETO: p.lineTo(coords[k], coords[k + 1]); k += 2; break;
        case PathIterator.SEG_QUADTO: p.quadTo(coords[k], coords[k + 1], coords[k + 2], coords[k + 3]); k += 4; break;
        case PathIterator.SEG_CUBICTO:
          p.curveTo(coords[k], coords[k + 1], coords[k + 2], coords[k + 3], coords[k + 4], coords[k + 5]); k += 6; break;
        default: p.closePath();
      }
    }
    AffineTransform t = AffineTransform.getTranslateInstance(x, y);
    if (angle != 0) {
      t.rotate(Math.toRadians(angle), width / 2.0, height / 2.0);
    }
    paintShape(t.createTransformedShape(p), fill, draw || stroke, PathIterator.WIND_NON_ZERO);
  }

  /**
   * A box filled with bgColor, with a border of inset width drawn in two colours (top and left,
   * bottom and right) when borderIndex is not 0; with clipped, what follows is clipped to the
   * box. Text drawn afterwards uses textColor.
   */
  public void drawBox(Color bgColor, boolean clipped, float x, float y, int width, int height,
                      int borderIndex, int inset, String topLeftColor, String bottomRightColor, String textColor) {
    if (bgColor != null) {
      setColor(bgColor);
      paintRect(x, y, width, height, false, PathIterator.WIND_NON_ZERO);
    }
    if (borderIndex != 0 && inset > 0) {
      Path2D.Float tl = new Path2D.Float();
      tl.moveTo(x, y + height); tl.lineTo(x, y); tl.lineTo(x + width, y);
      tl.lineTo(x + width - inset, y + inset); tl.lineTo(x + inset, y + inset); tl.lineTo(x + inset, y + height - inset);
      tl.closePath();
      Path2D.Float br = new Path2D.Float();
      br.moveTo(x + width, y); br.lineTo(x + width, y + height); br.lineTo(x, y + height);
      br.lineTo(x + inset, y + height - inset); br.lineTo(x + width - inset, y + height - inset); br.lineTo(x + width - inset, y + inset);
      br.closePath();
      setColor(parseColor(topLeftColor, Color.GRAY));
      paintShape(tl, true, false, PathIterator.WIND_NON_ZERO);
      setColor(parseColor(bottomRightColor, Color.LIGHT_GRAY));
      paintShape(br, true, false, PathIterator.WIND_NON_ZERO);
    }
    if (clipped) {
      paintShape(new Rectangle2D.Float(x, y, width, height), false, false, PathIterator.WIND_NON_ZERO);
    }
    setColor(parseColor(textColor, state.color));
  }

  private static Color parseColor(String spec, Color fallback) {
    if (spec == null || spec.length() == 0) {
      return fallback;
    }
    try {
      return Color.decode(spec.startsWith("#") ? spec : "#" + spec);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /**
   * Border lines across the content width (0 to pageGap wide) at y1 and y2, shifted by yOffset,
   * in clr, thin (half a unit) or one unit wide at the scale given; between them a vertical rule
   * at y when y is not negative.
   */
  public void drawBorder(boolean thinLine, int yOffset, int y, int y1, int y2, float scale, Color clr,
                         String imageRef, float vertMargin, float pageGap, String text, String text2) {
    save();
    setColor(clr);
    setLineWidth((thinLine ? 0.5f : 1f) / (scale == 0 ? 1 : scale));
    float top = y1 + yOffset + vertMargin, bottom = y2 + yOffset - vertMargin;
    out("0 " + num(top) + " m " + num(pageGap) + " " + num(top) + " l S\n");
    out("0 " + num(bottom) + " m " + num(pageGap) + " " + num(bottom) + " l S\n");
    if (y >= 0) {
      out(num(y) + " " + num(top) + " m " + num(y) + " " + num(bottom) + " l S\n");
    }
    restore();
  }

  // ---------------------------------------------------------------- text

  public void setFont(FontMetrics font) {
    this.font = font;
  }

  /** The font of the family given, in the style and size of the current font. */
  public void setFontFamily(String family) {
    try {
      font = fontCache.getFontMetrics(new String[] {family}, font == null ? 0 : font.style, font == null ? 12 : font.size, null);
    } catch (ForcedTerminationException e) {
      log(4, e.getMessage());
    }
  }

  /** Registers a TrueType file as the font family name. */
  public void setFontName(String name, String ttfFileName) {
    fontCache.addFont(name, null, false, false, ttfFileName, null);
    if (!fontNames.contains(name)) {
      fontNames.add(name);
    }
  }

  /** Selects the family registered by setFontName with the given index. */
  public void setFontIndex(int index) {
    if (index < fontNames.size()) {
      setFontFamily(fontNames.get(index));
    }
  }

  public void setCharSpacing(float spacing, String text) {
    charSpacing = spacing;
  }

  /** Alignment of the text lines and boxes that follow, by the constant's name. */
  public void setTextAlign(Enum<?> align, boolean rightToLeft) {
    textAlign = align == null ? "LEFT" : align.name().toUpperCase();
    if (rightToLeft && "LEFT".equals(textAlign)) {
      textAlign = "RIGHT";
    }
  }

  /** Invisible (searchable only) text while processing; yOffset is the line position of text drawn without one. */
  public void setTextMode(boolean processing, int yOffset) {
    invisibleText = processing;
    textY = yOffset;
  }

  public void resetStyle() {
    charSpacing = 0;
    invisibleText = false;
    textAlign = "LEFT";
  }

  public void drawString(int x, int y, String text) {
    drawStringF(x, y, text);
  }

  public void drawStringF(float x, float y, String text) {
    showText(text, x, y, 0, 0);
  }

  /** Shows text with its baseline at x, y, turned by angle degrees, with extra word spacing. */
  private void showText(String text, float x, float y, float angle, float wordSpacing) {
    if (text == null || text.length() == 0 || !pageOpen) {
      return;
    }
    if (font == null) {
      setFontFamily("Helvetica");
    }
    FontBuilder fb = fontBuilder(font);
    currentPage.addFont(fb);
    StringBuilder sb = new StringBuilder("BT\n/").append(fb.getFontName()).append(' ').append(num(fontSize > 0 ? fontSize : font.size)).append(" Tf\n");
    if (charSpacing != 0) {
      sb.append(num(charSpacing)).append(" Tc\n");
    }
    if (wordSpacing != 0 && !font.isTrueType()) {
      sb.append(num(wordSpacing)).append(" Tw\n");
    }
    if (invisibleText) {
      sb.append("3 Tr\n");
    }
    double r = Math.toRadians(angle), cos = Math.cos(r), sin = Math.sin(r);
    // the page matrix points y down: the text matrix turns glyphs upright again
    sb.append(num(cos)).append(' ').append(num(sin)).append(' ').append(num(sin)).append(' ').append(num(-cos))
        .append(' ').append(num(x)).append(' ').append(num(y)).append(" Tm\n");
    String shown = encode(text);
    int[] kern = font.isTrueType() && !FontMetrics.needsMapping(text) ? font.trueTypeFont.getKerningAdjustments(text) : null;
    if (kern == null) {
      sb.append(shown).append(" Tj\nET\n");
    } else { // kerning pairs as TJ adjustments in 1/1000 em
      sb.append("[<");
      for (int i = 0; i < text.length(); i++) {
        sb.append(font.trueTypeFont.encodeToHex(text.substring(i, i + 1)));
        if (kern[i] != 0) {
          sb.append("> ").append(-kern[i]).append(" <");
        }
      }
      sb.append(">] TJ\nET\n");
    }
    out(sb.toString());
    lastX = x;
    lastY = y;
  }

  private String encode(String text) {
    if (font.isTrueType()) {
      font.addUsedText(text);
      if (font.trueTypeFont == null) {
        font.loadTrueTypeFont();
      }
      return "<" + font.trueTypeFont.encodeToHex(text) + ">";
    }
    byte[] bytes = font.pdfFontName.startsWith("Symbol") || font.pdfFontName.startsWith("Zapf")
        ? text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1) : text.getBytes(CP1252);
    StringBuilder sb = new StringBuilder("(");
    for (byte b : bytes) {
      int c = b & 0xff;
      if (c == '(' || c == ')' || c == '\\') {
        sb.append('\\').append((char) c);
      } else if (c < 32 || c > 126) {
        sb.append('\\').append(Integer.toOctalString(c + 01000).substring(1));
      } else {
        sb.append((char) c);
      }
    }
    return sb.append(')').toString();
  }

  /** One font dictionary per TrueType file (embedded as a CID font) or standard font. */
  private FontBuilder fontBuilder(FontMetrics fm) {
    String key = fm.isTrueType() ? fm.fontFile : fm.pdfFontName;
    FontBuilder fb = fontBuilders.get(key);
    if (fb == null) {
      if (fm.isTrueType()) {
        fb = new CidFontBuilder(objects, fm, !fm.embedAll, fm.embedAll);
      } else {
        fb = new FontBuilder(objects, fm);
        fb.put("Subtype", new PdfName("Type1"));
        fb.put("BaseFont", new PdfName(fm.pdfFontName));
        if (!fm.pdfFontName.startsWith("Symbol") && !fm.pdfFontName.startsWith("Zapf")) {
          fb.put("Encoding", new PdfName("WinAnsiEncoding"));
        }
      }
      fontBuilders.put(key, fb);
    }
    return fb;
  }

  private float textWidth(String text) {
    return font == null ? 0 : font.stringWidth(text, true);    // kerned as showText draws it (pairs only where kerning is on)
  }

  /** Starts underlined text: data is shown at x, y turned by rotation degrees; endText draws the line under it. */
  public void drawText(String data, float x, float y, String rotation, String text) {
    float angle = rotation == null || rotation.length() == 0 ? 0 : Float.parseFloat(rotation);
    showText(data, x, y, angle, 0);
    underline = new float[] {x, y, textWidth(data), angle};
  }

  public void endText() {
    if (underline == null) {
      return;
    }
    float[] u = underline;
    underline = null;
    float offset = font == null ? 1 : Math.max(1, font.size / 10);
    save();
    setMatrix(new double[] {1, 0, 0, 1, u[0], u[1]});
    if (u[3] != 0) {
      double r = Math.toRadians(u[3]);
      setMatrix(new double[] {Math.cos(r), Math.sin(r), -Math.sin(r), Math.cos(r), 0, 0});
    }
    setLineWidth(offset / 2);
    out("0 " + num(offset) + " m " + num(u[2]) + " " + num(offset) + " l S\n");
    restore();
  }

  /** Shows text at x = px on the current line, in a size of fontIndex points when above 0. */
  public void drawTextAt(String text, float fontIndex, float rotAngle, int px, String data, String text2) {
    fontSize = fontIndex;
    showText(text, px, textY, rotAngle, 0);
    fontSize = 0;
  }

  /**
   * Shows data as one line of the given width at the current line, aligned as set; justified
   * lines spread the words with spaceFactor times the space width at most.
   */
  public void drawTextLine(boolean isProcessing, int width, int quality, String data, float scale,
                           float spaceFactor, String i18n, String text2) {
    if (data == null) {
      return;
    }
    boolean invisible = invisibleText;
    invisibleText |= isProcessing;
    float w = textWidth(data);
    float x = "CENTER".equals(textAlign) ? (width - w) / 2 : "RIGHT".equals(textAlign) ? width - w : 0;
    float wordSpacing = 0;
    int spaces = data.length() - data.replace(" ", "").length();
    if ("JUSTIFY".equals(textAlign) && spaces > 0 && w < width) {
      wordSpacing = Math.min((width - w) / spaces, spaceFactor * textWidth(" "));
    }
    showText(data, x, textY, 0, wordSpacing);
    textY += font == null ? 0 : font.size * 1.2f;
    invisibleText = invisible;
  }

  /**
   * Shows text wrapped to width lines from clipX, clipY, turned by rotation degrees about that
   * point and aligned as set; with link, the block links to title.
   */
  public void drawTextBlock(int width, boolean link, String title, int rotation, String text, float clipX, float clipY,
                            String text3, String text4) {
    float y = clipY;
    for (String line : wrap(text, width)) {
      float w = textWidth(line);
      float x = "CENTER".equals(textAlign) ? (width - w) / 2 : "RIGHT".equals(textAlign) ? width - w : 0;
      showText(line, clipX + x, y, rotation, 0);
      y += font == null ? 0 : font.size * 1.2f;
    }
    if (link && title != null) {
      linkAnnotation(new Rectangle2D.Float(clipX, clipY - (font == null ? 0 : font.size), width, y - clipY), null, null, title, null);
    }
  }

  /** Shows data in the font family given at clipX, clipY, aligned by align (left, center, right) within validRuns units. */
  public void drawTextBox(String data, boolean imgPara, String align, float clipX, float clipY, int validRuns, String font, String text) {
    FontMetrics previous = this.font;
    if (font != null) {
      setFontFamily(font);
    }
    float w = textWidth(data);
    float x = "center".equalsIgnoreCase(align) ? (validRuns - w) / 2 : "right".equalsIgnoreCase(align) ? validRuns - w : 0;
    showText(data, clipX + Math.max(0, x), clipY, 0, 0);
    this.font = previous;
  }

  private List<String> wrap(String text, float width) {
    ArrayList<String> lines = new ArrayList<>();
    if (text == null) {
      return lines;
    }
    for (String paragraph : text.split("\n")) {
      StringBuilder line = new StringBuilder();
      for (String word : paragraph.split(" ")) {
        String next = line.length() == 0 ? word : line + " " + word;
        if (line.length() > 0 && textWidth(next) > width) {
          lines.add(line.toString());
          line.setLength(0);
          line.append(word);
        } else {
          line.setLength(0);
          line.append(next);
        }
      }
      lines.add(line.toString());
    }
    return lines;
  }

  // ---------------------------------------------------------------- images

  public void drawImage(CachedImage image, int x, int y, int width, int height, int swidth, int sheight, int conId, boolean underlined) {
    PdfXObject xo = imageXObject(image);
    if (xo == null) {
      return;
    }
    String name = "Im" + xo.objectNumber;
    currentPage.addXObject(image, xo, name);
    out("q " + num(width) + " 0 0 " + num(-height) + " " + num(x) + " " + num(y + height) + " cm /" + name + " Do Q\n");
  }

  /** The image, drawn as drawImage does, linking to href and being the destination reference. */
  public void drawImageWithLink(CachedImage image, int x, int y, int width, int height, int connId, String reference,
                                String altText, String href, boolean underlined, String title, boolean isSVG) {
    drawImage(image, x, y, width, height, width, height, connId, underlined);
    if (reference != null) {
      addDestination(reference, x, y);
    }
    if (href != null) {
      linkAnnotation(new Rectangle2D.Float(x, y, width, height), title != null ? title : altText, null, href, null);
    }
  }

  /**
   * JPEG data as it is (DCTDecode), the image data of a PNG that needs no conversion (Flate) and a fax TIFF's
   * strip (CCITTFaxDecode); other images as Flate RGB with their alpha as soft mask.
   */
  private PdfXObject imageXObject(CachedImage image) {
    PdfXObject xo = images.get(image);
    if (xo != null) {
      return xo;
    }
    try {
      xo = new PdfXObject(objects, "Image");
      if (image.getType() == CachedImage.ImageType.JPEG && image.getData() != null && image.getWidth() > 0) {
        xo.rawBytes = image.getData();
        xo.put("Filter", new PdfName("DCTDecode"));
        xo.put("Width", new PdfInteger(image.getWidth()));
        xo.put("Height", new PdfInteger(image.getHeight()));
        xo.put("ColorSpace", new PdfName(image.getColorSpaceName()));
        xo.put("BitsPerComponent", new PdfInteger(8));
        if (image.isAdobeCmyk()) {
          // Adobe CMYK JPEGs are stored inverted
          PdfArray decode = new PdfArray(objects);
          for (int i = 0; i < 4; i++) {
            decode.add(new PdfInteger(1));
            decode.add(new PdfInteger(0));
          }
          xo.put("Decode", decode);
        }
      } else if (image.getType() == CachedImage.ImageType.PNGE) {
        // the PNG's image data as it is, with the dictionary its decoder builds; a palette image indexes its palette
        byte[] dictionary = ("<<" + new String(image.pngDecoder.getImageDictionary()) + ">>").getBytes();
        xo.entries.putAll(((PdfDictionary) new PdfParser(new PdfLexer(new PdfByteStream(dictionary)), false, objects).next()).entries);
        xo.rawBytes = image.getData();
        if (image.getPalette() != null) {
          PdfArray indexed = new PdfArray(objects);
          indexed.add(new PdfName("Indexed"));
          indexed.add(new PdfName("DeviceRGB"));
          indexed.add(new PdfInteger(image.getPalette().length / 3 - 1));
          indexed.add(new PdfString(image.getPalette()));
          xo.put("ColorSpace", indexed);
        }
      } else if (image.getType() == CachedImage.ImageType.TIFF) {
        // the fax strip as it is: K -1 for T6, for T4 1 where its options say two-dimensional; 0 is black where
        // the photometric tag says BlackIsZero
        TiffDirectory tiff = image.tiffDirectory;
        PdfDictionary parms = new PdfDictionary(objects);
        parms.put("K", new PdfInteger(tiff.getLong(TiffDirectory.COMPRESSION) == TiffDirectory.COMPRESSION_T6 ? -1
            : tiff.hasEntry(TiffDirectory.T4_OPTIONS) ? (int) tiff.getLong(TiffDirectory.T4_OPTIONS) & 1 : 0));
        parms.put("Columns", new PdfInteger(image.getWidth()));
        parms.put("Rows", new PdfInteger(image.getHeight()));
        parms.put("BlackIs1", new PdfBoolean(tiff.hasEntry(TiffDirectory.PHOTOMETRIC) && tiff.getLong(TiffDirectory.PHOTOMETRIC) == 1));
        xo.rawBytes = image.getData();
        xo.put("Filter", new PdfName("CCITTFaxDecode"));
        xo.put("DecodeParms", parms);
        xo.put("Width", new PdfInteger(image.getWidth()));
        xo.put("Height", new PdfInteger(image.getHeight()));
        xo.put("ColorSpace", new PdfName(image.getColorSpaceName()));
        xo.put("BitsPerComponent", new PdfInteger(1));
      } else {
        Image awt = image.getImage();
        int w = awt.getWidth(null), h = awt.getHeight(null);
        if (w <= 0 || h <= 0) {
          return null;
        }
        BufferedImage argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = argb.createGraphics();
        g.drawImage(awt, 0, 0, null);
        g.dispose();
        byte[] rgb = new byte[w * h * 3];
        byte[] alpha = new byte[w * h];
        boolean transparent = false;
        int[] row = new int[w];
        for (int j = 0, k = 0; j < h; j++) {
          argb.getRGB(0, j, w, 1, row, 0, w);
          for (int i = 0; i < w; i++, k++) {
            int p = row[i];
            rgb[3 * k] = (byte) (p >> 16);
            rgb[3 * k + 1] = (byte) (p >> 8);
            rgb[3 * k + 2] = (byte) p;
            alpha[k] = (byte) (p >>> 24);
            transparent |= (p >>> 24) != 255;
          }
        }
        imageDictionary(xo, w, h, "DeviceRGB", rgb);
        if (transparent) {
          PdfXObject mask = new PdfXObject(objects, "Image");
          imageDictionary(mask, w, h, "DeviceGray", alpha);
          objects.add(mask);
          xo.put("SMask", new PdfReference(mask, objects));
          transparencyUsed = true;
        }
      }
      objects.add(xo);
      images.put(image, xo);
      return xo;
    } catch (Exception e) {
      log(4, e.getMessage());
      return null;
    }
  }

  private static void imageDictionary(PdfXObject xo, int w, int h, String colorSpace, byte[] data) {
    xo.put("Width", new PdfInteger(w));
    xo.put("Height", new PdfInteger(h));
    xo.put("ColorSpace", new PdfName(colorSpace));
    xo.put("BitsPerComponent", new PdfInteger(8));
    xo.setData(data);
  }

  /** Attaches the item's data as a file to the page, in the rectangle given. */
  public void addImageItem(Rectangle2 rect, CacheItem item, String reference, String altText) throws ForcedTerminationException {
    String name = reference != null ? reference : item.getDisplayName();
    currentPage.addFileAttachment(name, altText, rect, item.getData());
  }

  // ---------------------------------------------------------------- links and destinations

  private PdfArray destination(float x, float y) {
    PdfArray dest = new PdfArray(objects);
    dest.add(new PdfReference(currentPage, objects));
    dest.add(new PdfName("XYZ"));
    dest.add(new PdfReal(currentPage.toPdfX(x)));
    dest.add(new PdfReal(currentPage.toPdfY(y)));
    dest.add(new PdfInteger(0));
    return dest;
  }

  private void addDestination(String name, float x, float y) {
    if (name != null && name.length() > 0 && currentPage != null) {
      destinations.put(name.startsWith("#") ? name.substring(1) : name, destination(x, y));
    }
  }

  /** A named destination at the place last drawn. */
  public void setAnchor(String reference) {
    addDestination(reference, lastX, lastY);
  }

  public void addAnchorRect(Rectangle2 rect, String href) {
    addDestination(href, rect.x, rect.y);
  }

  /** A named destination showing the current page from its top, fit to its width. */
  public void addPageMarker(int pageWidth, String pageReference, String connId, Object renderer) throws PdfException {
    if (currentPage == null) {
      throw new PdfException("no page for marker " + pageReference);
    }
    PdfArray dest = new PdfArray(objects);
    dest.add(new PdfReference(currentPage, objects));
    dest.add(new PdfName("FitH"));
    dest.add(new PdfReal(currentPage.pageHeight));
    destinations.put(pageReference, dest);
  }

  /** A link annotation over the rectangle (in the coordinates of transform): to a destination for "#name", else to the URL. */
  public void addLinkRect(Rectangle2 rect, String text, URL url, String href, AffineTransform transform, boolean underlined) {
    linkAnnotation(new Rectangle2D.Float(rect.x, rect.y, rect.width, rect.height), text, url, href, transform);
  }

  private void linkAnnotation(Rectangle2D r, String text, URL url, String href, AffineTransform transform) {
    if (currentPage == null || (url == null && href == null)) {
      return;
    }
    PdfDictionary link = annotation("Link", r, transform);
    link.put("Border", numbers(0, 0, 0));
    PdfDictionary action = new PdfDictionary(objects);
    if (href != null && href.startsWith("#")) {
      action.put("S", new PdfName("GoTo"));
      action.put("D", new PdfString(href.substring(1)));
    } else {
      action.put("S", new PdfName("URI"));
      action.put("URI", new PdfString(url != null ? url.toString() : href));
    }
    link.put("A", action);
    if (text != null && text.length() > 0) {
      link.put("Contents", new PdfString(text));
    }
  }

  /** A new annotation of the page over r, given in layout units (mapped through transform when given). */
  private PdfDictionary annotation(String subtype, Rectangle2D r, AffineTransform transform) {
    if (transform != null) {
      r = transform.createTransformedShape(r).getBounds2D();
    }
    PdfDictionary a = new PdfDictionary(objects);
    a.put("Type", new PdfName("Annot"));
    a.put("Subtype", new PdfName(subtype));
    a.put("Rect", numbers(currentPage.toPdfX((float) r.getMinX()), currentPage.toPdfY((float) r.getMaxY()),
        currentPage.toPdfX((float) r.getMaxX()), currentPage.toPdfY((float) r.getMinY())));
    a.put("F", new PdfInteger(4));
    a.put("P", new PdfReference(currentPage, objects));
    objects.add(a);
    currentPage.getAnnotations().add(new PdfReference(a, objects));
    return a;
  }

  private PdfArray numbers(double... values) {
    PdfArray a = new PdfArray(objects);
    for (double v : values) {
      a.add(new PdfReal(v));
    }
    return a;
  }

  /**
   * An outline entry titled text for a heading at clipX, clipY of the current page, at the level
   * given by the digits of data (1 when none).
   */
  public void drawHeading(boolean imgPara, String data, float clipX, float clipY, String text, String i18n) {
    int level = 1;
    String digits = data == null ? "" : data.replaceAll("\\D", "");
    if (digits.length() > 0 && digits.length() < 3) {
      level = Math.max(1, Integer.parseInt(digits));
    }
    String dest = "heading-" + (pageIndex + 1) + "-" + destinations.size();
    addDestination(dest, clipX, clipY);
    if (outlineRoot == null) {
      outlineRoot = new OutlineItem(objects, this, 0);
      outlineRoot.remove("Title");
      outlineRoot.put("Type", new PdfName("Outlines"));
      objects.add(outlineRoot);
      outlineStack.add(outlineRoot);
    }
    try {
      // skipped levels get empty placeholder items
      while (outlineStack.size() > level) {
        outlineStack.remove(outlineStack.size() - 1);
      }
      while (outlineStack.size() < level) {
        OutlineItem placeholder = new OutlineItem(objects, this, outlineStack.size());
        objects.add(placeholder);
        outlineStack.get(outlineStack.size() - 1).addChild(placeholder);
        outlineStack.add(placeholder);
      }
      OutlineItem item = new OutlineItem(objects, this, dest, text, level);
      item.put("Dest", new PdfString(dest));
      objects.add(item);
      outlineStack.get(level - 1).addChild(item);
      outlineStack.add(item);
    } catch (PdfException e) {
      log(4, e.getMessage());
    }
  }

  // ---------------------------------------------------------------- forms

  /**
   * How push buttons submit the form: as an HTML form, XFDF or the PDF itself by option (FDF
   * otherwise), an HTML form with method GET or POST.
   */
  public void setFormSubmit(String method, String option) {
    submitFlags = ("HTML".equalsIgnoreCase(option) ? 4 : "XFDF".equalsIgnoreCase(option) ? 32 : "PDF".equalsIgnoreCase(option) ? 256 : 0)
        | ("GET".equalsIgnoreCase(method) ? 8 : 0);
  }

  /**
   * A form field with its widget over rect: types 0-2 text (2 password, multiline for text
   * areas), 3 radio button, 4 check box, 6 push button, 8 list box, 9 combo box. flags is the
   * alignment of the text (0 left, 1 center, 2 right). entries are the options of the choice
   * fields, shown by their text and exported by their value; the selected ones are its value.
   */
  public void addFormField(int type, Rectangle2 rect, String value, String name, boolean checked, List<GraphicsState.Entry> entries,
                           boolean multiline, boolean readOnly, int maxLength, int flags, AffineTransform transform,
                           FontMetrics fontMetrics, String tooltip, String format, String action) {
    if (currentPage == null) {
      return;
    }
    PdfDictionary w = annotation("Widget", new Rectangle2D.Float(rect.x, rect.y, rect.width, rect.height), transform);
    FontBuilder fb = fontBuilder(fontMetrics);
    String fontName = fb.getFontName();
    int ff = readOnly ? 1 : 0;
    String ft = "Tx";
    if (type == 3 || type == 4) {
      ft = "Btn";
      try {
        // check marks are ZapfDingbats glyphs, which viewers look up as ZaDb
        fb = fontBuilder(fontCache.getFontMetrics(new String[] {"ZapfDingbats"}, 0, fontMetrics.size, null));
        fontName = "ZaDb";
      } catch (ForcedTerminationException e) {
        log(4, e.getMessage());
      }
      ff |= type == 3 ? 1 << 15 : 0;
      String on = value != null && value.length() > 0 ? value : "Yes";
      w.put("V", new PdfName(checked ? on : "Off"));
      w.put("AS", new PdfName(checked ? on : "Off"));
    } else if (type == 6) {
      ft = "Btn";
      ff |= 1 << 16;
      PdfDictionary mk = new PdfDictionary(objects);
      mk.put("CA", new PdfString(value == null ? "" : value));
      w.put("MK", mk);
    } else if (type == 8 || type == 9) {
      ft = "Ch";
      ff |= type == 9 ? 1 << 17 : multiline ? 1 << 21 : 0;
      PdfArray options = new PdfArray(objects);
      PdfArray selected = new PdfArray(objects);
      if (entries != null) {
        for (GraphicsState.Entry e : entries) {
          PdfString label = new PdfString(e.label);
          if (e.value != null && !e.value.equals(e.label)) {
            PdfArray pair = new PdfArray(objects);
            pair.add(new PdfString(e.value));
            pair.add(label);
            options.add(pair);
          } else {
            options.add(label);
          }
          if (e.selected) {
            selected.add(new PdfString(e.value != null ? e.value : e.label));
          }
        }
      }
      w.put("Opt", options);
      if (selected.size() > 0) {
        w.put("V", selected.size() == 1 ? selected.get(0) : selected);
      }
    } else {
      ff |= (multiline ? 1 << 12 : 0) | (type == 2 ? 1 << 13 : 0);
      if (maxLength > 0) {
        w.put("MaxLen", new PdfInteger(maxLength));
      }
      if (flags > 0) {
        w.put("Q", new PdfInteger(flags));
      }
    }
    if (value != null && !"Btn".equals(ft)) {
      w.put("V", new PdfString(value));
    }
    w.put("FT", new PdfName(ft));
    w.put("T", new PdfString(name == null ? "field" + (fields == null ? 0 : fields.size()) : name));
    w.put("Ff", new PdfInteger(ff));
    w.put("DA", new PdfString("/" + fontName + " " + num(fontMetrics.size) + " Tf 0 g"));
    if (tooltip != null) {
      w.put("TU", new PdfString(tooltip));
    }
    if (type == 6 && action != null) {
      // a push button with an action submits the form to that URL
      PdfDictionary url = new PdfDictionary(objects);
      url.put("FS", new PdfName("URL"));
      url.put("F", new PdfString(action));
      PdfDictionary a = new PdfDictionary(objects);
      a.put("S", new PdfName("SubmitForm"));
      a.put("F", url);
      a.put("Flags", new PdfInteger(submitFlags));
      w.put("A", a);
    } else if (action != null) {
      PdfDictionary a = new PdfDictionary(objects);
      a.put("S", new PdfName("JavaScript"));
      a.put("JS", new PdfString(action));
      w.put("A", a);
    }
    if (format != null) {
      PdfDictionary aa = new PdfDictionary(objects);
      PdfDictionary f = new PdfDictionary(objects);
      f.put("S", new PdfName("JavaScript"));
      f.put("JS", new PdfString(format));
      aa.put("F", f);
      w.put("AA", aa);
    }
    if (fields == null) {
      fields = new PdfArray(objects);
      PdfDictionary form = new PdfDictionary(objects);
      form.put("Fields", fields);
      form.put("NeedAppearances", new PdfBoolean(true));
      form.put("DR", new PdfDictionary(objects));
      objects.add(form);
      catalog.put("AcroForm", new PdfReference(form, objects));
      formFonts = new PdfDictionary(objects);
      ((PdfDictionary) form.get("DR")).put("Font", formFonts);
    }
    formFonts.put(fontName, new PdfReference(fb, objects));
    fields.add(new PdfReference(w, objects));
  }

  // ---------------------------------------------------------------- structure (tagged PDF)

  /**
   * Opens a structure element of the tag's name (Artifact marks content that is no part of the
   * structure) with its marked content on the page; title, alternate text and language are set
   * when given.
   */
  public void beginStructTag(Enum<?> tag, String title, float clipX, float clipY, String text, String paraLang) {
    closeMarkedContent();
    if (!pageOpen) {
      return;
    }
    if ("Artifact".equals(tag.name())) {
      out("/Artifact BMC\n");
      artifactOpen = true;
      return;
    }
    if (structRoot == null) {
      structRoot = new PdfDictionary(objects);
      structRoot.put("Type", new PdfName("StructTreeRoot"));
      structKids = new PdfArray(objects);
      structRoot.put("K", structKids);
      objects.add(structRoot);
    }
    int mcid = markedContent++;
    PdfDictionary e = new PdfDictionary(objects);
    e.put("Type", new PdfName("StructElem"));
    e.put("S", new PdfName(tag.name()));
    e.put("P", new PdfReference(structRoot, objects));
    e.put("Pg", new PdfReference(currentPage, objects));
    e.put("K", new PdfInteger(mcid));
    if (title != null) {
      e.put("T", new PdfString(title));
    }
    if (text != null) {
      e.put("Alt", new PdfString(text));
    }
    if (paraLang != null) {
      e.put("Lang", new PdfString(paraLang));
    }
    objects.add(e);
    structKids.add(new PdfReference(e, objects));
    PdfArray marks = parentTree.get(currentPage.structParentId);
    if (marks == null) {
      marks = new PdfArray(objects);
      parentTree.put(currentPage.structParentId, marks);
    }
    marks.add(new PdfReference(e, objects));
    openElement = e;
    out("/" + tag.name() + " <</MCID " + mcid + ">> BDC\n");
  }

  /**
   * Closes the element the tag opened; an image reference becomes its alternate text when it has
   * none, and a figure gets its bounding box from clipX and the image size.
   */
  public void drawStructTag(Enum<?> tag, boolean imgPara, float clipX, String imageRef, float imageWidth, float imageHeight,
                            String color, String rtf) {
    if (openElement != null) {
      if (imageRef != null && openElement.get("Alt") == null) {
        openElement.put("Alt", new PdfString(imageRef));
      }
      if (imgPara && imageWidth > 0) {
        PdfDictionary layout = new PdfDictionary(objects);
        layout.put("O", new PdfName("Layout"));
        layout.put("BBox", numbers(currentPage.toPdfX(clipX), currentPage.toPdfY(lastY + imageHeight),
            currentPage.toPdfX(clipX + imageWidth), currentPage.toPdfY(lastY)));
        openElement.put("A", layout);
      }
    }
    closeMarkedContent();
  }

  private void closeMarkedContent() {
    if (openElement != null || artifactOpen) {
      out("EMC\n");
      openElement = null;
      artifactOpen = false;
    }
  }

  /** Ends every open structure element and block of the document. */
  public void closeDocument() {
    closeMarkedContent();
    while (!blockHeader.isEmpty()) {
      endDrawing();
    }
  }

  // ---------------------------------------------------------------- document

  /** An entry of the document information and of the XMP metadata. */
  public void addMetadata(String name, String value) {
    if (name != null && value != null) {
      metadataEntries.put(name, value);
      setInfo(name, value);
    }
  }

  /**
   * Completes the document: fonts, destinations, outlines, structure tree, metadata (and the
   * output intent for PDF/A). With a scale other than 1, a background or the evaluation text, the
   * pages are scaled (see scalePages).
   */
  public void finish(double scale, Color background, boolean evaluationText) throws IOException {
    endPage();
    HashMap<XrefEntry, PdfReference> written = new HashMap<>();
    for (FontBuilder fb : fontBuilders.values()) {
      fb.writeObjects(written);
    }
    if (!destinations.isEmpty()) {
      PdfArray names = new PdfArray(objects);
      for (Map.Entry<String, PdfArray> e : destinations.entrySet()) {
        names.add(new PdfString(e.getKey()));
        names.add(e.getValue());
      }
      PdfDictionary dests = new PdfDictionary(objects);
      dests.put("Names", names);
      PdfDictionary tree = new PdfDictionary(objects);
      tree.put("Dests", dests);
      catalog.put("Names", tree);
    }
    if (outlineRoot != null) {
      catalog.put("Outlines", new PdfReference(outlineRoot, objects));
      catalog.put("PageMode", new PdfName("UseOutlines"));
    }
    boolean ua = "pdfua".equals(mode);
    if (structRoot != null || ua) {
      if (structRoot != null) {
        PdfArray nums = new PdfArray(objects);
        for (Map.Entry<Integer, PdfArray> e : parentTree.entrySet()) {
          nums.add(new PdfInteger(e.getKey()));
          nums.add(e.getValue());
        }
        PdfDictionary tree = new PdfDictionary(objects);
        tree.put("Nums", nums);
        structRoot.put("ParentTree", tree);
        catalog.put("StructTreeRoot", new PdfReference(structRoot, objects));
      }
      PdfDictionary markInfo = new PdfDictionary(objects);
      markInfo.put("Marked", new PdfBoolean(true));
      catalog.put("MarkInfo", markInfo);
    }
    if (ua) {
      PdfDictionary prefs = new PdfDictionary(objects);
      prefs.put("DisplayDocTitle", new PdfBoolean(true));
      catalog.put("ViewerPreferences", prefs);
    }
    if (pdfaMode) {
      PdfStream profile = new PdfStream(objects, true);
      profile.setData(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData());
      profile.put("N", new PdfInteger(3));
      objects.add(profile);
      PdfDictionary intent = new PdfDictionary(objects);
      intent.put("Type", new PdfName("OutputIntent"));
      intent.put("S", new PdfName("GTS_PDFA1"));
      intent.put("OutputConditionIdentifier", new PdfString("sRGB IEC61966-2.1"));
      intent.put("DestOutputProfile", new PdfReference(profile, objects));
      PdfArray intents = new PdfArray(objects);
      intents.add(intent);
      catalog.put("OutputIntents", intents);
    }
    if (pdfaMode || ua || !metadataEntries.isEmpty()) {
      PdfStream xmp = new PdfStream(objects);
      xmp.put("Type", new PdfName("Metadata"));
      xmp.put("Subtype", new PdfName("XML"));
      xmp.setData(xmp(ua).getBytes(java.nio.charset.StandardCharsets.UTF_8));
      objects.add(xmp);
      catalog.put("Metadata", new PdfReference(xmp, objects));
    }
    if (scale != 1 || background != null || evaluationText) {
      scalePages(scale, background, evaluationText);
    }
  }

  private String xmp(boolean ua) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    String now = f.format(new Date());
    StringBuilder sb = new StringBuilder("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n")
        .append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n")
        .append("<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
        .append(" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\"")
        .append(" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\" xmlns:pdfuaid=\"http://www.aiim.org/pdfua/ns/id/\"")
        .append(" xmlns:pdfx=\"http://ns.adobe.com/pdfx/1.3/\">\n");
    if (pdfaMode) {
      sb.append("<pdfaid:part>2</pdfaid:part><pdfaid:conformance>B</pdfaid:conformance>\n");
    }
    if (ua) {
      sb.append("<pdfuaid:part>1</pdfuaid:part>\n");
    }
    sb.append("<xmp:CreateDate>").append(now).append("</xmp:CreateDate><xmp:ModifyDate>").append(now).append("</xmp:ModifyDate>\n");
    if (creator != null) {
      sb.append("<xmp:CreatorTool>").append(xml(creator)).append("</xmp:CreatorTool>\n");
    }
    sb.append("<pdf:Producer>").append(xml(producerName())).append("</pdf:Producer>\n");
    String title = getInfo("Title"), author = getInfo("Author");
    if (title != null) {
      sb.append("<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">").append(xml(title)).append("</rdf:li></rdf:Alt></dc:title>\n");
    }
    if (author != null) {
      sb.append("<dc:creator><rdf:Seq><rdf:li>").append(xml(author)).append("</rdf:li></rdf:Seq></dc:creator>\n");
    }
    for (Map.Entry<String, String> e : metadataEntries.entrySet()) {
      if (e.getKey().matches("[A-Za-z_][A-Za-z0-9_]*")) {
        sb.append("<pdfx:").append(e.getKey()).append('>').append(xml(e.getValue())).append("</pdfx:").append(e.getKey()).append(">\n");
      }
    }
    return sb.append("</rdf:Description></rdf:RDF></x:xmpmeta>\n<?xpacket end=\"w\"?>").toString();
  }

  private static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
