/*
 * Collects inline render nodes into one horizontal row of fixed width, places them side by side,
 * and later pages and paints them. Layout calls addBox or addBoxAt for each piece. Each call uses
 * the shared counters remainingWidth, width, contentHeight (the baseline) and lineBottom, and
 * either accepts the piece or hands back its width so the caller can open a new row.
 * arrangeChildren then reorders the pieces for floats and right-to-left text, and it acts only on
 * its first call. paginate and layoutLines work against a page slice to record break points and
 * settle the row's height. draw and fitsWidth apply text alignment or justification before
 * painting or measuring the children, and every one of these pushes a position on the
 * GraphicsState and pops it before returning.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.ComputedStyle.TextAlign;
import com.melvatro.html.doc.ComputedStyle.WhiteSpace;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.LayoutState.BreakPoint;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Rectangle2;
import com.melvatro.html.doc.util.Sizing;
import com.melvatro.html.parser.HtmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One line box. Children are placed left to right at increasing x offsets, and the row's height
 * comes from the tallest part above the shared baseline plus the deepest part below it.
 */
public class AnnotationGroup extends RenderBox {

    /**
     * Supplies the row's width, its top and bottom spacing, and the position that paginate,
     * layoutLines, draw and fitsWidth push before working.
     */
    public final Sizing sizing;

    /**
     * Free width left in the row. It is lowered by addBox and consumeWidth. With clipping on, a
     * box wider than totalWidth is still accepted, which can drive this below zero.
     */
    public int remainingWidth;


    /**
     * Full row width. It is the limit for a box that may fit an empty row, the target width when
     * justifying, and the fallback alignment width.
     */
    public int totalWidth;
    /**
     * Distance from the row top to the shared baseline, raised to the largest child baseline seen
     * by addBox, layoutLines or computeChildEnd.
     */
    public int contentHeight;
    public boolean pending;

    /**
     * When true, boxes wider than the whole row are accepted, and width is capped at totalWidth
     * after each addition.
     */
    protected boolean clipped;
    /**
     * Any value above zero makes hasOnlyBlankText return false.
     */
    protected int depth;

    /**
     * Kept in insertion order until arrangeChildren may swap in a reordered list.
     */
    protected ArrayList<RenderNode> children;
    /**
     * Set by the first arrangeChildren call so later calls return at once and do not reorder
     * twice.
     */
    protected boolean layoutDone;

    public AnnotationGroup( RenderBox parent, Sizing sizing, boolean clipped, int depth ) {
        super( null );

        this.setParent( parent );

        this.sizing = sizing;
        this.clipped = clipped;
        this.width = 0;
        this.contentHeight = 0;
        // Widths are truncated to int, and totalWidth starts equal to remainingWidth.
        this.totalWidth = (int)sizing.getWidth();
        this.remainingWidth = (int)sizing.getWidth();
        this.totalWidth = this.remainingWidth;

        this.depth = depth;

        this.children = new ArrayList();
    }

    @Override
    public RenderResult layout( BlockRender.RenderPass pass ) {
        return RenderResult.DONE;
    }

    @Override
    public void collectAnchors( Map<String,BlockRender> anchors ) {
        if ( children != null ) {
            for ( BlockRender box: (ArrayList<BlockRender>)(ArrayList)children ) {
                collectAnchor( anchors, box );
                box.collectAnchors( anchors );
            }
        }
    }

    /**
     * A RenderNode is placed directly, and a TextNode is routed to addBoxAt to be broken to the
     * free width. Any other target is ignored and reported DONE. Example with totalWidth 400 and
     * remainingWidth 100: a 150-wide box is refused with 150, a 500-wide unclipped box is refused
     * with 500, and an 80-wide box is placed, leaving 20.
     */
    public RenderResult addBox( BlockRender target, LayoutState layoutState ) {
        if ( target instanceof RenderNode ) {
            RenderNode box = (RenderNode)target;
            float boxWidth = box.getWeight();

            // An unclipped box wider than a whole empty row can never fit, so its width is handed
            // back to the caller.
            if ( boxWidth > totalWidth && clipped == false ) {
                return new RenderResult( boxWidth );
            }

            // A box that would fit an empty row but not the space left is refused, and the result
            // carries its width so the caller can start a new row. A box exactly totalWidth wide
            // is refused too unless the row is still empty.
            if ( boxWidth <= totalWidth && boxWidth > remainingWidth ) {
                return new RenderResult( boxWidth );
            }

            // Runs before the new box is appended, so a soft hyphen on the preceding text piece is
            // dropped once the row continues after it.
            trimTrailingText();

            // Tables and list markers keep a back reference to this row.
            if ( box instanceof TableBox2 ) {
                ( (TableBox2)box).parentBox = this;
            }
            if ( box instanceof ListMarkerRenderer ) {
                ((ListMarkerRenderer)box).parentBox = this;

                // A list marker registers this row with the layout state. A marker whose
                // getOfAttribute is non-null also sets the layout state to paused.
                layoutState.addItem( this );

                if (( ( ListMarkerRenderer )box ).getOfAttribute( )!= null ) {
                    layoutState.setPaused( true );
                }
            }

            // The baseline and bottom are merged. contentHeight grows to the tallest part above
            // the baseline, and lineBottom keeps the larger part below it. Example: contentHeight
            // 10 and lineBottom 14 leave 4 below. A box 20 high with baseline 16 has 4 below, so
            // contentHeight becomes 16 and lineBottom becomes 20.
            int boxHeight = box.getHeight();
            int boxBase = box.baselineOf( layoutState );

            float lineEmpty = this.lineBottom - this.contentHeight;
            float height = boxHeight - boxBase;

            if ( boxBase > this.contentHeight || boxHeight > this.lineBottom || height > lineEmpty ) {
                this.contentHeight = Math.max( this.contentHeight, boxBase );

                if ( lineEmpty > height ) {
                    this.lineBottom = this.contentHeight + (int)lineEmpty;
                } else {
                    this.lineBottom = this.contentHeight + (int)height;
                }
            }

            // The box's x offset is the width used so far, so each box sits right after the
            // previous one.
            box.setX( this.width );

            this.remainingWidth -= boxWidth;
            this.width += boxWidth;

            if ( clipped == true && this.width > totalWidth ) {
                this.width = totalWidth;
            }

            box.attach( this );
            children.add( box );

            return RenderResult.DONE;
        } else if ( target instanceof TextNode ) {
            return addBoxAt( target, 0, layoutState );
        }

        return RenderResult.DONE;
    }


    /**
     * Skips trailing text renderers and trims the last text box of the row
     */
    public void trimTrailingText() {
        for ( int i = children.size() - 1; i >= 0; i-- ) {
            Object obj = children.get( i );
            if ( obj instanceof TextRenderer ) {
                continue;
            }
            if ( obj instanceof TextBox ) {
                ((TextBox)obj).removeSoftHyphen();
            }
            break;
        }
    }

    /**
     * startFrom is only used for text, as the position breakLine resumes from, so a caller can
     * continue a text node that an earlier row has already consumed in part.
     */
    public RenderResult addBoxAt( BlockRender target, int startFrom, LayoutState layoutState ) {

        if ( target instanceof RenderNode ) {
            return addBox( target, layoutState );
        } else
        if ( target instanceof TextNode ) {
            // breakLine receives the free width, whether the row is still empty, and the negation
            // of layoutState.fixed, and it returns the piece that addBox then tries to place.
            TextBox box = ((TextNode)target).breakLine( this, startFrom, this.remainingWidth, this.children.isEmpty(), !layoutState.fixed );

            RenderResult r = addBox( box, layoutState );
            if ( r != RenderResult.DONE ) {
                return r;
            }
            // A non-breakable piece returns a result built from box.order instead of DONE.
            if ( ! box.breakable ) {
                return new RenderResult( box.order, true );
            }
        }

        return RenderResult.DONE;
    }


    /**
     * Runs once per row. The special cases are: a lone HTML-element block, which is dropped with
     * indent 0; a lone TextRenderer, which only receives an indent; and right-to-left or vertical
     * rows. In all other cases floats are reordered and every child's x offset is recomputed from
     * 0.
     */
    public void arrangeChildren( BlockRender container ) {
        if ( layoutDone ) return;
        layoutDone = true;

        if ( children == null || 0 == children.size() ) return;

        if ( children.size() == 1 && children.get( 0 ) instanceof BlockLayoutBox
                             && ((BlockLayoutBox)children.get( 0 )).getElement().getTag() == HtmlParser.HTML
        ) {
            children.remove( 0 );

            setIndent( 0 );

            return;
        }

        if ( children.size() == 1 && children.get( 0 ) instanceof TextRenderer ) {

            if ( container != null && container.getElement() != null ) {
                // The container's text-indent is converted to pixels against the container's
                // width. Without a container element, the text's own space count becomes the
                // indent and the text is marked stretched.
                setIndent( container.getElement().getComputedStyle().getLengthValue( "text-indent" ).toPixels( container.width, container.getElement() ) );
            } else {
                setIndent( ((TextRenderer) children.get(0)).getSpaceCount() );

                ((TextRenderer) children.get(0)).markStretched();
            }

            return;
        }

        // In vertical writing the order is left as added. Right-to-left rows only move a leading
        // float or text piece to the end and then reassign the x offsets.
        if ( getParentBox().getElement().isRtl() || getParentBox().getElement().getComputedStyle().isVerticalWriting() ) {
            if ( children != null && children.size() > 0 ) {
                if ( getParentBox().getElement().isRtl() ) {
                    RenderNode first = children.get(0);
                    if ( first instanceof FloatBox || first instanceof TextRenderer ) {  // moved to the end of line
                        children.remove( 0 );
                        children.add( first );

                        float offset = 0;
                        for ( RenderNode _node : children ) {
                            _node.setX( offset );
                            offset += _node.getWeight();
                        }
                    }
                }
            }

            return;
        }

        // Without floats the order is unchanged. Each float goes to the front of the list, and
        // each other node goes just before the first float in the list, or at the end when the
        // list has no float.
        ArrayList<RenderNode> list = new ArrayList( children.size() );

        float offset = 0;

        for( RenderNode _node: children ) {
            if ( _node.isFloated() ) {
                list.add( 0, _node );
            } else {
                int index = 0;

                for ( ; index < list.size(); index++ ) {
                    if ( list.get( index ).isFloated() ) {
                        break;
                    }
                }

                list.add( index, _node );
            }
        }

        if ( getParentBox().getElement().isRtl() ) {
            RenderNode first = list.get(0);
            if ( first instanceof FloatBox || first instanceof TextRenderer ) {  // moved to the end of line
                list.remove( 0 );
                list.add( first );
            }
        }

        // Offsets are reassigned from 0 in the new order. Example: weights 30 and 50 give x values
        // 0 and 30.
        for ( RenderNode _node : list ) {
            _node.setX( offset );
            offset += _node.getWeight();
        }

        children = list;
    }

    @Override
    public int getTopSpacing() {
        int top = 0;

        if ( sizing != null ) {
            top = (int)sizing.getTopSpacing();
        }

        if ( getParentBox() != null ) {
            return top + getParentBox().getTopSpacing();
        }

        return top;
    }

    @Override
    public int getBottomSpacing() {
        int bottom = 0;

        if ( sizing != null ) {
            bottom = (int)sizing.getBottomSpacing();
        }

        if ( getParentBox() != null ) {
            return bottom + getParentBox().getBottomSpacing();
        }

        return bottom;
    }

    @Override
    public BlockRender adjustChild( BlockRender node ) {
        return node;
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    public float getContentHeight() {
        return contentHeight;
    }

    /**
     * Reserves width without adding a child. On failure remainingWidth is left unchanged. Example:
     * with 50 free, an offer of 60 returns false, and an offer of 50 returns true and leaves 0.
     */
    public boolean consumeWidth( float offerWidth ) {
        if ( remainingWidth < offerWidth ) {
            return false;
        }

        remainingWidth -= offerWidth;

        return true;
    }

    /**
     * Returns -1 as a marker unless the row holds exactly one RenderBox, in which case that
     * child's height for indentWidth is returned.
     */
    public float measureSingleChild( float indentWidth ) {
        if ( children.size() == 1 && children.get( 0 ) instanceof RenderBox ) {
            return ((RenderBox)children.get( 0 )).measureHeight( indentWidth );
        } else {
            return -1;
        }
    }

    @Override
    public RenderResult paginate( List<BreakPoint> breakList, int top, int height ) throws IOException {
        RenderResult result = RenderResult.DONE;

        GraphicsState context = (GraphicsState)this.getRenderContext();
        context.pushPosition( sizing.getPosition() );

        float relY = context.getCurrentY();

        if ( relY + getHeightPx() <= top ) {
            context.popPosition();
            return result;
        }

        if ( relY > top + height ) {
            context.popPosition();
            return result;
        }

        // A lone TextRenderer only 1 pixel high contributes its space count as extra height in the
        // overflow test below.
        int extra = 0;
        if ( children.size() == 1 && children.get(0) instanceof TextRenderer && children.get(0).getHeightPx() == 1 ) {
            extra = ((TextRenderer)children.get(0)).getSpaceCount();
        }

        // When pageBreakInside holds and the row crosses the slice bottom but is shorter than the
        // available height, the whole row moves. The cursor comes from the parent block if this is
        // its first line box, otherwise from the row itself.
        if ( pageBreakInside() && relY + getHeightPx() > top + height && getHeightPx() < context.getAvailable() ) {
            BreakPoint breaker = ( isInsideBlock() ? getParentBox() : this ).getBreakCursor( true, 0 );
            if ( context.containsBreak( breaker ) == false ) {
                breakList.add( breaker );
                result = new RenderResult( 1, context );
            }

            context.popPosition();
            return result;
        }

        if ( children != null ) {
            for ( RenderNode _node: children ) {

                if ( _node instanceof SelectBoxRender || _node instanceof InputRenderer
                        || _node instanceof TextAreaRenderer || _node instanceof TextBox
                        || _node instanceof FloatBox || _node instanceof TextRenderer
                        || _node instanceof ReplacedBox
                ) {
                    int paintY = (int)relY;

                    // A non-static element with a top offset shifts paintY by its computed top,
                    // defaulting to 0.
                    if ( hasTopOffset() && ( element.isRelative() || element.isAbsolute() ) ) {
                        paintY += element.getComputedStyle().getIntOrDefault("top", 0);
                    }

                    // The leaf's bottom is the row top plus the baseline, minus the leaf's
                    // baseline, plus its height. Example: paintY 700, contentHeight 12, baseline
                    // 12 and height 16 give 716, which crosses a slice ending at 710.
                    if ( paintY + contentHeight - _node.baselineOf( context ) + _node.getHeight() + extra > top + height ) {
                        int allowable = top + height;

                        RenderBox block = isInsideBlock() ? getParentBox() : (RenderBox)_node;
                        BreakPoint breaker = null;
                        // A block taller than the slice breaks inside itself at the slice bottom
                        // relative to paintY. A block that fits keeps only its own break offset,
                        // so it moves as a whole.
                        if ( block.getHeight() > height ) {
                            breaker = block.getBreakCursor( true, allowable - paintY + block.getBreakOffset() );
                        } else {
                            breaker = block.getBreakCursor( true, block.getBreakOffset() );
                        }

                        if ( context.containsBreak( breaker ) == false ) {
                            breakList.add( breaker );
                            result = new RenderResult( 1, context );
                        }
                    }

                    continue;
                }

                // Other children paginate themselves, and the last non-DONE result is the one
                // returned.
                RenderResult r = ((BlockRender)_node).paginate( breakList, top, height );
                if ( r != RenderResult.DONE ) {
                    result = r;
                }
            }
        }

        context.popPosition();

        return result;
    }

    /**
     * Measures base height for available width
     */
    @Override
    public int measureHeight( float availableWidth ) {
        WhiteSpace whiteSpace = getParentBox().element.getWhiteSpace();
        if ( whiteSpace == WhiteSpace.Pre || whiteSpace == WhiteSpace.PreWrap ) {
            return lineBottom;
        }

        float height = 0;

        if ( children != null ) {
            for ( RenderNode _node: children ) {
                height = Math.max( height, ((BlockRender)_node).measureHeight( availableWidth ) );
            }
        }

        return (int)height;
    }

    @Override
    public int layoutLines( BreakPoint breaker ) throws IOException {

        GraphicsState context = (GraphicsState)this.getRenderContext();

        if ( children != null ) {
            context.pushPosition( sizing.getPosition() );

            float relY = context.getCurrentY();

            int breakLevel = breaker.computeLevel();
            float before = 0;
            // If the breaker already lies within this row, the search is skipped and before stays
            // 0, so no shrinking happens.
            boolean breaking = breaker.isWithin( this );
            Iterator iter = children.iterator();
            while ( breaking == false && iter.hasNext() ) {
                RenderNode _node = (RenderNode)iter.next();

                if ( _node instanceof SelectBoxRender || _node instanceof InputRenderer
                        || _node instanceof TextAreaRenderer || _node instanceof TextBox
                        || _node instanceof FloatBox || _node instanceof TextRenderer
                        || _node instanceof ReplacedBox
                ) {
                    // Example: relY 100, breakLevel 130 and a child ending 40 below the row top
                    // give before = 30.
                    if ( breakLevel > relY && breakLevel < relY + computeChildEnd( _node, context ) ) {
                        before = breakLevel - relY;
                        break;
                    }
                }
            }

            //----Shrink box---
            if ( before > 0 && lineBottom < context.getAvailable() ) {
                // The shrink only applies while lineBottom is below the available height. The
                // early return pops and then clears the position stack.
                sizing.shrinkBy( before );

                context.popPosition();
                context.clearPosition();

                return context.getBreakCount();
            }

            int layoutEnd = lineBottom;
            for ( RenderNode _node: children ) {
                int bbase = _node.baselineOf( context );
                if ( bbase > contentHeight ) {
                    contentHeight = bbase;
                }

                if ( _node instanceof SelectBoxRender || _node instanceof InputRenderer
                        || _node instanceof TextAreaRenderer || _node instanceof TextBox
                        || _node instanceof FloatBox || _node instanceof TextRenderer
                        || _node instanceof ReplacedBox
                ) {
                    layoutEnd = Math.max( layoutEnd, computeChildEnd( _node, context ) );
                } else {
                    ((RenderBox)_node).layoutLines( breaker );
                    layoutEnd = Math.max( layoutEnd, computeChildEnd( _node, context ) );
                }
            }

            lineBottom = layoutEnd;

            context.popPosition();
        }

        return context.getBreakCount();
    }

    /**
     * Also raises contentHeight to the child's baseline when it is larger, then returns the
     * baseline plus the child's part below its own baseline. Example: contentHeight 12, child
     * height 20 and baseline 15 give contentHeight 15 and a result of 20.
     */
    protected int computeChildEnd( RenderNode child, LayoutState context ) {
        int boxHeight = child.getHeight();
        int boxBase = child.baselineOf( context );
        float height = boxHeight - boxBase;

        float lineEmpty = this.lineBottom - this.contentHeight;

        if ( boxBase > this.contentHeight ) {
            this.contentHeight = boxBase;
        }

        return this.contentHeight + (int) height;
    }

    /**
     * Draws the row on the render context.
     * Uses baseline Y coord
     */
    @Override
    public RenderResult draw() throws IOException {
        RenderResult result = RenderResult.DONE;

        GraphicsState context = (GraphicsState)this.getRenderContext();
        context.pushPosition( sizing.getPosition() );

        LayoutBox point = context.getBaselinePoint();
        // Outside inline mode, a row at or below the available height returns a result built from
        // context instead of drawing. A row ending above the page's slice (0 in a page-margin box) draws nothing.
        if ( context.getInline() == false && point.getY() >= Math.min( context.getAvailable(), context.pageBottom ) ) {
            result = new RenderResult( context );

            context.popPosition();
            return result;
        }

        if ( point.getY() + lineBottom <= context.getPageTop() ) {
            context.popPosition();
            return result;
        }

        // A heading's destination, which its table-of-contents entry links to, is placed at its
        // first line as a named place of its own (no outline entry).
        CssValue destination = getParentBox().getElement().getComputedStyle().getCssValue( "melvatro-destination-name" );
        if ( destination != null && getParentBox() instanceof BlockLayoutBox && ((BlockLayoutBox)getParentBox()).isFirstLineBox( this ) ) {
            context.addAnchorRect( new Rectangle2( point.getX(), point.getY() - getMinBottom( totalWidth ), 0, 0 ), destination.toString() );
        }

        boolean dropped = false;
        // Right-to-left rows use the right-alignment shift below even when text-align is not
        // right.
        boolean rightToLeft = getParentBox().getElement().isRtl();

        if ( children != null ) {
            CharSequence anchor;
            TextAlign align = getParentBox( ).element.getTextAlign();
            if ( align == TextAlign.Justify ) {
                RenderNode last = getLastChild();
                if ( last instanceof TextBox && ( ((TextBox)last).noWrap || ((TextBox)last).breakable ) ) {
                    align = TextAlign.Left;
                } else {
                    WhiteSpace whiteSpace = getParentBox().element.getWhiteSpace();
                    if ( whiteSpace == WhiteSpace.Pre || whiteSpace == WhiteSpace.PreWrap ) {
                        align = TextAlign.Left;
                    }
                }
            }

            if ( align != TextAlign.Justify ) {

                // The holder's width is the alignment width only when the holder has a line box or
                // owns its line. Otherwise the row's own totalWidth is used.
                int availableWidth = getHolder() != null && ( getHolder().getLineBox() != null || getHolder().isOwnLine() ) ? (int)getHolder().width : totalWidth;

                if ( align == TextAlign.Center ) {
                    dropped = true;

                    // Example: availableWidth 300 and width 200 start the row at 50.
                    float startAt = (availableWidth - width) / 2;

                    context.pushPosition( new LayoutBox( startAt, 0f ) );
                } else
                if ( align == TextAlign.Right || rightToLeft ) {
                    float blockOffset = 0;

                    if ( rightToLeft && getHolder() != null ) {
                        blockOffset = getHolder().getLeftOffset( availableWidth );
                    }

                    dropped = true;

                    // Example: availableWidth 300, width 200 and blockOffset 20 give a start of
                    // 80. When availableWidth is not greater than width minus the offset, the
                    // start is 0.
                    float startAt = availableWidth > width - blockOffset ? (availableWidth - width - blockOffset) : 0;

                    context.pushPosition( new LayoutBox( startAt, 0f ) );
                }

                for ( RenderNode _node: children ) {
                    // Children without a element are neither anchored nor drawn.
                    if ( ((BlockRender)_node).element == null ) {
                        continue;
                    }

                    CssValue value = ((BlockRender)_node).element.getComputedStyle().getCssValue( "melvatro-anchor-name" );

                    if ( value != null ) {
                        // Anchors are placed at the baseline minus getMinBottom(totalWidth). When
                        // the context has a link, an internal "#name" link is added. Its text is
                        // the node's text, or the anchor name when that text is blank.
                        context.addAnchor( point.getY() - getMinBottom( totalWidth ), value.toString() );

                        if ( context.hasLink() ) {
                            anchor = ((BlockRender)_node).element.getTextContent();

                            if ( anchor.toString().trim().length() == 0 ) {
                                anchor = value.toString();
                            }

                            context.addLink( 1, anchor.toString(), "#" + value.toString(), this );
                        }
                    }

                    // An element's id becomes a destination only when its document context treats
                    // ids as destinations.
                    value = ((BlockRender)_node).element.getComputedStyle().getCssValue( "id" );
                    if ( value != null && ((BlockRender)_node).element.getContext().isIdsAsDestinations() ) {
                        context.addAnchor( point.getY() - getMinBottom( totalWidth ), value.toString() );
                    }

                    // Drawing stops at the first child that does not return DONE.
                    RenderResult r = ((BlockRender)_node).paint();
                    if ( r != RenderResult.DONE ) {
                        result = r;
                        break;
                    }

                }

                // dropped records that an alignment shift was pushed, so the pop keeps the
                // position stack balanced.
                if ( dropped ) {
                    context.popPosition();
                }
            } else { // Justify
                // The first pass counts the spaces over all text pieces, with the last piece told
                // it is last, and registers anchors and id destinations for the other children.
                int spaceCount = 0;
                Iterator iter = children.iterator();
                while( iter.hasNext() ) {
                    RenderNode _node = ( RenderNode )iter.next();
                    if ( _node instanceof TextBox ) {
                        spaceCount += ((TextBox)_node).countSpaces( ! iter.hasNext() );
                    } else {
                        CssValue value = ((BlockRender)_node).element.getComputedStyle().getCssValue( "melvatro-anchor-name" );

                        if ( value != null ) {
                            context.addAnchor( point.getY() - getMinBottom( totalWidth ), value.toString() );

                            if ( context.hasLink() ) {
                                anchor = ((BlockRender)_node).element.getTextContent();

                                if ( anchor.toString().trim().length() == 0 ) {
                                    anchor = value.toString();
                                }

                                context.addLink( 1, anchor.toString(), "#" + value.toString(), this );
                            }
                        }

                        value = ((BlockRender)_node).element.getComputedStyle().getCssValue( "id" );
                        if ( value != null && ((BlockRender)_node).element.getContext().isIdsAsDestinations() ) {
                            context.addAnchor( point.getY() - getMinBottom( totalWidth ), value.toString() );
                        }
                    }
                }

                // Leftover width is spread evenly over the spaces. Example: totalWidth 300, width
                // 270 and 6 spaces give 5 per space. With no spaces, max(1, …) avoids dividing by
                // zero.
                float extra = (totalWidth - width) / Math.max( 1, spaceCount );

                int i = 0;
                iter = children.iterator();
                while( iter.hasNext() ) {
                    RenderNode _node = ( RenderNode ) iter.next();

                    // i counts the spaces in earlier pieces, so each piece is shifted by that many
                    // widenings. Example: with extra 5, a piece after 3 spaces shifts 15.
                    context.pushPosition( new LayoutBox( i * extra, 0f ) );
                    if ( _node instanceof TextBox ) {
                        RenderResult r = ((TextBox)_node).renderText( context, extra, ! iter.hasNext() );
                        if ( r != RenderResult.DONE ) {
                            result = r;
                        }

                        i += ((TextBox)_node).countSpaces( ! iter.hasNext() );
                    } else {
                        RenderResult r = ((BlockRender)_node).paint();
                        if ( r != RenderResult.DONE ) {
                            result = r;
                        }
                    }
                    context.popPosition();

                    // A failing piece stops the drawing, and both the piece's shift and the row
                    // position are popped before returning.
                    if ( result != RenderResult.DONE ) {
                        context.popPosition();
                        return result;
                    }
                }
            }
        }

        context.popPosition();

        return result;
    }

    @Override
    public boolean fitsWidth() throws IOException {
        boolean result = true;

        GraphicsState context = (GraphicsState)this.getRenderContext();
        context.pushPosition( sizing.getPosition() );

        LayoutBox point = context.getBaselinePoint();
        if ( context.getInline() == false && point.getY() >= context.getAvailable() ) {
            context.popPosition();

            return true;
        }

        if ( point.getY() + lineBottom < 0 ) {
            context.popPosition();

            return true;
        }

        boolean rightToLeft = getParentBox().getElement().isRtl();

        boolean dropped = false;
        if ( children != null ) {
            TextAlign align = getParentBox( ).element.getTextAlign();
            if ( align == TextAlign.Justify ) {
                RenderNode last = getLastChild();
                if ( last instanceof TextBox && ( ((TextBox)last).noWrap || ((TextBox)last).breakable ) ) {
                    align = TextAlign.Left;
                } else {
                    WhiteSpace whiteSpace = getParentBox().element.getWhiteSpace();
                    if ( whiteSpace == WhiteSpace.Pre || whiteSpace == WhiteSpace.PreWrap ) {
                        align = TextAlign.Left;
                    }
                }
            }

            if ( align != TextAlign.Justify ) {
                int availableWidth = getHolder() != null && ( getHolder().getLineBox() != null || getHolder().isOwnLine() ) ? (int)getHolder().width : totalWidth;

                if ( align == TextAlign.Center ) {
                    dropped = true;

                    float startAt = (availableWidth - width) / 2;

                    context.pushPosition( new LayoutBox( startAt, 0f ) );
                } else
                    if ( align == TextAlign.Right || rightToLeft ) {
                        float blockOffset = 0;

                        if ( rightToLeft && getHolder() != null ) {
                            blockOffset = getHolder().getLeftOffset( availableWidth );
                        }

                        dropped = true;

                        float startAt = availableWidth > width - blockOffset ? (availableWidth - width - blockOffset) : 0;

                        context.pushPosition( new LayoutBox( startAt, 0f ) );
                    }

                for ( RenderNode _node: children ) {
                    if ( ((BlockRender)_node).element == null ) {
                        continue;
                    }

                    if ( ! ((BlockRender)_node).fitsWidth() ) {
                        result = false;
                        break;
                    }
                }

                if ( dropped ) {
                    context.popPosition();
                }
            } else { // Justify
                int spaceCount = 0;
                Iterator iter = children.iterator();
                float extra = 0;

                int i = 0;
                // In this branch no justification shift is applied, so each child is checked at
                // its own x. The first failure pops both positions and returns false.
                for( RenderNode _node: children ) {
                    context.pushPosition( new LayoutBox( i * extra, 0f ) );

                    boolean boxResult;
                    if ( _node instanceof TextBox ) {
                        boxResult = ((TextBox)_node).fitsWidth();
                    } else {
                        boxResult = ((BlockRender)_node).fitsWidth();
                    }
                    context.popPosition();

                    if ( ! boxResult ) {
                        context.popPosition();

                        return boxResult;
                    }
                }
            }
        }

        context.popPosition();

        return result;
    }

    @Override
    public LayoutState getRenderContext() {
        if ( children != null && ! children.isEmpty() ) {
            for ( RenderNode _node: children ) {
                LayoutState context = ((BlockRender)_node).getRenderContext();
                if ( context != null ) {
                    return context;
                }
            }
        }

        return getParentBox() == null ? null : getParentBox().getRenderContext();
    }

    /**
     * Returns the box's x plus the row's alignment shift. For right, center or right-to-left rows
     * ending in a text piece with a trailing space, one space width at the box's font size is
     * added. Example: holder width 300, row width 210 and a space of 6 give 96 for right alignment
     * and 48 for center, before the box's x is added.
     */
    public int computeIndent( BlockRender box ) {
        int indent = 0;
        float corrector = 0;

        TextAlign align = getParentBox().element.getTextAlign();
        if ( align == TextAlign.Right || align == TextAlign.Center || getParentBox().element.isRtl() ) {
            RenderNode last = children != null && children.size() > 0 ? children.get( children.size() - 1 ) : null;
            if ( last != null && last instanceof TextBox && ((TextBox)last).hasTrailingSpace() ) {
                BlockRender parent = ((BlockRender)last).getParentBox();
                if ( parent != null ) {
                    corrector = parent.element.getFontMetrics().stringWidth( " ", box.getFontSize() );
                }
            }
        }

        int content = getHolder() != null ? (int)getHolder().width : totalWidth;

        if ( align == TextAlign.Right || getParentBox().element.isRtl() ) {
            // Right or right-to-left rows shift only when the content is wider than the row. A
            // center shift has no such guard and goes below zero when the row is wider.
            indent += content > width ? (content - width + corrector) : 0;
        } else
            if ( align == TextAlign.Center ) {
            indent += (content - width + corrector)/2;
        }

        return indent + (int)box.getX();
    };

    /**
     * Requires the parent to be a BlockLayoutBox because of the cast. It is true when this row is
     * the parent's first line box.
     */
    protected boolean isInsideBlock() {
        return ((BlockLayoutBox)getParentBox()).isFirstLineBox( this );
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder( "[" );
        if ( children != null ) {
            for ( RenderNode node: children ) {
                sb.append( node.toString() );
            }
        }
        sb.append( "]" );

        return sb.toString();
    }

    @Override
    public StringBuilder dump( int mode, int indent ) {
        StringBuilder sb = indent( indent );
        sb = new StringBuilder( sb );
        sb.append( "<row> (" ).append( (int)sizing.getBottomSpacing() ).append( ", " ).append( (int)sizing.getTopSpacing() ).append( ")\n" );

        if ( children != null ) {
            for ( RenderNode node: children ) {
                sb.append( node.dumpNode( mode, indent + 1 ) );
            }
        }

        return sb;
    }

    /**
     * True for an empty row, or when the first child has no children, measures 0 wide and is not a
     * replaced box. The first child must be a RenderBox because of the cast.
     */
    public boolean isBlankStart() {
        if ( children.size() == 0 ) {
            return true;
        } else {
            RenderBox child = (RenderBox) children.get( 0 );
            if ( child.getChildCount() == 0 && child.measureWidth(0, 0) == 0 && ! ( child instanceof ReplacedBox ) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the single child is a block layout box or a table.
     */
    public boolean hasSingleBlock() {
        if ( children.size() != 1 ) {
            return false;
        }

        BlockRender box = (BlockRender)children.get( 0 );
        if ( box instanceof BlockLayoutBox || box instanceof TableBox2 ) {
            return true;
        }

        return false;
    }

    public boolean isEmpty() {
        return children.size() == 0;
    }

    /**
     * Only rows at depth 0 can qualify. An empty row does. Otherwise every child must be a TextBox
     * that is not a TextRenderer and whose string is empty.
     */
    public boolean hasOnlyBlankText() {
        if ( depth > 0 ) {
            return false;
        }

        if ( children.size() == 0 ) {
            return true;
        }

        for ( RenderNode node: children ) {
            if ( ! (node instanceof TextRenderer) && node instanceof TextBox && "".equals( node.toString() ) ) {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * True only for a single empty TextRenderer whose previous row exists and is either not a
     * RowBox or holds only blank text.
     */
    public boolean precededByBlank( AnnotationGroup previous ) {
        if ( children.size() == 0 ) {
            return false;
        }

        if ( children.size() == 1 ) {   // the row contains only one node
            RenderNode node = getLastChild();

            if ( previous != null && ( ! (previous instanceof RowBox) || previous.hasOnlyBlankText() ) ) {
                if ( node instanceof TextRenderer && "".equals( node.toString() ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    /*
        Returns the last child node, or null if there is none
    */
    public RenderNode getLastChild() {
        if ( children == null || children.size() == 0 ) {
            return null;
        }

        return children.get( children.size() - 1 );
    }

    /**
     * Walks the children to return the one just before current, or null when the list is empty or
     * current is first.
     */
    public RenderNode getPreviousChild( BlockRender current ) {
        if ( children == null || children.size() == 0 ) {
            return null;
        }

        Iterator<RenderNode> iter = children.iterator();
        RenderNode node = iter.next();
        if ( node == current ) return null;

        RenderNode prev;
        while ( iter.hasNext() ) {
            prev = node;
            node = iter.next();

            if ( node == current ) {
                return prev;
            }
        }

        return  node;
    }

    /**
     * Resolves percentage widths of the children. The row widens to the largest width divided by a
     * child's percent factor, each percent-sized RenderBox gets that share of the new width, and
     * the row's width becomes the result. FlexRow rows are left unchanged. Example: if toFloat
     * gives 0.5 for a child and width is 150, the row becomes 300 and that child gets 150.
     */
    public float equalizeHeights() {
        if ( children == null || children.size() == 0 ) {
            return 0;
        }

        if ( this instanceof FlexRow ) {
            return width; // Just return current width
        }

        // Check the length of children
        float calculatedWidth = width;
        BlockRender node;
        Length length;
        Iterator<RenderNode> iter = children.iterator();
        while( iter.hasNext() ) {
            node = ( BlockRender ) iter.next();

            length = node.getCssWidth();
            if ( length.isPercent() ) {
                calculatedWidth = Math.max( calculatedWidth, width / length.toFloat( 1f, element ) );
            }
        }

        for( RenderNode _node: children ) {
            node = (BlockRender)_node;

             length = node.getCssWidth();
            if ( node instanceof RenderBox && length.isPercent() ) {
                ((RenderBox)node).setWidth( (int)(calculatedWidth * length.toFloat( 1f, element ) ) );
            }
        }

        width = calculatedWidth;
        return calculatedWidth;
    }

    /**
     * Collects the list-marker children in row order. The result is an empty list when there are
     * none.
     */
    public ArrayList<ListMarkerRenderer> getFloatChildren() {
        ArrayList<ListMarkerRenderer> result = new ArrayList<>();

        if ( children != null ) {
            for ( RenderNode node : children ) {
                if ( node instanceof ListMarkerRenderer ) {
                    result.add( (ListMarkerRenderer) node );
                }
            }
        }

        return result;
    }

    /**
     * Repacks children from x 0 using their weights and sets width to the total. Example: weights
     * 40 and 60 give x values 0 and 40 and a width of 100.
     */
    public void recomputeWidth() {
        if ( children != null ) {
            float offset = 0;
            for ( RenderNode _node : children ) {
                _node.setX( offset );
                offset += _node.getWeight();
            }

            width = offset;
        }
    }

    /**
     * This row reports no owner.
     */
    public RenderBox getOwner() {
        return null;
    }

    /**
     * Rows report themselves as not inline.
     */
    public boolean isInline() {
        return false;
    }
}
