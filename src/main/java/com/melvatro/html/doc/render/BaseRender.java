/*
 * Declares the shared contract for renderers that lay out the cells of a TableBox2. Subclasses
 * must supply the layout, size-constraint and cell-layout steps, while the other hooks do nothing
 * by default.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.Size;

public abstract class BaseRender {

	protected static final int MAX_STEPS = 1000000;

	protected TableBox2 table;

	/**
	 * Sentinel for an unset float; cachedAvailable starts at this value until a layout stores a
	 * real available width.
	 */
	protected float noValue = -32768;

	protected float offset;

	/** The available width of the last computeLayout and the width it gave. */
	protected float cachedAvailable = noValue, cachedWidth;

	public BaseRender(TableBox2 table) {
		this.table = table;
	}

	public void reset() {
	}

	public abstract Size computeLayout(float maxWidth) throws ForcedTerminationException;

	public int getIndex() {
		return 0;
	}

	public abstract Size constrainSize(float x, float y);

	public abstract RenderResult layoutCells(BlockRender.RenderPass phase, LayoutState ps)
			throws ForcedTerminationException;

	public void finish() {
	}

	public void advance(float top) throws ForcedTerminationException {
	}
	
}
