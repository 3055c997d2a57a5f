/*
 * Lays out an HTML body into fixed-height pages and paints each page to a BufferedImage, which is
 * either kept in memory or written as a PNG file. render first lays out the root, repeating
 * preferred-width passes until one reports DONE, then walks the content height page by page,
 * choosing one break per page from the candidates collectBreaks returns. Once the breaks are
 * fixed, page-number references and list markers are filled in. Each page is then painted: header
 * float, the root clipped to its slice, top and bottom floats, absolute items stacked up from the
 * foot, and left floats placed as watermarks. measurePageBreak replays the same breaks without
 * painting to find how many leading pages to keep, and one PageLayout carries the position stacks,
 * width stacks and break list through all of these steps.
 */
package com.melvatro.html.doc.render.rtf;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.css.CssDimension;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.render.AnnotationGroup;
import com.melvatro.html.doc.render.ListMarkerRenderer;
import com.melvatro.html.doc.render.Measurable;
import com.melvatro.html.doc.render.BlockRender.RenderPass;
import com.melvatro.html.doc.render.TextRender;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;
import com.melvatro.util.StringUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class PageRenderer extends DocumentRenderer {
  /**
   * Pages collect here in paint order; it is created only when there is no output directory, or
   * when not measuring only, and stays null otherwise.
   */
  public Vector<BufferedImage> renderedImages;
  /**
   * When set, render returns right after the first layout and break replay, storing the root
   * height in pageCount and painting nothing.
   */
  boolean measureOnly;
  /**
   * Directory that receives the PNG pages; null sends the images to renderedImages instead.
   */
  private File outputDir;
  /**
   * Base name of the PNG files: page index 0 is written as prefix.png and later pages as
   * prefix_N.png.
   */
  private String filePrefix;
  /**
   * Set only in measure-only mode, where it holds the root's laid-out height in pixels rather than
   * a page count.
   */
  public int pageCount;
  /**
   * Handed unchanged to the PageLayout constructor.
   */
  private Map attributes;

  /**
   * Constructor for image output; height becomes the page height given to PageLayout, and a null
   * outputDir makes pages accumulate in renderedImages.
   */
  public PageRenderer(final int height, final int contentWidth, 
      final String documentTitle, final File outputDir, final String filePrefix, 
      final Map attributes, final Vector<StatusMessage> statusMessages) {
    super();
    this.contentWidth = contentWidth;
    this.pageHeight = height;
    this.documentTitle = documentTitle;
    this.outputDir = outputDir;
    this.filePrefix = filePrefix;
    if(outputDir==null) this.renderedImages = new Vector<BufferedImage>();
    this.statusMessages = statusMessages; 
    this.attributes = attributes;    
  }

  /**
   * Constructor with no output directory; with measureOnly true renderedImages stays null, which
   * works only because render returns before painting in that mode.
   */
  public PageRenderer(int htmlHeight, int contentWidth, boolean measureOnly) {
    super();
    this.contentWidth = contentWidth;
    this.pageHeight = htmlHeight;
    this.measureOnly = measureOnly;
    if(!measureOnly) this.renderedImages = new Vector<BufferedImage>();
  }

  @Override
  public RenderResult render(ParseContext context, MELVATRO melvatro, int width, OutputStream out0) throws IOException {
    BoxElement body = context.getBody();
    PageSize initialPageSize = pageSizeAt(1);
    PageMargins initialPageMargins = pageMarginsAt(1);
    // Default margins are swapped for zero margins on the first page only, so initialW and
    // initialH span the whole page; later pages use pageMarginsAt as returned.
    if (initialPageMargins == PageMargins.DEFAULT_PAGE_MARGINS) {
      initialPageMargins = new PageMargins(0f, 0f, 0f, 0f);
    }

    float initialW = initialPageSize.width - initialPageMargins.left - initialPageMargins.right;
    float initialH = initialPageSize.height - initialPageMargins.top - initialPageMargins.bottom;

    melvatro.testTermination();
    float scale = 1f;
    int height;
    int firstAvailableHeight = 0;
    if (width <= 0) {
      width = (int) (initialW * Length.PIXELS_PER_POINT + .5f);
      height = (int) (initialH * Length.PIXELS_PER_POINT + .5f);
    } else {
      scale = width / (initialW * Length.PIXELS_PER_POINT);
      // The two 1.35 factors cancel, so the height keeps the content area's aspect ratio, as the
      // slices a page shows: a 600 x 800 content area at width 1080 gives 1440.
      height = (int) ((initialH / initialW) * (width / Length.PIXELS_PER_POINT) * Length.PIXELS_PER_POINT + .5f);
    }
    PageLayout pageLayout = new PageLayout(melvatro, this, width, height, this.pageHeight, attributes, measureOnly, statusMessages);
    context.setPageContext(pageLayout);
    // The context receives the inverse of scale times PIXELS_PER_POINT, which converts layout
    // pixels back to points.
    context.setScale(1f / (scale * Length.PIXELS_PER_POINT));

    pageLayout.setFirstPageNumber(pageNumber);
    pageLayout.setHeaderText(headerText);
    pageLayout.setFooterText(footerText);
    pageLayout.setFirstPageNumber(pageNumber);
    pageLayout.setSettings(settings);
    pageLayout.setStatusAttributes(statusAttributes);
    // When the context already has a page context, that context's page numbers are filled in after
    // the breaks are fixed.
    pageLayout.setSuppressed(context.hasPageContext());
    pageLayout.fixed = measureOnly;
    pageLayout.setLanguage(context.getLanguage());
    // rootRender has to exist before availableHeight and the layout loop below, since both read
    // it.
    rootRender = layoutRoot(body, pageLayout, context);
    melvatro.testTermination();
    if (settings != null) {
      settings.setProgress(15, null);
    }
    int containerHeight = rootRender.getContainerHeight();
    firstAvailableHeight = availableHeight(1, null, 0, containerHeight, 1f / (scale * Length.PIXELS_PER_POINT), false, pageLayout);
    pageLayout.setAvailable(firstAvailableHeight);
    RenderResult result;
    // A pass that does not finish reports the width it needs, which is pushed with fixed set
    // before the layout is reset and rerun. The loop ends only when a pass returns DONE.
    while ((result = rootRender.layout(RenderPass.PreferredWidth)) != RenderResult.DONE) {
      melvatro.testTermination();
      if (settings != null) {
        settings.setProgress(20, null);
      }
      rootRender.resetLayout();
      int requiredWidth = result.requiredWidth;
      pageLayout.fixed = true;
      pageLayout.pushWidth(requiredWidth);
    }

    // Breaks recorded during layout are replayed in sorted order, with a reset before each one so
    // state from one slice does not carry into the next.
    pageLayout.sortBreaks(true);
    if (settings != null) {
      settings.setProgress(25, null);
    }
    Iterator i5 = pageLayout.breakPoints.iterator();
    while (i5.hasNext()) {
      LayoutState.BreakPoint break_ = (LayoutState.BreakPoint) i5.next();
      pageLayout.reset();
      melvatro.testTermination();
      rootRender.renderPart(break_);
      pageLayout.lastBreakLevel = break_.computeLevel();
    }
    breakPoints = pageLayout.breakPoints;
    // Total laid-out height; it bounds the page-break walk below.
    int cumulativeHeight = rootRender.getHeight();

    if (measureOnly) {
      pageCount = cumulativeHeight;
      return RenderResult.DONE;
    }

    {

      // iterCount is the 1-based page number used for page size and margins, and offsetY is the
      // current page's top in pixels.
      int iterCount = 0;
      int offsetY = 0;
      int existingBreakFloatHeight = 0;
      { // compute page breaks
        // The test includes equality, so content that ends exactly on a page edge gets one more
        // pass, where collectBreaks or the end check stops the walk.
        while (offsetY <= cumulativeHeight) {
          melvatro.testTermination();
          iterCount++;
          PageSize pi = pageSizeAt(iterCount);
          PageMargins pm = pageMarginsAt(iterCount);
          float w = pi.width - pm.left - pm.right;
          pageLayout.pushWidth((int) (w * scale * Length.PIXELS_PER_POINT));
          int avail = availableHeight(iterCount, null, offsetY, containerHeight, 1f / (scale * Length.PIXELS_PER_POINT), false, pageLayout);
          // When the next fixed break comes before the page is full, the page ends there and no
          // candidate search is needed.
          int breakHeight = nextBreakOffset(offsetY, iterCount, avail);
          // Float space at the current page; the value from the last page walked feeds the
          // hanging-break test after the loop.
          existingBreakFloatHeight = floatSpaceAt(pageLayout, iterCount, offsetY, containerHeight);
          if (breakHeight < avail) {
            offsetY += breakHeight;
            continue;
          }

          pageLayout.index = offsetY;
          pageLayout.available = breakHeight;

          pageLayout.reset();
          ArrayList breakPoints = new ArrayList();
          // Candidate breaks within the window from offsetY to offsetY plus breakHeight; DONE
          // means the remaining content fits.
          RenderResult collectResult = rootRender.collectBreaks(breakPoints, offsetY, breakHeight);
          if (RenderResult.DONE != collectResult) {
            // After sorting with breakComparator, the first entry is the preferred break.
            Collections.sort(breakPoints, pageLayout.breakComparator);
            LayoutState.BreakPoint best = (LayoutState.BreakPoint) breakPoints.get(0);
            // If the best break sits at the page top, the offset would not advance and the page
            // would be an empty slice. A forced break at the fitting length is taken instead.
            if (best.computeLevel() == offsetY) {
              best = new LayoutState.BreakPoint(rootRender, true, offsetY + breakHeight);
            }
            pageLayout.breakPoints.add(best);
            pageLayout.reset();
            melvatro.testTermination();
            rootRender.renderPart(best);
            pageLayout.lastBreakLevel = best.computeLevel();
            // The page height becomes the distance to the chosen break. With offsetY 1000 and a
            // break at level 1730, breakHeight is 730, so the next page starts at 1730.
            breakHeight = best.computeLevel() - offsetY;
          } else {
            // With no candidate, the walk ends if the content finishes inside this window;
            // otherwise a forced break is cut at the full window length.
            if (cumulativeHeight <= offsetY + breakHeight) {
              break;
            }
            LayoutState.BreakPoint nextBreakpoint = new LayoutState.BreakPoint(rootRender, true, offsetY + breakHeight);
            pageLayout.breakPoints.add(nextBreakpoint);
            rootRender.renderPart(nextBreakpoint);
            pageLayout.lastBreakLevel = nextBreakpoint.computeLevel();
          }
          offsetY += breakHeight;
        }
      }
      {
        pageLayout.reset();
        // A non-forced break on the root that marks the end of the content.
        LayoutState.BreakPoint final_BreakPoint = new LayoutState.BreakPoint(rootRender, false);
        // remove hanging final Page Break
        if (breakPoints!=null && breakPoints.size()>0) {
          if (final_BreakPoint.computeLevel()==offsetY+existingBreakFloatHeight)
            breakPoints.remove(breakPoints.size() - 1);
        }
        // the breaks at the top go; the final one stays also for a document of no height, as its one page
        pageLayout.sortBreaks(true);
        // It is added after sorting, so it is always the last entry and the final slice runs to
        // the end of the content.
        pageLayout.addBreak(final_BreakPoint);
        pageLayout.finishLayout();
        if (settings != null) {
          settings.setProgress(30, null);
        }
      }
      StringUtil.parsePageLimit(documentTitle);
      // The larger of height and maximum extent, so content reaching past the root still counts;
      // it is used only when the first available height came out as zero.
      int textHeight = Math.max(rootRender.getHeight(), rootRender.getMaxExtent());
      if (firstAvailableHeight == 0) firstAvailableHeight = textHeight;
      // Anchors are mapped to pages first, then the page context fills its numbers, and pageRender
      // is laid out again at its parent's width so the new text fits.
      if (context.hasPageContext()) {
        melvatro.testTermination();
        pageLayout.reset();
        HashMap anchorMap = new HashMap();
        pageLayout.fillPageNumbers(anchorMap);
        context.getPageContext().fillPageNumbers(pageLayout, anchorMap);
        pageLayout.pushWidth(pageRender.getParentBox().getWidth());
        pageRender.layout(RenderPass.Special);
        pageLayout.popWidth();
        pageLayout.reset();
        if (settings != null) {
          settings.setProgress(35, null);
        }
      }
      // Left floats receive a preferred-width layout before any page is painted.
      if (leftFloats != null) {
        Iterator i4 = leftFloats.iterator();
        while (i4.hasNext()) {
          TextRender render = (TextRender) i4.next();
          render.layout(RenderPass.PreferredWidth);
        }
      }
      if (outputDir!=null) {
        // PNGs with this prefix left from an earlier run are removed, so pages beyond the new
        // count do not linger; directories are kept.
        File[] fileList = outputDir.listFiles();
        for(File f : fileList) {
          String name = f.getName();
          if(name.startsWith(filePrefix) && name.endsWith(".png") && !f.isDirectory()) {
            f.delete();
          }
        }
      }
      // A marker without an of attribute gets the last page number: first page 1 with 5 breaks
      // gives 5. A marker with one is looked up through the anchors and turned into a page by
      // countBreaksBefore, and a negative lookup leaves it unset. Each group's width is recomputed
      // after its numbers change.
      if (pageLayout.items != null) {
        HashMap anchorMap = new HashMap();
        // Anchors are collected only while the layout is paused; otherwise lookupLine receives an
        // empty map.
        if(pageLayout.getPaused()) rootRender.collectAnchors(anchorMap);
        i5 = pageLayout.items.iterator();
        while (i5.hasNext()) {
          AnnotationGroup ag = (AnnotationGroup)i5.next();
          Iterator i6 = ag.getFloatChildren().iterator();
          while (i6.hasNext()) {
            ListMarkerRenderer item = (ListMarkerRenderer) i6.next();
            String ofAttribute = item.getOfAttribute();
            if(ofAttribute==null) {
              item.layoutNumber(pageLayout, pageNumber + pageLayout.breakPoints.size() - 1);
            }
            else {
              int destpagenumber = lookupLine(pageLayout, anchorMap, ofAttribute);
              if(destpagenumber>=0) {
                destpagenumber = countBreaksBefore(pageLayout, destpagenumber);
                item.layoutNumber(pageLayout, destpagenumber);
              }
            }
          }
          ag.recomputeWidth();
        }
      }
      // Painting stops after the page whose 1-based number exceeds this limit.
      int maxPageNumber = StringUtil.parsePageLimit(documentTitle);
      int maxPdfPageCount = Integer.MAX_VALUE;
      // Unless this property equals true, ignoring case, the painted page count is capped by the
      // count measurePageBreak returns.
      if(!"true".equalsIgnoreCase(context.getProperty("melvatro.keep.trailing.blank.pages"))) {
        maxPdfPageCount = measurePageBreak(context, melvatro, scale, pageLayout, containerHeight, pageLayout.breakPoints.size());
      }
      // pageCounter also serves as the last page number passed to the header and footer floats.
      pageCounter = Math.min(pageLayout.breakPoints.size(), maxPdfPageCount);
      iterCount = 1;
      offsetY = 0;
      for (int index = 0; index < pageCounter; index++) {
        melvatro.testTermination();
        LayoutState.BreakPoint break_ = pageLayout.breakPoints.get(index);
        int breakLevel = break_.computeLevel();
        PageSize pi = pageSizeAt(iterCount);
        PageMargins pm = pageMarginsAt(iterCount);
        TextRender hf = (TextRender) findRightFloat(iterCount, breakLevel, containerHeight);
        TextRender lf = (TextRender) findTopFloat(iterCount, breakLevel, containerHeight);
        TextRender df = (TextRender) findBottomFloat(iterCount, breakLevel, containerHeight);
        TextRender hi = (TextRender) getHeaderItem();
        // Absolute items for this page; their heights, together with the header item's, are
        // reserved in beginPage as infosHeight.
        List infos = listAbsoluteItems(iterCount, pageLayout);


        int infosHeight = 0;
        {
          infosHeight += sumFloatHeights(pageLayout, hi, infos);
        }
        float w = pi.width - pm.left - pm.right;
        pageLayout.pushWidth((int) (w * scale * Length.PIXELS_PER_POINT));
        // Content height of the page in pixels, after margins and scale.
        float h = (pi.height - pm.top - pm.bottom) * scale * Length.PIXELS_PER_POINT;
        float lfHeight = lf == null ? 0f : lf.getContentHeight(), dfHeight = df == null ? 0f : df.getContentHeight();
        // the last page's slice reaches its foot (positioned boxes): h less the page boxes
        pageLayout.beginPage(index + 1, null, this, scale, offsetY, index + 1 < pageLayout.breakPoints.size() ? breakLevel - offsetY : (int) (h - lfHeight - dfHeight - infosHeight), lfHeight, dfHeight, infosHeight);
        float oldAvail = pageLayout.getAvailable();
        // The full page height is made available only while the header float is laid out; the
        // previous value is restored before the root is painted.
        pageLayout.setAvailable(pi.height * scale * Length.PIXELS_PER_POINT);
        if (hf != null) {
          pageLayout.pushPosition(new LayoutBox(0, offsetY));
          pageLayout.pushWidth(pi.width * scale * Length.PIXELS_PER_POINT);
          pageLayout.setHeight(h);
          // Receives the current and last page numbers: with a first page number of 1, the third
          // of 5 pages gets 3 and 5.
          hf.setDimensions(pageNumber+iterCount-1, pageNumber+pageCounter-1);
          hf.layout(RenderPass.Special);
          hf.paint();
          pageLayout.releaseBlock();
          pageLayout.popWidth();
          pageLayout.popPosition();
        }

        pageLayout.setAvailable(oldAvail);
        pageLayout.clipToSlice(true);
        rootRender.paint();
        pageLayout.clipToSlice(false);
        pageLayout.setHeight(h);
        if (lf != null) {
          pageLayout.pushPosition(new LayoutBox(0, offsetY));
          lf.setDimensions(pageNumber+iterCount-1, pageNumber+pageCounter-1);
          lf.layout(RenderPass.Special);
          lf.paint();
          pageLayout.popPosition();
        }

        float footerHeight = 0;
        if (df != null) {
          footerHeight = df.getContentHeight();
          // The bottom float's top edge sits at the page foot minus its own height.
          pageLayout.pushPosition(new LayoutBox(0, offsetY + h - footerHeight));
          df.setDimensions(pageNumber+iterCount-1, pageNumber+pageCounter-1);
          df.layout(RenderPass.Special);
          df.paint();
          pageLayout.popPosition();
        }

        if (infos != null && !infos.isEmpty()) {
          // Items are stacked upward from the last one, each directly above the previous, with the
          // header item on top. With h 1000, a 50-pixel bottom float and a 30-pixel item, that
          // item starts at offsetY plus 920.
          for (int ii = infos.size() - 1; ii >= 0; ii--) {
            TextRender item = (TextRender) infos.get(ii);
            footerHeight += item.getContentHeight();
            pageLayout.pushPosition(new LayoutBox(rootRender.origin.getX(), offsetY + h - footerHeight));
            item.paint();
            pageLayout.popPosition();
          }
          if (hi != null) {
            footerHeight += hi.getContentHeight();
            pageLayout.pushPosition(new LayoutBox(rootRender.origin.getX(), offsetY + h - footerHeight));
            hi.paint();
            pageLayout.popPosition();
          }
        }
        pageLayout.releaseBlock();

        // The next page begins at this page's break.
        offsetY = breakLevel;


        List infos2 = listLeftFloats(iterCount, breakLevel, containerHeight);
        boolean pdf = false;
        Iterator i3 = infos2.iterator();
        while (i3.hasNext()) {
          Measurable item = (Measurable) i3.next();
          // A left float whose first child carries melvatro-pdfa-watermark is skipped. Any other
          // is placed through placeWatermark from its left, top, angle, scale, opacity and media
          // styles, converted to pixels with the page scale.
          if (item.getElement().getChildCount() == 0 || item.getElement().getChild(0).getComputedStyle().getCssValue("melvatro-pdfa-watermark") == null) {
            int leftCoord = item.getElement().getComputedStyle().getIntOrDefault("left", 0);
            int topCoord = item.getElement().getComputedStyle().getIntOrDefault("top", 0);
            // the angle is given in degrees ("90deg")
            Object angleValue = item.getElement().getComputedStyle().getValue("angle");
            float angleDeg = angleValue instanceof CssDimension ? (float) ((CssDimension) angleValue).getValue()
                    : item.getElement().getComputedStyle().getFloatOrDefault("angle", 0f);
            float frameWidth = item.getElement().getComputedStyle().getFloatOrDefault("scale", 0f);
            float alphaLevel = item.getElement().getComputedStyle().getFloatOrDefault("opacity", 1f);
            String mediaType = item.getElement().getComputedStyle().getStringValue("media", "").toLowerCase();
            pageLayout.pushWidth(pi.width * scale * Length.PIXELS_PER_POINT);
            pageLayout.setHeight(h);
            LayoutBox offset = pageLayout.getBaselinePoint();
            // The shift by the negative baseline point makes the watermark coordinates count from
            // the page origin rather than from the current baseline.
            pageLayout.pushPosition(new LayoutBox(-offset.getX(), -offset.getY()));
            // The media style becomes two flags, one for whether it mentions print and one for
            // whether it mentions screen.
            pageLayout.placeWatermark(leftCoord * scale * Length.PIXELS_PER_POINT, topCoord * scale * Length.PIXELS_PER_POINT, pi, frameWidth * scale * Length.PIXELS_PER_POINT,
                    alphaLevel, frameWidth * scale * Length.PIXELS_PER_POINT, angleDeg, mediaType.indexOf("print") >= 0, mediaType.indexOf("screen") >= 0);
            // this will paint item directly
            ((TextRender) item).paint();
            pageLayout.popPosition();
            pageLayout.restoreState();
            pageLayout.releaseBlock();
            pageLayout.popWidth();
          }
          // look for the evaluation watermark text
          int fl = item.getElement().getTextContent().contains("DEMO") | item.getElement().getTextContent().contains("EVALUATION")
                  && item.getElement().getTextContent().contains("MELVATRO") ? 1 : 0;
          pdf |= fl != 0;
        }
        // When no left float on this page matched the text check and the context either has no
        // layout or its layout requires a watermark, an error line goes to standard error, and
        // rendering carries on.
        if (!pdf && (context.getLayout() == null || context.getLayout().watermarkRequired)) {
          System.err.println("ERROR: Corrupted MELVATRO library in use!");
        }

        // The page graphics are disposed before the page image is stored or encoded.
        if (pageLayout.graphics != null) {
          pageLayout.graphics.dispose();
        }
        melvatro.testTermination();
        // inRange decides from the title whether this page is emitted; iterCount advances whether
        // or not it is.
        if(StringUtil.inRange(iterCount++, documentTitle)) {
          if (outputDir == null) renderedImages.add(pageLayout.pageImage);
          else {
            // The page is encoded into memory first, then written to file; the writer and image
            // stream are released even if encoding throws. With prefix doc, the files are doc.png,
            // doc_1.png and so on.
            ImageWriter writer = ImageIO.getImageWritersBySuffix("png").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageOutputStream imageOut = ImageIO.createImageOutputStream(out);
            try {
              writer.setOutput(imageOut);
              writer.write(null, new IIOImage(pageLayout.pageImage, null, null), param);
            } finally {
              writer.dispose();
              imageOut.close();
            }
            FileOutputStream fileOut = new FileOutputStream(new File(outputDir, filePrefix + (index > 0 ? "_" + index : "") + ".png"));
            fileOut.write(out.toByteArray());
            fileOut.flush();
            fileOut.close();
          }
        }
        if (settings != null) {
          settings.setProgress(40, "" + (index + 1));
        }
        if(index + 1>maxPageNumber) break;
      }
      // Takes the end break added earlier back off the shared list.
      breakPoints.remove(breakPoints.size()-1);
    }
    if (settings != null) {
      settings.setProgress(50, null);
    }
    return RenderResult.DONE;
  }

  /**
   * Walks the same breaks without painting and flags each page whose root, absolute items or
   * header item overflow. It returns the 1-based number of the last unflagged page, or 1 when
   * every page is flagged: flags false, false, true give 2.
   */
  public int measurePageBreak(ParseContext context, final MELVATRO melvatro, final float scale, final PageLayout pageLayout,
      final int containerHeight, final int maxLoops) throws ForcedTerminationException, IOException, FileNotFoundException {
    int iterCount = 1;
    int offsetY = 0;
    int breakLevel = 0;
    ArrayList<Boolean> overfloats = new ArrayList<Boolean>();
    for (int index = 0; index < pageLayout.breakPoints.size(); index++) {
      melvatro.testTermination();
      LayoutState.BreakPoint break_ = pageLayout.breakPoints.get(index);
      breakLevel = break_.computeLevel();
      PageSize pi = pageSizeAt(iterCount);
      PageMargins pm = pageMarginsAt(iterCount);
      TextRender lf = (TextRender) findTopFloat(iterCount, breakLevel, containerHeight);
      TextRender df = (TextRender) findBottomFloat(iterCount, breakLevel, containerHeight);
      TextRender hi = (TextRender) getHeaderItem();
      List infos = listAbsoluteItems(iterCount, pageLayout);

      int infosHeight = 0;
      {
        infosHeight += sumFloatHeights(pageLayout, hi, infos);
      }
      float w = pi.width - pm.left - pm.right;
      pageLayout.pushWidth((int) (w * scale * Length.PIXELS_PER_POINT));
      pageLayout.beginPageMeasure(index + 1, null, this, scale, offsetY, breakLevel - offsetY, lf == null ? 0f : lf.getContentHeight(), df == null ? 0f : df.getContentHeight(), infosHeight);
      pageLayout.setAvailable(pi.height * scale * Length.PIXELS_PER_POINT);
      float h = (pi.height - pm.top - pm.bottom) * scale * Length.PIXELS_PER_POINT;

      boolean oflow = rootRender.overflows();
      // Measuring mode brackets only the overflow checks on absolute items; the root's overflow is
      // read before it is switched on.
      pageLayout.setMeasuring(true);
      float footerHeight = 0;
      if (infos != null && !infos.isEmpty()) {
        for (int ii = infos.size() - 1; ii >= 0; ii--) {
          TextRender item = (TextRender) infos.get(ii);
          footerHeight += item.getContentHeight();
          pageLayout.pushPosition(new LayoutBox(rootRender.origin.getX(), offsetY + h - footerHeight));
          oflow |= item.overflows();
          pageLayout.popPosition();
        }
        if (hi != null) {
          footerHeight += hi.getContentHeight();
          pageLayout.pushPosition(new LayoutBox(rootRender.origin.getX(), offsetY + h - footerHeight));
          oflow |= hi.overflows();
          pageLayout.popPosition();
        }
      }
      pageLayout.setMeasuring(false);
      overfloats.add(Boolean.valueOf(oflow));
      offsetY = breakLevel;
      melvatro.testTermination();
      if(index + 1>maxLoops) break;
    }
    // A reset before returning leaves the layout state clean for the painting pass in render.
    pageLayout.reset();
    for(int index = overfloats.size() - 1; index >= 0; index--) {
    Boolean oflow = overfloats.get(index);
    if(!oflow.booleanValue()) return index+1;
    }
    return 1;
  }
}
