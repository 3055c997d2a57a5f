/*
 * Builds one PDF page dictionary and the drawing operators for it. The constructor fills MediaBox,
 * Contents, StructParents and Resources, and addContentStream must set the current content stream
 * before any writeContent call. beginPage, setLayout and endPage wrap drawing in save/restore, a
 * clip and a matrix that maps layout units (origin at the top-left of the margin box, y pointing
 * down, multiplied by scale) onto PDF space; toPdfX, toPdfY and buildPatternMatrix use that same
 * mapping. Images, fonts, patterns and annotations go into lazily created resource entries and
 * Annots. write() may add a transparency group and colour space, then prefixes any text from
 * prependContent with its own clip and matrix.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.render.rtf.GradientBounds;
import com.melvatro.html.doc.render.rtf.GradientFill;
import com.melvatro.html.doc.util.Rectangle2;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfRawStream;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfResource;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.PdfValue;
import com.melvatro.pdf.parser.obj.PdfXObject;
import com.melvatro.util.EnvironmentUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PdfPage extends PdfDictionary
{
	/**
	 * Taken from the paper size at construction, in PDF units, and used unscaled in every clip and
	 * transform.
	 */
	public float pageWidth;
	public float pageHeight;
	
	/**
	 * Supplies the flatten flag that turns off landscape rotation, the logger, and the
	 * transparency state read in write().
	 */
	PdfContext context;
	public PdfDictionary resources;
	public PdfDictionary fonts;
	public PdfDictionary extraResources;
	public PdfArray procSet;
	/**
	 * The stream that writeContent, prependContent and flushClipAndCtm work on; it stays null
	 * until addContentStream is called.
	 */
	public PdfStream contentStream;
	public int structParentId;
	
	protected PageMargins margins;
	protected float scale;
	protected boolean clipEnabled;
	/**
	 * The constructor stores the padding already multiplied by scale. The setters store the value
	 * as given.
	 */
	protected float topPadding;
	protected float bottomPadding;
	protected float footerSpace;
	/**
	 * flushClipAndCtm uses this width for its clip when it is positive; otherwise it uses the
	 * width between the margins.
	 */
	protected double clipWidth;
	/**
	 * True between beginPage and endPage. While it is set, clipToMargins ignores the paddings and
	 * footer, and writeTransform and toPdfY leave topPadding out of the vertical offset.
	 */
	protected boolean backgroundPainting;
	/**
	 * Set by prependContent only, and required before flushClipAndCtm does anything.
	 */
	protected boolean textWritten;

	/**
	 * Set by addAnnotations; write() then adds the transparency Group entry whatever the context
	 * says.
	 */
	public boolean	annotsChanged;

	public PdfPage(ObjectStore wrt, 
			PageSize paper, 
			PageMargins margins,
			boolean clipEnabled, 
			float scale, 
			float topPadding, 
			float bottomPadding, 
			float footerSpace, 
			int structParentId, PdfContext context)
	{
		super(wrt);
		this.pageWidth	= paper.width;
		this.pageHeight	= paper.height;
		this.margins	= margins;
		this.scale	= scale;
		this.clipEnabled= clipEnabled;
		this.structParentId = structParentId;
		
		// Paddings are multiplied by scale once here, so later code adds them directly to margins
		// in PDF units. For example, a topPadding of 20 at scale 0.5 becomes 10.
		this.topPadding 	= topPadding * scale;
		this.bottomPadding  = bottomPadding * scale ;
		this.footerSpace	= footerSpace * scale;
		this.context	= context;

		
		put("Type", new PdfName("Page"));
		PdfArray	box = new PdfArray(wrt);
		box.add(new PdfInteger(0));
		box.add(new PdfInteger(0));
		// The cast truncates fractional sizes, so a width of 595.28 gives a MediaBox width of 595.
		box.add(new PdfInteger((int) pageWidth)); 
		box.add(new PdfInteger((int) pageHeight)); 
		put("MediaBox", box);
	
		// Starts empty; addContentStream appends a reference for each stream.
		this.put("Contents",  new PdfArray(wrt));
		this.put("StructParents", new PdfInteger(structParentId));

		resources	= new PdfDictionary(wrt);
		put("Resources",resources);
		
		fonts		= new PdfDictionary(wrt);
		resources.put("Font", fonts);
		
		// Starts with the standard procedure-set names for text and for greyscale, colour and
		// indexed images.
		procSet				= new PdfArray(wrt) ;
		resources.put("ProcSet", procSet);
		procSet.add(new PdfName("PDF"));
		procSet.add(new PdfName("Text"));
		procSet.add(new PdfName("ImageB"));
		procSet.add(new PdfName("ImageC"));
		procSet.add(new PdfName("ImageI"));
	}
	
	public PdfPage(PdfDictionary existing)
	{
		super(existing.document);
		// The same entries map is shared with the existing dictionary, so changes made through
		// either object show in both. Margins, context and contentStream stay null here.
		this.entries	= existing.entries;
	}
	
	public PdfPage(ObjectStore wrt)
	{
		super(wrt);
	}
	
	/**
	 * Appends a reference to Contents and makes this the stream that later writes go to. Earlier
	 * streams stay listed but receive no more content.
	 */
	public void	addContentStream(PdfStream stream)
	{
		((PdfArray) get("Contents")).add(new PdfReference(stream.objectNumber, document));
		contentStream	= stream;
	}

	/**
	 * Always sets backgroundPainting first, so the clip and transform written here ignore the
	 * paddings. With background set, no clip is written, the origin is the page corner rather than
	 * the margin corner, and only a marker comment is written. The opening "q" must be balanced by
	 * endPage's "Q".
	 */
	public void beginPage(boolean background, boolean landscape)
	{
		backgroundPainting = true;
		saveState();
		if (!background)
			clipToMargins();
		else
			writeContent("% start background\n");

		// When the context asks for flattening, landscape rotation is never applied.
		writeTransform(background, context.flatten ? false : landscape);
	}

	/**
	 * Writes the "Q" that closes the "q" from beginPage, dropping the clip and matrix set there.
	 */
	public void endPage()
	{
		backgroundPainting = false;
		writeContent("Q % reset paint mode to default\n");
	}
	
	public void saveState()
	{
		writeContent("q\n");
	}
	
	/**
	 * Writes a rectangle clip (re W n) in unscaled PDF units. The box's x starts at the left
	 * margin and its width is the page width minus both side margins. With margins of 36 on a
	 * 842-high page, topPadding 10, bottomPadding 5 and footerSpace 20 outside background
	 * painting, the box starts at y 61 and is 842-72-25-10 = 735 high.
	 */
	public void clipToMargins()
	{
		float top 	= backgroundPainting ? 0 : topPadding;
		float bottom= backgroundPainting ? 0 : bottomPadding + footerSpace;
		StringBuilder sb = new StringBuilder(); 
		sb.append(margins.left).append(" ");
		sb.append(margins.bottom + bottom).append(" ");
		sb.append(pageWidth - margins.left - margins.right).append(" ");
		sb.append(pageHeight - margins.top - margins.bottom - bottom - top).append(" re W n\n");
		writeContent(sb.toString());
	}	
	
	public void	setScale(float scale)
	{
		this.scale	= scale;
	}
	
	/**
	 * Starts the page's content state again (clip and matrix) for a layout pass: with
	 * resetScaling the origin is the page corner and the margins are not clipped.
	 */
	public void setLayout(boolean resetScaling, boolean landscape)
	{
		// The "Q" restores the state saved by beginPage or an earlier setLayout, and the new "q"
		// saves it again. Without this, each clip and cm would compound on the previous one.
		writeContent("Q q\n");
		if (!resetScaling)
			clipToMargins();
		writeTransform(resetScaling, context.flatten ? false : landscape);
	}

	public void resetTransform(boolean background)
	{
		writeTransform(background, false);
	}
	
	/**
	 * The optional landscape matrix maps (x, y) to (y + pageWidth - pageHeight, pageHeight - x),
	 * which rotates content by a quarter turn within the page. The scale matrix then negates y and
	 * moves the origin to the top-left of the margin box. For example, at scale 0.75, left margin
	 * 36, top margin 36 and topPadding 10 on an 842-high page, layout point (0, 0) lands at (36,
	 * 796).
	 */
	public void	writeTransform(boolean background, boolean landscape)
	{
		StringBuilder	aff	= new StringBuilder();
		if (landscape)
		{
			aff.append("0 -1 1 0 ").append((pageWidth - pageHeight)).append(" ").append(pageHeight).append(" cm\n");
		}	
		
		// With a null margins object, the origin falls back to the page corner even for
		// non-background content.
		float	xt	= !background && margins != null ? margins.left : 0;
		float	yt	= !background && margins != null ? margins.top : 0;
		aff.append(EnvironmentUtil.formatNumber(scale)).append(" 0 0 ").append(EnvironmentUtil.formatNumber(-scale)).append(" ").append(xt).append(" ").append(pageHeight - yt - (backgroundPainting ? 0 : topPadding)).append(" cm\n");
		aff.append("0 j\n2 J\n"); // mitre, square
	
		writeContent(aff.toString());
	}
	
	/**
	 * m holds the six PDF matrix values a b c d e f in order and must have at least six entries.
	 * They are concatenated onto the current matrix, not replacing it.
	 */
	public void concatMatrix(double m[])
	{
		StringBuilder	aff	= new StringBuilder();
		aff.append(EnvironmentUtil.formatNumber(m[0])).append(" ").append(EnvironmentUtil.formatNumber(m[1])).append(" ");
			aff.append(EnvironmentUtil.formatNumber(m[2])).append(" ").append(EnvironmentUtil.formatNumber(m[3])).append(" ");
			aff.append(EnvironmentUtil.formatNumber(m[4])).append(" ").append(EnvironmentUtil.formatNumber(m[5])).append(" cm\n");
			
		writeContent(aff.toString());
	}
	
	/**
	 * Uses the same numbers as writeTransform for non-landscape content, except that topPadding is
	 * always subtracted whatever the backgroundPainting setting. Pattern coordinates are therefore
	 * given in layout units.
	 */
	final PdfArray buildPatternMatrix() 
	{ // maps pattern space onto the page content coordinate system
		PdfArray matrix = new PdfArray(document);
		
		matrix.add(new PdfReal(scale));
		matrix.add(new PdfInteger(0));
		matrix.add(new PdfInteger(0));
		matrix.add(new PdfReal(-scale));
		matrix.add(new PdfReal(margins.left));
		matrix.add(new PdfReal(pageHeight - margins.top - topPadding));

		return matrix;
	}
	
	/**
	 * Converts a layout y (down from the top of the content area) to PDF y (up from the page
	 * bottom). With pageHeight 842, top margin 36, topPadding 10 and scale 0.75, y = 100 gives
	 * 842-36-10-75 = 721.
	 */
	float toPdfY(float y)
	{
		return pageHeight - margins.top - (backgroundPainting ? 0 : topPadding) - y * scale;
	}
	
	float toPdfX(float x)
	{
		return margins.left + x * scale;
	}


	/**
	 * Concatenates the bytes of every content stream as ISO-8859-1, one character per byte, so the
	 * result is the raw operator text, not extracted words. Contents may be a single reference or
	 * an array. Items with type code 14 are read as PdfStream and those with 11 as PdfRawStream. A
	 * stream with both rawBytes and data contributes both, rawBytes first.
	 */
	public String getText() throws PdfException {
		StringBuilder text = new StringBuilder();
		PdfValue  streamData = this.get("Contents");
		try {
            if (streamData instanceof PdfReference) {
                PdfObject reference = this.document.resolve(streamData);
                if (reference.getType() == 14 && ((PdfStream)reference).rawBytes != null) {
                    text.append(new String(((PdfStream)reference).rawBytes, "ISO8859_1"));
                }
                if (reference.getType() == 11 && ((PdfRawStream)reference).data != null) {
                    text.append(new String(((PdfRawStream)reference).data.toByteArray(), "ISO8859_1"));
                }
                if (reference.getType() == 14 && ((PdfStream)reference).data != null) {
                    text.append(new String(((PdfStream)reference).data, "ISO8859_1"));
                }
            } else {
                PdfArray arr = (PdfArray) streamData;
                // A page without a Contents entry yields an empty string.
                if (arr == null) return "";
                for (int i = 0; i < arr.size(); i++) {
                    PdfObject item = this.document.resolve(arr.get(i));
                    if (item.getType() == 14 && ((PdfStream)item).rawBytes != null) {
                        text.append(new String(((PdfStream)item).rawBytes, "ISO8859_1"));
                    }
                    if (item.getType() == 11 && ((PdfRawStream)item).data != null) {
                        text.append(new String(((PdfRawStream)item).data.toByteArray(), "ISO8859_1"));
                    }
                    if (item.getType() == 14 && ((PdfStream)item).data != null) {
                        text.append(new String(((PdfStream)item).data, "ISO8859_1"));
                    }
                }
            }
        } catch (UnsupportedEncodingException ignore) {
        }   
        return text.toString();
	}


	/**
	 * Registers the image under imgAlias in the XObject resources, creating that dictionary on
	 * first use. An existing entry with the same alias is replaced.
	 */
	public void addXObject (CachedImage imgSrc, PdfXObject img, String imgAlias)
	{
		PdfDictionary resource = getResources();
		PdfDictionary xobjects	= (PdfDictionary) resource.get("XObject");
		if(xobjects == null)
		{
			xobjects = new PdfDictionary(document);
			resource.put ("XObject", xobjects); 
		}
		xobjects.put (imgAlias, new PdfReference(img, document)); 
	}

  	/**
  	 * Appends a reference to the watermark object and, when the watermark has annotations of its
  	 * own, their array as well. The flag makes write() add a transparency group.
  	 */
  	public void addAnnotations(WatermarkAnnotation t) {
  		PdfArray annotations = getAnnotations();
  		annotations.add(new PdfReference(t.objectNumber, document));
  		PdfArray annots = t.getAnnotations();
  		if(annots != null) annotations.add(annots);
  		this.annotsChanged = true;

  	}

  	/**
  	 * The annotation dictionary is stored inline in Annots, not as a separate document object. Its
  	 * Rect comes from the box corners through toPdfX/toPdfY, so the first y is the larger PDF
  	 * value because the layout y axis points down. Contents is set only for non-empty text.
  	 */
  	public void addSquareAnnotation(Rectangle2 box, String text){
  		PdfArray annotations = getAnnotations();
		PdfDictionary subtype = new PdfDictionary(document);
		subtype.put("Subtype", new PdfName("Square"));
		if(text != null && text.length() != 0) {
			subtype.put("Contents", new PdfString(text));
		}

		PdfArray rec = new PdfArray(document);
		rec.add(new PdfReal(toPdfX(box.x)));
		rec.add(new PdfReal(toPdfY(box.y)));
		rec.add(new PdfReal(toPdfX(box.x + box.width)));
		rec.add(new PdfReal(toPdfY(box.y + box.height)));
		subtype.put("Rect", rec);
		subtype.put("F", new PdfInteger(288));
		annotations.add(subtype);

  	}

  	/**
  	 * Builds an embedded file stream, a file specification whose F and UF both name the file, an
  	 * empty form XObject used as the appearance, and the annotation itself. Each object is added
  	 * to the document before a reference to its objectNumber is made. With null content the
  	 * attachment is only logged and nothing is added.
  	 */
  	public void addFileAttachment(String fileName, String description, Rectangle2 box, byte[] contentBytes) {
		if(contentBytes == null) {
			context.log(8, "Cannot load attachment " + fileName + ":" + description);
			return;
		}
		PdfArray annotations = getAnnotations();

		PdfStream fileStream = new PdfStream(document);
		document.add(fileStream);
		fileStream.put("Type", new PdfName("EmbeddedFile"));
		fileStream.put("Size", new PdfInteger(contentBytes.length));
		fileStream.setData(contentBytes);

		PdfDictionary spec = new PdfDictionary(document);
		document.add(spec);
  		spec.put("Type", new PdfName("Filespec"));
  		spec.put("UF", new PdfString(fileName));
  		spec.put("F", new PdfString(fileName));
  		PdfDictionary efNode = new PdfDictionary(document);
  		efNode.put("F", new PdfReference(fileStream.objectNumber, document));
		spec.put("EF", efNode);


		// The appearance box is box-sized at the origin, or zero-sized when no box is given.
		PdfArray bbox = new PdfArray(document);
		bbox.add(new PdfInteger(0));
		bbox.add(new PdfInteger(0));
		bbox.add(new PdfReal(box != null ? box.width : 0)); 
		bbox.add(new PdfReal(box != null ? box.height : 0)); 

		PdfStream form = new PdfStream(document);
		document.add(form);
		form.put("Type", new PdfName("XObject"));
		form.put("Subtype", new PdfName("Form"));
		form.put("FormType", new PdfInteger(1));
		form.put("BBox", bbox);
		PdfArray procSet				= new PdfArray(document) ;
		procSet.add(new PdfName("PDF"));


		PdfDictionary fsResources	= new PdfDictionary(document);
		fsResources.put("ProcSet", procSet);
		form.put("Resources", fsResources);

		// The form content is a single comment line, so the appearance draws nothing.
		form.append("%\n");

		PdfDictionary isqa = new PdfDictionary(document);
		document.add(isqa);
  		isqa.put("Subtype", new PdfName("FileAttachment"));
		// Contents and the title T are written only for a non-empty description.
		if(description != null && description.length() != 0) {
			isqa.put("Contents", new PdfString(description));
			isqa.put("T", new PdfString("Attachment"));
		}
		// Without a box, the annotation gets neither Rect nor appearance, only the file link.
		if(box != null) {
			PdfArray rec = new PdfArray(document);
			rec.add(new PdfReal(toPdfX(box.x)));
			rec.add(new PdfReal(toPdfY(box.y)));
			rec.add(new PdfReal(toPdfX(box.x + box.width)));
			rec.add(new PdfReal(toPdfY(box.y + box.height)));
	  		isqa.put("Rect", rec);

	  		PdfDictionary ap = new PdfDictionary(document);
	  		ap.put("D", new PdfReference(form.objectNumber, document));
	  		ap.put("N", new PdfReference(form.objectNumber, document));
			isqa.put("AP", ap);
		}
  		isqa.put("FS", new PdfReference(spec.objectNumber, document));
  		
  		annotations.add(new PdfReference(isqa.objectNumber, document));
  	}

	/**
	 * Builds a radial shading (ShadingType 3) pattern and registers it under gradientAlias. The
	 * stitching function joins two exponential functions at bound 1.0 on a domain of [0, 1].
	 * Encode [1 0] reverses the first one, so the shading parameter t is fed in as 1 - t.
	 */
	public void addGradientPattern (String gradientAlias, GradientFill dataFill, int xOffset, int yOffset, int w, int h) {
		PdfDictionary resource = getResources();
		PdfDictionary patterns = (PdfDictionary) resource.get("Pattern");
		if(patterns == null) {
			patterns = new PdfDictionary(document);
			resource.put ("Pattern", patterns); 
		}
		Color2 fromColor =	dataFill.startColor;
		Color2 toColor =		dataFill.endColor;
		GradientBounds fromBounds =	dataFill.startBounds;
		GradientBounds toBounds = dataFill.endBounds;

		// color #1
		PdfDictionary color1func = new PdfDictionary(document);
		PdfArray	colorBound1 = new PdfArray(document);
		colorBound1.add(new PdfInteger(0));
		colorBound1.add(new PdfInteger(1));
		color1func.put("Domain", colorBound1);	// [ 0, 1 ]

		PdfArray arr = new PdfArray(document); //foreground
		arr.add(new PdfReal((float) fromColor.getRed()/255));
		arr.add(new PdfReal((float) fromColor.getGreen()/255));
		arr.add(new PdfReal((float) fromColor.getBlue()/255));
		
		color1func.put("C0", arr);  // [fromColor.red/255f, fromColor.green/255f, fromColor.blue/255f]
		
		PdfArray arr1 = new PdfArray(document); //background
		arr1.add(new PdfReal( (float) toColor.getRed()/255));
		arr1.add(new PdfReal( (float) toColor.getGreen()/255));
		arr1.add(new PdfReal( (float) toColor.getBlue()/255));
		color1func.put("C1", arr1);  // [toColor.red/255f, toColor.green/255f, toColor.blue/255f]

		color1func.put("FunctionType", new PdfInteger(2));
		color1func.put("N",	new PdfReal(2.8F));
		
		// color #2		
		PdfDictionary color2func = new PdfDictionary(document);
		PdfArray colorBound2 = new PdfArray(document);
		colorBound2.add(new PdfInteger(0));
		colorBound2.add(new PdfInteger(1));
		color2func.put("Domain", colorBound2);	// [ 0, 1 ]

		PdfArray arr3= new PdfArray(document); //foreground
		arr3.add(new PdfReal(0.929F));
		arr3.add(new PdfReal(0.357F));
		arr3.add(new PdfReal(1.0F));
		
		color2func.put("C0", arr3);
		
		PdfArray arr4 = new PdfArray(document); //background
		arr4.add(new PdfReal(0.941F));
		arr4.add(new PdfReal(0.4F));
		arr4.add(new PdfReal(1.0F));
		color2func.put("C1", arr4);

		color2func.put("FunctionType", new PdfInteger(2));
		color2func.put("N",	new PdfReal(1.374F));

		// color #3
		PdfDictionary color3func = new PdfDictionary(document);
		PdfArray colorBound3 = new PdfArray(document);
		colorBound3.add(new PdfInteger(0));
		colorBound3.add(new PdfInteger(1));
		color3func.put("Domain", colorBound3);	// [ 0, 1 ]

		// Two functions with one bound: the first covers [0, 1) and the second only the point 1.
		PdfArray functions = new PdfArray(document); // bounded functions
		functions.add(color1func);
		functions.add(color2func);
		color3func.put("Functions", functions);

		PdfArray bounds = new PdfArray(document);
		bounds.add(new PdfReal(1.0F));
		color3func.put("Bounds", bounds);
		
		PdfArray encode = new PdfArray(document);
		encode.add(new PdfInteger(1));
		encode.add(new PdfInteger(0));
		encode.add(new PdfInteger(0));
		encode.add(new PdfInteger(1));
		color3func.put("Encode", encode);
		
		color3func.put("FunctionType", new PdfInteger(3));
		
		//draw gradient
		PdfDictionary	shading	= new PdfDictionary(document);
		shading.put("ShadingType", new PdfInteger(3));
		shading.put("ColorSpace", new PdfName("DeviceRGB"));
		shading.put("Function", color3func);

		// The first circle is centred on fromBounds with a radius equal to its distance to
		// toBounds; the second has the same centre and radius 0. So t = 0 is the outer ring, where
		// the reversed first function gives toColor (C1), and t nearing 1 is the centre, where it
		// gives fromColor (C0).
		PdfArray	coords	= new PdfArray(document);
		coords.add(new PdfReal(fromBounds.x));
		coords.add(new PdfReal(fromBounds.y));
		coords.add(new PdfReal(toBounds.distanceTo(fromBounds)));
		coords.add(new PdfReal(fromBounds.x));
		coords.add(new PdfReal(fromBounds.y));
		coords.add(new PdfReal(0.0F));
				
		shading.put("Coords", coords);
		
		// Both ends are extended, so colour continues outside the outer circle and inside the
		// centre point.
		PdfArray	extend	= new PdfArray(document);
		extend.add(new PdfBoolean((boolean) true));
		extend.add(new PdfBoolean((boolean) true));
		shading.put("Extend", extend);

		PdfDictionary	pattern	= new PdfDictionary(document);
		pattern.put("Type",	new PdfName("Pattern"));
		pattern.put("PatternType",	new PdfInteger(2));
		pattern.put("Shading",	shading);
		// Uses the layout-to-page matrix, so the coords above are in layout units.
		pattern.put("Matrix",	buildPatternMatrix());
		document.add(pattern);
		patterns.put(gradientAlias, new PdfReference(pattern.objectNumber, document));
	}

	/**
	 * Builds a tiling pattern whose cell draws the image once. The cell matrix scales the unit
	 * image space to imgw*scale by imgh*scale, and XStep and YStep repeat the tile at that same
	 * scaled size. Registers the pattern under patternName in the page's Pattern resources and
	 * returns that name unchanged.
	 */
	String	addPattern(String patternName, PatternSource imgPattern, int shiftLeft, int shiftDown, int xOffset, int yOffset)
	{
		// tiling pattern that paints the image once per cell
		PdfStream	pattern	= new PdfStream(document);
		document.add(pattern);
		
		int imgw	= imgPattern.image.getWidth();
		int imgh	= imgPattern.image.getHeight();
		
		StringBuilder ptnc	= new StringBuilder();
			ptnc.append("q\n");
			ptnc.append(EnvironmentUtil.formatNumber(imgw * scale)).append(" 0 0 ").append(EnvironmentUtil.formatNumber(imgh * scale)).append(" ").append(0).append(" ").append(0).append(" cm\n");  
			ptnc.append("\t/").append(imgPattern.resourceName).append(" Do\n");
			ptnc.append("Q\n");
		pattern.append(ptnc.toString());

		pattern.put("PatternType",	new PdfInteger(1));
		pattern.put("TilingType",	new PdfInteger(1));
		pattern.put("PaintType",	new PdfInteger(1));
		// The matrix places the pattern origin at the page point of the shifted offset. For
		// example, at scale 0.75 with left margin 36, xOffset 10 and shiftLeft 2, x = 36 + 12*0.75
		// = 45.
		PdfArray matrix = new PdfArray(document);
		matrix.add(new PdfReal(1.0F));
		matrix.add(new PdfInteger(0));
		matrix.add(new PdfInteger(0));
		matrix.add(new PdfReal(1.0F));
		matrix.add(new PdfReal(toPdfX(xOffset + shiftLeft))); 
		matrix.add(new PdfReal(toPdfY(yOffset + shiftDown))); 
		pattern.put("Matrix",	matrix);

		if(imgPattern != null)
		{
		    // The pattern has its own resource dictionary because the cell content names the image
		    // (and any overlay) by resourceName, and pattern content is resolved against the
		    // pattern's own resources.
		    PdfDictionary	pttRes	= new PdfDictionary(document);
			pattern.put("Resources", pttRes);
			PdfDictionary xo	= new PdfDictionary(document);
				pttRes.put("XObject", xo);
			xo.put(imgPattern.resourceName, new PdfReference(imgPattern.objectNumber, document));
            if (imgPattern.overlay != null)
                xo.put(imgPattern.overlay.resourceName, new PdfReference(imgPattern.overlay.objectNumber, document));
		}

		PdfArray bbox = new PdfArray(document);
		bbox.add(new PdfInteger(0));
		bbox.add(new PdfInteger(0));
		bbox.add(new PdfInteger(imgw)); 
		bbox.add(new PdfInteger(imgh)); 
		pattern.put("BBox",	bbox);
		pattern.put("XStep",	new PdfReal(imgw * scale));
		pattern.put("YStep",	new PdfReal(imgh * scale));
		
		PdfDictionary resource = getResources();
		PdfDictionary patterns	= (PdfDictionary) resource.get("Pattern");
		if(patterns == null)
		{
			patterns = new PdfDictionary(document);
			resource.put("Pattern", patterns);
		}
		patterns.put(patternName, new PdfReference(pattern.objectNumber, document));
		
		return patternName;
	}
	
	/**
	 * The font is registered under its name only if that name is not yet present, so the first
	 * registration wins and later ones are ignored. The stored value is cast to PdfReference.
	 */
	public void addFont(FontBuilder font)
	{
		PdfDictionary resource = getResources();
		PdfDictionary fontResources	= (PdfDictionary) resource.get("Font");
		if(fontResources == null)
		{
			fontResources = new PdfDictionary(document);
			resource.put("Font", fontResources);
		}
		PdfReference	f	= (PdfReference) fontResources.get(font.getFontName());
		if(f == null)
		{
			fontResources.put(font.getFontName(), new PdfReference(font.objectNumber, document));
		}
	}

	/**
	 * Returns the Resources dictionary, creating and storing an empty one if absent. A value with
	 * type code 2 is resolved through the document, and one with code 10 is used directly. Any
	 * other type, or a failed resolve (which is printed), gives null, so callers must allow for
	 * null.
	 */
	PdfDictionary getResources()
	{
		PdfDictionary r= null;
		PdfValue rc = get("Resources");
		if(rc == null) 
		{
			r = new PdfDictionary(document);
			put("Resources", r);
		}
		else if(rc.getType() == 2)
		{
			try
			{
				r= (PdfDictionary) document.resolve(rc);
			}
			catch(PdfException inf)
			{
				inf.printStackTrace();
			}
		}
		else if(rc.getType() == 10)
		{
			r= (PdfDictionary) rc;
		}
		return r;
	}
	
	/**
	 * Same pattern as getResources for the Annots array: created when absent, resolved for type
	 * code 2, used directly for code 9, otherwise null.
	 */
	public PdfArray getAnnotations()
	{
		PdfArray r= null;
		PdfValue rc = get("Annots");
		if(rc == null)
		{
			r = new PdfArray(document);
			put("Annots", r);
		}
		else if(rc.getType() == 2)
		{
			try
			{
				r= (PdfArray) document.resolve(rc);
			}
			catch(PdfException inf)
			{
				inf.printStackTrace();
			}
		}
		else if(rc.getType() == 9)
		{
			r= (PdfArray) rc;
		}
		return r;
	}

	/**
	 * Collects the entry values of the XObject, Pattern and Font subdictionaries as stored, which
	 * may be references rather than the objects they point to. A resolve failure is printed and
	 * the list gathered so far is returned.
	 */
	public Collection<PdfObject> getResourceObjects(){
		Collection<PdfObject> resources = new ArrayList<PdfObject>();
		try {
			PdfDictionary rr = getResources();
			if(rr != null) {
				PdfDictionary xObjects = (PdfDictionary) document.resolve(rr.get("XObject"));
				if(xObjects != null) resources.addAll(xObjects.values());
				PdfDictionary patterns = (PdfDictionary) document.resolve(rr.get("Pattern"));
				if(patterns != null) resources.addAll(patterns.values());
				PdfDictionary fonts = (PdfDictionary) document.resolve(rr.get("Font"));
				if(fonts != null) resources.addAll(fonts.values());
			}

		}catch (PdfException ex){
			ex.printStackTrace();
		}
		return resources;
	}

	/**
	 * Fills replacements without changing this page. Each entry in the XObject, Pattern and Font
	 * resources must be a PdfReference. If an entry's target has no replacement yet, it is
	 * resolved and compared with equals against each reference in rs, resolved through that
	 * reference's own document. The first match maps the target to that reference. Targets with no
	 * match are left out.
	 */
	public void mapDuplicateResources(HashSet rs, HashMap replacements) throws PdfException {
		String[] resType = {"XObject", "Pattern", "Font"};
		PdfDictionary rr = getResources();
		if(rr == null) return;

		for(int i = 0; i < resType.length; i++) {
			PdfValue xo = rr.get(resType[i]);
			PdfDictionary obs = (PdfDictionary) document.resolve(xo);
			if(obs == null) continue;

			Set<String> keys = obs.entries.keySet();
			for(String key : keys) {
				PdfReference current = (PdfReference) obs.get(key);
				PdfReference rep = (PdfReference) replacements.get(current.target);
				if(rep == null) {
					PdfResource source = (PdfResource)document.resolve(current);
					for(Iterator<PdfReference> it = rs.iterator(); it.hasNext(); ) {
						PdfReference iref = it.next();
						PdfResource target = (PdfResource)iref.document.resolve(iref);
						if (target.equals(source)) {
							replacements.put(current.target, iref);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the text after the existing bytes of the current stream, using the platform default
	 * charset; null or empty text is ignored. Setting textWritten is what makes flushClipAndCtm
	 * later put a clip and matrix in front of the whole stream.
	 */
	public void	prependContent(String stream)
	{
		if(stream == null || stream.length() == 0) return;
		textWritten = true;
		byte[] trick = stream.getBytes();
		if(contentStream.data == null || contentStream.data.length == 0) {
			contentStream.data = trick;
			return;
		}
		byte[] res = new byte[contentStream.data.length + trick.length];
		System.arraycopy(contentStream.data, 0, res, 0, contentStream.data.length);
		System.arraycopy(trick, 0, res, contentStream.data.length, trick.length);
		contentStream.data = res;
	}
	
	public void	writeContent(String stream)
	{
		contentStream.append(stream);
	}
	
	/**
	 * Puts a clip rectangle and the layout matrix before the stream data, so the text added
	 * through prependContent is drawn in layout coordinates. The clip height leaves out
	 * footerSpace, and its width is clipWidth when that is positive. The ctmPrepended flag makes
	 * repeat calls, such as repeated writes, do nothing. Any exception, including a stream with no
	 * data, is printed and the stream is left as it was.
	 */
	public void flushClipAndCtm()
	{
		if(!textWritten) return;
		try{
			PdfStream stream = contentStream;

			if(stream.ctmPrepended) return;

			StringBuilder sb = new StringBuilder(); 
			sb.append(margins.left).append(" ");
			sb.append(margins.bottom + bottomPadding).append(" ");

			if(clipWidth > 0)
				sb.append(clipWidth).append(" ");
			else
				sb.append(pageWidth - margins.left - margins.right).append(" ");
			
			sb.append(pageHeight - margins.top - margins.bottom - bottomPadding - topPadding).append(" re W n\n");

			sb.append("% modifyCTM\n");
			sb.append(scale).append(" 0 0 ").append(-scale).append(" ").append(margins.left).append(" ").append(pageHeight - margins.top - topPadding).append(" cm\n");
			byte[] trick = sb.toString().getBytes();
			byte[] res = new byte[trick.length + stream.data.length];
			System.arraycopy(trick, 0, res, 0, trick.length);
			System.arraycopy(stream.data, 0, res, trick.length, stream.data.length);
			stream.data = res;
			stream.ctmPrepended = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Stored as given, without the scale factor the constructor applies.
	 */
	public void setTopPadding(float topPadding) {
		this.topPadding = topPadding;
	}

	public void setBottomPadding(float bottomPadding) {
		this.bottomPadding = bottomPadding;
	}
	@Override
	public void write(PdfOutput out, PdfContext context, HashMap objectXRefs, RenderState rs) throws IOException {

		// Adds a DeviceRGB transparency group (isolated and knockout both false) when the
		// condition on the page and write contexts holds, or whenever annotations were added
		// through addAnnotations.
		if(
				(this.context == null && context != null && (!context.transparencyUsed || (this.context != null && !this.context.transparencyUsed)))
		  ||  this.annotsChanged
			){
			PdfDictionary group = new PdfDictionary(document);
			group.put("Type", new PdfName("Group"));
			group.put("S", new PdfName("Transparency"));
			group.put("I", new PdfBoolean(false));
			group.put("CS", new PdfName("DeviceRGB"));
			group.put("K", new PdfBoolean(false));
			put("Group", group);
		}

		// The colour space is built by the page's own context and overrides any existing
		// ColorSpace resource.
		if(this.context != null && this.context.transparencyUsed) {
			PdfDictionary colorSpace = this.context.buildColorSpace(document);
			getResources().put("ColorSpace", colorSpace);
		}

		// Must run before the dictionary is serialized, so the clip and matrix prefix is already
		// in the content stream data.
		flushClipAndCtm(); 
		super.write(out, context, objectXRefs, rs);
	}

}
