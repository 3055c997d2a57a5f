/*
 * Sizes and paints a list item's marker text as a box beside the item content. computeWidth takes
 * the widest of the item's own marker box (if visible and not inside), the parent ListElement's
 * marker box, and the measured marker text, then adds the marker spacing; layout and layoutNumber
 * lay content out at that width. paint pushes a stack of offsets on the GraphicsState
 * (positioning, super/sub shift, origin, parent line, baseline), draws the text and decoration
 * lines, then pops them in reverse. paint and dumpNode read parentBox.lineBottom, which attach
 * supplies.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.ListElement;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.MarkerMetrics;

import java.io.IOException;

/**
 * Renders list markers.
 */
final public class ListMarkerRenderer extends RenderBox implements RenderNode {

    /**
     * Horizontal offset set through setX and returned by getX; paint adds it to every x coordinate
     * it draws at.
     */
    private float markerX;
    /**
     * Shown until layoutNumber sets the item number, for example 3 becomes "3"; computeWidth
     * measures whatever is here.
     */
    private String markerText = "???";
    /**
     * Set in layout to the inverse of state.fixed and passed to stringWidth when measuring the
     * text.
     */
    private boolean reversed;

    public ListMarkerRenderer( ElementNode source ) {
        super( source );
    }

    @Override
    public int getOuterWidth(float maxWidth)  {

        // Marker width (text, marker boxes and spacing) plus getExtraWidth for the same maximum
        // width.
        return computeWidth(maxWidth) + getExtraWidth(maxWidth);
    }

    /**
     * Returns the width of the marker, including the marker spacing.
     *
     * @param parentWidth parent's width
     * @return int
     */
    @Override
    public int computeWidth( float parentWidth )
    {
        // Stays zero when no marker box counts, so the measured text alone sets the width.
        int markerWidth = 0;

        MarkerMetrics metrics = getFirstMetrics();
        // A hidden or inside marker adds no width from this item's own style.
        if (!metrics.isHidden() && !metrics.isInside()) {
            markerWidth = metrics.getWidth(parentWidth, element);
        }

        // When the parent is a ListElement, its marker box is also weighed and the larger wins;
        // the inside flag is not checked for it.
        if( hasMarkerMetrics() ) {
            metrics = getSecondMetrics();
            if (!metrics.isHidden()) {
                markerWidth = Math.max(markerWidth, metrics.getWidth(parentWidth, element));
            }
        }

        // Example: own box 0, parent box 12, text 9 gives 12 before spacing.
        markerWidth = Math.max(markerWidth, (int) element.getFontMetrics().stringWidth(markerText, reversed));

        // With a 16px font and auto marker-offset this adds 8, so 12 becomes 20.
        markerWidth += getMarkerSpacing(parentWidth);

        return markerWidth;
    }

    @Override
    public RenderResult layout(BlockRender.RenderPass pass)
    {
        LayoutState state = getRenderContext();
        // Set before computeWidth below so the text is measured in the current mode.
        reversed = !state.fixed;

        // Kept for paint, which resolves left/top and computeX against it.
        availableWidth = (int) state.getCurrentWidth();

        // Content is laid out at the marker width derived from the width field, one line high.
        RenderResult ret = layoutContent(state, computeWidth(width), element.getLineHeight());

        // paint later replaces this origin with one whose y is 0.
        origin = new LayoutBox( computeX(availableWidth), getBaseOffset(availableWidth) );

        finishLayout( state );

        return ret;
    }

    @Override
    public RenderResult paint( ) throws IOException
    {
        GraphicsState graphics = (GraphicsState) getRenderContext();
        boolean popAdded = false;
        // The positioning offset applies only to a positioned marker whose parent is not the
        // document root.
        if ( isPositioned() && element.getParent() != element.getContext().getRoot() )
        {
            int offsetX = element.getComputedStyle().getLengthValue("left").toPixels(availableWidth, element);
            int offsetY = element.getComputedStyle().getLengthValue("top").toPixels(availableWidth, element);
            graphics.pushPosition( new LayoutBox( offsetX, offsetY ) );
            popAdded = true;
        }

        boolean shifted = false;
        CssDisplay verticalAlign = element.getComputedStyle().getCssName("vertical-align");
        if ( verticalAlign == CssDisplay.SUPER )
        {
            // Raises by two fifths of the font size: 15px moves up 6.
            graphics.pushPosition( new LayoutBox( 0, -getFontSize() * 2f / 5f ) );
            shifted = true;
        }

        if ( verticalAlign == CssDisplay.SUB )
        {
            // Lowers by a third of the font size: 15px moves down 5.
            graphics.pushPosition( new LayoutBox( 0, getFontSize() / 3f ) );
            shifted = true;
        }

        this.origin = new LayoutBox( computeX(availableWidth), 0 );
        LayoutBox lb;

        graphics.pushPosition( origin );

        // When content precedes and the marker's baseline would cross the last break level, paint
        // stops early and returns a new RenderResult without drawing.
        if ( !graphics.isEmpty() && getBaseline() < graphics.getLastBreakLevel() )
        {
            if ( (lb = graphics.getBaselinePoint()).getY() + getBaseline() > graphics.getLastBreakLevel() )
            {
                RenderResult ret = new RenderResult(
                        1,
                        graphics,
                        0
                );
                // This box, any positioning offset and any super or sub offset are popped here.
                graphics.popPosition();
                if( isPositioned() && element.getParent() != element.getContext().getRoot() )
                    graphics.popPosition();
                if( shifted )
                    graphics.popPosition();

                return ret;
            }
        }

        // Moves to the parent line's bottom less this box's baseline, so the marker sits on the
        // shared line baseline.
        graphics.pushPosition( new LayoutBox( 0,
                parentBox.lineBottom - baselineOf(graphics) ) );

        // One offset reused for both paintContent calls.
        LayoutBox mXb = new LayoutBox( markerX, 0 );
        // With a null parent display, content is painted at markerX before the marker text.
        if ( element != null && element.getParent() != null && element.getParent().getDisplay() == null )
        {
            graphics.pushPosition( mXb );

            paintContent( graphics );

            graphics.popPosition();
        }

        Color2 oldColor = null;
        // Fill color changes only when a color is set; the old one is restored after the
        // decorations.
        Color2 col = element.getComputedStyle().getColorOrDefault( "color", null );
        if ( col != null )
        {
            oldColor = graphics.getFillColor();
            graphics.setColor( col );
        }
        graphics.setFont( element.getFontMetrics() );
        lb = new LayoutBox( 0, baselineOf(graphics) );

        graphics.pushPosition( lb );

        // Read after the baseline push, so lb is in page coordinates.
        lb = graphics.getBaselinePoint();
        int lx1 = (int) (lb.getX() + markerX + getWeight()),
                lx2 = (int) (lb.getX() + markerX),
                ly = (int) lb.getY();

        // Text starts markerX right of the baseline point, on the baseline.
        graphics.drawText(
                markerText,
                lx2, ly);

        // Decoration lines end one pixel short of markerX plus the box width.
        lx2 = (int) (lb.getX() + markerX + getWeight() - 1f);

        // decoration bits: 1 underline, 2 line-through, 4 overline
        int decoration = getTextDecoration();
        if ( (decoration & 1) > 0 )
        {
            // Underline sits 2px below the baseline.
            int dy = (int) (lb.getY() + 2);
            graphics.drawLine( (int) (lb.getX() + markerX), dy, lx2, dy);
        }
        if ( (decoration & 2) > 0 )
        {
            // Line-through a third of the font size above the baseline: 15px gives 5 up.
            int dy = (int) (lb.getY() - getFontSize() / 3f);
            graphics.drawLine( (int) (lb.getX() + markerX), dy, lx2, dy );
        }
        if ( (decoration & 4) > 0 )
        {
            // Overline five sixths of the font size plus one above: 12px gives 11 up.
            int dy = (int) (lb.getY() - getFontSize() * 5f / 6f - 1);
            graphics.drawLine( (int) (lb.getX() + markerX), dy, lx2, dy);
        }

        if ( oldColor != null )
        {
            graphics.setColor( oldColor );
        }
        // Drops the baseline push so content paints from the parent-line offset.
        graphics.popPosition();

        graphics.pushPosition( mXb );

        paintContent(graphics);

        // Three pops match the baseline offset, parent offset and origin pushed above, in reverse
        // order.
        graphics.popPosition();
        graphics.popPosition();
        graphics.popPosition();

        if( popAdded ){
            graphics.popPosition();
        }

        if(shifted){
            graphics.popPosition();
        }

        return RenderResult.DONE;
    }

    @Override
    public float getX()
    {
        return this.markerX;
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

    public int getSpacing()
    {
        return 0;
    }

    @Override
    public BlockRender addChild( BlockRender _box )
    {
        // Markers take no children; every call returns null.
        return null;
    }

    /**
     * Returns the 'of' attribute.
     *
     * @return of attribute
     */
    public String getOfAttribute()
    {
        // String form of the computed "of" name, or null when unset.
        CssDisplay of = element.getComputedStyle().getCssName( "of" );
        return ( of != null ) ? of.toString() : null;
    }


    @Override
    public StringBuilder dumpNode( int level, int tab )
    {

        StringBuilder indent = indent(tab);
        StringBuilder ret = new StringBuilder(indent);

        ret.append( "<" )
                .append( element == null ? "anonymous" : element.getTagName() );

        // Deeper dumps add position and size; shallower ones only the tag.
        if ( level > 4 ) {
            ret.append( ">" )
                    .append( " " )
                    .append( origin.getX() + markerX )
                    .append( ", " )
                    .append( origin.getY() + parentBox.lineBottom - baselineOf(null) )
                    .append( " <-" )
                    .append( (int)width )
                    .append( "x" )
                    .append( lineHeight )
                    .append( "-> " )
            ;
        } else {
            ret.append( "> " );
        }

        int elHeight = element.getFontMetrics().getMetrics().getHeight();
        int h = ( lineHeight - elHeight ) / 2 + elHeight;

        // The marker text follows a second copy of the indent.
        ret.append( indent ).append(markerText).append('\n');

        return ret;
    }

    @Override
    public void setX( float markerX )
    {
        this.markerX = markerX;
    }

    @Override
    public void attach( AnnotationGroup pBox )
    {
        this.parentBox = pBox;
    }


    /** The marker box of this item's own style. */
    private MarkerMetrics getFirstMetrics() {
        // Built anew on each call from this element's computed style; nothing is cached.
        return new MarkerMetrics(element.getComputedStyle());
    }

    /** Whether the render stands in the marker element of a list item, whose style gives a marker box as well. */
    private boolean hasMarkerMetrics() {
        // Also decides whether getSecondMetrics may be called, since that reads the parent's
        // style.
        return element.getParent() instanceof ListElement;
    }

    private MarkerMetrics getSecondMetrics() {
        return new MarkerMetrics(element.getParent().getComputedStyle());
    }

    /** The gap between marker and content: marker-offset, half an em when auto or not set. */
    private int getMarkerSpacing(float parentWidth) {
        Length offset = element.getComputedStyle().getLengthValue("marker-offset");
        if (offset.isNull() || offset.isAuto()) {
            return Math.round(getFontSize() / 2f);
        }
        return offset.toPixels(parentWidth, element);
    }

    public void layoutNumber(LayoutState state, int num) {
        // The number replaces the text before measuring, so the width fits it; the layout result
        // is discarded.
        markerText = ""+num;
        layoutContent(state, computeWidth(width), element.getLineHeight());
    }

}
