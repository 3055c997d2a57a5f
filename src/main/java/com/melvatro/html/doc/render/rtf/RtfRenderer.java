/*
 * Renders a parsed document to RTF. The root is laid out into an RtfWriter that also serves as the
 * page context; first-page and other-page headers and footers are then laid out and painted in two
 * writer passes, with the body painted after each. The result is written to the stream. Progress
 * goes to settings when present, and testTermination is checked between stages.
 */
package com.melvatro.html.doc.render.rtf;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.render.BlockRender;
import com.melvatro.html.doc.render.Measurable;
import com.melvatro.html.doc.render.PageNumberRenderer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

public class RtfRenderer extends DocumentRenderer
{

  private String imageFormat;

  private String mediaType;

  /**
   * An image format of "rtfwmf" later sets the corresponding flag when the writer is built.
   */
  public RtfRenderer(int docWidth, String mediaType, String imageFormat, Vector<StatusMessage> statusMessages)
  {
    this.contentWidth = docWidth;
    this.mediaType = mediaType;
    this.imageFormat = imageFormat;
    this.statusMessages = statusMessages;
  }


  /**
   * Sets only the content width; imageFormat stays null, so the writer's rtfwmf flag is false.
   */
  public RtfRenderer(int docWidth, int dpi)
  {
    this.contentWidth = docWidth;
  }


  public RenderResult render(ParseContext context, MELVATRO melvatro, int maxSectionHeight, OutputStream os) throws IOException
  {
    melvatro.testTermination();
    BoxElement root = context.getRoot();
    PageSize ps = pageSizeAt(1);
    PageMargins margins = pageMarginsAt(1);

    // A positive content width is used as is, zero falls back to maxSectionHeight, and a negative
    // value is replaced just below by a width derived from the page.
    int docWidth = this.contentWidth > 0 ? this.contentWidth : maxSectionHeight;
    float dpi;

    float contentWidth = ps.width - margins.left - margins.right;
    // A negative width scales the page content width by 1.35; for example, 500 points gives a
    // docWidth of 675, and the fixed scale 0.7407407 equals 500/675. Otherwise the scale is page
    // content width over docWidth.
    if (this.contentWidth < 0)
    {
      docWidth = (int) (contentWidth * 1.35f + 0.5f);
      dpi = 0.7407407f;
    }
    else
    {
      dpi = contentWidth / docWidth;
    }

    // (1 << 31) - 1 wraps around to Integer.MAX_VALUE. The license flag is true when there is no
    // license or RTF output is not enabled. The writer is registered as the page context before
    // any layout.
    RtfWriter w = new RtfWriter(melvatro, this, os, docWidth, (1 << 31) - 1, ps, margins, false, statusMessages, context.getLicense() == null || !context.getLicense().rtfEnabled(), "rtfwmf".equals(imageFormat), context.getFileCache());
    context.setPageContext(w);
    context.setScale(dpi);
    w.setTitle(documentTitle);
    w.setSuppressed(context.hasPageContext());
    melvatro.testTermination();

    if (this.documentTitle == null)
    {
      String t = context.getAttribute("title");
      if (t != null)
      {
        w.setTitle(t);
      }
    }
    else
    {
      String docTitle = this.documentTitle;
    }
    String m = context.getAttribute("description");
    if (m != null)
    {
      w.setMetaText(m);
    }
    m = context.getAttribute("subject");
    if (m != null)
    {
      w.setMetaText(m);
    }
    m = context.getAttribute("keywords");
    if (m != null)
    {
      w.setKeywords(m);
    }
    rootRender = layoutRoot(root, w, context);
    melvatro.testTermination();
    if (this.settings != null)
    {
      this.settings.setProgress(15, null);
    }
    int layoutResult = availableHeight(1, null, 0, rootRender.getY(), dpi, false, w);

    if (this.settings != null)
    {
      this.settings.setProgress(20, null);
    }
    rootRender.layout(BlockRender.RenderPass.PreferredWidth);
    if (layoutResult == 0)
    {
      rootRender.getHeight();
    }

    if (this.settings != null)
    {
      this.settings.setProgress(25, null);
    }

    // With a page context present, anchor page numbers are gathered from the writer's break list,
    // passed to the page context, and the page content is laid out again. This happens between
    // writer resets.
    if (context.hasPageContext())
    {
      w.reset();
      HashMap<String, String> refMap = new HashMap<String, String>();
      w.fillPageNumbers(refMap);
      context.getPageContext().fillPageNumbers(w, refMap);
      pageRender.layout(BlockRender.RenderPass.Final);
      w.reset();
      if (this.settings != null)
      {
        this.settings.setProgress(35, null);
      }
    }

    // Index 1 selects first-page floats and index 2 the others; both may return the same box,
    // which is why the painting below checks identity.
    Measurable h1 = findTopFloat(1, Integer.MAX_VALUE, 0);
    Measurable h2 = findTopFloat(2, Integer.MAX_VALUE, 0);
    Measurable f1 = findBottomFloat(1, Integer.MAX_VALUE, 0);
    Measurable f2 = findBottomFloat(2, Integer.MAX_VALUE, 0);

    for (Measurable box : new Measurable[] {h1, h2, f1, f2}) {
      if (box != null) {
        // RTF counts the pages itself: $[page] and $[total] become its PAGE and NUMPAGES fields
        new PageNumberRenderer(box.getElement()).addPageNumberField(-1, 0);
      }
    }
    // The writer width is widened to Short.MAX_VALUE while headers and footers are laid out, then
    // restored, so the body layout keeps its own width.
    float oldAvailable = w.width;
    w.width = Short.MAX_VALUE;
    if (h1 != null)
    {
      h1.setPosition(0, 0);
      h1.layout(BlockRender.RenderPass.Final);
    }
    if (h2 != null)
    {
      h2.setPosition(1, 0);
      h2.layout(BlockRender.RenderPass.Final);
    }
    if (f1 != null)
    {
      f1.setPosition(0, 0);
      f1.layout(BlockRender.RenderPass.Final);
    }
    if (f2 != null)
    {
      f2.setPosition(1, 0);
      f2.layout(BlockRender.RenderPass.Final);
    }
    w.width = oldAvailable;

    w.sortBreaks(true);
    w.startPass(1);
    // Pass 1 paints the first-page header or footer before the other one, and pass 2 reverses that
    // order. A box shared by both indexes is painted only once per pass.
    if (h1 != null || h2 != null)
    {
      if (h1 != null && h1 != h2)
      {
        w.setHeaderPass(true);
        h1.paint();
        w.flushHeader();
      }
      if (h2 != null)
      {
        w.setHeaderPass(false);
        h2.paint();
        w.flushHeader();
      }
    }
    if (f1 != null || f2 != null)
    {
      if (f1 != null && f1 != f2)
      {
        w.setFooterPass(true);
        f1.paint();
        w.flushFooter();
      }
      if (f2 != null)
      {
        w.setFooterPass(false);
        f2.paint();
        w.flushFooter();
      }
    }

    melvatro.testTermination();
    w.setColor(Color2.getColor("black"));
    rootRender.paint();
    melvatro.testTermination();
    // Separate sections are requested only when the first-page header or footer differs from the
    // one for later pages.
    w.setSeparateSections((h1 != null && h1 != h2) || (f1 != null && f1 != f2));
    w.startPass(2);
    if (h1 != null || h2 != null)
    {
      w.setSectionActive(true);
      if (h2 != null)
      {
        w.setHeaderPass(false);
        h2.paint();
        w.flushHeader();
      }
      if (h1 != null && h1 != h2)
      {
        w.setHeaderPass(true);
        h1.paint();
        w.flushHeader();
      }
      w.setSectionActive(false);
    }
    if (f1 != null || f2 != null)
    {
      w.setSectionActive(true);
      if (f1 != null && f1 != f2)
      {
        w.setFooterPass(true);
        f1.paint();
        w.flushFooter();
      }
      if (f2 != null)
      {
        w.setFooterPass(false);
        f2.paint();
        w.flushFooter();
      }
      w.setSectionActive(false);
    }
    w.setColor(Color2.getColor("black"));

    if (this.settings != null)
    {
      this.settings.setProgress(55, null);
    }
    rootRender.paint();
    if (this.settings != null)
    {
      this.settings.setProgress(45, null);
    }
    w.write(os);
    if (this.settings != null)
    {
      this.settings.setProgress(50, null);
    }
    return RenderResult.DONE;
  }
}
