/*
 * Renders a select element as a drop-down when size is 1, or as a list box when size is greater
 * than 1. computeWidth rebuilds the option labels and the selected index from the element's
 * children and returns the width of the widest label. layout must run before painting: it sets the
 * bold flag, the scrollbar width and the row count, and then lays out a box that is size lines
 * tall. paint either emits a form field or draws the visible rows, starting near the selected
 * option, followed by scrollbar arrows. dumpNode repeats the same row arithmetic as text.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.SelectElement;
import com.melvatro.html.doc.elements.OptionElement;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Rectangle2;
import com.melvatro.html.parser.HtmlParser;
import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class SelectBoxRender extends RenderBox implements com.melvatro.html.doc.render.RenderNode {
	/** Default scrollbar colours (RGB) when the element names none. */
	static final int SCROLLBAR_HIGHLIGHT_COLOR = 0xE0E0E0;
	static final int SCROLLBAR_ARROW_COLOR = 0x000000;

	/**
	 * Current width of the layout state at layout time, passed to computeX and getMinTop to place
	 * the origin.
	 */
	private int lineOffset;


	/**
	 * Index into options of the selected entry; for a single select the last option marked
	 * selected wins, for a multiple select the first does, and it is 0 when none is marked.
	 */
	private int selectedIndex;

	/**
	 * Display labels in child order, with option-group members prefixed by four spaces; after
	 * computeWidth it holds at least one entry.
	 */
	private Vector<String> options;

	/**
	 * 0 when the scrollbar style is none, otherwise the line height in whole pixels.
	 */
	private int scrollbarWidth;

	/**
	 * Visible row count, at least 1; a value of 1 selects the drop-down drawing.
	 */
	private int size;

	/**
	 * Set in layout from the font style and read by computeWidth when measuring labels, so layout
	 * sets it before measuring.
	 */
	private boolean bold;

	/**
	 * Horizontal offset set through setX; paint translates by it and dumpNode adds it to the
	 * reported x.
	 */
	private float x;

	public SelectBoxRender(ElementNode origin) {
		super(origin);
	}

	@Override
	public int getOuterWidth(float containerWidth) {
		return computeWidth(containerWidth) + getMarginWidth(containerWidth);
	}

	/**
	 * Collects the option labels, finds the selected option and returns the width
	 * needed by the widest label.
	 */
	@Override
	public int computeWidth(float containerWidth) {
		// A CSS width in absolute units and any non-auto min-width act as floors; percentage and
		// auto widths are ignored here.
		int minWidth = 0;
		Length o = getCssWidth();
		if (!o.isAuto() && !o.isPercent()) {
			minWidth = o.toPixels(containerWidth, this.element);
		}
		if (hasMinWidth()) {
			o = getCssMinWidth();
			if (!o.isAuto())
				minWidth = Math.max(minWidth, o.toPixels(containerWidth, this.element));
		}
		// Both are reset so that every call rebuilds the labels and the selection from the current
		// children.
		this.selectedIndex = -1;
		this.options = new Vector<String>();
		float maxTextWidth = 0;
		SelectElement select = (SelectElement) element;
		boolean multiple = select.isMultiple();
		int n = 0;
		List l = select.getChildren();
		if (l != null) {
			for (Iterator i = l.iterator(); i.hasNext();) {
				ElementNode n2 = (ElementNode) i.next();
				if (n2.getTag() == HtmlParser.OPTGROUP) {
					// options inside a group are indented
					for (Iterator i2 = n2.getChildren().iterator(); i2.hasNext();) {
						n2 = (ElementNode) i2.next();
						if (n2.getTag() != HtmlParser.OPTION)
							continue;
						if (n2.getComputedStyle().getStringValue("selected", null) != null && (
								!multiple || this.selectedIndex < 0))
							this.selectedIndex = n;
						String txt = "    "+n2.getTextContent();
						maxTextWidth = Math.max(maxTextWidth, element.getFontMetrics().stringWidth(txt, bold));
						this.options.add(txt);
						n++;
					}
				}
				else if (n2.getTag() == HtmlParser.OPTION) {
					if (n2.getComputedStyle().getStringValue("selected", null) != null && (
							!multiple || this.selectedIndex < 0))
						this.selectedIndex = n;
					String txt = n2.getTextContent();
					maxTextWidth = Math.max(maxTextWidth, element.getFontMetrics().stringWidth(txt, bold));
					this.options.add(txt);
					n++;
				}
			}
		}
		// A single empty label keeps options.get(selectedIndex) valid in paint and dumpNode when
		// there are no options.
		if (n == 0)
			this.options.add("");
		if (this.selectedIndex < 0)
			this.selectedIndex = 0;
		int extraMinWidth = (int) ((SelectElement) element).getLineHeight();
		// One line height is added, the same amount layout uses as the scrollbar width. Example:
		// widest label 87.4, min-width 100, line height 16 and padding 6 give max(87, 100) + 16 +
		// 6 = 122.
		return Math.max((int) (0.5f + maxTextWidth), minWidth) + extraMinWidth + getPadding(containerWidth);
	}

	@Override
	public RenderResult layout(BlockRender.RenderPass phase) {
		LayoutState g = super.getRenderContext();
		bold = (getFontStyle() & java.awt.Font.BOLD) != 0;
		SelectElement select = (SelectElement) element;
		// The bold flag set above must come before computeWidth below, which measures the labels
		// with it.
		scrollbarWidth = select.getComputedStyle().getCssName("scrollbar") == CssDisplay.NONE ? 0 : (int) select.getLineHeight();
		// A missing or non-positive size becomes 1.
		size = Math.max(1, select.getComputedStyle().getIntOrDefault("size", 1));
		lineOffset = (int) g.getCurrentWidth();
		// The content height is size line heights; for example, size 4 at a 14 px line height
		// gives 56. The current width field is the container width passed to computeWidth.
		RenderResult res = layoutContent(g, computeWidth(width), element.getLineHeight() * size);
		origin = new LayoutBox(computeX(lineOffset), getMinTop(lineOffset));
		finishLayout(g);
		return res;
	}

	@Override
	public RenderResult paint() {
		GraphicsState g = (GraphicsState) super.getRenderContext();
		SelectElement select = (SelectElement) element;
		float width = this.width;
		// the content box's height: the field holds the outer one since layoutContent
		int height = (int) contentHeight;
		// These two translations are undone by the two popPosition calls at the end of the
		// method.
		g.translate(new LayoutBox(this.x, 0));
		g.translate(super.origin);
		boolean tagged = openTag(g);
		LayoutBox origin = g.getBaselinePoint();
		boolean multiple = select.isMultiple();
		float textHeight = select.getLineHeight();
		Color2 savedColor = g.getColor();
		Color2 color = this.element.getComputedStyle().getColorOrDefault("color", (Color2) null);
		g.setOpacity(getStyle().getFloatOrDefault("opacity", 1f));
		// In plain text mode the box is written as "[" before and " ]" after its content.
		if(g.isPlainText()) {
			g.setFont(element.getFontMetrics());
			g.setColor(color);
			g.drawText("[", x, 0);
		}
		// background and border go around the content box at the current position
		g.pushPosition(new LayoutBox(-computeX(width), -getMinTop(width)));
		super.paintBackground(g);
		g.popPosition();
		// origin is in page coordinates, shapes and clips draw relative to the position
		g.pushPosition(new LayoutBox(-origin.getX(), -origin.getY()));
		// Form mode emits a field instead of drawing. Its rectangle is the content box grown by
		// the insets, and it carries one entry per option that the element can resolve.
		if (g.isFormMode()) {
			String val = this.element.getComputedStyle().getClassString("readonly");
			String name = this.element.getComputedStyle().getClassString("name");

			Rectangle2 r = new Rectangle2(origin.getX()-getLeftInset(width), origin.getY()-getTopInset(width),
					this.width + getLeftInset(width) + getRightInset(width), height + getTopInset(width) + getBottomInset(width));
			List list = new ArrayList();
			for (int i = 0; i < options.size(); i++) {
				// Options the element cannot resolve by index are skipped, so the entry list can
				// be shorter than options.
				OptionElement o = select.getOption(i);
				if(o != null) {
					String oval = o.getComputedStyle().getClassString("value"); 
					list.add(new GraphicsState.Entry(options.get(i), oval == null ? null : oval.toString(), o.isSelected()));
				}
			}
			boolean multiselect = element.getComputedStyle().getClassString("multiple") != null;
			// 8: list box, 9: combo box
			g.addFormField(this.size > 1 ? 8 : 9, r, null,
					name != null ? name.toString() : null, false, list, multiselect, val != null, 
							this.size, 0, 
							element.getComputedStyle().getFontFamily(), 
							null, null, null, null);
		}
		else {
			// Outside form mode the option text is clipped to the content box plus its insets, so
			// long labels and rows shifted by scrolling stay inside.
			g.pushClip();
			g.clipRect((int) origin.getX() - getLeftInset(width), (int) origin.getY() - getTopInset(width),
					(int) this.width + getLeftInset(width) + getRightInset(width), height + getTopInset(width) + getBottomInset(width));
			if (color != null)
				g.setColor(color);
			int ascent = (int) select.getFontMetrics().getAscent(element.getFontSize());
			g.setFont(element.getFontMetrics());
			int optionY = 0;
			if (size == 1) {
				String txt = prepareText(options.get(selectedIndex));
				// The single row is centred vertically: height 20, line height 14 and ascent 11
				// give (20 - 14 - 1) / 2 + 11 = 13.
				optionY += (height - (int)(0.5f + select.getLineHeight()) - 1) / 2 + ascent;
				g.drawString(txt, (int)origin.getX(), (int)(origin.getY() + optionY));
			}
			else {
				int optionBottomY = 0;
				// Rows start at the selected option, so it is the first one drawn unless the
				// scroll-back below applies.
				int optionIndex = selectedIndex;
				int n = size;
				// scroll back so that the list box stays filled up to its bottom
				int textHeight2 = (int)((options.size() - selectedIndex) * textHeight);
				if (textHeight2 < height) {
					// Example: height 56, line height 14 and 2 options left (28) give k = 2 and
					// mod = 0, so the start moves back 2 rows and 2 more rows are drawn.
					int k = (int)((height - textHeight2) / textHeight);
					// When the gap is not a whole number of rows, one extra row is started above
					// and shifted up by the missing part. Example: height 50, line height 14 and 2
					// rows left (28) give k = 1 and mod = 8, so the start moves back 2 rows and
					// drawing begins 6 px above the top.
					int mod = (height - textHeight2) % (int) textHeight;
					if (mod > 0) {
						optionBottomY = (int)(optionBottomY - (textHeight - mod));
					}
					optionIndex -= mod > 0 ? k + 1 : k;
					n += mod > 0 ? k + 1 : k;
					optionIndex = Math.max(0, optionIndex);
				}
				// If size rows do not fill the height, the row limit is raised to a large value,
				// so only the option count and the clip bound the loop.
				if (size * textHeight < height) {
					n = 32767;
				}
				for (int index = 0; index < n && optionIndex + index < options.size(); index++) {
					selection: {
						OptionElement o = select.getOption(optionIndex + index);
						if(o == null)
							break selection;
						// The selected row, or every row of a multiple select, gets the option's
						// own background and text colours when its style defines them. The fill
						// stops short of the scrollbar.
						if(multiple || selectedIndex == optionIndex+index) {
							Color2 bgcolor = o.getComputedStyle().getColorOrDefault("background-color", (Color2) null);
							if (bgcolor != null) {
								g.setColor(bgcolor);
								g.fillRect((int)(origin.getX()-getLeftInset(width)), (int) origin.getY() + optionBottomY,
										(int)this.width - scrollbarWidth + getLeftInset(width) + getRightInset(width), (int) textHeight);
							}
							Color2 optionColor = o.getComputedStyle().getColorOrDefault("color", (Color2) null);
							if(optionColor != null)
								g.setColor(optionColor);
						}
						g.drawString(prepareText(options.get(optionIndex + index)), (int)origin.getX(),
								(int) origin.getY() + ascent + optionBottomY);
						optionBottomY = (int) (optionBottomY + textHeight);
						// The colour is restored after each row, so one option's colour does not
						// carry over into the next.
						if(color != null)
							g.setColor(color);
						else
							g.setColor(savedColor);
 					}
				}
			}
			// The tag is closed and reopened around popping the clip, so the scrollbar is drawn
			// unclipped under a fresh tag.
			if (tagged)
				closeTag(g);
			g.popClip();
			tagged = openTag(g);
			if(scrollbarWidth > 0) {
				Color2 scrollbarColor = 
					select.getComputedStyle().getColorOrDefault("scrollbar-highlight-color", new Color2(SCROLLBAR_HIGHLIGHT_COLOR));
				Color2 arrowColor = 
					select.getComputedStyle().getColorOrDefault("scrollbar-arrow-color", new Color2(SCROLLBAR_ARROW_COLOR));
				// Arrow margin, a quarter of the line height but at least 2.
				int WIDTH = Math.max(2, (int)textHeight / 4);
				int sx = (int) origin.getX();
				// The scrollbar's x offset from the content origin: the width plus the right
				// inset, minus the scrollbar width.
				int space = (int) width + 
					getRightInset(width) - scrollbarWidth;
				int sy = (int) origin.getY() - getTopInset(width);
				g.setColor(scrollbarColor);
				g.fillRect(sx + space, sy, scrollbarWidth,
					height + getTopInset(width) + getBottomInset(width));
				Object saveMode = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
					RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(arrowColor);
				g.setPaint(arrowColor);
				g.setStroke(new BasicStroke(textHeight / 12f));
				if (size == 1) {
					// single drop-down arrow
					int[] y, x = new int[3];
					// The arrow width is forced even so its midpoint falls on a whole pixel. Line
					// height 16 gives WIDTH 4 and desc 8, a chevron 8 wide and 4 tall.
					int desc = (int) textHeight - WIDTH * 2;
					desc = (desc >> 1) << 1;
					int baseline = height / 4 + getMinTop(width);
					int left = space + WIDTH;
					x[0] = left;
					x[1] = desc / 2 + left;
					x[2] = desc + left;
					y = new int[x.length];
					// When collapsed the middle point lies below the ends, so the arrow points
					// down; when expanded it points up.
					if (!select.isExpanded()) {
						y[0] = baseline;
						y[1] = baseline + desc / 2;
						y[2] = baseline;
					} 
					else {
						y[0] = baseline + desc / 2;
						y[1] = baseline;
						y[2] = baseline + desc / 2;
					}
					GeneralPath line = new GeneralPath(GeneralPath.WIND_EVEN_ODD, x.length);
					line.moveTo(sx + x[0], sy + y[0]);
					for (int i = 1; i < x.length; ++i)
						line.lineTo(sx + x[i], sy + y[i]);
					g.draw(line);
				}
				else {
					// up arrow at the top and down arrow at the bottom
					int[] y, x = new int[3];
					int desc = (int) textHeight - WIDTH * 2;
					desc = (desc >> 1) <<1;
					int baseline = WIDTH + getMinTop(width);
					int left = space + WIDTH;
					x[0] = left;
					x[1] = desc / 2 + left;
					x[2] = desc + left;
					y = new int[x.length];
					y[0] = baseline+desc/2;
					y[1] = baseline;
					y[2] = baseline+desc/2;
					GeneralPath line1 = new GeneralPath(GeneralPath.WIND_EVEN_ODD, x.length);
					line1.moveTo(sx + x[0], sy + y[0]);
					for (int i = 1; i < x.length; ++i)
						line1.lineTo(sx + x[i], sy + y[i]);
					g.draw(line1);

					// The down arrow sits desc + 1 above the bottom of the content height.
					baseline = height - desc - 1;
					y[0] = baseline;
					y[1] = baseline + desc / 2;
					y[2] = baseline;
					line1 = new GeneralPath(GeneralPath.WIND_EVEN_ODD, x.length);
					line1.moveTo(sx + x[0], sy + y[0]);
					for (int i = 1; i < x.length; ++i)
						line1.lineTo(sx + x[i], sy + y[i]);
					g.draw(line1);
				}
				// Restores the caller's antialiasing hint, which was switched on only for the
				// arrows.
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, saveMode);
			}
		}
		// Pops the position pushed before the form-field or drawing branch.
		g.popPosition();
		if(g.isPlainText())
			g.drawText(" ]", x, 0);
		// Resets the stroke to 1 so the border is not drawn with the arrow stroke.
		g.setStroke(new BasicStroke(1));
		g.pushPosition(new LayoutBox(-computeX(width), -getMinTop(width)));
		super.paintBorder(g);
		g.popPosition();
		g.setColor(savedColor);
		if(tagged)
			closeTag(g);
		g.popPosition();
		g.popPosition();
		return RenderResult.DONE;
	}

	@Override
	public float getX() {
		return x;
	}

	@Override
	public int baselineOf(LayoutState g) {
		return getMinTop(width) + getBaselineOffset();
	}

	@Override
	public float getWeight() {
		return extent;
	}

	@Override
	public float getHalfLeading() {
		return leading / 2;
	}

	/**
	 * A select box is never split: split returns null and getSplitCount returns 0.
	 */
	public BlockRender split(BlockRender k) {
		return null;
	}

	public int getSplitCount() {
		return 0;
	}

	/**
	 * Writes the tag, plus the position and size when width is over 4, then one line per visible
	 * option, using the same scroll arithmetic as paint. Rows whose option cannot be resolved are
	 * skipped without advancing y, as in paint. SELECTED marks rows that paint would fill with a
	 * background, and the single-row case always reports y=0.
	 */
	@Override
	public StringBuilder dumpNode(int width, int depth) {
		SelectElement select = (SelectElement) element;
		float textHeight = select.getLineHeight();
		boolean multiple = select.isMultiple();
		StringBuilder sb = indent(depth), b = new StringBuilder(sb);
		b.append('<').append(element == null 
				? "anonymous"
					: element.getTag()).append('>');
		if(width > 4)
			b.append(' ').append(origin.getX() + x).append(", ")
				.append(origin.getY() + parentBox.getY() - baselineOf(null))
				.append(" <-").append( (int) this.width)
				.append('x').append(height).append("->\n");
		else
			b.append("\n");
		int baseline = (int) select.getFontMetrics().getAscent(select.getFontSize());
		int optionY = 0;
		if (size == 1) {
			String txt = options.get(selectedIndex);
			optionY += (height - baseline) / 2 + baseline;
			b.append(sb).append("  <option> \"").append(txt).append("\" x=").append(x).append(" y=0" ).append("\n");
		}
		else {
			int optionBottomY = 0;
			int optionIndex = selectedIndex;
			int n = size;
			int textHeight2 = (int)((options.size() - selectedIndex) * textHeight);
			if (textHeight2 < height) {
				int k = (int)((height - textHeight2) / textHeight);
				int mod = (height - textHeight2) % (int) textHeight;
				if (mod > 0) {
					optionBottomY = (int)(optionBottomY - (textHeight - mod));
				}
				optionIndex -= mod > 0 ? k + 1 : k;
				n += mod > 0 ? k + 1 : k;
				optionIndex = Math.max(0, optionIndex);
			}
			if (size * textHeight < height) {
				n = 32767;
			}
			DUMP_ALL: for (int index = 0; index < n && optionIndex + index < options.size(); index++) {
				OptionElement o = select.getOption(optionIndex + index);
				if(o == null)
					continue DUMP_ALL;
				String txt = options.get(optionIndex + index);
				b.append(sb).append("  <option> \"").append(txt).append("\" x=").append(x).append(" y=")
					.append(optionBottomY);
				optionBottomY = (int) (optionBottomY + textHeight);
				if(multiple || selectedIndex == optionIndex+index) 
					if (o.getComputedStyle().getColorOrDefault("background-color", (Color2) null) != null)
					b.append("  SELECTED");
				b.append("\n");
			}
		}
		return b;
	}

	@Override
	public void setX(float x) {
		this.x = x;
	}

	@Override
	public void attach(AnnotationGroup g) {
		parentBox = g;
	}

}
