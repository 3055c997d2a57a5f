/*
 * Lays a parsed document out into pages and writes it as PDF through a PdfCanvas. render() first
 * sets up the canvas (scale, password and permissions, metadata, outlines, forms), then reruns the
 * root render's preferred-width pass until it reports DONE. It then either walks down the laid-out
 * height, placing one break point per page, or, when vertical fitting is asked for, lowers the
 * scale so the content fits one page. The canvas's break list then drives countPages(), which
 * finds trailing blank pages, and the painting loop, which draws background, body slice, header,
 * footer, stacked boxes and watermarks for each page before the canvas writes the stream. Both
 * loops carry a break's section, fixed, page-size and width-fraction settings over to the
 * following page in the same way, so their page setups stay in step.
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
import com.melvatro.html.doc.render.BlockRender;
import com.melvatro.html.doc.render.ListMarkerRenderer;
import com.melvatro.html.doc.render.Measurable;
import com.melvatro.html.doc.render.TextRender;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Creates the PDF rendering output
 */
public class PdfStreamRenderer extends DocumentRenderer {

    /**
     * Added only to the last-page number handed to overlays, page boxes and annotations;
     * first-page numbers are not shifted by it.
     */
    private int pageBase;

    /**
     * Handed to the canvas as permission flags by render(), and only when pageOffsetSet is true.
     */
    private int pageOffset;

    /**
     * Tells an explicit value of 0 apart from no call to setPageOffset; while false no permissions
     * are set.
     */
    private boolean pageOffsetSet;

    /**
     * Applied to the first painted page only.
     */
    private String pageLabel;

    /**
     * Copied to the canvas as document attributes after the action handlers and the debug text.
     */
    private Map<String, String> attributes;

    /**
     * Each entry is written to the canvas under the key "action." followed by its name.
     */
    private Map<String, String> actionHandlers;

    /**
     * Written under the key %%%debug only when it is non-null and non-empty.
     */
    private String debugInfo;

    /**
     * Passed to the canvas's setPassword at the start of render().
     */
    private String mediaType;

    /**
     * Passed to the canvas, and compared with "pdfa" and "pdfua" when watermarks are drawn.
     */
    private String pdfStandard;

    /** The page range to write ("1-3,5"), or null for all pages. */
    private String source;

    /**
     * A positive pixelWidth fixes the layout width; zero makes render() fall back to minSize; a
     * negative value makes render() derive the width from page 1's usable width.
     */
    public PdfStreamRenderer(int pixelWidth, String source, String pdfStandard, Vector<StatusMessage> statusMessages) {
        contentWidth = pixelWidth;
        this.source = source;
        this.pdfStandard = pdfStandard;
        this.statusMessages = statusMessages;
    }

    /**
     * Sets only the layout width; source, pdfStandard and statusMessages stay null, so every page
     * is written.
     */
    public PdfStreamRenderer(int pixelWidth, int offset) {
        contentWidth = pixelWidth;
    }

    public void setMediaType(String type) {
        mediaType = type;
    }

    /**
     * The stored value becomes the canvas permission flags in render().
     */
    public void setPageOffset(int value) {
        this.pageOffset = value;
        this.pageOffsetSet = true;
    }

    public void setPageLabel(String label) {
        pageLabel = label;
    }

    /**
     * minSize serves as the layout width when contentWidth is 0, and as the width passed to
     * measuring and float lookups; the method always returns DONE once the canvas has written the
     * stream.
     */
    @Override
    public RenderResult render(ParseContext context, MELVATRO melvatro, int minSize, OutputStream target) throws IOException {

        BoxElement documentElement = context.getRoot();

        float baseScale;

        // Page 1 fixes the base scale and the body height for the whole layout; later pages with
        // other sizes only change the width handed to the canvas.
        PageSize mainPageSize = pageSizeAt(1);
        PageMargins mainPageMargin = pageMarginsAt(1);

        int minWidth = minSize;

        int pageWidth = contentWidth > 0 ? contentWidth : minWidth;

        // Usable width of page 1 in page units: page width minus left and right margins.
        float widthMM = mainPageSize.width - mainPageMargin.left - mainPageMargin.right;

        // With a fixed width of 800 pixels and a usable width of 400, baseScale is 400/800 = 0.5;
        // with a negative width each pixel maps to 1/PIXELS_PER_POINT units and the width is
        // rounded to whole pixels, then stored back into contentWidth.
        if (contentWidth < 0) {
            baseScale = 1 / Length.PIXELS_PER_POINT;
            pageWidth = ((int) (Length.PIXELS_PER_POINT * widthMM + 0.5f));
            contentWidth = pageWidth;
        } else {
            baseScale = widthMM / pageWidth;
        }

        // Usable page height in layout pixels, truncated: a usable height of 600 at scale 0.5
        // gives 1200.
        int pageHeight = (int) ((mainPageSize.height - mainPageMargin.top - mainPageMargin.bottom) / baseScale);

        PdfCanvas g0 = new PdfCanvas(melvatro, this, pdfStandard, pageWidth, pageHeight,
                context.getFontCache(), statusMessages, settings);

        // The context must point at this canvas before layoutRoot, so renders measure against it.
        context.setPageContext(g0);
        g0.setScale(baseScale);
        context.setScale(baseScale);

        // Runs before the permission block, which may replace a null password with "empty".
        g0.setPassword(this.mediaType);

        // Permission flags without a user password encrypt with "empty", which the writer takes
        // as no user password.
        if (pageOffsetSet) {
            g0.setPermissions(pageOffset);
            if (mediaType == null) {
                g0.setPassword("empty");
            }
        }

        g0.setAuthor(author);
        g0.documentTitle = documentTitle;
        g0.setFirstPageNumber(pageNumber);
        g0.setNamedBoxes(context.hasPageContext());
        g0.setLanguage(context.getLanguageTag());
        g0.setLicense(context.getLicense());

        if (context.hasAnchorOutlines()) {
            g0.setOutlinesFromAnchors(true);
        }
        g0.setOutlinesFromHeadings(context.hasHeadingOutlines());
        g0.setFormMode(context.hasPdfForms());
        g0.pdfBuilder.setFormSubmit(context.getPdfFormsScope(), context.getPdfFormsOptions());

        if (context.isHyperlinksDisabled()) {
            g0.setHyperlinksDisabled(true);
        }

        // Each of these checks gives a termination request a chance to end rendering between
        // stages.
        melvatro.testTermination();

        // An author set on the renderer wins; the document's author attribute is used only when
        // none was set.
        String author = this.author;

        if (author == null) {
            author = context.getAttribute("author");
            if (author != null) {
                g0.setAuthor(author);
            }
        }

        // Description and subject both go through addInfo, description first.
        String descriptionContent = context.getAttribute("description");

        if (descriptionContent != null) {
            g0.addInfo(descriptionContent);
        }

        String subject = context.getAttribute("subject");
        if (subject != null) {
            g0.addInfo(subject);
        }

        String keywords = context.getAttribute("keywords");
        if (keywords != null) {
            g0.setKeywords(keywords);
        }


        // Builds the render tree for the root element against this canvas; every later pass works
        // on rootRender.
        rootRender = layoutRoot(documentElement, g0, context);

        if (settings != null) {
            settings.setProgress(15, null);
        }

        int layoutMinWidth = rootRender.getOuterWidth();
        // Height available to page 1 at offset 0, using the root's outer width as the minimum
        // width.
        g0.setAvailableHeight(availableHeight(1, null, 0, layoutMinWidth, baseScale, false, g0));

        g0.setHorizontalMargin(mainPageMargin.left + mainPageMargin.right);

        melvatro.testTermination();

        // A pass that does not finish reports the width it needs; the root is reset and laid out
        // again at that width until a pass returns DONE, and the last width asked for becomes
        // maxWidth.
        RenderResult res = rootRender.layout(BlockRender.RenderPass.PreferredWidth);
        int maxWidth = pageWidth;

        while (res != RenderResult.DONE) {

            if (settings != null) {
                settings.setProgress(20, null);
            }
            rootRender.resetLayout();
            maxWidth = res.requiredWidth;
            g0.widthChanged = true;
            g0.pushWidth(maxWidth);
            res = rootRender.layout(BlockRender.RenderPass.PreferredWidth);
        }

        melvatro.testTermination();

        rootRender.layoutWidth(maxWidth);

        if (settings != null) {
            settings.setProgress(25, null);
        }

        int fixedPageNumber = 0;
        int startY = 0;
        int endPH = 0;
        // Content height is the larger of the root's own height and its maximum extent, so
        // overflowing children count too.
        int lh = Math.max(rootRender.getHeight(), rootRender.getMaxExtent());
        // Zero means normal pagination; any other value fits all content onto one page by lowering
        // the scale.
        int verticalSlices = melvatro.getFitPageVertically();
        if (verticalSlices == 0) {
            // Breaks already recorded during layout are replayed into the root first, with breakY
            // following the level of the last one.
            g0.setSortBreaks(true);
            for (LayoutState.BreakPoint bp : g0.breakPoints) {
                rootRender.addBreak(bp);
                g0.currentBreak = null;
                g0.breakY = bp.computeLevel();
            }

            breakPoints = g0.breakPoints;
            lh = Math.max(rootRender.getHeight(), rootRender.getMaxExtent());

            // Each round places one page: it finds the break governing startY, sizes the page,
            // asks the root for a break inside it, and advances startY by the height used; it
            // stops when startY passes the content height or no further break is needed.
            while (true) {
                melvatro.testTermination();

                lh = Math.max(rootRender.getHeight(), rootRender.getMaxExtent());

                if (startY > lh) {
                    break;
                }

                fixedPageNumber++;
                float frc = 1;
                LayoutState.BreakPoint bp = findSuperAt(startY);
                int ph;
                int ph2;

                // Plain case: no governing break, a section end, or a break carrying neither a
                // marker width, a page size nor the forced flag.
                if (bp == null || bp.last
                        || !(bp.marker != null && bp.marker.getMaxWidth(1f, bp.element == null ? null : bp.element.getElement()) > 0 || bp.pageSize != null || bp.forced)) {

                    if (bp != null && bp.last) {
                        g0.startSection();
                        frc = 1;
                    }

                    g0.pushWidth((int) (availableWidth(fixedPageNumber, bp != null ? bp.pageSize : null, startY, layoutMinWidth, baseScale, false, g0) * frc));
                    ph = availableHeight(fixedPageNumber, bp != null ? bp.pageSize : null, startY, layoutMinWidth, baseScale, false, g0);
                    ph2 = nextBreakOffset(startY, fixedPageNumber, (int) (ph * frc));
                    // When nextBreakOffset returns less than the scaled page height, the page is
                    // cut short and no breaks are collected: with ph 1000, frc 1 and ph2 600,
                    // startY grows by 600 and the next round starts there.
                    if (ph2 < (int) (ph * frc)) {
                        startY += ph2;
                        continue;
                    }
                    g0.sliceStart = startY;
                    g0.sliceHeight = ph2;

                } else {
                    // Special case: width comes from the break's page size and forced flag, and a
                    // forced break switches the canvas to fixed mode.
                    int hh = availableWidth(fixedPageNumber, bp.pageSize, startY, layoutMinWidth, baseScale, bp.forced, g0);
                    boolean fixed = bp.forced;
                    if (fixed) {
                        g0.beginFixed();
                    }

                    // frc is the ratio of the marker's width to the available width; it scales the
                    // width pushed and the height handed to nextBreakOffset.
                    if (hh > 0 && bp.marker != null && bp.marker.getMaxWidth(1f, bp.element == null ? null : bp.element.getElement()) > 0) {
                        frc = bp.marker.getMaxWidth(1f, bp.element == null ? null : bp.element.getElement()) / hh;
                    }

                    g0.pushWidth(hh * frc);

                    ph = availableHeight(fixedPageNumber, bp.pageSize, startY, layoutMinWidth, baseScale, bp.forced, g0);
                    // Math.max keeps ph2 at one pixel or more, so startY always advances in this
                    // branch.
                    ph2 = Math.max(1, nextBreakOffset(startY, fixedPageNumber, (int) (ph * frc)));
                    // Kept for the check on the closing break once the loop ends.
                    endPH = floatSpaceAt(g0, fixedPageNumber, startY, layoutMinWidth);
                    // Unlike the plain case, the slice fields are moved to the new startY before
                    // the next round.
                    if (ph2 < (int) (ph * frc)) {
                        startY += ph2;
                        g0.sliceStart = startY;
                        g0.sliceHeight = ph2;
                        continue;
                    }
                    g0.sliceStart = startY;
                    g0.sliceHeight = ph2;
                }

                g0.flush();
                melvatro.testTermination();

                List<LayoutState.BreakPoint> lbp = new ArrayList<LayoutState.BreakPoint>();
                LayoutState.BreakPoint nbp;
                // Gathers break candidates between startY and startY + ph*frc; on a result other
                // than DONE they are sorted with the canvas comparator and the first becomes this
                // page's break.
                RenderResult cbcl = rootRender.collectBreaks(lbp, startY, (int) (ph * frc));
                if (RenderResult.DONE != cbcl) {


                    Collections.sort(lbp, g0.breakComparator);

                    nbp = lbp.get(0);

                    g0.breakPoints.add(nbp);

                    g0.flush();
                    melvatro.testTermination();

                    rootRender.addBreak(nbp);

                    g0.breakY = nbp.computeLevel();
                    // A chosen break at startY itself would give an empty page, so a plain break
                    // one slice further down is recorded as well; otherwise the page ends at the
                    // chosen break.
                    if (nbp.computeLevel() == startY) {
                        //nothing on this page
                        nbp = new LayoutState.BreakPoint(rootRender, true, startY + ph2);
                        g0.breakPoints.add(nbp);
                    } else {
                        ph2 = nbp.computeLevel() - startY;
                    }
                } else if (lh > startY + ph2) {
                    nbp = new LayoutState.BreakPoint(rootRender, true, startY + ph2);
                    g0.breakPoints.add(nbp);
                    rootRender.addBreak(nbp);
                    g0.breakY = nbp.computeLevel();
                } else {
                    // The content ends inside this page, so no more breaks are needed.
                    break;
                }

                startY += ph2;
                g0.setSortBreaks(true);
                Collections.sort(lbp, g0.breakComparator);
            }

        } else {
            // Whole content height from a measuring pass at minWidth plus float space; the scale
            // drops only if it would not fit, so usable height 500 against 2000 pixels gives 0.25.
            int ph = melvatro.getHeight(minWidth) + floatSpace(g0);
            // the measuring pass made its own state the context's: painting goes to this canvas again
            context.setPageContext(g0);
            int realH = (int) (mainPageSize.height - mainPageMargin.top - mainPageMargin.bottom);
            if ((float) realH / ph < baseScale) {
                baseScale = (float) realH / ph;
            }
            // Vertical fitting keeps no breaks; only the closing break added below remains, giving
            // one page.
            if (g0.breakPoints != null) {
                g0.breakPoints.clear();
            }
            breakPoints = g0.breakPoints;
            fixedPageNumber++;
        }

        g0.flush();

        // Closing break at the end of the root; if the last recorded break already lies at startY
        // + endPH it is removed, so the two do not make an extra page.
        LayoutState.BreakPoint cbp = new LayoutState.BreakPoint(rootRender, false);
        if (breakPoints != null && breakPoints.size() > 0 && cbp.computeLevel() == startY + endPH) {
            breakPoints.remove(breakPoints.size() - 1);
        }

        g0.addBreak(cbp);
        g0.setSortBreaks(true);
        // From here the canvas's breakPoints are the page list: one entry per page, each giving
        // that page's bottom level.
        g0.finishLayout();

        breakPoints = g0.breakPoints;

        if (settings != null) {
            settings.setProgress(30, null);
        }

        melvatro.testTermination();

        com.melvatro.util.StringUtil.parsePageLimit(this.source);

        Math.max(rootRender.getHeight(), rootRender.getMaxExtent());

        // With a page context the canvas collects page numbers into namedBoxes, hands them to the
        // page context, and the page render is laid out at its parent's width.
        if (context.hasPageContext()) {

            g0.flush();

            HashMap<String, String> namedBoxes = new HashMap<String, String>();
            g0.fillPageNumbers(namedBoxes);
            context.getPageContext().fillPageNumbers(g0, namedBoxes);

            g0.pushWidth(pageRender.getParentBox().getWidth());

            pageRender.layout(BlockRender.RenderPass.Special);

            g0.beginBlock();
            g0.flush();

            if (settings != null) {
                settings.setProgress(35, null);
            }

        }

        if (leftFloats != null) {
            g0.startOverlays();

            // Usable page-1 height in pixels at the final scale, handed to each overlay as its
            // height.
            float hpx = (mainPageSize.height - mainPageMargin.top - mainPageMargin.bottom) / baseScale;

            // Overlays receive the first and last page numbers; the last is pageNumber plus the
            // number of breaks minus one, shifted by pageBase.
            for (Measurable qb0 : leftFloats) {
                ((TextRender) qb0).setDimensions(pageNumber, pageNumber + g0.breakPoints.size() - 1 + pageBase);
                ((TextRender) qb0).layout(BlockRender.RenderPass.PreferredWidth);
                // left and top default to 0; angle takes a dimension's value or a plain number
                // with 0 as default; scale and opacity default to 1.
                int pleft = qb0.getElement().getComputedStyle().getIntOrDefault("left", 0);
                int ptop = qb0.getElement().getComputedStyle().getIntOrDefault("top", 0);
                // the angle is given in degrees ("90deg")
                Object angleValue = qb0.getElement().getComputedStyle().getValue("angle");
                float oangle = angleValue instanceof CssDimension ? (float) ((CssDimension) angleValue).getValue()
                        : qb0.getElement().getComputedStyle().getFloatOrDefault("angle", 0);
                float oscale = qb0.getElement().getComputedStyle().getFloatOrDefault("scale", 1);
                float oopacity = qb0.getElement().getComputedStyle().getFloatOrDefault("opacity", 1);
                // media is matched by substring, so "print, screen" turns on both the print and
                // screen flags.
                String media = qb0.getElement().getComputedStyle().getStringValue("media", "").toLowerCase();
                ((TextRender) qb0).text = g0.createPageText(pleft, ptop, mainPageSize, baseScale, oopacity, oscale, oangle,
                        media.indexOf("print") >= 0, media.indexOf("screen") >= 0);

                g0.setOverlayHeight(hpx);

                ((TextRender) qb0).paint();

                g0.endBlock();

                g0.endOverlay();
            }
        }


        // annotations

        if (g0.annotationGroups != null) {
            // Anchors are collected only when the canvas uses named boxes; otherwise every lookup
            // runs against an empty map.
            HashMap namedBoxes = new HashMap<String, LayoutState.BreakPoint>();

            if (g0.hasNamedBoxes()) {
                rootRender.collectAnchors(namedBoxes);
            }

            for (AnnotationGroup ag : g0.annotationGroups) {
                for (ListMarkerRenderer a : ag.getFloatChildren()) {
                    // Without an of attribute the marker gets the last page number; with one, the
                    // named anchor's line is looked up, and a negative result leaves the marker
                    // unnumbered.
                    String ofAttribute = a.getOfAttribute();
                    if (ofAttribute == null) {
                        a.layoutNumber(g0, pageNumber + g0.breakPoints.size() - 1 + pageBase);
                    } else {
                        int pn = lookupLine(g0, namedBoxes, ofAttribute);
                        if (pn >= 0) {
                            a.layoutNumber(g0, countBreaksBefore(g0, pn));
                        }
                    }
                }
                // Widths are recomputed after all numbers in the group are set, since numbers can
                // change text width.
                ag.recomputeWidth();
            }
        }

        // cbpi is the 1-based page index used for size, margins and float lookups; bst is the
        // offset countPages starts from.
        int cbpi = 1;
        // Cap on the pages painted, taken from the page-range text; both loops stop once this many
        // pages are done.
        int pageLimit = com.melvatro.util.StringUtil.parsePageLimit(source);
        int bst = 0;

        if (settings != null) {
            settings.setProgress(35, Math.min(pageLimit, g0.breakPoints.size()) + " pages");
        }

        // Skip the trailing empty page detection if it is turned off by melvatro.keep.trailing.blank.pages
        int countPagesLimit = Integer.MAX_VALUE;
        // Unless the property is "true" in any case, trailing pages that countPages finds blank
        // are not painted.
        if (!"true".equalsIgnoreCase(context.getProperty("melvatro.keep.trailing.blank.pages"))) {
            countPagesLimit = countPages(melvatro, baseScale, g0, minWidth, cbpi, bst, pageLimit);
        }

        pageCounter = Math.min(g0.breakPoints.size(), countPagesLimit);

        // y is the top of the current slice; frc, fixed and cps carry a break's settings into the
        // next page, as in countPages.
        int y = 0;
        float frc = 1;
        boolean fixed = false;
        PageSize cps = null;

        for (int fp = 0; fp < pageCounter; fp++) {

            LayoutState.BreakPoint bp = g0.breakPoints.get(fp);

            int pv = bp.computeLevel();

            PageSize ps = cps != null ? cps : pageSizeAt(cbpi);
            PageMargins pm = pageMarginsAt(cbpi);

            // cb is painted as a full-page background, hb as header and qb as footer; fbb and
            // footerBoxes are stacked upward above the footer.
            Measurable cb = findRightFloat(cbpi, pv, minWidth);
            Measurable hb = findTopFloat(cbpi, pv, minWidth);
            Measurable qb = findBottomFloat(cbpi, pv, minWidth);
            Measurable fbb = getHeaderItem();

            List<Measurable> footerBoxes = listAbsoluteItems(cbpi, g0);

            int spc = sumFloatHeights(g0, fbb, footerBoxes);

            int ph = availableWidth(cbpi, ps, y, minWidth, baseScale, fixed, g0);
            g0.pushWidth(ph * frc);
            // Dividing the scale by frc enlarges content on width-fraction pages; header, footer
            // and stacked heights are passed as zero on fixed pages.
            g0.beginPage(fp + 1,
                    ps, this,
                    baseScale / frc, y, fp + 1 < g0.breakPoints.size() ? pv - y : 0, // the last page's slice reaches its foot (positioned boxes)
                    fixed ? 0 : hb == null ? 0 : hb.getContentHeight() * frc,
                    fixed ? 0 : qb == null ? 0 : qb.getContentHeight() * frc,
                    fixed ? 0 : spc);

            if (cbpi == 1) {
                g0.setPageLabel(pageLabel);
            }

            g0.setBreakAllowed(rootRender.pageBreakInside());

            // The available height is saved, set to the usable page height while the background is
            // painted, then restored.
            float ah = g0.getAvailableHeight();

            g0.setAvailable((ps.height - pm.top - pm.bottom) / baseScale);

            float lah = (ps.height - pm.top - pm.bottom) / baseScale;

            if (cb != null) {
                g0.beginBox(null, ps.width / baseScale, lah, null, "page background");
                g0.setPosition(new LayoutBox(0f, y));
                g0.pushWidth(ps.width / baseScale);
                g0.pushClip();
                ((TextRender) cb).setDimensions(pageNumber + cbpi - 1, (pageNumber + pageCounter - 1) + pageBase);
                ((TextRender) cb).layout(BlockRender.RenderPass.Special);
                ((TextRender) cb).paint();
                g0.endBlock();
                g0.beginBlock();
                g0.closeRun();
                g0.endBox();
            }

            g0.setAvailable(ah);

            g0.beginContent();

            // On fixed pages the content is shifted by the footer height plus the stacked heights,
            // scaled by frc.
            if (fixed) {
                g0.setPosition(new LayoutBox(frc * ((qb == null ? 0 : qb.getContentHeight()) + spc), 0));
            }

            melvatro.testTermination();

            // Clipping keeps content outside the slice y..pv off this page; headings within the
            // slice then feed the outline.
            g0.clipToSlice(true);
            rootRender.paint();
            g0.clipToSlice(false);
            g0.outlineHeadings(rootRender, y, pv);

            melvatro.testTermination();

            if (fixed) {
                g0.closeRun();
            }

            g0.endBlock();
            g0.beginBlock();

            g0.pushWidth(ph);

            float savedScale = baseScale;

            float canvasDrawScale = g0.getBaseScale();

            g0.setBaseScale(canvasDrawScale);

            // Header and footer are placed at the zoomed scale; baseScale is restored after them.
            g0.applyZoom(lah);

            ah = g0.getAvailableHeight();

            if (hb != null) {
                g0.beginBox(null, (ps.width - pm.left - pm.right) / canvasDrawScale, hb.getContentHeight(), null, "page header");
                g0.setPosition(new LayoutBox(0f, y));
                ((TextRender) hb).setDimensions(pageNumber + cbpi - 1, (pageNumber + pageCounter - 1) + pageBase);
                ((TextRender) hb).layout(BlockRender.RenderPass.Special);
                ((TextRender) hb).paint();
                g0.closeRun();
                g0.endBox();
            }

            float qbHeight = 0;

            if (qb != null) {
                qbHeight = qb.getContentHeight();
                g0.beginBox(null, (ps.width - pm.left - pm.right) / canvasDrawScale, qbHeight, null, "page footer");
                // The footer sits at the foot of the usable height: y 1000, lah 1200 and height
                // 100 put it at 2101.
                g0.setPosition(new LayoutBox(0f, y + lah - qbHeight + 1));
                ((TextRender) qb).setDimensions(pageNumber + cbpi - 1, (pageNumber + pageCounter - 1) + pageBase);
                ((TextRender) qb).layout(BlockRender.RenderPass.Special);
                ((TextRender) qb).paint();
                g0.closeRun();
                g0.endBox();
            }

            g0.setAvailableHeight(ah);

            // Stacked boxes are painted from the list's end, each adding its height to qbHeight
            // before it is placed, so the last box sits lowest; fbb goes on top, but only when the
            // list is non-empty.
            if (footerBoxes != null && !footerBoxes.isEmpty()) {
                for (int i = footerBoxes.size() - 1; i >= 0; i--) {
                    TextRender footerBox = (TextRender) footerBoxes.get(i);
                    qbHeight += footerBox.getContentHeight();
                    g0.setPosition(new LayoutBox(rootRender.origin.getX(), y + lah - qbHeight));
                    footerBox.paint();
                    g0.closeRun();
                }

                if (fbb != null) {
                    qbHeight += fbb.getContentHeight();
                    g0.setPosition(new LayoutBox(rootRender.origin.getX(), y + lah - qbHeight));
                    ((TextRender) fbb).paint();
                    g0.closeRun();
                }
            }

            baseScale = savedScale;
            g0.setBaseScale(baseScale);

            g0.beginBlock();

            List<Measurable> wr = listLeftFloats(cbpi, pv, minWidth);

            boolean printMark = false;

            for (Measurable q : wr) {

                boolean processed = false;

                // A watermark counts as pdfa-marked when its first child has the
                // melvatro-pdfa-watermark attribute.
                boolean legal = q.getElement().getChildCount() > 0 && q.getElement().getChild(0).getComputedStyle().getStyle("melvatro-pdfa-watermark") != null;
                String cc = q.getElement().getTextContent();
                // A marked watermark is drawn under pdfa when there is no license or pdfaEnabled
                // is false, and under pdfua when there is no license or pdfbEnabled is false; an
                // unmarked one is always drawn.
                if ("pdfa".equals(pdfStandard) && (context.getLicense() == null || !context.getLicense().pdfaEnabled()) && legal) {
                    g0.drawText((TextRender) q, fixed, cc);
                    processed = true;
                }

                if ("pdfua".equals(pdfStandard) && (context.getLicense() == null || !context.getLicense().pdfbEnabled()) && legal) {
                    g0.drawText((TextRender) q, fixed, cc);
                    processed = true;
                }

                if( !processed && !legal) {
                    g0.drawText((TextRender) q, fixed, cc);
                }

                // Because | binds tighter than &&, this is (contains "DEMO" or contains
                // "EVALUATION") and contains "MELVATRO".
                printMark |= cc.contains("DEMO") | cc.contains("EVALUATION")&&cc.contains("MELVATRO");
            }

            // Checked on each page: with no matching watermark text and a missing or corrupted
            // license, an error line goes to standard error.
            if(!printMark && (context.getLicense() == null || context.getLicense().corrupted)){
                System.err.println("ERROR: Corrupted MELVATRO library in use!");
            }

            g0.endBlock();

            // The next slice starts at this page's break.
            y = pv;
            cbpi++;

            if (settings != null) {
                settings.setProgress(40, "" + (fp + 1) + " of " + g0.breakPoints.size());
            }

            // the last page of the output range is painted
            if (fp + 1 >= pageLimit) {
                break;
            }

            // carry the break's settings over to the next page
            if (bp != null) {
                // A section end resets all carried settings; otherwise fixed mode stays on from
                // the first forced break until a section end, a page size persists, and frc is
                // recomputed from the marker.
                if (bp.last) {
                    g0.startSection();
                    fixed = false;
                    cps = null;
                    frc = 1;
                } else {
                    if (bp.forced) {
                        fixed = true;
                        g0.beginFixed();
                    }
                    if (bp.pageSize != null) {
                        cps = bp.pageSize;
                    }
                    if (bp.marker != null
                            && bp.marker.getMaxWidth(1f, bp.element == null ? null : bp.element.getElement()) > 0) {
                        int hh = availableWidth(cbpi, bp.pageSize, y, minWidth, g0.getBaseScale(), fixed, g0);
                        if (hh > 0) {
                            frc = bp.marker.getMaxWidth(1f, bp.element == null ? null : bp.element.getElement()) / hh;
                        }
                    }
                }
            }
        }

        // Drops the closing break that was appended as cbp before finishLayout; this assumes
        // breakPoints still holds at least one entry, otherwise remove(-1) throws.
        breakPoints.remove(breakPoints.size() - 1);

        // Action handlers go in first, then debug text, then the plain attributes.
        if (actionHandlers != null) {
            for (String key : actionHandlers.keySet()) {
                g0.setAttribute("action." + key, actionHandlers.get(key));
            }
        }
        if (debugInfo != null && debugInfo.length() > 0) {
            g0.setAttribute("%%%debug", debugInfo);
        }
        if(attributes != null){
            for(String key : attributes.keySet()){
                g0.setAttribute(key, attributes.get(key));
            }
        }
        
        if (settings != null) {
            settings.setProgress(45, null);
        }

        // All pages, metadata and attributes must be on the canvas before this call, which
        // produces the stream.
        g0.write(target);

        if (settings != null) {
            settings.setProgress(50, null);
        }

        return RenderResult.DONE;
    }

    /**
     * Scans the pages for non-blank content.
     *
     * @return the number of pages up to the last non-blank one
     */
    public int countPages(MELVATRO melvatro, float baseScale, PdfCanvas g0, int minWidth, int cbpi, int bst, int pageLimit) throws IOException, ForcedTerminationException {

        // One flag per page visited, in page order.
        List<Boolean> hasEmptyPage = new ArrayList<Boolean>();

        float frc = 1;
        boolean fixed = false;
        PageSize cps = null;
        PageMargins pm;
        int y = bst;
        // Repeats the painting loop's page setup with beginPageMeasure and the same carry-over of
        // break settings, so the slices tested match the ones painted; it also stops after
        // pageLimit pages.
        for (int fp = 0; fp < g0.breakPoints.size(); fp++) {

            LayoutState.BreakPoint bp = g0.breakPoints.get(fp);

            int pv = bp.computeLevel();

            PageSize ps = cps != null ? cps : pageSizeAt(cbpi);

            pm = pageMarginsAt(cbpi);

            Measurable hb = findTopFloat(cbpi, pv, minWidth);
            Measurable qb = findBottomFloat(cbpi, pv, minWidth);
            Measurable fbb = getHeaderItem();

            List<Measurable> footerBoxes = listAbsoluteItems(cbpi, g0);

            int spc = sumFloatHeights(g0, fbb, footerBoxes);

            int ph = availableWidth(cbpi, ps, y, minWidth, baseScale, fixed, g0);
            g0.pushWidth(ph * frc);

            // Every page's slice here is pv - y, including the last one.
            g0.beginPageMeasure(fp + 1,
                    ps, this,
                    baseScale / frc, y, pv - y,
                    fixed ? 0 : hb == null ? 0 : hb.getContentHeight() * frc,
                    fixed ? 0 : qb == null ? 0 : qb.getContentHeight() * frc,
                    fixed ? 0 : spc);

            float ah = g0.getAvailableHeight();

            g0.setAvailableHeight((ps.height - pm.top - pm.bottom) / baseScale);

            // Only the usable height is needed here; the canvas's available height is set and then
            // put back unchanged.
            float lah = (ps.height - pm.top - pm.bottom) / baseScale;

            g0.setAvailableHeight(ah);

            if (fixed) {
                g0.setPosition(new LayoutBox(frc * ((qb == null ? 0 : qb.getContentHeight()) + spc), 0));
            }

            melvatro.testTermination();

            // The value stored as pageEmpty is the result of isEmptyBox(), and the footer-box
            // checks below are AND-ed into it, so the page is marked true only when every box
            // reports true.
            boolean pageEmpty = rootRender.isEmptyBox();
            melvatro.testTermination();

            if (fixed) {
                g0.closeRun();
            }

            g0.beginBlock();
            g0.pushWidth(ph);

            float savedScale = baseScale;

            g0.setBaseScale(g0.getBaseScale());

            // Stacked boxes and fbb are tested only when the stacked list is non-empty, matching
            // when they are painted.
            if (footerBoxes != null && !footerBoxes.isEmpty()) {
                for (int i = footerBoxes.size() - 1; i >= 0; i--) {
                    TextRender footerBox = (TextRender) footerBoxes.get(i);
                    g0.setPosition(new LayoutBox(rootRender.origin.getX(), y + lah));
                    pageEmpty &= footerBox.isEmptyBox();
                    g0.closeRun();
                }

                if (fbb != null) {
                    g0.setPosition(new LayoutBox(rootRender.origin.getX(), y + lah));
                    pageEmpty &= ((TextRender) fbb).isEmptyBox();
                    g0.closeRun();
                }
            }

            baseScale = savedScale;
            g0.setBaseScale(baseScale);

            g0.beginBlock();

            g0.endBlock();

            hasEmptyPage.add(new Boolean(pageEmpty));

            // The next page's slice starts at this page's break.
            y = pv;
            cbpi++;

            if (fp + 1 >= pageLimit) {
                break;
            }

            // carry the break's settings over to the next page
            if (bp != null) {
                if (bp.last) {
                    g0.startSection();
                    frc = 1;
                    fixed = false;
                    cps = null;
                } else {
                    if (bp.forced) {
                        fixed = true;
                        g0.beginFixed();
                    }
                    if (bp.pageSize != null) {
                        cps = bp.pageSize;
                    }
                    if (bp.marker != null
                            && bp.marker.getMaxWidth(1f, bp.element == null ? null : bp.element.getElement()) > 0) {
                        int hh = availableWidth(cbpi, bp.pageSize, y, minWidth, g0.getBaseScale(), fixed, g0);
                        if (hh > 0) {
                            frc = bp.marker.getMaxWidth(1f, bp.element == null ? null : bp.element.getElement()) / hh;
                        }
                    }
                }
            }
        }
        g0.flush();

        // Walks backwards from the last page and returns one past the last index whose stored flag
        // is false; the value stored per page is the result of isEmptyBox() AND-ed over the body
        // and footer boxes, so the count runs up to the last page whose flag came out false. If
        // every flag is true, at least one page is still reported.
        for (int i = hasEmptyPage.size() - 1; i >= 0; i--) {
            if (!hasEmptyPage.get(i).booleanValue()) {
                return i + 1;
            }
        }
        // Flags [false, true, true] give 1, and [true, false, true] give 2.
        return 1;
    }

    /**
     * Shifts only the last-page numbers given to overlays, page boxes and annotations.
     */
    public void setPageBase(int base) {
        pageBase = base;
    }

    /** Document-level actions (name to script), handed to the canvas as document attributes. */
    public void setActionHandlers(Map<String, String> handlers) {
        actionHandlers = handlers;
    }

    /** Log text of the conversion, kept as a document attribute. */
    public void setDebugInfo(String info) {
        debugInfo = info;
    }

    /**
     * Stored as given and copied to the canvas after action handlers and debug text.
     */
    public void setAttributes(Map<String, String> a){
        attributes = a;
    }
}
