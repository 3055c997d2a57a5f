/*
 * Turns the layout engine's drawing, text, link, outline, form and metadata calls into PDF content
 * by forwarding them to a PdfBuilder. The constructor creates the builder. beginLayoutPage and
 * beginPageMeasure only work out page geometry, while beginPage also passes on document settings
 * and starts a builder page. Drawing calls offset their coordinates by px() and py(), which
 * subtract originX and originY while a custom tag or an overlay is painted, so such content draws
 * relative to its own corner. A transform is kept beside the builder's and is saved and restored
 * in step with it. writePdf sets the document info and page labels, then finishes and writes the
 * builder's output.
 */
package com.melvatro.html.doc.render.rtf;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CacheItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontMetrics;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.ComputedStyle.TextAlign;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.BlockRender;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.doc.render.TextRender;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Rectangle2;
import com.melvatro.pdf.builder.PdfBuilder;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.util.PageSetup;
import com.melvatro.ProgressListener;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds the page geometry, the mirrored transform, the dash and alpha state last sent, and the
 * link and anchor sets that the GraphicsState methods below read and update.
 */
public class PdfCanvas extends GraphicsState {

	/**
	 * Created in the constructor and again by beginPageContent if it is null; concatTransform,
	 * setScale, endLayout, saveState and restoreState do nothing to it when it is null.
	 */
	public PdfBuilder pdfBuilder;

	/**
	 * The fill colour returned by getFillColor; it starts as black and may become null through
	 * setFillColor, which then sends nothing to the builder.
	 */
	private Color2 htmlDocument = new Color2(0,0,0);
	private FontCache fontCache;
	/**
	 * The hrefs recorded by addLinkTarget, with one leading '#' removed; hasAnchor looks names up
	 * here, and null means nothing has been added yet.
	 */
	private HashSet<String> anchors;
	/**
	 * The hrefs recorded by addLink, stored and queried without one leading '#'; it is created on
	 * first use.
	 */
	private HashSet<String> links;
	private String pdfVersion;
	/**
	 * pdfA is set when the creator string equals "pdfa"; dashOn and dashed hold the dash state
	 * last sent to the builder, so setDash can skip repeats.
	 */
	private boolean pdfA, compressed, encrypted, dashed, dashOn, formMode, headingOutlines, anchorOutlines, linksOff;
	/**
	 * The line width when setDash last reached the builder; it is part of the check that skips
	 * unchanged dash settings.
	 */
	private float lastLineWidth;
	private FontMetrics currentFont;
	/**
	 * Mirrors the builder's transform; concatTransform adds to it, and beginPageContent,
	 * resetTransform, drawText and an empty restoreState replace it.
	 */
	private AffineTransform transform = new AffineTransform();
	private String password;
	/**
	 * Stays -1 until setPermissions runs, and is passed to writeEncrypted either way.
	 */
	private int permissions = -1;
	public ProgressListener progressListener;
	/**
	 * Set by drawUnderlinedText and cleared by endUnderline; images, image links and link
	 * rectangles pass it to the builder.
	 */
	boolean underlined;
	/** The corner of the block being painted (custom tag, overlay): drawing is relative to it. */
	private float originX, originY;
	/** The scale of the page begun last: layout units to points */
	private float pageScale = 1;
	/** Where the page's body starts below its header, in layout units */
	private float bodyTop;

	/** The content blocks made by beginPageContent for overlays: x, y, scaling, opacity, image scaling, angle. */
	private final HashMap<String, float[]> overlays = new HashMap<String, float[]>();

	/**
	 * @param width  the page's content width in layout units
	 * @param height the page's content height in layout units
	 */
	public PdfCanvas(MELVATRO melvatro, DocumentRenderer doc, String creator, final int width, final int height,
		FontCache fc, Vector<StatusMessage> messages, PageSetup pageSetup){
		super(melvatro, doc, 72, 1, width, height, messages);

		fontCache = fc;
		pdfVersion = creator;
		// The creator string is also the version given to the builder; startTag and closeTag
		// compare it with "pdfua".
		pdfA = "pdfa".equals(creator);
		this.pageSetup = pageSetup;
		// Layout and the overlays run before the first page: the builder drops what is drawn then.
		pdfBuilder = new PdfBuilder("0.0.1", pdfVersion, fontCache, this);
	}

	public void setPassword(String password){
		this.password = password;
	}

	/**
	 * In PDF/A mode a status message is recorded, but the permissions are still stored. A password
	 * is set when none exists, so writeEncrypted gets a non-null password whenever permissions
	 * were given.
	 */
	public void setPermissions(int permissions){
		if(pdfA)
			messages.add(StatusMessage.getMessage(0, null));
		this.permissions = permissions;
		if(this.password == null)
			this.password = "empty";
	}

	@Override
	public boolean needsTextOutput() {
		// PDF/A output never asks for text output, whatever the base setting is.
		return textOutput && !pdfA;
	}

	@Override
	public void beginLayoutPage(final int pageNumber, final PageSize pageSize, final DocumentRenderer doc,
                                final float scaling, final int connId, final int maxWidth,
                                final float headerHeight, final float footerHeight, final float pageGap) {
		// In landscape the header, footer and gap are zeroed, so the whole height between the
		// margins is available. Example: height 842, margins 36 and 36, scale 1 gives 770 in
		// landscape; in portrait with header 20, footer 20 and gap 10 it gives 720.
		float hh = headerHeight, fh = footerHeight, pp = pageGap;
		if(landscape) {
			hh = fh = pp = 0;
		}

		// The previous page's state is cleared before the base class sets up the new page.
		resetPageState();

		super.beginPage(pageNumber, pageSize, doc, scaling, connId, maxWidth, hh, fh, pp);

		this.availableWidth = maxWidth;
		// A null page size falls back to the document's size for this page number.
		this.currentPageSize = (pageSize != null) ? pageSize : doc.pageSizeAt(pageNumber);
		this.scale = scaling;
		// setScale also forwards the scale to the builder when it exists; the direct assignment
		// above covers the case where there is no builder.
		setScale(scaling);
		this.pageMargins = doc.pageMarginsAt(pageNumber);
		if (landscape) {
			// Both the size and the margins are rotated, so that top and bottom below are measured
			// on the turned page.
			currentPageSize = currentPageSize.rotate();
			pageMargins = pageMargins.rotate();
			availableHeight = (currentPageSize.height - pageMargins.top - pageMargins.bottom) / this.scale;
		} else {
			availableHeight = (currentPageSize.height - pageMargins.top - pageMargins.bottom) / this.scale
				- hh - fh - pp;
		}
	}

	/** Measuring a page sets it up as layout does, without a page of the document. */
	@Override
	public void beginPageMeasure(final int pageNumber, final PageSize pageSize, final DocumentRenderer doc,
	                             final float scaling, final int connId, final int maxWidth,
	                             final float headerHeight, final float footerHeight, final float pageGap) {
		// Measuring uses exactly the layout geometry and then only raises the measuring flag, so
		// it does not start a builder page.
		beginLayoutPage(pageNumber, pageSize, doc, scaling, connId, maxWidth, headerHeight, footerHeight, pageGap);
		measuring = true;
	}

	@Override
	public void beginPage(final int pageNumber, final PageSize pageSize, final DocumentRenderer doc,
                          final float scaling, final int connId, final int maxWidth,
                          final float headerHeight, final float footerHeight, final float pageGap) {


		// Same geometry as beginLayoutPage; in addition, this method forwards the document
		// settings and starts a builder page.
		float hh = headerHeight, fh = footerHeight, pp = pageGap;
		if(landscape) {
			hh = fh = pp = 0;
		}

		resetPageState();

		super.beginPage(pageNumber, pageSize, doc, scaling, connId, maxWidth, hh, fh, pp);

		this.availableWidth = maxWidth;

		// Settings are copied into Properties without null values, because Properties, being a
		// Hashtable, throws NullPointerException for a null value.
		if(getDocumentSettings() != null) {
			Properties settings = new Properties();
			for (java.util.Map.Entry<String, String> e : getDocumentSettings().entrySet()) {
				if (e.getValue() != null) {
					settings.setProperty(e.getKey(), e.getValue());
				}
			}
			pdfBuilder.setDocumentSettings(settings);
		}

		this.currentPageSize = (pageSize != null) ? pageSize : doc.pageSizeAt(pageNumber);
		this.scale = scaling;
		setScale(scaling);
		this.pageMargins = doc.pageMarginsAt(pageNumber);
		if (landscape) {
			currentPageSize = currentPageSize.rotate();
			pageMargins = pageMargins.rotate();
			availableHeight = (currentPageSize.height - pageMargins.top - pageMargins.bottom) / this.scale;
		} else {
			availableHeight = (currentPageSize.height - pageMargins.top - pageMargins.bottom) / this.scale
				- hh - fh - pp;
		}

		// Kept for the rest of the page: drawText divides overlay positions by pageScale, and
		// outlineHeadings adds bodyTop to heading positions.
		pageScale = scale;
		bodyTop = hh;
		try {
			// A PdfException from starting the page is only printed; the canvas geometry above is
			// already set for the page.
			pdfBuilder.startPage(currentPageSize, pageMargins, landscape, scale, hh, fh, pp);
		} catch (PdfException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void concatTransform(AffineTransform transform) {

		// The canvas transform gathers every concatenation, but the builder receives only the new
		// matrix, as six values in getMatrix order (m00, m10, m01, m11, m02, m12). Without a
		// builder, only the canvas side changes.
		this.transform.concatenate(transform);
		double[] matrix = new double[6];
		transform.getMatrix(matrix);

		if (pdfBuilder == null) {
			return;
		}
		pdfBuilder.setMatrix(matrix);
	}

	/**
	 * Paints a custom tag into its box at the current position; the tag draws through a
	 * RenderGraphics, whose coordinates start at the box's corner.
	 *
	 * @param r   the box of the tag
	 * @param tag the custom tag
	 */
	@Override
	public void drawSvg(final Rectangle2 r, final CustomTag tag, final float width, final int height) {
		super.drawSvg(r, tag, width, height);
		// Custom-tag mode is off while the tag paints through RenderGraphics and is turned back on
		// afterwards.
		setCustomTagMode(false);
		RenderGraphics graphics = new RenderGraphics(this, fontCache, width, height);
		saveState();
		// The builder state is saved first, so the translation to the tag's corner ends with
		// restoreState below.
		concatTransform(AffineTransform.getTranslateInstance(px(), py()));
		float ox = originX, oy = originY;
		// Moves the origin to the current absolute position: with super.px() at 100 and originX at
		// 0, originX becomes 100, so px() reads 0 at the tag's corner. The old values are restored
		// afterwards, so nested tags unwind correctly.
		originX += px();
		originY += py();
		tag.paint(null, this, 0, 0, width, height, graphics);
		originX = ox;
		originY = oy;
		restoreState();
		setCustomTagMode(true);
	}

	@Override
	protected float px() {
		// Positions relative to originX; outside custom tags and overlays, originX and originY are
		// 0 and the base position is used as it is.
		return super.px() - originX;
	}

	@Override
	protected float py() {
		return super.py() - originY;
	}

	/**
	 * Registers an overlay (watermark) placed at left, top in page units, with its opacity, scale
	 * and angle; drawText paints it on each page it belongs to.
	 *
	 * @return the name of the overlay
	 */
	public String createPageText(final int left, final int top, final PageSize pageSize, final float scaling,
	                             final float opacity, final float imageScaling, final float angle,
	                             final boolean print, final boolean screen) {
		// Names are numbered by the count of overlays stored so far, giving "overlay-0",
		// "overlay-1" and so on. The array holds left, top, opacity, image scaling and angle at
		// indexes 0 to 4, and drawText reads them in that order.
		String name = "overlay-" + overlays.size();
		overlays.put(name, new float[]{left, top, opacity, imageScaling, angle});
		return name;
	}

	/**
	 * Paints the overlay registered by createPageText on the current page, outside the margins'
	 * clip and marked as an artifact.
	 */
	public void drawText(final TextRender overlay, final boolean fixed, final String elementName) throws IOException {
		// The overlay's text must be a name returned by createPageText; any other text draws
		// nothing.
		float[] o = overlays.get(overlay.text);
		if (o == null) {
			return;
		}
		beginLayout();
		// Left and top are divided by pageScale; for example, left 72 with pageScale 0.5 gives
		// 144. The content starts with scaling 1, gap 0 and the header flag set, and uses the
		// stored image scaling and angle.
		beginPageContent(o[0] / pageScale, o[1] / pageScale, currentPageSize, 1, 0, o[3], o[4], false, true);
		// The opacity is applied after the content block has begun, so it takes effect inside that
		// block.
		setAlpha(o[2]);
		// The box covers the whole page, given in layout units.
		beginBox(null, currentPageSize.width / pageScale, currentPageSize.height / pageScale, null, "watermark");
		// at the top of the page, as the drivers place the page-margin boxes
		setPosition(new LayoutBox(0f, baseline));
		float ox = originX, oy = originY;
		// The origin becomes the absolute position at the box's top, so px() and py() start at 0
		// inside the overlay; the old origin is put back after painting.
		originX = super.px();
		originY = super.py();
		overlay.layout(BlockRender.RenderPass.Special);
		overlay.paint();
		originX = ox;
		originY = oy;
		endBox();
		endDrawing();
		// beginPageContent replaced the transform with the overlay's, so it is reset to identity
		// for the drawing that follows.
		transform = new AffineTransform();
		endLayout();
	}

	public void setFormMode(boolean on) {
		formMode = on;
	}

	/** HTML form controls become PDF form fields. */
	@Override
	public boolean isFormMode() {
		return formMode;
	}

	@Override
	public boolean isFormControl() {
		// Every control counts as a form control exactly when form mode is on.
		return formMode;
	}

	public void setOutlinesFromHeadings(boolean on) {
		headingOutlines = on;
	}

	/** Each bookmark is an outline entry at the current position. */
	@Override
	public void addBookmark(int level, String name, String href, BlockRender render) {
		super.addBookmark(level, name, href, render);
		// Null or empty names give no outline entry; the level is passed as text, for example 2
		// becomes "2".
		if (name != null && name.length() > 0) {
			pdfBuilder.drawHeading(false, String.valueOf(level), px(), py(), name, null);
		}
	}

	/**
	 * With outlines from headings, the h1-h6 boxes under render that start on the page (document
	 * levels y to pageEnd) become outline entries.
	 */
	public void outlineHeadings(BlockRender render, int y, int pageEnd) {
		ElementNode e = render.getElement();
		String name = e == null ? null : e.getTagName();
		// Only h1 to h6, in either case, become entries, and a heading's own children are not
		// searched. Other RenderBox nodes are searched recursively, and any other render is
		// ignored.
		if (name != null && name.matches("[hH][1-6]")) {
			int top = render.getTopSpacing();
			// Headings whose top lies in [y, pageEnd) are placed relative to the page body.
			// Example: y 1000, pageEnd 1700, top 1250 and bodyTop 40 give 40 + 250 = 290. With
			// heading outlines off, nothing is emitted, but the search still stops at headings.
			if (headingOutlines && top >= y && top < pageEnd) {
				pdfBuilder.drawHeading(false, name, 0, bodyTop + top - y, e.getTextContent().trim(), null);
			}
		} else if (render instanceof RenderBox) {
			for (BlockRender child : ((RenderBox) render).children) {
				outlineHeadings(child, y, pageEnd);
			}
		}
	}

	/** PDF/UA output tags the structure. */
	@Override
	public void startTag(LayoutState.StructTag tag, boolean artifact, Object source, String title, float x, float y,
	                     boolean pageBreakInside, String dir) {
		super.startTag(tag, artifact, source, title, x, y, pageBreakInside, dir);
		String name = source instanceof ElementNode ? ((ElementNode) source).getTagName() : null;
		boolean heading = name != null && name.matches("[hH][1-6]");
		// Tags reach the builder only for "pdfua" output. Artifacts become Artifact, and headings
		// use the constant named by the upper-cased tag name, for example "h2" gives H2. valueOf
		// throws IllegalArgumentException if no such constant exists.
		if ("pdfua".equals(pdfVersion)) {
			beginStructTag(artifact ? LayoutState.StructTag.Artifact : heading ? LayoutState.StructTag.valueOf(name.toUpperCase()) : tag,
				title, x, y, null, null);
		}
	}

	@Override
	public void closeTag() {
		// The innermost open tag goes to the builder before the base class handles the close.
		if ("pdfua".equals(pdfVersion) && !openTags.isEmpty()) {
			drawStructTag(openTags.peek(), false, 0, null, 0, 0, null, null);
		}
		super.closeTag();
	}

	/** An anchor is a named destination of the document at its place on the page, and an outline entry when the outlines come from anchors. */
	@Override
	public void addAnchor(float y, String name) {
		super.addAnchor(y, name);
		if (name != null) {
			// A named destination is a zero-size rectangle at the current x and the given y.
			pdfBuilder.addAnchorRect(new Rectangle2(px(), y, 0, 0), name);
			if (anchorOutlines) {
				pdfBuilder.drawHeading(false, "1", px(), y, name, null);
			}
		}
	}

	@Override
	public void save() {
		super.save();
		// The builder's graphics state is pushed together with the base state, so each restore
		// pops both.
		pdfBuilder.save();
	}

	@Override
	public void restore() {
		// Unpaired restores are ignored, as the state stack is.
		if (!stateStack.isEmpty()) {
			super.restore();
			pdfBuilder.restore();
		}
	}

	@Override
	public void flush() {
		pdfBuilder.flushPage();
	}

	@Override
	public void beginLayout() {
		// Normal layout keeps the landscape flag; float layout below always passes false, and
		// fixed layout passes false as the first argument.
		pdfBuilder.setLayout(true, landscape);
		setLayoutMode(true);
	}

	@Override
	public void beginFloatLayout(float width) {
		availableWidth = width;
		pdfBuilder.setLayout(true, false);
		setLayoutMode(true);
	}

	@Override
	public void beginFixedLayout(float width) {
		availableWidth = width;
		pdfBuilder.setLayout(false, landscape);
		setLayoutMode(true);
	}

	@Override
	public void endLayout() {
		// Leaving layout resets the builder and sends line width 1 and colour index 0, so later
		// drawing does not inherit layout settings.
		if (pdfBuilder != null) {
			pdfBuilder.resetState();
			pdfBuilder.setLineWidth(1);
			pdfBuilder.setColor(Color2.getColor(0));
		}
		setLayoutMode(false);
	}

	public float getFloatValue() {
		return floatValue;
	}

	public void setFloatValue(float dpi) {
		this.floatValue = dpi;
		// Only the scale field changes here; the builder's scale is updated through setScale.
		this.scale = floatValue;
	}

	public void setScale(float scaling) {
		if (pdfBuilder != null) {
			pdfBuilder.setScale(scaling);
		}
		this.scale = scaling;
	}

	public float getScale() {
		return scale;
	}

	@Override
	public void write(OutputStream output) throws IOException {
		writePdf(output);
	}

	public void writePdf(OutputStream output) throws IOException {

		String creator = pdfBuilder.producerName();
		try{
			// A system property can replace the producer name; if reading it throws, for example a
			// SecurityException, the producer name is kept.
			creator = System.getProperty("melvatro.creator.application", creator);
		}catch(Throwable t){
		}

		pdfBuilder.setInfo("Author", author);
		pdfBuilder.setInfo("Title", documentTitle);
		pdfBuilder.setInfo("Keywords", keywords);
		pdfBuilder.setInfo("Subject", subject);
		pdfBuilder.setInfo("Creator", creator);
		pdfBuilder.setCreator(creator);
		// The page labels from the first page: the initial page number, after the page label if one is set.
		String label = attributes.get("page-label"), first = attributes.get("first-page");
		// Page labels are written when a label is set or the first page number is not "1".
		// Example: first "5" with no label numbers the pages 5, 6 and so on; label "A-" alone
		// gives A-1, A-2. A non-numeric first page throws NumberFormatException, and values below
		// 1 become 1.
		if (label != null || first != null && !"1".equals(first)) {
			PdfDictionary range = new PdfDictionary(pdfBuilder.objects);
			range.put("S", new PdfName("D"));
			range.put("St", new PdfInteger(first == null ? 1 : Math.max(1, Integer.parseInt(first))));
			if (label != null) {
				range.put("P", new PdfString(label));
			}
			PdfArray nums = new PdfArray(pdfBuilder.objects);
			// A single range starting at page index 0 covers the whole document.
			nums.add(new PdfInteger(0));
			nums.add(range);
			PdfDictionary labels = new PdfDictionary(pdfBuilder.objects);
			labels.put("Nums", nums);
			pdfBuilder.catalog.put("PageLabels", labels);
		}
		// The builder finishes even when output is null; in that case nothing is written.
		pdfBuilder.finish(1.0, null, false);
		if (output != null) {
			pdfBuilder.writeEncrypted(output, password, permissions);
		}
	}

	public PdfContext getPdfWriter() {
		return pdfBuilder;
	}

	@Override
	public Color2 getFillColor() {
		// Returns the colour last passed to setFillColor, which may be null.
		return htmlDocument;
	}

	@Override
	public void setFillColor(Color2 color2) {
		this.htmlDocument = color2;
		if (color2 == null) {
			return;
		}
		pdfBuilder.setColor(color2);
	}

	@Override
	public void drawImage(CachedImage ii, int x, int y, int width, int height, int swidth, int sheight, int conId) {
		pdfBuilder.drawImage(ii, x, y, width, height, swidth, sheight, conId, underlined);
	}

	@Override
	public void strokeRect(int x, int y, int width, int height) {
		// Rectangle coordinates are relative to the current position, like fillRect, drawRect and
		// the float variants below.
		pdfBuilder.paintRect(px() + x, py() + y, width, height, true, fillRule);
	}

	@Override
	public void drawShape(Shape s) {
		if (s == null) {
			return;
		}
		// The shape is painted as given, without the px()/py() offset; fillShape behaves the same
		// way, while clipPath and fillGradient translate their shape.
		pdfBuilder.paintShape(s, false, true, fillRule);
	}

	@Override
	public void resetClip() {
		pdfBuilder.setClip((Shape) null);
	}

	@Override
	public void setColor(Color2 color2) {
		super.setColor(color2);
		pdfBuilder.setColor(color2);
		// Alpha is sent again because the builder's value is the canvas alpha times the new
		// colour's own alpha.
		setAlpha(alpha);
	}

	@Override
	public void setStroke(BasicStroke stroke) {
		super.setStroke(stroke);
		lineWidth = stroke.getLineWidth();
		pdfBuilder.setLineWidth(lineWidth);
		if (stroke.getDashArray() != null) {
			// A dash shorter than or equal to the line width counts as dashed. Example: width 2
			// with dash array [1, 3] gives true; with [4, 2] it gives false.
			setDash(stroke.getDashArray()[0] <= lineWidth, true);
		}
	}

	@Override
	public void setDash(boolean dashed, boolean continuous) {
		// Repeated calls with the same flags and line width send nothing; a changed line width
		// resends the same flags.
		if (dashed == dashOn && continuous == this.dashed && lineWidth == lastLineWidth) {
			return;
		}
		dashOn = dashed;
		this.dashed = continuous;
		lastLineWidth = lineWidth;
		pdfBuilder.setDash(dashed, continuous);
	}

	/**
	 * Return the rendering hint for a key. Always returns null for PdfCanvas.
	 *
	 * @return always returns null for PdfCanvas
	 */
	@Override
	public Object getRenderingHint(RenderingHints.Key key) {
		return null;
	}

	/**
	 * Doesn't do anything for PdfCanvas.
	 */
	@Override
	public void setRenderingHint(RenderingHints.Key key, Object hint) {
	}

	@Override
	public void setFontFamily(String fontFamily) {
		pdfBuilder.setFontFamily(fontFamily);
	}

	@Override
	public void setAlpha(float alpha) {
		// A negative alpha means fully opaque.
		if (alpha < 0) {
			alpha = 1;
		}
		// Rounded to 0..255, e.g. 0.5 gives 127.5 + 0.5 = 128; the colour's own alpha (transparent,
		// rgba()) multiplies it, as in page images.
		super.setAlpha(alpha);
		pdfBuilder.setAlpha((int) (alpha * getColor().getAlpha() + .5f));
	}

	@Override
	public void commitDrawing() {
		pdfBuilder.commit();
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		pdfBuilder.paintRect(px() + x, py() + y, width, height, false, fillRule);
	}

	@Override
	public void clipPath(Shape shape) {
		super.clipPath(shape);
		// The clip is translated to the current position before reaching the builder, and is
		// passed as an unfilled, unstroked path.
		pdfBuilder.paintShape(AffineTransform.getTranslateInstance(px(), py()).createTransformedShape(shape), false, false, fillRule);
	}

	public void fillShape(Shape shape) {
		pdfBuilder.paintShape(shape, true, false, fillRule);
	}

	@Override
	public void fillGradient(GradientFill gradient, Shape shape) {
		pdfBuilder.paintGradient(gradient, AffineTransform.getTranslateInstance(px(), py()).createTransformedShape(shape));
	}


	@Override
	public void fillOval(int x, int y, int width, int height) {
		// px() and py() are truncated to whole units before the offsets are added; for example, px
		// 10.7 plus x 5 gives 15.
		pdfBuilder.fillOval((int) px() + x, (int) py() + y, width, height, fillRule);
	}

	@Override
	public void fillRectF(float x, float y, float width, float height) {
		pdfBuilder.paintRect(px() + x, py() + y, width, height, false, fillRule);
	}

	@Override
	public void drawRect(int x, int y, int width, int height) {
		pdfBuilder.paintRect(px() + x, py() + y, width, height, true, fillRule);
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		// Fill, draw and clip differ only in the two flags; all three move the points by the
		// rounded current position.
		pdfBuilder.paintPolygon(offsetPoints(xPoints, px()), offsetPoints(yPoints, py()), nPoints, false, true);
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		pdfBuilder.paintPolygon(offsetPoints(xPoints, px()), offsetPoints(yPoints, py()), nPoints, false, false);
	}

	@Override
	public void clipPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		pdfBuilder.paintPolygon(offsetPoints(xPoints, px()), offsetPoints(yPoints, py()), nPoints, true, true);
	}

	/** The points moved by the current position, rounded to whole units. */
	private static int[] offsetPoints(int[] points, float by) {
		int[] moved = new int[points.length];
		for (int i = 0; i < points.length; i++) {
			// Math.round of the offset is the same value on every pass; for example, px 10.6 adds
			// 11 to each point.
			moved[i] = points[i] + Math.round(by);
		}
		return moved;
	}

	public void drawPathData(int x, int y, int width, int height, int[] data, int[] coords, boolean stroke) {
		// The three path methods pass coordinates without the px()/py() offset; drawPathData
		// differs from the fill and stroke variants in its flags and its -1 arguments.
		pdfBuilder.paintPath(x, y, width, height, 5, data, coords, -1, -1, false, 0, 0, stroke, false);
	}

	public void fillPathData(int x, int y, int width, int height, int[] data, int[] coords) {
		pdfBuilder.paintPath(x, y, width, height, 5, data, coords, 0, 0, true, 0, 0, false, false);
	}

	public void strokePathData(int x, int y, int width, int height, int[] data, int[] coords) {
		pdfBuilder.paintPath(x, y, width, height, 5, data, coords, 0, 0, false, 0, 0, false, true);
	}

	public void drawComplexPath(int x, int y, int width, int height, int pathType, int cellSize, int scheme,
	                            int[] data, int[] coords, int layout, int angle, boolean stroke) {
		pdfBuilder.paintPath(x, y, width, height, pathType, data, coords, cellSize, scheme,
			false, layout, angle, stroke, false);
	}

	@Override
	public void drawRectF(float x, float y, float width, float height) {
		pdfBuilder.paintRect(px() + x, py() + y, width, height, true, fillRule);
	}

	@Override
	public void setFont(FontMetrics curFont) {
		super.setFont(curFont);
		this.currentFont = curFont;
		pdfBuilder.setFont(curFont);
	}

	@Override
	public void drawString(String str, int x, int y) {
		// Text is remapped through the current font only when needsMapping says so; without a font
		// it is drawn unchanged.
		if (currentFont != null && FontMetrics.needsMapping(str)) {
			str = currentFont.mapText(str);
		}
		pdfBuilder.drawString(x, y, str);
	}

	@Override
	public void drawStringF(String str, float x, float y) {
		if (currentFont != null && FontMetrics.needsMapping(str)) {
			str = currentFont.mapText(str);
		}
		pdfBuilder.drawStringF(x, y, str);
	}

	@Override
	public void drawImageWithLink(CachedImage ii, int x, int y, int width, int height,
	                              int connId, String reference, String altText, String title, String href, boolean isSVG) {
		pdfBuilder.drawImageWithLink(ii, x, y, width, height, connId, reference, altText, href, underlined, title, isSVG);
	}

	@Override
	public boolean isPaginated() {
		// The canvas reports itself as not paginated.
		return false;
	}

	@Override
	public void addPageMarker(final int pageWidth, final String pageReference, final String connId,
	                          final Renderer renderer) {
		try {
			// A PdfException is only printed; the marker is then missing, and drawing continues.
			pdfBuilder.addPageMarker(pageWidth, pageReference, connId, renderer);
		} catch (PdfException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setCharSpacing(float characterSpacing, String text) {
		pdfBuilder.setCharSpacing(characterSpacing, text);
	}

	@Override
	public void addAnchorRect(Rectangle2 rectangle2, String href) {
		pdfBuilder.addAnchorRect(rectangle2, href);
	}

	@Override
	public void addLinkRect(Rectangle2 rectangle2, String text, URL url, String href) {
		if (isCustomTagMode()) {
		}
		// The text is recorded as a link target even when hyperlinks are disabled; only the link
		// rectangle is withheld.
		addLinkTarget(text);
		if (!linksOff) {
			pdfBuilder.addLinkRect(rectangle2, text, url, href, transform, underlined);
		}
	}

	@Override
	public void setHyperlinksDisabled(boolean off) {
		super.setHyperlinksDisabled(off);
		linksOff = off;
	}

	@Override
	public void setOutlinesFromAnchors(boolean on) {
		super.setOutlinesFromAnchors(on);
		anchorOutlines = on;
	}

	@Override
	public void addMetadata(final String tag, final String stuff) {
		pdfBuilder.addMetadata(tag, stuff);
	}

	/** The document's description becomes its subject. */
	@Override
	public void addInfo(String info) {
		// The subject is stored here and written by writePdf as the Subject info entry.
		subject = info;
	}

	/** The document's language is the PDF's /Lang. */
	@Override
	public void setLanguage(String lang) {
		super.setLanguage(lang);
		pdfBuilder.setLanguage(lang);
	}

	/**
	 * Metadata of the caller; names starting with "%%%" are for internal use and stay out of the
	 * document. "action.NAME" is a document action handler.
	 */
	@Override
	public void setAttribute(String name, String value) {
		// Every attribute is stored, including action and "%%%" names, so writePdf can read
		// page-label and first-page; those two also become metadata.
		attributes.put(name, value);
		if (name.startsWith("action.")) {
			// The part after "action." is the action name; for example, "action.WS" adds a WS
			// handler.
			addDocumentAction(name.substring(7), value);
		} else if (!name.startsWith("%%%")) {
			addMetadata(name, value);
		}
	}

	/**
	 * A JavaScript action of the document: OpenAction when it opens (printdialog and silentprint
	 * print it), or DC, WS, DS, WP, DP before closing, before and after saving and printing.
	 */
	private void addDocumentAction(String name, String script) {
		if ("printdialog".equals(name) || "silentprint".equals(name)) {
			// Example: "printdialog" prepends "this.print({bUI: true, bSilent: false});" to the
			// script and makes it the OpenAction.
			script = "this.print({bUI: " + "printdialog".equals(name) + ", bSilent: " + "silentprint".equals(name) + "});" + script;
			name = "OpenAction";
		}
		PdfDictionary action = new PdfDictionary(pdfBuilder.objects);
		action.put("S", new PdfName("JavaScript"));
		action.put("JS", new PdfString(script));
		if ("OpenAction".equals(name)) {
			// There is only one OpenAction, so a later one replaces an earlier one.
			pdfBuilder.catalog.put("OpenAction", action);
			return;
		}
		// The additional-actions dictionary is created on first use and then shared by every later
		// handler.
		PdfDictionary actions = (PdfDictionary) pdfBuilder.catalog.get("AA");
		if (actions == null) {
			actions = new PdfDictionary(pdfBuilder.objects);
			pdfBuilder.catalog.put("AA", actions);
		}
		// DC is stored under the key WC; any other name is used as the key as it is, and a
		// repeated name replaces the earlier action.
		actions.put("DC".equals(name) ? "WC" : name, action);
	}

	@Override
	public void addImageItem(final Rectangle2 rectangle2, final CacheItem cacheItem, final String reference,
	                         final String altText) throws ForcedTerminationException {
		pdfBuilder.addImageItem(rectangle2, cacheItem, reference, altText);
	}

	@Override
	public void saveState() {
		// Without a builder nothing is pushed, and restoreState likewise does nothing.
		if (pdfBuilder == null) {
			return;
		}
		pdfBuilder.save();
		Saved saved = new Saved();
		// A clone is saved, so later concatenations do not change the saved copy.
		saved.transform = (AffineTransform) transform.clone();
		savedStates.push(saved);
	}

	@Override
	public void restoreState() {
		if (pdfBuilder == null) {
			return;
		}
		if (!savedStates.isEmpty()){
			// When the stack is empty, the transform goes back to identity instead of failing; the
			// builder is restored in both cases.
			transform = savedStates.pop().transform;
		}else{
			transform = new AffineTransform();
		}
		pdfBuilder.restore();
	}

	@Override
	public AffineTransform getTransform() {
		// A copy is returned, so callers cannot change the canvas transform through it.
		return (AffineTransform) (transform == null ? new AffineTransform() : transform.clone());
	}

	/**
	 * A form field in form mode: 0 text, 5 password, 7 and 14 text area, 3 radio button, 4 check
	 * box, 6 push button, 8 list box, 9 combo box; a control without area (hidden input) gives none.
	 */
	@Override
	public void addFormField(int type, Rectangle2 rect, String value, String name, boolean checked,
	                         List<GraphicsState.Entry> entries, boolean multiline, boolean readOnly, int maxLength,
	                         int flags, String fontFamily, String sampleText, String tooltip, String action, String format) {
		// Types 7 and 14 become multiline type 1, and 5 becomes 2; for example, 14 gives type 1
		// with multiline true. Other types pass through unchanged.
		multiline |= type == 14 || type == 7;
		type = type == 14 || type == 7 ? 1 : type == 5 ? 2 : type;
		// Fields are added only with text output, in form mode, and with a positive width, so a
		// hidden input gives no field.
		if (textOutput && formMode && rect.width > 0) {
			try {
				// The font is looked up at size 12; the sample text and the value are registered
				// as used text of that font before the field is added.
				FontMetrics fontMetrics = fontCache.getFontMetrics(new String[]{fontFamily}, 0, 12.0F, sampleText);
				fontMetrics.addUsedText(sampleText);
				fontMetrics.addUsedText(value);
				pdfBuilder.addFormField(type, rect, value, name, checked, entries, multiline, readOnly, maxLength, flags,
					transform, fontMetrics, tooltip, format, action);
			} catch (ForcedTerminationException e) {
				// the field is skipped when font loading is terminated
			}
		}
	}

	public String beginPageContent(final float x, final float y, final PageSize pageSize, final float scaling,
	                               final float pageGap, final float imageScaling, final float angle,
	                               final boolean line, final boolean header) {

		if (pdfBuilder == null) {
			pdfBuilder = new PdfBuilder("0.0.1", pdfVersion, fontCache, this);
		}
		// The transform is translate, then scale, then rotate, then image scale, so a point is
		// first image-scaled, then rotated, scaled and moved. Example: angle 90 gives cos 0 and
		// sin 1, turning (1, 0) into (0, 1).
		double sin = Math.sin(Math.toRadians(angle));
		double cos = Math.cos(Math.toRadians(angle));
		transform = new AffineTransform();
		transform.translate(x, y);
		transform.scale(scaling, scaling);
		transform.concatenate(new AffineTransform(cos, sin, -sin, cos, 0, 0));
		transform.scale(imageScaling, imageScaling);
		return pdfBuilder.startContent(x, y, pageSize, scaling, pageGap, imageScaling, angle, line, header);
	}

	@Override
	public void resetTransform() {
		transform = new AffineTransform();
		// Both sides return to identity, and the builder commits at once.
		pdfBuilder.resetTransform();
		pdfBuilder.commit();
	}

	public void drawBox(final Color2 bgColor, final boolean clipped,
	                    final float x, final float y, final int width, final int savedHeight,
	                    final int borderIndex, final int inset,
	                    final String topLeftColorSpec, final String bottomRightColorSpec, final String textColorSpec) {
		pdfBuilder.drawBox(bgColor, clipped, x, y, width, savedHeight, borderIndex, inset,
			topLeftColorSpec, bottomRightColorSpec, textColorSpec);
	}

	public void beginStructTag(final LayoutState.StructTag structTag, final String title, final float clipX, final float clipY,
	                           final String text, final String paraLang) {
		pdfBuilder.beginStructTag(structTag, title, clipX, clipY, text, paraLang);
	}

	public void drawStructTag(LayoutState.StructTag structTag, boolean imgPara, float clipX, String imageRef, float imageWidth, float imageHeight,
	                          String color, String rtf) {
		pdfBuilder.drawStructTag(structTag, imgPara, clipX, imageRef, imageWidth, imageHeight, color, rtf);
	}

	@Override
	public void setSmoothing(boolean on) {
		pdfBuilder.setSmoothing(on);
	}

	@Override
	public void closePath() {
		pdfBuilder.closePath();
	}

	@Override
	public void endPage() {
		pdfBuilder.endPage();
	}

	@Override
	public void finish() {
		pdfBuilder.close();
	}

	public void drawBorder(final boolean thinLine, final int yOffset, int y, int y1, int y2,
	                       float scale, Color2 clr, String imageRef,
	                       float vertMargin, float pageGap, final String text, final String text2) {
		pdfBuilder.drawBorder(thinLine, yOffset, y, y1, y2, scale, clr, imageRef, vertMargin, pageGap, text, text2);
	}

	@Override
	public void endDrawing() {
		pdfBuilder.endDrawing();
	}

	public void drawHeading(final boolean imgPara, final String data, final float clipX, final float clipY, final String text, final String i18n) {
		pdfBuilder.drawHeading(imgPara, data, clipX, clipY, text, i18n);
	}

	@Override
	public void closeDocument() {
		pdfBuilder.closeDocument();
	}

	public void drawTextLine(final boolean isProcessing, final int width, final int quality,
	                         final String data, final float scale, final float spaceFactor, final String i18n, final String text2) {
		pdfBuilder.drawTextLine(isProcessing, width, quality, data, scale, spaceFactor, i18n, text2);
	}

	public void drawTextBlock(int width, final boolean link, final String title, final int rotation, final String text,
	                          final float clipX, final float clipY, final String text3, final String text4) {
		pdfBuilder.drawTextBlock(width, link, title, rotation, text, clipX, clipY, text3, text4);
	}

	@Override
	public void setTextAlign(TextAlign textAlign, final boolean validRuns) {
		pdfBuilder.setTextAlign(textAlign, validRuns);
	}

	@Override
	public void resetStyle() {
		pdfBuilder.resetStyle();
	}

	public void drawTextAt(String text, float fontIndex, float rotAngle, int px, String data, String text2) {
		// A negative px draws nothing; setFontIndex below likewise ignores negative indexes.
		if (px >= 0) {
			pdfBuilder.drawTextAt(text, fontIndex, rotAngle, px, data, text2);
		}
	}

	@Override
	public void setFontIndex(int fontIndex) {
		if (fontIndex >= 0) {
			pdfBuilder.setFontIndex(fontIndex);
		}
	}

	public void drawTextBox(final String data, final boolean imgPara, final String align,
	                        final float clipX, final float clipY,
	                        final int validRuns, final String font, final String text) {
		pdfBuilder.drawTextBox(data, imgPara, align, clipX, clipY, validRuns, font, text);
	}

	@Override
	public void setTextMode(final boolean processing, final int yOffset) {
		pdfBuilder.setTextMode(processing, yOffset);
	}

	public void drawUnderlinedText(String data, final float x, final float y, String rotation, String text) {
		pdfBuilder.drawText(data, x, y, rotation, text);
		// The flag is raised after the text, so later images and links are marked as underlined
		// until endUnderline.
		underlined = true;
	}

	@Override
	public void endUnderline() {
		pdfBuilder.endText();
		underlined = false;
	}

	@Override
	public boolean isUnderlined() {
		return underlined;
	}

	@Override
	public void setAnchor(final String reference) {
	    pdfBuilder.setAnchor(reference);
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	// no-op for PDF output
	@Override
	public void setRenderFlags(boolean primary, boolean secondary) {
	}

	@Override
	public void addLinkTarget( String href ){
		// Null or empty hrefs are ignored; only one leading '#' is removed, so "##a" is stored as
		// "#a".
		if( href == null || href.length() == 0 )
			return;
		if( anchors == null ) {
			anchors = new HashSet<String>();
		}
		if(href.startsWith( "#" ) )
			href = href.substring( 1 );
		anchors.add(href);
	}

	@Override
	public boolean hasLink(String href ) {
		if( links == null ) {
			return false;
		}
		// The query is stripped of one leading '#', as addLink strips the hrefs it stores.
		if(href.startsWith( "#" ) )
			href = href.substring( 1 );
		return links.contains( href );
	}

	@Override
	public void addLink( String href ){
		if( href == null || href.length() == 0 )
			return;
		if( links == null ) {
			links = new HashSet<String>();
		}
		if(href.startsWith( "#" ) )
			href = href.substring( 1 );
		links.add(href);
	}

	@Override
	public boolean hasAnchor(String name ) {
		if( anchors == null ) {
			return false;
		}
		// The name is looked up as given, without removing '#', so "#a" is not found when only "a"
		// was stored.
		return anchors.contains( name );
	}

	@Override
	public boolean isCompressed(){
		return compressed;
	}

	@Override
	public boolean isEncrypted(){
		return encrypted;
	}

	public void setEncrypted(boolean b){
		encrypted = b;
	}

	public void setCompressed(boolean b){
		compressed = b;
	}

	@Override
	public void setFontFile(String type, boolean regular, String ttfFileName){
		// The key is the type, with "r" appended for the regular face; for example, "serif"
		// regular gives "serifr".
		pdfBuilder.setFontName(type+(regular?"r":""), ttfFileName);
	}
}
