/*
 * Lays out, paints and sizes a list item exactly as ListItemRenderer does. The only difference is
 * which children it keeps: addChild filters them before handing them on.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.RenderResult;

import java.io.IOException;

public final class FittedRender extends ListItemRenderer
{
	public FittedRender(ElementNode element)
	{
		super(element);
	}

	// children with display: none are not added
	@Override
	public BlockRender addChild(BlockRender blockRender)
	{
		// Besides display: none, a null child or one with no element is also refused, and null is
		// returned instead of the added render.
		if (blockRender != null && blockRender.element != null && blockRender.element.getDisplay() != CssDisplay.NONE)
			return super.addChild(blockRender);
		else
			return null;
	}

	@Override
	public RenderResult layout(final RenderPass renderPass) throws IOException
	{
		return super.layout(renderPass);
	}

	@Override
	public RenderResult paint() throws IOException
	{
		return super.paint();
	}

	@Override
	public int computeWidth(final float clientWidth) throws ForcedTerminationException
	{
		return super.computeWidth(clientWidth);
	}

}
