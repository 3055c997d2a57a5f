/*
 * Renders an element with no layout of its own: layout returns null, and paint marks the graphics
 * state empty before the usual block painting runs.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.RenderResult;

import java.io.IOException;

public final class EmptyRender extends BlockRender
{
	public EmptyRender(ElementNode element)
	{
		super(element);
	}

	@Override
	public RenderResult layout(final RenderPass renderPass)
	{
		return null;
	}

	@Override
	public RenderResult paint() throws IOException
	{
		final GraphicsState state = (GraphicsState)getRenderContext();
		state.markEmpty();
		return super.paint();
	}
}
