/*
 * Lays out and paints a replaced image element, either a raster image or an SVG, taken from the
 * file cache by the element's computed "src" value. computeWidth gives the width request, and
 * layout then turns the intrinsic size, the aspect ratio and the CSS width and height limits into
 * contentHeight (the horizontal size), resolvedHeight and totalHeight. drawBackground and render
 * read those fields, plus origin and xPosition, so layout must run before them. The parsed SVG tag
 * is shared across calls through svgTag.
 */
package com.melvatro.html.doc.render;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.Rectangle2;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Size;
import com.melvatro.html.doc.util.Spacing;

import java.io.IOException;

public final class ImageRenderer extends RenderBox implements RenderNode {
    private float xPosition;
    /**
     * Null when the element has no "src" value; every method then treats the intrinsic size as
     * zero.
     */
    private CachedImage image;
    private CustomTag svgTag;
    /**
     * A value of -1 means no id has been taken from the layout state yet; see getCachedPageIndex.
     */
    protected int cachedPageIndex = -1;
    /**
     * Width of the layout state at the last layout call, also used by computeWidth for border
     * widths and by render as the SVG viewport size.
     */
    private int currentWidth;
    private int resolvedHeight;
    /**
     * contentHeight plus the extra horizontal space, as set by layout; it is also copied into
     * extent.
     */
    private int totalHeight;

    public ImageRenderer(ElementNode element) throws ForcedTerminationException {
        super(element);
        // A missing "src" leaves image null rather than failing construction.
        String src = element.getComputedStyle().getStringValue("src", null);
        if (src != null) {
            image = element.getContext().getFileCache().getImage(src);
        }
    }

    @Override
    public int getOuterWidth(float f) {
        return computeWidth(f) + getExtraWidth(f);
    }

    @Override
    public int computeWidth(float f) {
        // The result starts at the intrinsic width, which CSS values below may replace or raise. A
        // ForcedTerminationException while parsing the SVG is swallowed, so the intrinsic width
        // stays 0.
        int result = 0;
        if (image != null) {
            try {
                // For SVG, the intrinsic width depends on the available width f. The parsed tag is
                // cached in svgTag and reused by later calls.
                if (image.getType() == CachedImage.ImageType.SVG) {
                    if (svgTag == null) {
                        svgTag = image.getSvgContext().getTagHandler("svg")
                                .getInstance(new String(image.getData()), image.getSvgContext());
                    }
                    result = svgTag.getWidth((int)f);
                } else {
                    result = image.getWidth();
                }
            } catch (ForcedTerminationException ignoredexc) {}
        }
        int borderWidth = 0;
        if (hasBorder()) {
            // Uses currentWidth from the last layout, so before any layout the border is measured
            // against a width of 0.
            borderWidth = getBorderWidth(currentWidth);
        }
        Length minWidth = getCssWidth();
        // An auto CSS width replaces the intrinsic width with 1, and a concrete width replaces it
        // with its pixel value.
        if (minWidth.isAuto()) {
            result = 1;
        } else if (!minWidth.isNull() && !minWidth.isAuto()) {
            result = minWidth.toPixels(f, element);
        }
        Length maxWidth = getCssMinWidth();
        if (!maxWidth.isNull() && !maxWidth.isAuto()) {
            // The getCssMinWidth value can only raise the result. For example, an intrinsic width
            // of 200 and a 300px value give 300, and a border width of 2 then gives a return value
            // of 298.
            result = Math.max(result, maxWidth.toPixels(f, element));
        }
        if (isConstrained()) {
            Length minWidthCheck = getCssWidth();
            if (!minWidthCheck.isNull()) {
                result = Math.max(result, minWidthCheck.toPixels(f, element));
            }
        }
        return result - borderWidth;
    }

    @Override
    public RenderResult layout(BlockRender.RenderPass pass) throws ForcedTerminationException {
        LayoutState state = getRenderContext();
        currentWidth = (int) state.getCurrentWidth();
        // In the AlignPercentual pass the available width and the earlier layout state are kept,
        // so a second pass only redoes the size arithmetic.
        if (pass != BlockRender.RenderPass.AlignPercentual) {
            availableWidth = (int) state.getAvailable();
            resetLayout();
        }
        int extra = getExtraWidth(currentWidth);
        int verticalExtra = getMinHeight(currentWidth);
        int imageWidth, imageHeight;
        if (image == null) {
            imageWidth = 0;
            imageHeight = 0;
        }
        else if (image.getType() == CachedImage.ImageType.SVG) {
            CustomTag instance = image.getSvgContext().getTagHandler("svg")
                    .getInstance(new String(image.getData()), image.getSvgContext());
            imageWidth = instance.getWidth(currentWidth - extra);
            // The SVG height is asked for with the width minus getMinHeight, while its width uses
            // the width minus getExtraWidth.
            imageHeight = instance.getHeight(currentWidth - verticalExtra);
        } else {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        }
        // aspect ratio of the intrinsic image size
        float ratio = 1;
        if (imageWidth > 0) {
            // For a 100x50 image the ratio is 0.5. An image with zero width keeps a ratio of 1.
            ratio = (float)imageHeight / imageWidth;
        }
        float layoutWidth = imageWidth;
        float layoutHeight = imageHeight;
        int widthAuto = 1;
        int heightAuto = 1;
        int borderWidth = getBorderWidth(currentWidth);
        int paddingWidth = getPadding(availableWidth);
        if (hasBorder()) {
            extra = getMarginWidth(currentWidth);
        } else {
            // Without a border, both border and padding are left out of every size calculation
            // below, and extra keeps its getExtraWidth value.
            borderWidth = paddingWidth = 0;
        }
        // This starts as the room left after extra.
        contentHeight = currentWidth - extra;
        float maxHeight = -1;
        Length minWidth = getCssWidth();
        if (!minWidth.isNull()) {
            float minWidthValue = minWidth.toFloat(currentWidth, element);
            // A width that does not fit in the room left over either widens the box, or in a fixed
            // layout state stops the layout and returns a RenderResult carrying the needed width.
            if (minWidthValue + extra > contentHeight) {
                if (!state.fixed) {
                    layoutWidth = minWidthValue + extra;
                } else {
                    return new RenderResult(minWidthValue + extra);
                }
            } else if (minWidthValue > 0) {
                layoutWidth = minWidthValue - borderWidth;
            }
            if (minWidthValue > 0) {
                widthAuto = 0;
            }
            if (isConstrained()) {
                // In a constrained box the CSS width also serves as the upper limit that the
                // getCssMaxWidth and getCssMinWidth steps read and may replace.
                maxHeight = minWidthValue - borderWidth;
            }
        }
        Length heightSpec = getCssMaxWidth();
        if (!heightSpec.isNull()) {
            maxHeight = heightSpec.toFloat(currentWidth, element);
            if (maxHeight > 0) {
                // Caps layoutWidth only when the limit is positive and smaller. For example, a 500
                // wide layout with a 400 limit and a border of 2 becomes 398.
                if (layoutWidth > maxHeight) {
                    layoutWidth = maxHeight - borderWidth;
                }
            }
        }
        float minCheck = -1;
        Length maxWidth = getCssMinWidth();
        if (!maxWidth.isNull()) {
            float maxWidthValue = maxWidth.toFloat(currentWidth, element);
            if (maxWidthValue > 0) {
                // Same overflow rule as for the CSS width above: grow when not fixed, otherwise
                // return the needed width at once.
                if (maxWidthValue > contentHeight) {
                    if (!state.fixed) {
                        layoutWidth = maxWidthValue + extra;
                    } else {
                        return new RenderResult(maxWidthValue + extra);
                    }
                }
                if (layoutWidth < maxWidthValue) {
                    layoutWidth = maxWidthValue - borderWidth;
                }
		        if (maxHeight > 0 && maxWidthValue > maxHeight) {
                    maxHeight = maxWidthValue - borderWidth;
                }
		        widthAuto = 0;
            }
        }
        // keep the aspect ratio when the width changed
        if (layoutWidth != imageWidth) {
            // For example, a 100x50 image given a width of 200 gets a height of 100 (ratio 0.5).
            layoutHeight = ratio * layoutWidth;
        }
        float maxCheck = -1;
        Length minHeight = getCssHeight();
        if (!minHeight.isNull()) {
            float minHeightValue = minHeight.toFloat(currentWidth, element);
            if (minHeightValue > 0) {
                // An explicit height wins over the height derived from the ratio and marks the
                // height as set.
                layoutHeight = minHeightValue - paddingWidth;
                heightAuto = 0;
                if (isConstrained()) {
                    maxCheck = minHeightValue - paddingWidth;
                }
            }
        }
        Length maxHeight2 = getCssMaxHeight();
        if (!maxHeight2.isNull()) {
            float maxHeightCheck = maxHeight2.toFloat(currentWidth, element);
            if (maxHeightCheck - paddingWidth > 0) {
                // restrict height only if it is less than layoutHeight already
                if (layoutHeight > maxHeightCheck - paddingWidth) {
                    layoutHeight = maxHeightCheck - paddingWidth;
                    heightAuto = 0;
                }
            }
        }
        Length minHeightValueSpec = getCssMinHeight();
        float maxHeightCheck2 = -1;
        if (!minHeightValueSpec.isNull()) {
            float maxHeightValue = minHeightValueSpec.toFloat(currentWidth, element);
            if (maxHeightValue - paddingWidth > 0) {
                // Can only raise layoutHeight, so it is applied after the max-height cap and
                // overrides it when the two conflict.
                if (maxHeightValue - paddingWidth > layoutHeight) {
                    layoutHeight = maxHeightValue - paddingWidth;
                }
                heightAuto = 0;
            }
        }
        // Chooses the final size from which dimensions were set. When both are auto, an image
        // wider than the room is scaled down to fit: a 400x200 image in a room of 300 gets
        // contentHeight 300 and resolvedHeight 150.
        if (heightAuto != 0 && widthAuto != 0) {
            if (contentHeight < layoutWidth) {
                resolvedHeight = (int)(ratio * contentHeight);
            } else {
                contentHeight = layoutWidth;
                resolvedHeight = (int) layoutHeight;
            }
        } else if (heightAuto != 0 && widthAuto == 0) {
            contentHeight = layoutWidth;
            resolvedHeight = (int) (ratio * layoutWidth);
        } else if (heightAuto == 0 && widthAuto != 0) {
            // Only the height is set, so the width follows from the ratio. With ratio 0.5 and a
            // height of 100, contentHeight becomes 200.
            contentHeight = layoutHeight / ratio;
            resolvedHeight = (int) layoutHeight;
        } else {
            contentHeight = layoutWidth;
            resolvedHeight = (int) layoutHeight;
        }
        totalHeight = (int) contentHeight + extra;
        extent = totalHeight;
        // The margins are cleared before computeMargins runs and then set to its top and bottom
        // results.
        setMarginTop(0);
        setMarginBottom(0);
        Spacing spacingMarginCss = computeMargins(getMarginCss(), currentWidth, getWeight());
        setMarginTop(spacingMarginCss.top);
        setMarginBottom(spacingMarginCss.bottom);
        origin = new LayoutBox(computeX(currentWidth), getMinTop(currentWidth));
        // In a fixed state, a box wider than the current width returns its full size before
        // finishLayout runs, so the layout is not finished.
        if (totalHeight > currentWidth && state.fixed) {
            return new RenderResult(totalHeight);
        }
        finishLayout(state);
        return RenderResult.DONE;
    }

    public boolean drawBackground() throws IOException {
        // Uses the same two pushed positions as render. Each exit pops exactly what was pushed:
        // one position for the first check and two after that.
        GraphicsState graphics = (GraphicsState) getRenderContext();
        graphics.pushPosition(origin);
        if (!graphics.isBlocked() && graphics.getCurrentY() + 1.0F > graphics.getAvailable()) {
            graphics.popPosition();
            return true;
        }
        // The second offset lines the image up with the annotation group's baseline, or uses 0
        // when the image is not in a group.
        graphics.pushPosition(new LayoutBox(xPosition, group != null ? group.contentHeight - baselineOf(graphics) : 0));
        if (graphics.getBaselinePoint().getY() + getHeightPx() <= 0.0F) {
            graphics.popPosition();
            graphics.popPosition();
            return true;
        }
        // Returns false only when a visible background colour or a background image is set, or
        // when the element is inline. In every other case, with or without an image, it returns
        // true.
        com.melvatro.html.doc.Color2 color = element.getComputedStyle().getColorOrDefault("background-color", (Color2) null);
        if (color != null && color.getAlpha() > 0) {
            graphics.popPosition();
            graphics.popPosition();
            return false;
        }
        if (element.getComputedStyle().getCssValue("background-image") != null) {
            graphics.popPosition();
            graphics.popPosition();
            return false;
        }
        if (isInlineElement()) {
            graphics.popPosition();
            graphics.popPosition();
            return false;
        }
        if (image != null) {
            graphics.popPosition();
            graphics.popPosition();
            return true;
        }
        graphics.popPosition();
        graphics.popPosition();
        return true;
    }

    @Override
    public RenderResult render() throws IOException {
        GraphicsState graphics = (GraphicsState) getRenderContext();
        graphics.pushPosition(origin);
        // An unblocked state whose current y plus 1 passes the available space draws nothing for
        // this image.
        if (!graphics.isBlocked() && graphics.getCurrentY() + 1.0F > graphics.getAvailable()) {
            graphics.popPosition();
            return RenderResult.DONE;
        }
        graphics.pushPosition(new LayoutBox(xPosition, group != null? group.contentHeight - baselineOf(graphics) : 0));
        // The result is kept so that the border can be painted a second time after the content and
        // overlay.
        boolean paintedBorder = paintBorder(graphics);
        LayoutBox box = graphics.getBaselinePoint();
        if (box.getY() + getHeightPx() <= 0.0F) {
            graphics.popPosition();
            graphics.popPosition();
            return RenderResult.DONE;
        }
        float opacity = element.getComputedStyle().getFloatOrDefault("opacity", 1.0f);
        // Opacity is changed only when it is below 1, and the matching restoreOpacity call below
        // checks the same condition.
        if (opacity < 1.0f) {
            graphics.setOpacity(opacity);
        }
        paintContent(graphics);
        if (image != null) {
            boolean linked = false;
            // The alt text falls back to "title", and it is used both as the link anchor when
            // there is no element id and as the drawn image's alt text.
            String alt = element.getComputedStyle().getStringValue("alt", element.getComputedStyle().getStringValue("title", null));
            if (isLinkable((LayoutState) graphics)) {
                CssValue href = element.getComputedStyle().getCssValue("href");
                if (href != null) {
                    String anchor = getElementId((LayoutState) graphics);
                    if (anchor == null) {
                        anchor = alt;
                    }
                    // Opens a link around the image drawing. The linked flag makes sure endLink is
                    // called only when this call was made.
                    graphics.addLink(href.toString(), true, anchor, getTotalHeight(), getHeight(), -1, pageBreakInside(), null);
                    linked = true;
                }
            }
            if (image.getType() == CachedImage.ImageType.SVG) {
                if (svgTag == null) {
                    // Whichever of this and getContentWidth runs first fills svgTag.
                    svgTag = image.getSvgContext().getTagHandler("svg")
                            .getInstance(new String(image.getData()), image.getSvgContext());
                }
                // The SVG viewport is currentWidth square, while the drawn size is getWeight by
                // getHeightPx.
                graphics.drawSvg(new Rectangle2(box, new Size(currentWidth, currentWidth)), svgTag, getWeight(), getHeightPx());
            } else {
                String dataRtf = null;
                // The "data-rtf-convert" value is passed to drawImage only for RTF output; for any
                // other output it stays null.
                if (graphics.isRtf()) {
                    CssValue dataRtfConvert = element.getComputedStyle().getCssValue("data-rtf-convert");
                    if (dataRtfConvert != null) {
                        dataRtf = dataRtfConvert.toString();
                    }
                }
                graphics.drawImage(image, (int)box.getX(), (int)box.getY(),
                        (int) getWeight(), getHeightPx(), getCachedPageIndex((LayoutState) graphics),
                        getElementId((LayoutState) graphics), alt, pageBreakInside(), dataRtf, isLinkable((LayoutState) graphics)
                        );
            }
            if (linked) {
                graphics.endLink(false, -1);
            }
        }
        // The fill colour mark is reset to -1 before the overlay and the second border pass.
        graphics.fillColorMark = -1;
        paintOverlay(graphics);
        if (opacity < 1.0f) {
            graphics.restoreOpacity();
        }
        if (paintedBorder) {
            paintBorder(graphics);
        }
        graphics.popPosition();
        graphics.popPosition();
        return RenderResult.DONE;
    }

    @Override
    public float getX() {
        return xPosition;
    }

    @Override
    public int baselineOf(LayoutState state) {
        // Outside an annotation group the baseline sits at the bottom of the image.
        if (group == null) {
            return getHeight();
        }
        String align = element.getComputedStyle().getStringValue("vertical-align", null);
        float baseline;
        BlockRender baselineOwner;
        // The ascent comes from the previous child in the group, or from this element when there
        // is none, plus the state's baseline offset.
        if (group != null && (baselineOwner = (BlockRender)group.getPreviousChild(this)) != null) {
            baseline = baselineOwner.element.getFontMetrics().getAscent(baselineOwner.element.getFontSize()) + state.getBaselineOffset();
        } else {
            baseline = this.element.getFontMetrics().getAscent(this.element.getFontSize()) + state.getBaselineOffset();
        }
        if("middle".equalsIgnoreCase(align) || "absmiddle".equalsIgnoreCase(align)) {
            if (getHeight() > baseline) {
                // For example, a height of 40 with a baseline of 12 gives 26. An image no taller
                // than the baseline gives half the baseline.
                return (int)((getHeight() + baseline) / 2.0F);
            } else {
                return (int) (baseline / 2.0F);
            }
        } else if ("bottom".equalsIgnoreCase(align)) {
            return getHeight();
        } else if ("text-bottom".equalsIgnoreCase(align)) {
            return getHeight();
        } else if ("top".equalsIgnoreCase(align)) {
            return (int) baseline;
        } else if ("text-top".equalsIgnoreCase(align)) {
            return (int) baseline;
        } else {
            // Any vertical-align value not listed above, or a missing one, behaves like "bottom".
            return getHeight();
        }
    }

    @Override
    public int getBottomSpacing() {
        GraphicsState graphics = (GraphicsState) getRenderContext();
        // Only floated images add the spacing of their box from the graphics state.
        BoxInfo box = isFloated() ? graphics.getBox(this) : null;
        // The sum is the group width, the origin x, the floated box's spacing and the parent box's
        // bottom spacing; a missing group or origin adds 0.
        return (group != null? (int)group.width : 0)+(origin != null ? (int)origin.getX() : 0)
                + (box == null ?  0 : box.getBottomSpacing()) + getParentBox().getBottomSpacing();
    }

    @Override
    public float getWeight() {
        // Returns contentHeight, which layout sets to the final horizontal size of the image.
        return contentHeight;
    }

    @Override
    public int getHeight() {
        return resolvedHeight;
    }

    public float getTotalHeight() {
        return totalHeight;
    }

    public BlockRender getContinuation(BlockRender nextBlock) {
        return null;
    }

    public int getExtraSpace() {
        return 0;
    }

    @Override
    public StringBuilder dumpNode(int model, int len) {
        StringBuilder str = indent(len);
        StringBuilder sb = new StringBuilder(str);
        sb.append("<").append(element==null? "anonymous": element.getTag());
        if (model > 4) {
            // Levels above 4 add the position and the contentHeight x resolvedHeight size. This
            // requires layout to have run, because origin is used without a null check.
            sb.append("> ").append(origin.getX() + xPosition).append(", ")
                    .append(origin.getY()).append(" <-").append((int) contentHeight).append("x").append(resolvedHeight).append("->\n");
        } else {
            sb.append(">\n");
        }
        return sb;
    }

    @Override
    public void setX(float xPosition) {
        this.xPosition = xPosition;
    }

    @Override
    public void attach(AnnotationGroup annotationGroup) {
        this.group = annotationGroup;
    }

    public int getCachedPageIndex(LayoutState state) {
        // Empty blocks get -1 and do not use up an id. Otherwise the first call takes the next id
        // from the state, and later calls reuse it even with a different state.
        if (state.isEmptyBlock()) {
            return -1;
        }
        if (cachedPageIndex < 0) {
            cachedPageIndex = state.nextId();
        }
        return cachedPageIndex;
    }
}
