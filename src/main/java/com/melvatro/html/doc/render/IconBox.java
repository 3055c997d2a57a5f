/*
 * Lays out and renders a fixed-size icon box that also marks the area of a file attachment. The
 * constructor picks a size and a bundled image from the "type" style value. For "area", it instead
 * takes an optional fixed width and height from style. layout() works out the width from CSS
 * width, min-width and max-width against the available width, and the height from the height
 * properties; it returns a wider-width request when the box does not fit and the context is not
 * fixed. render() reads boxWidth and group, which setBoxWidth and attach supply, then draws the
 * border, the icon and an attachment rectangle inside two pushed positions.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CacheItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Rectangle2;

import java.io.IOException;

public final class IconBox extends RenderBox implements RenderNode {
	/**
	 * Prefix that points an icon path at bundled resources loaded through the file cache.
	 */
	private static final String RESOURCE_PREFIX = "java:resources/";
	/**
	 * Horizontal offset set by setBoxWidth; getX returns it, and render and dump add it to the
	 * origin.
	 */
	private float boxWidth;
	private CachedImage icon;

	/**
	 * A missing or unrecognised type falls back to the 40x40 tag icon. For "area", no image is
	 * loaded and width and height start at 0; a non-negative style width or height becomes the
	 * fixed value, and a negative or missing one leaves -1.
	 */
	public IconBox(ElementNode src) throws ForcedTerminationException {
		super(src);
		String type = src.getComputedStyle().getStringValue("type", null);
		// -1 means "not fixed": layout computes width and height only while these stay negative.
		fixedWidth = -1;
		fixedHeight = -1;
		String path = null;
		if (type == null || type.equalsIgnoreCase("tag")) {
			this.width = 40;
			this.height = 40;
			path = RESOURCE_PREFIX + "tag.gif";
		} else if (type.equalsIgnoreCase("graph")) {
			this.width = 40;
			this.height = 40;
			path = RESOURCE_PREFIX + "graph.gif";
		} else if (type.equalsIgnoreCase("paperclip")) {
			this.width = 20;
			this.height = 44;
			path = RESOURCE_PREFIX + "paperclip-big.gif";
		} else if (type.equalsIgnoreCase("pushpin")) {
			this.width = 30;
			this.height = 40;
			path = RESOURCE_PREFIX + "pushpin.gif";
		} else if (type.equalsIgnoreCase("area")) {
			int w = src.getComputedStyle().getIntOrDefault("width", -1);
			if (w >= 0) {
				fixedWidth = w;
			}
			int h = src.getComputedStyle().getIntOrDefault("height", -1);
			if (h >= 0) {
				fixedHeight = h;
			}
			this.width = 0;
			this.height = 0;
		} else {
			this.width = 40;
			this.height = 40;
			path = RESOURCE_PREFIX + "tag.gif";
		}
		// path stays null only for "area", so an area never loads an icon.
		if (path != null) {
			icon = src.getContext().getFileCache().getImage(path);
		}
	}

	/**
	 * Set only for type "area"; -1 means layout computes the size from CSS.
	 */
	private float fixedWidth;
	private float fixedHeight;

	@Override
	public float getX() {
		return boxWidth;
	}

	@Override
	public int getOuterWidth(float parentWidth) {
		// The icon width plus getExtraWidth; for example a 40px tag with 10px of spacing gives 50.
		return getMinContentWidth(parentWidth) + getExtraWidth(parentWidth);
	}

	@Override
	public int getMinContentWidth(float parentWidth) {
		return (int) width;
	}

	@Override
	public RenderResult layout(BlockRender.RenderPass pass) {
		LayoutState gs = this.getRenderContext();
		availableWidth = (int) gs.getCurrentWidth();
		this.origin = new LayoutBox(computeX(availableWidth), getMinTop(availableWidth));

		float minWidth = -1f;
		if (fixedWidth < 0) {
			float autoWidth = width;
			int spacing = getExtraWidth(availableWidth);
			// width briefly holds the space left after spacing, for comparison with the CSS width
			// and max-width, before autoWidth replaces it at the end. Example: available 200 and
			// spacing 10 give 190; a CSS width of 250 exceeds that, so a non-fixed context returns
			// a request for 260.
			this.width = Math.max(0, availableWidth - spacing);
			Length widthlen = this.getCssWidth();
			if (!widthlen.isAuto()) {
				float myWidth = widthlen.toFloat(availableWidth, element);
				if (myWidth > width) {
					if (!gs.fixed) {
						return new RenderResult(myWidth + spacing);
					} else {
						autoWidth = myWidth;
					}
				} else if (myWidth > 0) {
					autoWidth = myWidth;
				}
				if (this.isConstrained()) {
					minWidth = myWidth;
				}
			}

			Length minWidthLength = this.getCssMinWidth();
			if (!minWidthLength.isAuto()) {
				minWidth = minWidthLength.toFloat(availableWidth, element);
				if (minWidth > 0 && autoWidth < minWidth) { // if autowidth less than min
					autoWidth = minWidth; // adjust autowidth to fit min
				}
			}
			float maxWidth = -1f;
			Length maxWidthLength = this.getCssMaxWidth();
			if (!maxWidthLength.isAuto()) {
				maxWidth = maxWidthLength.toFloat(availableWidth, element);
				if (maxWidth > 0) {
					// A max-width larger than the remaining space also asks for a wider pass when
					// the context is not fixed; otherwise it only caps autoWidth, for example 40
					// capped to 30.
					if (maxWidth > this.width) { // if max greater than width
						if (!gs.fixed) {
							return new RenderResult(maxWidth + spacing);
						} else {
							autoWidth = maxWidth;
						}
					}
					if (autoWidth > maxWidth) {
						autoWidth = maxWidth;
					}
					if (minWidth > 0 && maxWidth > minWidth) { // if max greater than min
						maxWidth = minWidth; // adjust max to fit min
					}
				}
			}
			this.width = autoWidth;
			// extent is the final width plus spacing; the overflow check below uses it, and
			// getHeight returns it.
			extent = (int) width + spacing;
		}

		if (fixedHeight < 0) {
			// Height starts from getHeightPx; a positive CSS height replaces it, min-height raises
			// it and max-height lowers it. Example: height 20, min 30, max 25 gives 30, then 25.
			float boxHeight = getHeightPx();
			float maxHeight = -1f;
			Length heightLength = this.getCssHeight();
			if (!heightLength.isAuto()) {
				float height = heightLength.toFloat(availableWidth, element);
				if (height > 0) {
					boxHeight = height;
					if (this.isConstrained()) {
						maxHeight = height;
					}
				}
			}
			Length minHeightLength = this.getCssMinHeight();
			if (!minHeightLength.isAuto()) {
				float minHeight = minHeightLength.toFloat(availableWidth, element);
				if (minHeight > 0 && boxHeight < minHeight) { // if height less than min
					boxHeight = minHeight; // adjust height to fit min
				}
			}
			float minHeight = -1f;
			Length maxHeightLength = this.getCssMaxHeight();
			if (!maxHeightLength.isAuto()) {
				float maxHeightHeight = maxHeightLength.toFloat(availableWidth, element);
				if (maxHeightHeight > 0 && maxHeightHeight < boxHeight) { // if max less than height
					boxHeight = maxHeightHeight;
				}
			}

			this.contentHeight = (int) boxHeight;

		}
		// An overflowing box returns its extent as the result when the context is not fixed; a
		// fixed context finishes the layout anyway.
		if (extent > availableWidth) {
			if (!gs.fixed) {
				return new RenderResult(extent);
			}
		}
		this.finishLayout(gs);

		return RenderResult.DONE;
	}

	@Override
	public RenderResult render() throws IOException {
		GraphicsState gs = (GraphicsState) this.getRenderContext();
		String href = element.getComputedStyle().getStringValue("src", null);
		// The attachment is drawn only when there is a src. A data: URI is always allowed; other
		// sources are allowed unless melvatro.disable.external.attachments is "true".
		if (href != null && (href.startsWith("data:") || !"true".equalsIgnoreCase(
				element.getContext().getProperty("melvatro.disable.external.attachments")))) {
			// The origin is pushed first, then an offset of boxWidth across and the group's
			// content height minus the baseline down; both are popped at the end in reverse order.
			gs.pushPosition(this.origin);
			gs.pushPosition(new LayoutBox(boxWidth, this.group.contentHeight - baselineOf(gs)));

			// The baseline point anchors both the icon and the attachment rectangle.
			LayoutBox myBL = gs.getBaselinePoint();
			this.paintBorder(gs);
			if (icon != null) {
				gs.drawImage(icon, (int) myBL.getX(), (int) myBL.getY(), (int) this.getWeight(), this.getHeightPx(), -1, null,
						this.getElementId(gs), this.pageBreakInside(), null, this.isLinkable(gs));
			}
			Rectangle2 rect = null;
			// An area without both a fixed width and height spans width by contentHeight from the
			// baseline point. A fixed area rises fixedHeight above it.
			if (this.fixedWidth < 0 || this.fixedHeight < 0) {
				rect = new Rectangle2(myBL.getX(), myBL.getY(), width, this.contentHeight);
			} else {
				rect = new Rectangle2(myBL.getX(), myBL.getY() - this.fixedHeight, this.fixedWidth, this.fixedHeight);
			}
			String label = element.getComputedStyle().getStringValue("name", null);
			if (href == null) {
				href = element.getTextContent();
				label = element.getComputedStyle().getStringValue("name", null);
			} else {
				// Without a name, the label is the text after the later of the first '/' and first
				// '\' in href; "dir/sub/file.pdf" gives "sub/file.pdf". The whole href is kept
				// when the separator leaves fewer than two characters after it.
				if (label == null) {
					int idx = Math.max(href.indexOf('/'), href.indexOf('\\'));
					label = href;
					if (idx >= 0 && idx < href.length() - 2) {
						label = href.substring(idx + 1);
					}
				}
			}
			if (href != null) {
				// The title falls back to the label, then to an empty string.
				String title = element.getComputedStyle().getStringValue("description", null);
				if (title == null) {
					if (label != null) {
						title = label;
					} else {
						title = "";
					}
				}
				// If the file cache cannot supply the item, the failure is logged with code 16 and
				// no attachment is added, but the icon has already been drawn.
				CacheItem ci = element.getContext().getFileCache().getItem(href);
				if (ci != null) {
					gs.addAttachment(rect, ci, label, title);
				} else {
					element.getContext().getFileCache().log((short) 16, "attachment: cannot load");
				}
			} else {
				element.getContext().getFileCache().log((short) 16, "attachment: NO SRC");
			}

			paintOverlay(gs);
			gs.popPosition();
			gs.popPosition();
		}
		return RenderResult.DONE;
	}

	@Override
	public int baselineOf(LayoutState gs) {
		// The baseline equals getHeight, which is extent, the width plus spacing.
		return this.getHeight();
	}

	@Override
	public float getWeight() {
		return this.width;
	}

	public int getHeight() {
		return this.extent;
	}

	public BlockRender withParent(BlockRender parent) {
		return null;
	}

	@Override
	public int getChildCount() {
		return 0;
	}

	@Override
	public StringBuilder dump(int shiftFromTop, int level) {
		StringBuilder buf = this.indent(level);
		buf = new StringBuilder(buf);
		buf.append("<").append(element == null ? "anonymous" : element.getTagName());
		// Position and size are written only when shiftFromTop exceeds 4; otherwise just the tag
		// name.
		if (shiftFromTop > 4) {
			buf.append("> ").append(origin.getX() + this.boxWidth).append(", ").append(origin.getY())
					.append(" <-").append((int) width).append("x").append(this.contentHeight).append("->\n");
		} else {
			buf.append(">\n");
		}
		return buf;
	}

	public void setBoxWidth(float w) {
		boxWidth = w;
	}

	@Override
	public void attach(AnnotationGroup ag) {
		this.group = ag;
	}

}
