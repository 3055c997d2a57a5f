/*
 * Renders a bookmark element on top of the ordinary block box. During layout it registers the
 * element's trimmed href as a link target, which needs the render context to be a GraphicsState.
 * During painting it adds an outline bookmark carrying the name, the href and a level from 1 to 6,
 * then paints as a normal block.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.parser.HtmlParser;
import java.io.IOException;

public final class BookmarkRender extends BlockLayoutBox implements com.melvatro.html.doc.render.RenderNode {

	public BookmarkRender(ElementNode origin) {
		super(origin);
	}
	
	@Override
	public RenderResult layout(BlockRender.RenderPass phase) throws IOException {
		LayoutState g = super.getRenderContext();
		String bookmark = element.getComputedStyle().getStringValue("href", "").trim();
		((GraphicsState) g).addLinkTarget(bookmark);
		return super.layout(phase);
	}	
	
	@Override
	public RenderResult paint() throws IOException {
		GraphicsState g = (GraphicsState) super.getRenderContext();
		int level = element.getComputedStyle().getIntOrDefault("level", 0);
		ElementNode p;
		if (level < 1 || level > 6) {
			// derive the outline level from the enclosing headings, at most 6
			level = 1;
			p = element;
			// Each heading ancestor adds its own positive level, or 1 if it has none. The walk
			// ends at the first heading with a level, at the root, or when the sum reaches the cap
			// of 6. Example: an unlevelled heading inside a level-2 heading gives 1 + 1 + 2 = 4.
			while(null != (p = p.getParent())) {
				if(p.getTag() == HtmlParser.HEADING) {
					int currentLevel = p.getComputedStyle().getIntOrDefault("level", 0);
					if(currentLevel > 0)
						level += currentLevel;
					else
						++level;
					if(level > 6) {
						level = 6;
						break;
					}
					if(currentLevel > 0)
						break;
				}
			}
		}
		g.addBookmark(level, element.getComputedStyle().getStringValue("name", ""), 
					element.getComputedStyle().getStringValue("href", "").trim(), this);
		return super.paint();
	}
	
}
