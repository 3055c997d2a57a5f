/*
 * An inline box for a page field that takes no room in line layout, since its height, offset,
 * baseline offset and indent are all zero. When drawing starts at the beginning of a line, it may
 * first paint the whole page in its background color, and then draws through the superclass.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.ColorValue;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.render.to.RenderTags.RenderPart;
import com.melvatro.html.parser.HtmlTag;

import java.io.IOException;
import java.util.List;

public class PageFieldRenderer extends InlineBox implements LayoutNode {

    public String fieldText;

    public PageFieldRenderer(Element element) {
        super(element);
    }

	@Override
	public void updatePageFields(int pageNo, int pageCount) {
		// Hands two fixed tokens to the style's replaceText.
		style.replaceText("PD4MLCURPAGESMERGEFORMAT", "PD4MLNUMPAGESMERGEFORMAT");
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getOffset() {
        return 0;
    }
	
	@Override
	public int getBaselineOffset(RenderTags model) {
        return 0;
    }

    /**
     * Gives the superclass offset, while getOffset reports zero.
     */
    @Override
    public int getBaseOffset() {
        return super.getOffset();
    }
	
	@Override
	public LayoutBreak render(Node.RenderPass model) throws IOException {
        RenderTags ru = getRenderTags();
		// Wraps the superclass pass between beginBlock and endBlock on the same RenderTags.
		ru.beginBlock();

		LayoutBreak pr = super.render(model);
		ru.endBlock();
        return pr;
    }

    @Override
    public LayoutBreak render() throws IOException {
		PageRenderer mx = (PageRenderer) getRenderTags();
		// Draws only at the start of a line. Anywhere else it returns DEFAULT and nothing is
		// painted.
		if (mx.isAtLineStart()) {
			if (style.getTag() == HtmlTag.PAGE_BACKGROUND) {
				ColorValue backC = style.getCss().getColorValue("background-color", (ColorValue) null);
				if (backC != null) {
					ColorValue oCl = mx.getColor();
					mx.setColor(backC);
					// Page size is divided by the renderer scale to fill the whole page. The
					// previous color is put back afterwards, so text drawn later keeps its own
					// color.
					mx.fillRect(0.0, 0.0, (int) (mx.styledPage.width / mx.scale), (int) (mx.styledPage.height / mx.scale));
					mx.setColor(oCl);
				}
			}
			return super.render();
		} else return LayoutBreak.DEFAULT;
	}

    @Override
    protected void renderChildren(PageRenderer model) {  }

    @Override
    public LayoutBreak renderLines(List<RenderPart> layers, int index, int count) {
        return LayoutBreak.DEFAULT;
    }

    /**
     * The item size comes from the render tags, not from this box.
     */
    @Override
    public int measureItem(RenderPart part) {
        return getRenderTags().getItemSize();
    }

    @Override
    public void setLevel(int level) {
    }

    @Override
    public int getIndent() {
        return 0;
    }
}
