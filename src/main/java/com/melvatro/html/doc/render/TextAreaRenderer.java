/*
 * Lays out and paints a textarea as a block box. Width is the "cols" style times the width of "W",
 * plus a scrollbar strip one line high wide unless scrollbar is NONE, plus extra width; height is
 * "rows" lines. For form-control graphics paint paints background and border, then emits a form
 * field sized from the content box and returns; otherwise it draws the strip with up and down
 * arrows when its width is positive and then paints as a normal block. scrollbarWidth is shared:
 * computeWidth fills it when negative, layout recomputes it each time, paint reads it.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.TextareaElement;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Rectangle2;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * Render textarea.
 */
final public class TextAreaRenderer extends BlockLayoutBox implements RenderNode {

    /**
     * -1 means not yet computed; otherwise 0 for scrollbar NONE, or the line height truncated.
     */
    public int scrollbarWidth = -1;

    public TextAreaRenderer( ElementNode source ) {
        super( source );
    }

    @Override
    public int getOuterWidth(float maxWidth) throws ForcedTerminationException {

        return computeWidth(maxWidth) + getExtraWidth(maxWidth);
    }

    @Override
    public int computeWidth(float maxWidth) throws ForcedTerminationException {
        // Example: base 200 with line height 18 and a scrollbar gives 218.
        int width = super.computeWidth(maxWidth);

        if( scrollbarWidth < 0){
            TextareaElement e = (TextareaElement) element;
            // True when the style's scrollbar value is NONE, which yields zero width.
            boolean scrollbar = e.getComputedStyle().getCssValue("scrollbar") == CssDisplay.NONE;

            scrollbarWidth = scrollbar ? 0 : (int)e.getLineHeight();
        }

        width += scrollbarWidth;

        return width;
    }


    @Override
    public RenderResult layout( BlockRender.RenderPass pass ) throws IOException
    {
        LayoutState state = getRenderContext();
        TextareaElement heading = (TextareaElement) element;

        boolean scrollbar = heading.getComputedStyle().getCssValue("scrollbar")== CssDisplay.NONE;

        scrollbarWidth = scrollbar ? 0 : (int)heading.getLineHeight();

        // "W" width is truncated before multiplying: 20 cols × 9 = 180, plus scrollbar 18 and
        // extra width.
        float cols = heading.getComputedStyle().getIntOrDefault("cols", 20) *
                (int)element.getFontMetrics().stringWidth("W", !state.fixed)
                + scrollbarWidth + getExtraWidth(availableWidth);

        width = cols;

        // Fixed mode and the cols width hold only while the base layout runs; both are restored
        // after, whatever it returns.
        boolean fixed = state.fixed;
        state.fixed = true;
        state.pushWidth( cols );

        RenderResult res = super.layout( pass );

        state.popWidth();
        state.fixed = fixed;

        // An unfinished result is passed back before the rows height is applied.
        if ( res != RenderResult.DONE )
        {
            return res;
        }

        // Height is rows lines: the default 2 with line height 18 gives 36.
        int rows = heading.getComputedStyle().getIntOrDefault("rows", 2);

        return layoutContent(state, cols, rows * element.getLineHeight());

    }

    @Override
    public RenderResult paint() throws IOException
    {
        GraphicsState graphics = (GraphicsState) getRenderContext();
        graphics.setFont(getFontMetrics());
        // Direction is "rtl" when either this box or the element is right-to-left; otherwise null is
        // passed to the control.
        String dir = isRtl() || element.isRtl() ? "rtl" : null;

        if ( graphics.isFormControl() )
        {
            // A readonly name sets the field's read-only flag; name supplies the field name.
            CssDisplay clazz = element.getComputedStyle().getCssName("readonly");
            CssDisplay name = element.getComputedStyle().getCssName("name");

            // Every position pushed in this branch is popped before returning: the content box,
            // origin (the place in the line), and the optional positioning offset.
            LayoutBox b = new LayoutBox( computeX(width), getMinTop(width) );
            graphics.pushPosition( b );

            boolean popAdded = false;
            if ( isPositioned() )
            {
                int offsetX = element.getComputedStyle().getLengthValue("left").toPixels(availableWidth, element);
                int offsetY = element.getComputedStyle().getLengthValue("top").toPixels(availableWidth, element);
                b = new LayoutBox(offsetX, offsetY);
                graphics.pushPosition(b);
                popAdded = true;
            }

            graphics.pushPosition( origin );

            // the field shows the text; the page paints the frame around it, from the margin box
            graphics.pushPosition( new LayoutBox( -computeX(width), -getMinTop(width) ) );
            paintBackground( graphics );
            paintBorder( graphics );
            graphics.popPosition();

            // Drawn after the frame, with the content-box offset in place.
            paintOverlay( graphics );

            // Page coordinates of the content box, used for the field rectangle.
            b = graphics.getBaselinePoint();

            float w = width;
            // Content box plus insets, drawn in: left and top move in 1.5, width and height shrink
            // 2.5, so the right and bottom edges move in 1. Left inset 4 at x 100 gives x 97.5.
            Rectangle2 r = new Rectangle2(b.getX() - getLeftInset(w) + 1.5f,
                    b.getY() - getTopInset(w) + 1.5f, width + getLeftInset(w) + getRightInset(w) - 2.5f,
                    contentHeight + getTopInset(w) + getBottomInset(w) - 2.5f);

            // alignment: 0 left, 1 center, 2 right
            int alignInt = 0;

            // Center gives 1; right alignment or an RTL element gives 2; center wins even for RTL.
            if ( element.getTextAlign() == (ComputedStyle.TextAlign.Center) )
            {
                alignInt = 1;
            } else if ( element.getTextAlign() == (ComputedStyle.TextAlign.Right) || element.isRtl() )
            {
                alignInt = 2;
            }

            // The element's text content becomes the field value, along with font family, the
            // "for" and "form" strings and the element id.
            graphics.addFormField(7,
                    r,
                    element.getTextContent(),
                    name != null ? name.toString() : null,
                    false,
                    null,
                    false,
                    clazz != null,
                    0,
                    alignInt,
                    element.getComputedStyle().getFontFamily(),
                    element.getComputedStyle().getStringValue("for", null),
                    getElementId((LayoutState) graphics),
                    element.getComputedStyle().getStringValue("form", null), dir );

            // Pops origin and content box; the positioning offset, if any, follows.
            graphics.popPosition();
            graphics.popPosition();

            if (popAdded)
                graphics.popPosition();

            return RenderResult.DONE;
        }


        // Reached only outside form controls, and only when a strip width was computed.
        if( scrollbarWidth > 0 ){

            graphics.pushPosition( origin );

            // Whether a background was filled decides if the border is painted after the strip.
            boolean filled = paintBackground(graphics);

            LayoutBox b = new LayoutBox( computeX(width), getMinTop(width) );
            graphics.pushPosition(b);


            b = graphics.getBaselinePoint();
            // b is in page coordinates, the shapes below draw relative to the position
            graphics.pushPosition( new LayoutBox( -b.getX(), -b.getY() ) );

            Color2 oldColor = graphics.getFillColor();
            TextareaElement p = (TextareaElement) element;

            Color2 textColor = element.getComputedStyle().getColorOrDefault("color", null);
            if( textColor != null )
                graphics.setColor(textColor);

            float w = this.width;
            int x = (int)b.getX();
            int y = (int)b.getY();

            // Line height 18 gives inset 4 and arrow 10; line height 17 gives inset 4 and (9
            // rounded down to even) 8.
            int scrollbarWidthPixels = (int)p.getLineHeight();
            int inset = Math.max(2, scrollbarWidthPixels/4);
            int arrowHeight = (scrollbarWidthPixels - inset*2) >> 1 << 1; // width of the arrow, made even

            // RTL places arrows at the left edge, otherwise near the right edge inside the right
            // inset.
            int xArrow = element.isRtl() ? 0 : (int)width - arrowHeight - inset - 1 + getRightInset(w);
            // Inset 4 and arrow 10 give padding 2 + 2 = 4.
            int arrowPadding = inset / 2 + arrowHeight / 4;

            Color2 scrollbarColor = element.getComputedStyle().getColorOrDefault("scrollbar-highlight-color", new Color2( SelectBoxRender.SCROLLBAR_HIGHLIGHT_COLOR ));
            Color2 arrowColor =     element.getComputedStyle().getColorOrDefault("scrollbar-arrow-color", new Color2( SelectBoxRender.SCROLLBAR_ARROW_COLOR ));

            graphics.setColor(scrollbarColor);

            // The strip sits at the left inset for RTL, otherwise one line height from the right
            // edge plus the right inset.
            graphics.fillRect( x + (element.getComputedStyle().isRtl() ? -getLeftInset(w) : ((int)width - (int)p.getLineHeight() + getRightInset(w))),
                    y - getTopInset(w),
                    scrollbarWidth,
                    (int)contentHeight + getTopInset(w) + getBottomInset(w));

            // Antialiasing is switched on for the arrows and restored afterwards.
            Object old = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            graphics.setColor(arrowColor);
            graphics.setStrokeColor(arrowColor);
            graphics.setStroke(new BasicStroke(
                    arrowHeight/12f
            ));

            int[] xpoints = new int[]{xArrow, arrowHeight/2 + xArrow, arrowHeight + xArrow };
            // Up triangle with apex on top: arrow 10 and padding 4 give y 9, 4, 9.
            int[] ypoints = new int[]{arrowHeight/2 + arrowPadding, arrowPadding, arrowHeight/2 + arrowPadding};

            float lineWidth = getMarginRight(w);

            graphics.setStroke(new BasicStroke( lineWidth ));

            // up arrow
            {
                GeneralPath arrow = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xpoints.length);
                arrow.moveTo(x + xpoints[0], y + ypoints[0]);
                for (int i = 1; i < xpoints.length; i++) arrow.lineTo( x + xpoints[i], y +ypoints[i]);

                graphics.fill(arrow);
            }


            // The down arrow is placed near the bottom of the content box, mirroring the up arrow's
            // top padding.
            int yDownArrow = (int) (contentHeight - inset/2 - arrowHeight*3/4 - 1);
            // Same x points with the apex pointing down, half an arrow below yDownArrow.
            int[] yArrow = new int[]{yDownArrow, arrowHeight/2 + yDownArrow, yDownArrow};


            // down arrow
            {
                GeneralPath arrow = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xpoints.length);
                arrow.moveTo(x + xpoints[0], y + yArrow[0]);
                for (int i = 1; i < xpoints.length; i++) arrow.lineTo( x + xpoints[i], y +yArrow[i]);

                graphics.fill(arrow);
            }

            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, old);
            // Stroke reset to 1 and color restored before returning to the block paint.
            graphics.setStroke(new BasicStroke( 1f ));

            graphics.setColor(oldColor);

            // Pops the baseline shift and content box; the border is painted under origin, which
            // is popped last.
            graphics.popPosition();
            graphics.popPosition();

            if( filled )
                paintBorder(graphics);

            graphics.popPosition();
        }



        // The normal block paint runs after the strip is drawn.
        return super.paint();
    }

    @Override
    public int baselineOf( LayoutState g )
    {
        // Ignores g: base offset for the width plus height in pixels.
        return getBaseOffset(width) + getHeightPx();
    }

    @Override
    public float getWeight()
    {
        return this.width;
    }

    @Override
    public float getLeading()
    {
        return this.leading;
    }

    @Override
    public StringBuilder dumpNode( int level, int tab )
    {
        // A new builder is made from the indent so appends do not touch indent's own builder.
        StringBuilder ret = indent(tab);
        ret = new StringBuilder(ret);

        ret
                .append( "<" )
                .append( element == null ? "anonymous" : element.getTagName() );

        // Deeper dumps add position and size; shallower ones only the tag.
        if ( level > 4 )
        {
            ret.append( ">" )
                    .append( " " )
                    .append( origin.getX() + getX() )
                    .append( ", " )
                    .append( origin.getY() + parentBox.lineBottom - baselineOf(null) )
                    .append( " <-" )
                    .append( (int)width )
                    .append( "x" )
                    .append( lineHeight )
                    .append( "->\n" )
            ;
        } else
        {
            ret.append( ">\n" );
        }
        return ret;
    }

    @Override
    public void setX( float offset )
    {
        super.setX( offset );
    }

    @Override
    public void attach( AnnotationGroup annotationGroup )
    {
        // Supplies the parentBox whose lineBottom dumpNode reads.
        parentBox = annotationGroup;
    }

}
