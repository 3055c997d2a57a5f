package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.parser.HtmlParser;

import java.io.IOException;
import java.util.List;

public class TextRender extends BlockLayoutBox implements Measurable
{
	public String text;
	public RenderOwner holder;

	public TextRender(ElementNode element)
	{
		super(element);
	}

	/**
	 * Stores the given dimensions as element attributes.
	 *
	 * @param width  new RenderBox width
	 * @param height new RenderBox height
	 */
	@Override
	public void setDimensions(final int width, final int height)
	{
		// Stores the width as the attribute name and the height as its value.
		element.applyAttribute("" + width, "" + height);
	}

	@Override
	public int getHeightPx()
	{
		return element != null ? super.getHeightPx() : 0;
	}

	@Override
	public int getHeight()
	{
		// Reports a height and baseline of zero, so the box adds no height to its surroundings.
		// The real height stays available through getContentHeight(); a fixed box, out of the flow, paints with it.
		return element.getType() == HtmlParser.FIXED ? super.getHeight() : 0;
	}

	@Override
	public int baselineOf(final LayoutState state)
	{
		return 0;
	}

	/** Like its height, the page box adds no width to the document's right edge. */
	@Override
	public int getRightEdge()
	{
		return 0;
	}

	@Override
	public int getContentHeight()
	{
		return super.getHeight();
	}

	/** The real height without the vertical margins, which the drivers keep free on each page. */
	@Override
	public int innerHeight()
	{
		return getContentHeight() - getMarginTop(width) - getMarginBottom(width);
	}

	@Override
	public RenderResult layout(final RenderPass pass) throws IOException
	{
		// Like its height and width, the width its content asks for is not the flow's: a page box
		// wider than the page does not widen the document.
		final RenderResult result = super.layout(pass);
		return result.requiredWidth > 0 ? RenderResult.DONE : result;
	}

	@Override
	public RenderResult paint() throws IOException
	{
		RenderResult result = RenderResult.DONE;
		final GraphicsState state = (GraphicsState)getRenderContext();
		// Only paints inline or inside text-parent tags; in any other case it returns DONE
		// without drawing.
		// a fixed box paints on each page as a box of its own, not cut by the page's slice of the body
		final boolean fixed = !state.getInline() && element.getType() == HtmlParser.FIXED;
		if (fixed)
			state.beginBox(null, containerWidth, getContentHeight(), null, "fixed");
		if (state.getInline() || element.getTag() == HtmlParser.TEXT_PARENT || element.getTag() == HtmlParser.TEXT_PARENT_ALT)
		{
			// The rendering flag is captured once so that endText always pairs with beginText,
			// even if painting changes the state.
			final boolean wasRendering = isRendering(state);
			if (wasRendering)
				state.beginText(getLayoutOffset(state), getFontMetrics(), getHeight(), pageBreakInside(), null);

			result = super.paint();

			if (wasRendering)
			{
				state.endText();
			}
		}
		if (fixed)
			state.endBox();
		return result;
	}

	@Override
	public RenderResult collectBreaks(final List<LayoutState.BreakPoint> breaks, final int level, final int extra)
	{
		// Never offers break points of its own.
		return RenderResult.DONE;
	}

	@Override
	public int renderPart(final LayoutState.BreakPoint breakPoint)
	{
		return this.getRenderContext().getBreakCount();
	}

	@Override
	public int getTopSpacing()
	{
		// A holder's spacing takes precedence. Without a parent, the height is used.
		if (this.getHolder() != null)
			return this.getHolder().getTopSpacing();
		if (getParentBox() != null)
			return getPaddingTop(width) + getPaddingBottom(width) + getParentBox().getTopSpacing();
		else
			return height;
	}

	@Override
	public RenderOwner getHolder()
	{
		return holder;
	}

	@Override
	public void noteHolder(RenderOwner newHolder)
	{
		holder = newHolder;
	}

}
