package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.InlineElement;
import com.melvatro.html.doc.util.LengthValue;

public final class SpacerRender extends RenderBox {

	/**
	 * Defaults to 1 until a constructor sets it.
	 */
	private int spacerSize = 1;

	private LengthValue explicitWidth;
	
	public boolean flexible;

	public SpacerRender(InlineElement origin) {
		super(origin);
		spacerSize = origin.getSpacerSize();
	}

	public SpacerRender(int size) {
		super(null);
		spacerSize = size;
	}

	/**
	 * An explicit width given here overrides any CSS width of the element.
	 */
	public SpacerRender(int size, LengthValue explicitWidth) {
		super(null);
		spacerSize = size;
		this.explicitWidth = explicitWidth;
	}

	@Override
	public BlockRender split(BlockRender k) {
		return null;
	}

	@Override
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
	 * Anonymous spacers with no explicit width report an auto width of 0.
	 */
	public LengthValue getSpacerWidth() {
		if(explicitWidth != null)
			return explicitWidth;
		if(element == null)
			return LengthValue.of(LengthValue.Unit.Auto, 0);
		return ((InlineElement) element).getCssWidth();
	}

	@Override
	public LengthValue getCssHeight() {
		// An anonymous spacer has no element, so its height is reported as auto.
		if(element == null)
			return LengthValue.of(LengthValue.Unit.Auto, 0);
		return ((InlineElement) element).getCssHeight();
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
