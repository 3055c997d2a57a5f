/*
 * Paints each page as a raster image. The layout engine calls the paint methods, and each override
 * first lets the base GraphicsState record the call. It then asks prepare to copy the state's
 * transform, clip, hints, opacity, colour, stroke and font onto the one shared Graphics2D before
 * painting. beginPage must run before painting, because it creates the page image and its
 * graphics; until then, and always for a measuring instance, prepare returns null and paint calls
 * only update the base state. setHeight and releaseBlock come in pairs around the page-margin
 * boxes, and placeWatermark leaves a saved state for the caller to restore.
 */
package com.melvatro.html.doc.render.rtf;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Rectangle2;
import com.melvatro.util.PageSetup;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The raster graphics state of PageRenderer: each page is painted with Graphics2D on a
 * BufferedImage of the given size and type (BufferedImage.TYPE_*, e.g. 1 RGB, 2 ARGB). Layout
 * pixels are image pixels. Colour, opacity, stroke, font, clip and transform come from the
 * GraphicsState at each paint call. A measuring state creates no images.
 */
public class PageLayout extends GraphicsState {
  public BufferedImage pageImage;
  public Graphics2D graphics;
  public int lastBreakLevel;
  /** How far below the page top the body starts (the header's height). */
  private float bodyOffset;
  private final int imageWidth;
  private final int imageHeight;
  private final int imageType;
  private final boolean measureOnly;

  public PageLayout(MELVATRO melvatro, DocumentRenderer doc, int width, int height, int imageType, Map hints,
      boolean measureOnly, Vector<StatusMessage> messages) {
    // The base state gets 72 × 1.35 = 97.2 as its first float and 1 as its second; placeWatermark
    // also divides by scale × 1.35.
    super(melvatro, doc, 72f * 1.35f, 1f, width, height, messages);
    this.imageWidth = width;
    this.imageHeight = height;
    this.imageType = imageType;
    this.measureOnly = measureOnly;
    // These defaults are set before the caller's hints, so a key that also appears in hints is set
    // again last.
    setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // glyphs advance by the widths layout measured them at, not by whole pixels
    setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    if (hints != null) {
      for (Object key : hints.keySet()) {
        // The map is raw, so keys that are not RenderingHints.Key are skipped without notice.
        if (key instanceof RenderingHints.Key) {
          setRenderingHint((RenderingHints.Key) key, hints.get(key));
        }
      }
    }
  }

  public void setHeaderText(String text) {
    setAttribute("header", text);
  }

  public void setFooterText(String text) {
    setAttribute("footer", text);
  }

  public void setSettings(PageSetup settings) {
    this.pageSetup = settings;
  }

  public void setStatusAttributes(HashMap<String, String> statusAttributes) {
    if (statusAttributes != null) {
      attributes.putAll(statusAttributes);
    }
  }

  /** Starts a new white page image showing the layout slice from offsetY, sliceHeight high. */
  @Override
  public void beginPage(int pageNumber, PageSize pageSize, DocumentRenderer doc, float scaling, int offsetY, int sliceHeight,
      float headerHeight, float footerHeight, float pageGap) {
    super.beginPage(pageNumber, pageSize, doc, scaling, offsetY, sliceHeight, headerHeight, footerHeight, pageGap);
    // setHeight and releaseBlock shift the current position by this header height, up and then
    // back.
    bodyOffset = headerHeight;
    this.sliceStart = offsetY;
    this.sliceHeight = sliceHeight;
    // A measuring instance never creates graphics, so prepare returns null and nothing is painted.
    if (measureOnly) {
      return;
    }
    // Each page gets a fresh image, and this field stops referring to the previous one, so the
    // caller must take pageImage before the next beginPage.
    pageImage = new BufferedImage(imageWidth, imageHeight, imageType);
    graphics = pageImage.createGraphics();
    // New BufferedImage pixels are all zero, which is black for RGB or transparent for ARGB, so
    // the page is filled white first.
    graphics.setColor(Color.WHITE);
    graphics.fillRect(0, 0, imageWidth, imageHeight);
  }

  /**
   * Sets up a watermark painted next: placed at x, y, turned by angle degrees, zoomed by its scale
   * (given in page pixels, 0 for none) and drawn with the opacity. A watermark for print only is
   * not shown on an image. The caller ends it with restoreState().
   */
  public void placeWatermark(float x, float y, PageSize pageSize, float scaleX, float opacity, float scaleY, float angle,
      boolean print, boolean screen) {
    // Saving here lets the caller's restoreState undo both the transform and the alpha set below.
    saveState();
    AffineTransform t = AffineTransform.getTranslateInstance(x, y);
    t.rotate(Math.toRadians(angle));
    // With scale 1, unit is 1.35, so a scaleX of 270 page pixels gives a factor of 270 / 1.35 =
    // 200.
    float unit = scale * 1.35f;
    if (scaleX > 0 && scaleY > 0) {
      t.scale(scaleX / unit, scaleY / unit);
    }
    concatTransform(t);
    // A print-only watermark (print true, screen false) gets alpha 0, and prepare then skips every
    // paint until restoreState.
    setAlpha(print && !screen ? 0f : opacity);
  }

  /**
   * Starts the page-margin boxes (header, footer, background, watermark) of a page h pixels high:
   * they paint as boxes of their own, placed from the page top, until releaseBlock.
   */
  public void setHeight(float h) {
    availableHeight = h;
    // The inline flag keeps a second call from shifting twice. With a header 50 high, the position
    // moves up 50 to the page top.
    if (!inline && currentPosition != null) {
      currentPosition.add(new LayoutBox(0, -bodyOffset));
    }
    inline = true;
  }

  /** Ends the page-margin boxes: the position goes back to the body, below the header. */
  public void releaseBlock() {
    // This undoes the shift of setHeight only if one was made, so an unpaired releaseBlock leaves
    // the position alone.
    if (inline && currentPosition != null) {
      currentPosition.add(new LayoutBox(0, bodyOffset));
    }
    inline = false;
    closeRun();
  }

  public void setMeasuring(boolean measuring) {
    this.measuring = measuring;
  }

  /** The graphics prepared with the current state, or null when nothing is to be painted. */
  private Graphics2D prepare() {
    // Alpha of zero or less paints nothing; alpha above 1 is clamped to 1 below.
    if (graphics == null || measuring || alpha <= 0f) {
      return null;
    }
    // The state is reapplied on every call because all paint methods share one Graphics2D and the
    // state may have changed since the last call.
    graphics.setTransform(transform);
    graphics.setClip(clip);
    graphics.addRenderingHints(hints);
    graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, alpha)));
    graphics.setColor(color);
    graphics.setStroke(stroke);
    if (font != null) {
      graphics.setFont(font.getFont());
    }
    return graphics;
  }

  @Override
  public void drawShape(Shape s) {
    super.drawShape(s);
    Graphics2D g = prepare();
    if (g != null && s != null) {
      g.draw(s);
    }
  }

  /** A clip is given in the current position's coordinates, as PdfCanvas takes it. */
  @Override
  public void clipPath(Shape s) {
    // The shape moves by the current position: with the position at (10, 20), a rectangle at (0,
    // 0) clips at (10, 20).
    super.clipPath(AffineTransform.getTranslateInstance(px(), py()).createTransformedShape(s));
  }

  @Override
  public void fillShape(Shape s) {
    super.fillShape(s);
    Graphics2D g = prepare();
    if (g != null && s != null) {
      g.fill(s);
    }
  }

  /** The gradient through AWT's gradient paint, from its start to its end point. */
  @Override
  public void fillGradient(GradientFill gradient, Shape s) {
    // Only the shape is moved to the current position, and the base state records it as an
    // ordinary fill.
    Shape shape = AffineTransform.getTranslateInstance(px(), py()).createTransformedShape(s);
    super.fillShape(shape);
    Graphics2D g = prepare();
    if (g != null) {
      // setPaint replaces the colour prepare set; the next prepare calls setColor, which resets
      // the paint to a plain colour.
      g.setPaint(new GradientPaint(gradient.startBounds.x, gradient.startBounds.y, gradient.startColor,
          gradient.endBounds.x, gradient.endBounds.y, gradient.endColor));
      g.fill(shape);
    }
  }

  @Override
  public void drawString(String s, int x, int y) {
    super.drawString(s, x, y);
    Graphics2D g = prepare();
    // Null and empty strings reach the base state but are not painted.
    if (g != null && s != null && s.length() > 0) {
      g.drawString(s, x, y);
    }
  }

  /** A custom tag (SVG, MathML ...) paints itself on the page graphics, its box corner at the current position. */
  @Override
  public void drawSvg(Rectangle2 r, CustomTag tag, float width, int height) {
    super.drawSvg(r, tag, width, height);
    Graphics2D g = prepare();
    if (g != null) {
      // A copy of the graphics keeps the translation from leaking into the shared graphics; it is
      // disposed once the tag has painted.
      Graphics2D tg = (Graphics2D) g.create();
      tg.translate(px(), py());
      tag.paint(tg, this, 0, 0, width, height, null);
      tg.dispose();
    }
  }

  @Override
  public void drawImage(CachedImage image, int x, int y, int w, int h, int sw, int sh, int id) {
    super.drawImage(image, x, y, w, h, sw, sh, id);
    Graphics2D g = prepare();
    if (g == null || image == null) {
      return;
    }
    try {
      Image img = image.getImage();
      if (img != null) {
        // The image is scaled into w × h at (x, y); sw, sh and id only go to the base state.
        g.drawImage(img, x, y, w, h, null);
      }
    } catch (ForcedTerminationException e) {
      // the conversion stops at the renderer's next termination test
    }
  }
}
