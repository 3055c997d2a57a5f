/*
 * Renders a spacer whose size comes from the element's size attribute or a constructor argument,
 * and whose width is an explicit length, the CSS width, or auto when there is no element. It
 * reports that it is never a break, never collapsible, never empty and never split.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.InlineElement;
import com.melvatro.html.doc.util.Length;

public final class SpacerRender extends RenderBox {

	/**
	 * Defaults to 1; the element constructor reads it from the size attribute, which also defaults
	 * to 1.
	 */
	private int spacerSize = 1;

	private Length explicitWidth;
	
	public boolean flexible;

	public SpacerRender(InlineElement origin) {
		super(origin);
		spacerSize = origin.getComputedStyle().getIntOrDefault("size", 1);
	}

	public SpacerRender(int size) {
		super(null);
		spacerSize = size;
	}

	public SpacerRender(int size, Length explicitWidth) {
		super(null);
		spacerSize = size;
		this.explicitWidth = explicitWidth;
	}

	public BlockRender split(BlockRender k) {
		return null;
	}

	public int getSplitCount() {
		return 0;
	}

	public int getSpacerSize() {
		return spacerSize;
	}

	public void clear() {
	}

	public boolean isBreak() {
		return false;
	}

	/**
	 * An explicit width from the constructor takes precedence, then auto for a spacer with no
	 * element, then the element's CSS width.
	 */
	public Length getSpacerWidth() {
		if(explicitWidth != null)
			return explicitWidth;
		if(element == null)
			return Length.AUTO;
		return getCssWidth();
	}

	@Override
	public Length getCssHeight() {
		// A spacer with no element reports auto height instead of asking the superclass.
		if(element == null)
			return Length.AUTO;
		return super.getCssHeight();
	}

	public boolean isCollapsible() {
		return false;
	}

	public boolean isEmpty() {
		return false;
	}

	public SpacerRender unwrap() {
		return null;
	}

}
