/*
 * Adapts the Graphics2D drawing calls onto a PdfCanvas held in canvas, so code written against
 * Java 2D draws onto that canvas. Transforms are kept in two places: the canvas receives each
 * concatenated matrix, and this object keeps the same changes in transform plus a stack of levels
 * pushed by saveState. Clips are counted so they can be ended with one canvas.resetClip each. Text
 * calls first resolve metrics through fontCache and set them on the canvas, and images pass
 * through fontCache.fileCache before being drawn. create() returns a graphics on the same canvas
 * that pushes a state, and dispose() pops it.
 */
package com.melvatro.html.doc.render.rtf;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.Color2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class RenderGraphics extends Graphics2D {

    /**
     * Shared with every graphics made by create(), so drawing through any of them lands on the
     * same canvas.
     */
    public PdfCanvas canvas;
    /**
     * Used for text metrics and, through its fileCache, for caching each image before it is drawn.
     */
    public FontCache fontCache;
    private Font font;
    /**
     * Used by applyFontMetrics and getFontMetrics only while font is null.
     */
    private String[] fontFamilies;
    private int fontStyle;
    private float fontSize;
    /**
     * Only stored here and handed on to graphics made by create().
     */
    private float width;
    private float height;
    /**
     * Local transform since the last saveState; the canvas matrix equals the product of
     * transformStack from bottom to top, followed by this.
     */
    private AffineTransform transform;

    /**
     * One entry per saveState: the local transform as it was just before that call.
     */
    protected Stack<AffineTransform> transformStack = new Stack<>();
    /**
     * Set only by create(); dispose() reads it to decide whether to pop pushed states or just
     * reset clip and transform.
     */
    private boolean ownsState;
    /** Canvas levels opened by this graphics' clips; each is ended by one canvas.resetClip(). */
    private int clips;

    /**
     * transform() compares against this to skip sending no-op matrices to the canvas.
     */
    public static final AffineTransform IDENTITY = new AffineTransform(new double[]{1, 0, 0, 1, 0, 0});

    public RenderGraphics(PdfCanvas canvas, FontCache fontCache, float width, float height) {
        this.canvas = canvas;
        this.fontCache = fontCache;
        this.width = width;
        this.height = height;
        transform = new AffineTransform();
    }

    @Override
    public void addRenderingHints(Map<?, ?> hints) {
        // Each key is cast to RenderingHints.Key, so a map with other key types throws
        // ClassCastException; hints are added one by one, and none are removed.
        for (Object k : hints.keySet()) {
            canvas.setRenderingHint((RenderingHints.Key) k, hints.get(k));
        }
    }

    @Override
    public void clip(Shape s) {
        // Each clip intersects with the previous one. A null shape leaves no clip at all.
        if (s != null) {
            canvas.clip(s);
            clips++;
        } else {
            resetClip();
        }
    }

    @Override
    public void draw(Shape s) {
        canvas.draw(s);
    }

    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        // Each glyph outline is filled as a shape, so the text is drawn as paths, not as canvas
        // text. The result of getGlyphPosition is unused; each outline is placed at the glyph's
        // position from the origin (x, y).
        int count = g.getNumGlyphs();
        for (int ii = 0; ii < count; ii++) {
            g.getGlyphPosition(ii);
            fill(g.getGlyphOutline(ii, x, y));
        }
    }

    @Override
    public void drawString(String s, int x, int y) {
        // The int variant draws through canvas.drawText and the float variant through
        // canvas.drawString; each first sets the font for this text on the canvas.
        applyFontMetrics(s);
        canvas.drawText(s, x, y);
    }

    @Override
    public void drawString(String s, float x, float y) {
        applyFontMetrics(s);
        canvas.drawString(s, x, y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        String text = iteratorText(iterator);
        applyFontMetrics(text);
        canvas.drawText(text, x, y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        String text = iteratorText(iterator);
        applyFontMetrics(text);
        canvas.drawString(text, x, y);
    }

    /**
     * Only the characters are kept and all attributes are dropped; an empty iterator returns DONE
     * from first(), giving an empty string.
     */
    private static String iteratorText(AttributedCharacterIterator iterator) {
        StringBuilder sb = new StringBuilder();
        for (char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next()) {
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public void fill(Shape s) {
        canvas.fill(s);
    }

    @Override
    public Color getBackground() {
        return canvas.getBackgroundColor();
    }

    @Override
    public Composite getComposite() {
        // Composites are not tracked; setComposite ignores its argument.
        return null;
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return null;
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        // A new context on each call, with an identity transform, anti-aliasing on and fractional
        // metrics off, so it never reflects the current transform.
        return new FontRenderContext(new AffineTransform(), true, false);
    }

    @Override
    public Paint getPaint() {
        return canvas.getCurrentColor();
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return canvas.getRenderingHint(hintKey);
    }

    @Override
    public RenderingHints getRenderingHints() {
        // Returns an empty set rather than the hints passed to the canvas.
        return new RenderingHints(new HashMap());
    }

    @Override
    public Stroke getStroke() {
        // Only the canvas line width is carried over; cap, join and dash come from BasicStroke's
        // defaults.
        return new BasicStroke(canvas.getLineWidth());
    }

    @Override
    public AffineTransform getTransform() {
        // Product of every saved level from bottom to top, then the local one; e.g. translate(10,
        // 0), saveState(), scale(2, 2) gives translate-then-scale, mapping (1, 0) to (12, 0).
        AffineTransform at = new AffineTransform();
        try {
            for (int i = 0; i < transformStack.size(); i++) {
                at.concatenate(transformStack.get(i));
            }
            at.concatenate(transform);
        } catch (Exception ignored) {
        }
        return at;
    }

    @Override
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        return false;
    }

    @Override
    public void setBackground(Color color) {
        // The colour must not be null; an opaque colour uses the three-argument Color2, any other
        // passes its alpha too.
        if (color.getAlpha() == 255) {
            canvas.setBackgroundColor(new Color2(color.getRed(), color.getGreen(), color.getBlue()));
        } else {
            canvas.setBackgroundColor(new Color2(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
        }
    }

    @Override
    public void setComposite(Composite comp) {
    }

    @Override
    public void setPaint(Paint paint) {
        // Null clears the canvas paint; a Color is copied with its alpha; any other Paint, such as
        // a gradient, is ignored and the previous colour stays.
        if (paint == null) {
            canvas.clearPaint();
        } else if (paint instanceof Color) {
            Color con = (Color) paint;
            Color2 record2PaintColor = new Color2(con.getRed(), con.getGreen(), con.getBlue(), con.getAlpha());
            canvas.setColor(record2PaintColor);
        }
    }

    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        canvas.setRenderingHint(hintKey, hintValue);
    }

    @Override
    public void setRenderingHints(Map<?, ?> hints) {
        for (Object k : hints.keySet()) {
            canvas.setRenderingHint((RenderingHints.Key) k, hints.get(k));
        }
    }

    @Override
    public void setStroke(Stroke s) {
        // Strokes other than BasicStroke are ignored.
        if (s instanceof BasicStroke) {
            canvas.setStroke((BasicStroke) s);
        }
    }

    /**
     * The local transform is pushed and reset to identity because the canvas still carries the
     * combined matrix; getTransform rebuilds it from the stack.
     */
    public void saveState() {
        canvas.saveState();
        transformStack.push((AffineTransform) transform.clone());
        transform = new AffineTransform();
    }

    public void restoreState() {
        // On an empty stack the local transform becomes identity, but canvas.restoreState is still
        // called.
        if (!transformStack.isEmpty()) {
            transform = transformStack.pop();
        } else {
            transform = new AffineTransform();
        }
        canvas.restoreState();
    }

    @Override
    public void setTransform(AffineTransform at) {
        // resetTransform brings the canvas back to identity first, so at replaces rather than adds
        // to the current matrix.
        resetTransform();
        transform(at);
    }

    @Override
    public void rotate(double rad) {
        // Values are in AffineTransform's m00, m10, m01, m11, m02, m12 order; for rad = pi/2 the
        // point (1, 0) maps to (0, 1).
        double[] t = new double[]{Math.cos(rad), Math.sin(rad), -Math.sin(rad), Math.cos(rad), 0, 0};
        transform(new AffineTransform(t));
    }

    @Override
    public void rotate(double rad, double x, double y) {
        // Because each step is concatenated, a point is first moved by (-x, -y), then rotated,
        // then moved back, so (x, y) stays fixed.
        translate(x, y);
        rotate(rad);
        translate(-x, -y);
    }

    @Override
    public void scale(double scx, double scy) {
        double[] t = new double[]{scx, 0, 0, scy, 0, 0};
        transform(new AffineTransform(t));
    }

    @Override
    public void shear(double shx, double shy) {
        // Gives x' = x + shx * y and y' = shy * x + y.
        double[] t = new double[]{1, shy, shx, 1, 0, 0};
        transform(new AffineTransform(t));
    }

    @Override
    public void transform(AffineTransform at) {
        // Local and canvas matrices are always concatenated together here, which keeps
        // getTransform in step with the canvas.
        if (at != null && !at.equals(IDENTITY)) {
            transform.concatenate(at);
            canvas.concatTransform(at);
        }
    }

    @Override
    public void translate(int x, int y) {
        translate((double) x, (double) y);
    }

    @Override
    public void translate(double tx, double ty) {
        transform(new AffineTransform(new double[]{1, 0, 0, 1, tx, ty}));
    }

    @Override
    public void clearRect(int x, int y, int width, int height) {
        // Fills with the canvas background colour and then restores the drawing colour, so later
        // fills keep their colour.
        Color2 previus = canvas.getCurrentColor();
        canvas.setColor(canvas.getBackgroundColor());
        canvas.fillRect(x, y, width, height);
        canvas.setColor(previus);
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
        // Like clip(), this narrows the current clip.
        canvas.clipRect(x, y, width, height);
        clips++;
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    }

    @Override
    public Graphics create() {
        // The new graphics starts with an identity local transform, no font and no counted clips,
        // so its getTransform reports only transforms applied through it even though the canvas
        // keeps the parent's matrix.
        RenderGraphics rn = new RenderGraphics(canvas, fontCache, width, height);
        // Pushes a canvas state that its dispose() pops.
        rn.saveState();
        rn.ownsState = true;
        return rn;
    }

    @Override
    public void finalize() {
    }

    @Override
    public void dispose() {
        // A graphics from create() ends its clips and pops the canvas state it pushed, which
        // undoes its transforms; any other clears the clip and undoes all transforms.
        if (ownsState) {
            // Cleared first, so a repeated dispose takes the other branch.
            ownsState = false;
            endClips();
            // Pops every level, including any saveState the caller made on this graphics and never
            // restored.
            while (!transformStack.isEmpty()) {
                restoreState();
            }
        } else {
            resetClip();
            setTransform(new AffineTransform());
        }
    }

    private void endClips() {
        // Ends one canvas clip level per counted clip and leaves the count at zero.
        for (; clips > 0; clips--) {
            canvas.resetClip();
        }
    }

    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        // The transform is applied inside a saved state and undone after the image is drawn.
        saveState();
        transform(xform);
        // The cache key is the image's hashCode as a string, so images with equal hash codes share
        // a key.
        CachedImage img2 = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        canvas.drawImage(img2, 0, 0, img2.getWidth(), img2.getHeight());
        restoreState();
        return true;
    }
    
    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        // The op argument is not applied.
        CachedImage img2 = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        canvas.drawImage(img2, x, y, img2.getWidth(), img2.getHeight());
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        CachedImage img2 = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        canvas.drawImage(img2, x, y, img2.getWidth(), img2.getHeight());
        return true;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        CachedImage img2 = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        // The canvas background is changed and left changed, so a later clearRect or getBackground
        // sees bgcolor; the rectangle under the image is filled with it and the drawing colour is
        // restored.
        canvas.setBackgroundColor(new Color2(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue(), bgcolor.getAlpha()));
        Color2 previous = canvas.getCurrentColor();
        canvas.setColor(canvas.getBackgroundColor());
        canvas.fillRect(x, y, img2.getWidth(), img2.getHeight());
        canvas.setColor(previous);
        canvas.drawImage(img2, x, y, img2.getWidth(), img2.getHeight());
        return true;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        CachedImage img2 = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        // The cached image is scaled into the given width and height.
        canvas.drawImage(img2, x, y, width, height);
        return true;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        CachedImage img2 = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        canvas.setBackgroundColor(new Color2(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue(), bgcolor.getAlpha()));
        Color2 previous = canvas.getCurrentColor();
        canvas.setColor(canvas.getBackgroundColor());
        canvas.fillRect(x, y, width, height);
        canvas.setColor(previous);
        canvas.drawImage(img2, x, y, width, height);
        return true;
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer) {
        CachedImage img2 = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        // The source rectangle is ignored and the whole image is scaled into the destination; dx1
        // = 10, dx2 = 50 gives a width of 40, and a reversed pair gives a negative width.
        canvas.drawImage(img2, dx1, dy1, dx2 - dx1, dy2 - dy1);
        return true;
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer) {
        CachedImage img2 = fontCache.fileCache.cacheImage(img, "" + img.hashCode());
        canvas.setBackgroundColor(new Color2(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue(), bgcolor.getAlpha()));
        Color2 previous = canvas.getCurrentColor();
        canvas.setColor(canvas.getBackgroundColor());
        // The fill covers the destination rectangle, not the image's own size.
        canvas.fillRect(dx1, dy1, dx2 - dx1, dy2 - dy1);
        canvas.setColor(previous);
        canvas.drawImage(img2, dx1, dy1, dx2 - dx1, dy2 - dy1);
        return true;
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1, y1, x2, y2);
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        canvas.drawOval(x, y, width, height);
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        canvas.drawPolygon(xPoints, yPoints, nPoints);
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        canvas.drawPolyline(xPoints, yPoints, nPoints);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        // The one arc size is repeated for all four corners.
        int[] xPoints = new int[]{arcWidth, arcWidth, arcWidth, arcWidth};
        int[] yPoints = new int[]{arcHeight, arcHeight, arcHeight, arcHeight};
        canvas.drawRoundRect(x, y, width, height, xPoints, yPoints, false);
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        canvas.fillOval(x, y, width, height);
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        canvas.fillPolygon(xPoints, yPoints, nPoints);
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        canvas.fillRect(x, y, width, height);
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        int[] xPoints = new int[]{arcWidth, arcWidth, arcWidth, arcWidth};
        int[] yPoints = new int[]{arcHeight, arcHeight, arcHeight, arcHeight};
        canvas.fillRoundRect(x, y, width, height, xPoints, yPoints);
    }

    @Override
    public Shape getClip() {
        // Clips are only counted, not stored, so neither the shape nor its bounds can be returned.
        return null;
    }

    @Override
    public Rectangle getClipBounds() {
        return null;
    }

    @Override
    public Color getColor() {
        return canvas.getCurrentColor();
    }

    @Override
    public void setFont(Font font) {
        // Only stored; it reaches the canvas at the next drawString through applyFontMetrics.
        this.font = font;
    }

    /**
     * Used only while no Font is set through setFont.
     */
    public void setFontParameters(String[] families, int style, float size) {
        fontFamilies = families;
        fontStyle = style;
        fontSize = size;
    }

    @Override
    public Font getFont() {
        return font;
    }

    /**
     * With a Font set, the lookup uses its font name as a single family, its style, its size and
     * the text being drawn; otherwise it uses the stored families, style and size with an empty
     * string. A ForcedTerminationException leaves the canvas font unchanged.
     */
    private void applyFontMetrics(String text) {
        try {
            com.melvatro.fonts.FontMetrics fm;
            if (font != null) {
                String[] names = new String[1];
                names[0] = font.getFontName();
                fm = fontCache.getFontMetrics(names, font.getStyle(), font.getSize(), text);
                canvas.setFont(fm);
            } else {
                fm = fontCache.getFontMetrics(fontFamilies, fontStyle, fontSize, "");
                fm.getMetrics();
                canvas.setFont(fm);
            }
        } catch (ForcedTerminationException ignored) {
        }
    }

    @Override
    public FontMetrics getFontMetrics(Font f) {
        // Comes from the AWT toolkit, not from fontCache, which supplies the metrics used for
        // drawing.
        return Toolkit.getDefaultToolkit().getFontMetrics(f);
    }

    @Override
    public FontMetrics getFontMetrics() {
        if (font != null) {
            return getFontMetrics(font);
        } else {
            try {
                // Without a Font, metrics come from fontCache using the stored family parameters.
                return fontCache.getFontMetrics(fontFamilies, fontStyle, fontSize, "").getMetrics();
            } catch (ForcedTerminationException ignored) {
            }
        }
        // Reached only when the fontCache lookup throws ForcedTerminationException.
        return null;
    }

    /**
     * Undoes the local transform, resets the canvas clip state and reapplies the transform.
     */
    public void resetClip() {
        // Counted clip levels are ended first, before the canvas restore and save below.
        endClips();
        AffineTransform t = (AffineTransform) transform.clone();
        try {
            // Concatenating the inverse turns the local transform into identity and takes the
            // canvas back to this level's base; a non-invertible matrix such as scale(0, 0) skips
            // this step.
            transform(transform.createInverse());
        } catch (Exception ignored) {
        }
        canvas.restore();
        canvas.save();
        // Reapplies the saved local transform, so local and canvas matrices match again.
        transform(t);
        // Sends the current colour to the canvas again after the restore and save.
        canvas.setColor(canvas.getCurrentColor());
    }

    public void resetTransform() {
        // E.g. with stack [translate(10, 0)] and local scale(2, 2), the canvas ends at identity
        // and the local transform becomes translate(-10, 0); a non-invertible level stops the loop
        // partway.
        try {
            transform(transform.createInverse());
            for (int i = transformStack.size() - 1; i >= 0; i--) {
                transform(transformStack.get(i).createInverse());
            }
            // The local transform now holds the inverse of the saved levels, so getTransform
            // matches the canvas and restoreState still brings back each saved level.
        } catch (Exception ignored) {

        }
    }

    @Override
    public void setClip(Shape clip) {
        // Replaces any clip: all counted clips are ended first, then at most one new clip is
        // counted; null leaves no clip.
        resetClip();
        if (clip != null) {
            canvas.clip(clip);
            clips++;
        }
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
        // Always counts one clip, even for an empty rectangle.
        resetClip();
        canvas.clipRect(x, y, width, height);
        clips++;
    }

    @Override
    public void setColor(Color c) {
        // The colour must not be null; an opaque colour uses the three-argument Color2, others
        // keep their alpha.
        if (c.getAlpha() == 255) {
            canvas.setColor(new Color2(c.getRed(), c.getGreen(), c.getBlue()));
        } else {
            canvas.setColor(new Color2(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()));
        }
    }

    @Override
    public void setPaintMode() {
    }

    @Override
    public void setXORMode(Color c1) {
    }

}
