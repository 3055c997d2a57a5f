/*
 * Renders a list item in two steps: layout works out the marker, and paint draws the item's
 * content first and then the marker beside or inside the first line. The marker is an image from
 * list-style-image or, for ordered styles, numbering text. The fields set in layout are read later
 * by firstLineIndent, paint and dumpNode, so layout must run before them. Bullet shapes come from
 * markerStyleIndex and are drawn by drawMarker, while numbering text comes from the nested
 * AlphaNumeral and RomanNumeral classes. When rendering, paint opens item boxes on the
 * GraphicsState and closes each one it opened before returning.
 */
package com.melvatro.html.doc.render;

import com.melvatro.cache.img.CachedImage;
import com.melvatro.css.CssDisplay;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.css.CssKeyword;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.html.parser.HtmlTag;

import java.awt.RenderingHints;
import java.io.IOException;

public final class ListItemRender extends BlockLayoutBox
{
	/**
	 * Passed as both name arguments of drawImage for every bullet image, inside or outside.
	 */
	private static final String BULLET_IMAGE_NAME = "list bullet image" ;
	private static final String DEFAULT_LANGUAGE = "en-US";

	/**
	 * Numbering text with its period, such as "3."; set by layout only for numbered types without
	 * a bullet image, and null until then.
	 */
	public String              markerText;
	public CachedImage         bulletImage;

	/**
	 * Ordinal handed out by getItemOrdinal; -1 means none has been taken from the state yet.
	 */
	protected int cachedItemIndex = -1;

	public ListItemRender(ElementNode child)
	{
		super(child);
	}

	@Override
	public RenderResult layout(final RenderPass renderPass) throws IOException
	{
		// retrieve list-style-image property
		final String imageName = element == null ? null : element.getComputedStyle().getStringValue("list-style-image", null);
		// A named image is used only when the file cache returns it and it is not marked
		// unavailable; otherwise a text or shape marker is used.
		if (imageName != null)
		{
			final CachedImage image = element.getContext().getFileCache().getImage(imageName);
			if (image != null && !image.isUnavailable())
			{
				// use the image as list bullet
				bulletImage = image;
			}
		}

		final CssValue listStyleType = element == null ? null : element.getComputedStyle().getCssValue("list-style-type");
		// The same bullet test recurs in paint and dumpNode: disc, circle, square and none get no
		// numbering text, while every other type, including a missing one, is numbered.
		final boolean isBullet = listStyleType == CssDisplay.DISC || listStyleType == CssDisplay.CIRCLE || listStyleType == CssDisplay.SQUARE || listStyleType == CssDisplay.NONE;
		if (!isBullet)
		{
			final int liValue = element.getComputedStyle().getIntOrDefault("value", -1);
			final int itemIndex;
			// Without a value of 0 or more, the index comes from the element's nextOrdinal
			// instead.
			if (liValue >= 0)
				itemIndex = (short) (liValue - 1); //value property starts count from 1, transform to 0-based
			else
				itemIndex = ((ContainerElement)element).nextOrdinal();

			// Numbering text is built only when no bullet image was found, so an image wins over
			// any ordered style.
			if (bulletImage == null)
			{
				if (listStyleType != null && itemIndex >= 0)
				{
					// Indexes are 0-based here: alpha takes the index as is (2 gives "c"), while
					// roman and decimal add one first (2 gives "iii" or "3").
					if (listStyleType == CssDisplay.LOWER_ALPHA || listStyleType == CssDisplay.LOWER_LATIN)
					{
						markerText = new AlphaNumeral(itemIndex, true).toString();
					}
					else if (listStyleType == CssDisplay.UPPER_ALPHA || listStyleType == CssDisplay.UPPER_LATIN)
					{
						markerText = new AlphaNumeral(itemIndex, false).toString();
					}
					else if (listStyleType == CssDisplay.LOWER_ROMAN || listStyleType == CssDisplay.LOWER_ROMAN_2)
					{
						markerText = new RomanNumeral(itemIndex + 1).toString().toLowerCase();
					}
					else if (listStyleType == CssDisplay.UPPER_ROMAN || listStyleType == CssDisplay.UPPER_ROMAN_2)
					{
						markerText = new RomanNumeral(itemIndex + 1).toString();
					}
					else if (listStyleType == CssDisplay.DECIMAL)
					{
						markerText = "" + (itemIndex + 1);
					}
					else if (listStyleType == CssDisplay.NONE)
					{
						markerText = null;
					}
				}
				else
				{
					// With no list-style-type set, or an index below zero, numbering falls back to decimal.
					markerText = "" + (itemIndex + 1);
				}
				// Adding suffix or prefix to ordered list items
				if (markerText != null)
				{
					// The period goes on the reading end: index 2 gives "3." left to right and
					// ".3" right to left.
					if (element.isRtl())
					{
						markerText = "." + markerText;
					} else
					{
						markerText = markerText + ".";
					}
				}
			}
		}
		return super.layout(renderPass);
	}

	/**
	 * An inside marker opens the first line: the text starts after it and a gap of a quarter of
	 * the font size, the size of the bullet shapes (drawMarker puts them one such gap in).
	 */
	@Override
	protected int firstLineIndent()
	{
		// For a 16px font the gap is 4, so a shape marker adds 12 and a 10px-wide image adds 14 to
		// the base indent; outside markers leave the indent unchanged.
		final int indent = super.firstLineIndent();
		if (element.getComputedStyle().getCssValue("list-style-position") != CssDisplay.INSIDE)
			return indent;
		final int gap = (int) (getFontSize() / 4f);
		if (bulletImage != null)
			return indent + bulletImage.getWidth() + gap;
		if (markerText != null)
			return indent + (int) element.getFontMetrics().stringWidth(markerText, getFontSize()) + gap;
		// Shapes count only when markerStyleIndex yields 0 or more; a type of none, or an untyped
		// item with no ul or ol in its parent chain, adds nothing.
		return markerStyleIndex(element.getComputedStyle().getCssValue("list-style-type")) >= 0 ? indent + 3 * gap : indent;
	}

	@Override
	public RenderResult paint() throws IOException
	{
		final GraphicsState state = (GraphicsState)getRenderContext();
		// Without an element or a parent there is nothing to anchor the marker to, so the item
		// paints nothing and reports DONE.
		if (element == null || element.getParent() == null)
			return RenderResult.DONE;
		state.beginLine(getWidth(), false);
		final boolean isRtl = isRtl() || element.isRtl();
		final String dir = isRtl ? "rtl" : null;
		// Item boxes are opened only while isRendering holds, and every later open or close checks
		// the same condition so that they stay paired.
		if (isRendering(state))
		{
			final CssValue listStyleType = element == null ? null : element.getComputedStyle().getCssValue("list-style-type");
			final boolean isBullet = listStyleType == CssDisplay.DISC || listStyleType == CssDisplay.CIRCLE || listStyleType == CssDisplay.SQUARE || listStyleType == CssDisplay.NONE;
			// the content box's kind is its list level: the lists it stands in, less one
			int level = 0;
			for (ElementNode e = element.getParent().getParent(); e != null; e = e.getParent())
				if (e.getTag() == HtmlParser.UL || e.getTag() == HtmlParser.OL)
					level++;
			// A top-level item gets level 0; one in a ul nested inside another item's ul gets 1,
			// since the walk starts at the grandparent.
			state.startItemBox(level, !isBullet, markerText, getParentBox().hashCode()
				, getLayoutOffset(state), baseline, extent, pageBreakInside(), dir);
		}
		// The marker is only painted when the content paint returns DONE; any other result closes
		// the item box and returns right away.
		final RenderResult result = super.paint();

		if (result != RenderResult.DONE)
		{
			if (isRendering(state))
				state.endItemBox(null, false);
			return result;
		}

		// stop here if the marker line does not fit into the available space
		state.pushPosition(new LayoutBox(origin.getX(), origin.getY() + getPaddingBottom(width)));
		// The marker is drawn on the page where its line starts, the baseline point within the
		// available space in block flow.
		if (!state.getInline() && (state.getBaselinePoint().getY() < state.getPageTop() || state.getBaselinePoint().getY() + 1f > Math.min(state.getAvailable(), state.pageBottom)))
		{
			if (isRendering(state))
				state.endItemBox(null, false);
			state.popPosition();
			return RenderResult.DONE;
		}
		final LayoutBox start = state.getBaselinePoint();
		final boolean rtl = element.isRtl();
		final CssValue listStyleType = element == null ? null : element.getComputedStyle().getCssValue("list-style-type");
		final CssValue listStylePosition = element == null ? null : element.getComputedStyle().getCssValue("list-style-position");
		final boolean isBullet = listStyleType == CssDisplay.DISC || listStyleType == CssDisplay.CIRCLE || listStyleType == CssDisplay.SQUARE || listStyleType == CssDisplay.NONE;
		if (isRendering(state))
			state.startItemBox(-2, !isBullet, null, 0, getLayoutOffset(state), baseline, extent, pageBreakInside(), dir);
		if (bulletImage != null)
		{
			if(listStylePosition != CssDisplay.INSIDE)
			{
				int finalWidth = bulletImage.getWidth();
				int finalHeight = bulletImage.getHeight();
				final float aspectRatio = finalWidth > 0 ? ((float) finalHeight) / finalWidth : 1f;
				// An image taller than getMaxWidth is scaled down to that height and keeps its
				// ratio: 20 wide by 40 high with a maximum of 30 becomes 15 by 30.
				if (finalHeight > getMaxWidth(width))
				{
					finalHeight = getMaxWidth(width);
					finalWidth = (int)(finalHeight / aspectRatio);
				}
				final int imageBoxX;
				// Outside, the image sits 6 units plus the horizontal padding beyond the content
				// edge: left of start in left-to-right text, right of start plus getWeight in
				// right-to-left text.
				if (rtl)
					imageBoxX = (int)(start.getX() + getWeight() + 6f + getPaddingLeft(baseline) + getPaddingRight(baseline));
				else
					imageBoxX = (int)(start.getX() - 6f - getPaddingLeft(baseline) - getPaddingRight(baseline) - finalWidth);
				// Centred on the line: a 20-high line and a 12-high image give an offset of 4
				// below start.
				int imageBoxY = (int)(start.getY() + (element.getLineHeight() - finalHeight) / 2f);
				if (bulletImage != null)
				{
					state.drawImage(this.bulletImage, imageBoxX, imageBoxY, finalWidth, finalHeight, getItemOrdinal(state), BULLET_IMAGE_NAME, BULLET_IMAGE_NAME, pageBreakInside(), null, isRendering(state));
				}
			}
		}
		else
		{
			int bulletRef = -1;
			if (isRendering(state))
			{
				// The id from nextId is kept so endBulletBox closes the same box; when not
				// rendering it stays -1 and no bullet box is opened.
				bulletRef = state.nextId();
				state.startBulletBox(null, getFontMetrics(), getHeight(), bulletRef, pageBreakInside(), dir);
			}

			if(!isBullet)
			{
				if(markerText != null)
				{
					// Drops the text to the baseline of the item's first line (without lines, by the
					// font ascent) so that start.getY() acts as the top of the line.
					int blockOffset = !lines.isEmpty() ? getMinTop(width) + lines.get(0).getY() + lines.get(0).contentHeight
							: element != null ? (int)element.getFontMetrics().getAscent(state.getFontSize()) : 10;
					final int markerWidth = (int) element.getFontMetrics().stringWidth(markerText, state.getFontSize());
					// Outside text ends markerGap before start: with 8 units of padding in all, a
					// 20-wide "3." is drawn from start.x - 35 in left-to-right text.
					final int markerGap = 7 + getPaddingLeft(baseline) + getPaddingRight(baseline);
					// an inside marker opens the first line, after the text indent (firstLineIndent)
					final int indent = element.getComputedStyle().getIntOrDefault("text-indent", 0);
					state.setFont(element.getFontMetrics());
					// Inside text starts the text indent in from the start side, in the room that
					// firstLineIndent left on the first line.
					if(listStylePosition != CssDisplay.INSIDE)
						state.drawString(this.markerText, rtl ? start.getX() + getWeight() + markerGap : start.getX() - markerGap - markerWidth, start.getY() + blockOffset);
					else
						state.drawString(this.markerText, rtl ? start.getX() + getWeight() - indent - markerWidth : start.getX() + indent, start.getY() + blockOffset);
				}
			}
			else
			{
				if(listStylePosition != CssDisplay.INSIDE)
					drawMarker(state, listStylePosition, start, listStyleType);
			}
			if (isRendering(state))
				state.endBulletBox(bulletRef);
		}
		// Inside images and shapes are drawn after any outside marker and sit within the content,
		// shifted by text-indent; inside text markers are drawn with the outside ones above.
		if (listStylePosition == CssDisplay.INSIDE)
		{
			if (bulletImage != null)
			{

				int imageWidth = bulletImage.getWidth();
				int imageHeight = bulletImage.getHeight();
				final float aspectRatio = imageWidth > 0 ? ((float) imageHeight) / imageWidth : 1f;
				if (imageHeight > getMaxWidth(width))
				{
					imageHeight = getMaxWidth(width);
					imageWidth = (int)(imageHeight / aspectRatio);
				}

				final int indent = element.getComputedStyle().getIntOrDefault("text-indent", 0);
				final int imageBoxX;
				// Right to left, the inside image ends one unit, the padding and the indent short
				// of start plus getWeight.
				if (rtl)
					imageBoxX = (int)(start.getX() + getWeight() - 1 - getPaddingLeft(baseline) - getPaddingRight(baseline) - imageWidth - indent);
				else
					imageBoxX = (int)(start.getX() + indent);
				int imageBoxY = (int)(start.getY() + (element.getLineHeight() - imageHeight) / 2f);
				if (bulletImage != null)
				{
					state.drawImage(this.bulletImage, imageBoxX, imageBoxY, imageWidth, imageHeight, getItemOrdinal(state), BULLET_IMAGE_NAME, BULLET_IMAGE_NAME, pageBreakInside(), null, isRendering(state));
				}

			}
			else
			{
				// Inside text markers were already drawn above, so only shapes remain to be drawn
				// here.
				if(isBullet)
				{
					drawMarker(state, listStylePosition, start, listStyleType);
				}
			}
		}
		state.popPosition();
		if (isRendering(state))
		{
			// Closes the marker box opened with level -2, then the item box.
			state.endItemBox(null, false);
			state.endItemBox(null, false);
		}
		// Returns the content's result, which on this path is always DONE.
		return result;
	}

	/**
	 * Draws a disc, circle or square for the index from markerStyleIndex; a negative index draws
	 * nothing.
	 */
	private void drawMarker(GraphicsState state, CssValue listStylePosition , LayoutBox start, CssValue listStyleType)
	{
		final int indent = element.getComputedStyle().getIntOrDefault("text-indent", 0);
		int markerIndex = markerStyleIndex(listStyleType);
		final boolean rtl = element.isRtl();

		if (markerIndex >= 0)
		{
			int markerSize;
			// The shape sits 2/5 of the line height below start, so a 20-high line gives 8; its
			// size is a quarter of the font size, 4 for 16px.
			final int dy = element != null ? (int)element.getLineHeight() * 2 / 5 : 9;
			final int imageBoxX, imageBoxY;
			markerSize = (int) (getFontSize() / 4f);
			// Outside shapes go 10 units beyond the content edge plus the box's horizontal
			// spacing; inside ones sit the indent in from the start side, offset by one marker
			// size.
			if (rtl)
			{
				if (listStylePosition == CssDisplay.INSIDE)
					imageBoxX = (int)((start.getX() + getWeight() - (markerSize) - indent));
				else
					imageBoxX = (int)((start.getX() + getWeight() + 10f + getMarginLeft(baseline) + getMarginRight(baseline)));
			}
			else
			{
				if (listStylePosition == CssDisplay.INSIDE)
					imageBoxX = (int)(start.getX() + (markerSize) + indent);
				else
					imageBoxX = (int)(start.getX() - 10f - getPaddingLeft(baseline) - getPaddingRight(baseline) - (markerSize));
			}

			imageBoxY = (int)(start.getY() + dy);
			// start is in page coordinates, shapes draw relative to the position
			state.pushPosition(new LayoutBox(-start.getX(), -start.getY()));
			if (markerIndex == 0)
			{
				// Antialiasing is switched on only for the round shapes and then restored to its
				// saved value, so later drawing is unaffected.
				Object saveAntialiasHint = state.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
				state.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				state.fillShape((float)imageBoxX, (float)imageBoxY, (float)markerSize, (float)markerSize);
				state.setRenderingHint(RenderingHints.KEY_ANTIALIASING, saveAntialiasHint);
			}
			else if (markerIndex == 1)
			{
				Object saveAntialiasHint = state.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
				state.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				state.drawOval(imageBoxX, imageBoxY, markerSize, markerSize);
				state.setRenderingHint(RenderingHints.KEY_ANTIALIASING, saveAntialiasHint);
			}
			else if (markerIndex > 1)
			{
				// Squares grow by one, so a size of 4 draws a filled 5 by 5 rectangle without
				// antialiasing.
				markerSize++;
				state.fillRect(imageBoxX, imageBoxY, markerSize, markerSize);
			}
			state.popPosition();
		}
	}

	/**
	 * Maps list-style-type to 0 for disc, 1 for circle, 2 or more for square, and -1 for no shape.
	 */
	private int markerStyleIndex(CssValue listStyleType)
	{
		if (listStyleType == null)
		{
			// without an explicit type, the marker depends on the list nesting depth
			int nestingIndex = -1;
			ElementNode parent = getParentBox().element;
			while (parent != null)
			{
				HtmlTag tag = parent.getTag();
				if (tag == CssKeyword.LI || tag == CssKeyword.OL || tag == CssKeyword.UL)
				{
					if (tag == CssKeyword.UL || tag == CssKeyword.OL)
						nestingIndex += 1;
					parent = parent.getParent();
				}
				else
					break;
			}
			return nestingIndex;
		}
		else
		{
			if (listStyleType == CssDisplay.DISC)
				return 0;
			else if (listStyleType == CssDisplay.CIRCLE)
				return 1;
			else if (listStyleType == CssDisplay.SQUARE)
				return 2;
			else if (listStyleType == CssDisplay.NONE)
				return -1;
		}
		// Any other type, such as a numbering style, has no shape.
		return -1;
	}

	/**
	 * Alphabetic numbering from a 0-based index: 0 to 25 give one letter, 26 to 701 two letters,
	 * and larger indexes three.
	 */
	public static class AlphaNumeral
	{
		private final boolean lowercase;
		private final int index;

		private static final int ALPHABET_SIZE = 26;

		/**
		 * Accepts 0 up to 26 cubed (17576); negative and larger numbers throw
		 * NumberFormatException.
		 */
		public AlphaNumeral(int number, boolean forLowerCase)
		{
			if (number < 0)
				throw new NumberFormatException("Value of AlphaNumeral must be positive.");
			else if (ALPHABET_SIZE * ALPHABET_SIZE * ALPHABET_SIZE < number)
				throw new NumberFormatException("Maximum number of list items " +
					Integer.toString(ALPHABET_SIZE * ALPHABET_SIZE * ALPHABET_SIZE) + " is exceeded.");
			index = number;
			lowercase = forLowerCase;
		}

		@Override
		public String toString()
		{
			String result = "";
			if (index < ALPHABET_SIZE)
				result += (char)('a' + index);
			else if (index < ALPHABET_SIZE * ALPHABET_SIZE + ALPHABET_SIZE)
			{
				// Two letters: 26 gives "aa", 27 "ab" and 701 "zz", because the high letter is
				// index/26 - 1.
				final int lowIndex = index % ALPHABET_SIZE;
				final int highIndex = index / ALPHABET_SIZE - 1;
				result += (char)('a' + highIndex);
				result += (char)('a' + lowIndex);
			}
			else
			{
				// Three letters start at 702, which gives "aaa": low 0, mid (27-1)%26 = 0, high
				// (702-26)/676 - 1 = 0.
				final int lowIndex = index % ALPHABET_SIZE;
				final int midIndex = (index / ALPHABET_SIZE - 1) % ALPHABET_SIZE;
				final int highIndex = (index - ALPHABET_SIZE) / (ALPHABET_SIZE * ALPHABET_SIZE) - 1;
				result += (char)('a' + highIndex);
				result += (char)('a' + midIndex);
				result += (char)('a' + lowIndex);
			}
			if (!lowercase)
				result = result.toUpperCase();
			return result;
		}
	}

	/**
	 * Roman numerals for 1 to 3999, built greedily by repeatedly taking the largest value that
	 * still fits.
	 */
	public static class RomanNumeral
	{
		private final int value;

		private static int [] ARABIC_VALUES =
			{1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
		private static String[] ROMAN_SYMBOLS =
			{"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

		public RomanNumeral(int number)
		{
			if (number < 1)
				throw new NumberFormatException("Value of RomanNumeral must be positive.");
			else if (3999 < number)
				throw new NumberFormatException("Maximum number of list items " +
					Integer.toString(3999) + " is exceeded.");
			this.value = number;
		}

		@Override
		public String toString()
		{
			String result = "";
			int arabic = value;
			// The subtractive pairs have their own table entries, so 14 takes X then IV to give
			// "XIV", and 1994 gives "MCMXCIV".
			for (int i = 0; i < ARABIC_VALUES.length; ++i)
			{
				while (arabic >= ARABIC_VALUES[i])
				{
					result += ROMAN_SYMBOLS[i];
					arabic -= ARABIC_VALUES[i];
				}
			}
			return result;
		}
	}

	@Override
	public StringBuilder dumpNode(final int flags, final int offset)
	{
		final CssValue listStyleType = element == null ? null : element.getComputedStyle().getCssValue("list-style-type");
		final CssValue listStylePosition = element == null ? null : element.getComputedStyle().getCssValue("list-style-position");
		final boolean isBullet = listStyleType == CssDisplay.DISC || listStyleType == CssDisplay.CIRCLE || listStyleType == CssDisplay.SQUARE || listStyleType == CssDisplay.NONE;
		// Bit 8 of flags adds one marker line before the base dump: "|" first for inside, then "%"
		// for an image, the text of an outside text marker, or "*", "o" or "#" for shapes, and "|"
		// last for outside; an outside disc prints "*|".
		if ((flags & 8) > 0)
		{
			StringBuilder str = indent(offset);
			StringBuilder localBuf = new StringBuilder(str);
			if(listStylePosition == CssDisplay.INSIDE)
				localBuf.append("|");
			if (bulletImage != null)
			{
				localBuf.append("%");
			} else if (!isBullet)
			{
				if (markerText != null)
				{
					if(listStylePosition != CssDisplay.INSIDE)
						localBuf.append(markerText);
				}
			} else
			{
				int markerIndex = markerStyleIndex(listStyleType);
				if (markerIndex == 0)
					localBuf.append('*');
				else if (markerIndex == 1)
					localBuf.append('o');
				else if (markerIndex > 1)
					localBuf.append('#');
			}
			if (listStylePosition == CssDisplay.OUTSIDE)
				localBuf.append("|");
			localBuf.append('\n');
			localBuf.append(super.dumpNode(flags, offset));
			return localBuf;
		}
		else
		{
			return super.dumpNode(flags, offset);
		}
	}

	/**
	 * Once an ordinal has been taken from state.nextId(), every call returns that same one; empty
	 * blocks get -1 without taking one.
	 */
	public int getItemOrdinal(final LayoutState state)
	{

		if (state.isEmptyBlock())
			return -1;
		if (this.cachedItemIndex < 0)
			this.cachedItemIndex = state.nextId();
		return this.cachedItemIndex;
	}

}
