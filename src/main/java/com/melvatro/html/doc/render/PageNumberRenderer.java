/*
 * Renders an element that holds page number and page count fields instead of ordinary content.
 * addPageNumberField stores a PAGE field instruction and a NUMPAGES instruction on the element
 * through applyAttribute. The height and baseline methods report 0, so the element adds no
 * vertical space, and getAdjustedTopValue still gives the real height. Painting happens only in a
 * blocked graphics state, where a body element with a background colour first fills the whole
 * page.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.parser.HtmlParser;

import java.io.IOException;
import java.util.List;

/**
 * Renderer whose content is replaced with page number and page count field codes.
 */
public class PageNumberRenderer extends ListItemRenderer implements Measurable {

    public String fieldCode;

    public PageNumberRenderer(ElementNode element) {
        super(element);
    }

    public void addPageNumberField(int startCount, int sectionPageCount) {
        String pageCode = "PAGE";
        // A startCount of 0 or more puts a pgnstart prefix in the PAGE instruction; for example, 3
        // gives "pgnstart3 PAGE". A negative value leaves the plain "PAGE".
        if (startCount >= 0) {
            pageCode = "$[<]$[/]pgnstart" + startCount + " PAGE$[>]";
        }
        element.applyAttribute("$[<]$[/]field $[<]$[/]*$[/]fldinst " + pageCode + " $[/]$[/]*MERGEFORMAT$[>]$[>]",
                "$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
    }

    @Override
    public int getHeightPx() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int baselineOf(LayoutState state) {
        return 0;
    }

    public int getAdjustedTopValue() {
        return super.getHeight();
    }

    @Override
    public RenderResult layout(BlockRender.RenderPass pass) throws IOException {
        LayoutState state = getRenderContext();
        // The state's full width is pushed for the parent layout and popped after it returns.
        state.pushWidth(state.getWidth());
        RenderResult result = super.layout(pass);
        state.popWidth();
        return result;
    }

    @Override
    public RenderResult render() throws IOException {
        GraphicsState graphics = (GraphicsState)getRenderContext();
        if (graphics.isBlocked()) {
            if (element.getTag() == HtmlParser.BODY) {
                Color2 background = element.getComputedStyle().getColorOrDefault("background-color", null);
                if (background != null) {
                    Color2 color = graphics.getColor();
                    graphics.setColor(background);
                    // The page size is divided by the graphics scale, so the fill covers the whole
                    // page in the drawing units, and the previous colour is restored afterwards.
                    graphics.fillRect(0, 0, (int) (graphics.pageSize.width / graphics.scale), (int) (graphics.pageSize.height / graphics.scale));
                    graphics.setColor(color);
                }
            }
            return super.render();
        }
        // Outside a blocked state nothing is drawn.
        return RenderResult.DONE;
    }

    @Override
    public RenderResult paintContent(GraphicsState graphics) { return RenderResult.DONE; }

    @Override
    public RenderResult collectBreaks(List<LayoutState.BreakPoint> breakPoints, int level, int totalHeight) {
        return RenderResult.DONE;
    }

    @Override
    public int renderPart(LayoutState.BreakPoint targetBreak) {
        // Adds no break points of its own and reports the state's current break count.
        return getRenderContext().getBreakCount();
    }
}
