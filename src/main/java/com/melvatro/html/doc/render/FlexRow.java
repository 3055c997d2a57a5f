/*
 * Lays out one line of a flex container's children along the horizontal axis and draws them.
 * addBox and addBoxAt take children one at a time, advancing width and remainingWidth and raising
 * lineBottom and contentHeight. When a child does not fit, they return a RenderResult carrying its
 * width instead of adding it. arrangeChildren runs once after filling: resolveFlexSizes shares the
 * free or overflowing width by flex-grow and flex-shrink and packs children from x 0, then
 * align-items, right-to-left order, row-reverse and justify-content adjust heights, order and x
 * positions. draw renders the stored children in order and registers their anchors.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDisplay;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Sizing;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlParser;

import java.io.IOException;
import java.util.ArrayList;

/**
 Row of a display:flex container laid out in the horizontal (flow row) mode
 */

public class FlexRow extends AnnotationGroup {
    public FlexRow(final RenderBox origin, final Sizing config, final boolean breakable, final int order) {
        super(origin, config, breakable, order);
    }

    /**
     * Rows holding a single empty-tag block or a single TextRenderer end early with only a height
     * set; every other non-empty row goes through resolveFlexSizes and the alignment passes.
     */
    @Override
    public void arrangeChildren(BlockRender parent) {

        if (layoutDone) {
            return;
        }
        // The flag is set before any early return, so a second call does nothing, even for an
        // empty row.
        layoutDone = true;
        if (children == null || children.size() == 0) {
            return;
        }
        // A lone empty-tag block is dropped and the row collapses to zero height.
        if (children.size()==1 && children.get(0) instanceof BlockLayoutBox && ((BlockLayoutBox) children.get(0)).getElement().getTag()== HtmlParser.EMPTY_TAG) {
            children.remove(0);
            setHeight(0);
            return;
        }
        // A lone text child takes the parent element's line height, truncated to int; only without
        // a parent element does it use the text's own height and get marked stretched.
        if (children.size() == 1 && children.get(0) instanceof TextRenderer) {
            if (parent != null && parent.getElement() != null) {
                setHeight((int) parent.getElement().getLineHeight());
            } else {
                setHeight(((TextRenderer) children.get(0)).getTextHeight());
                ((TextRenderer) children.get(0)).markStretched();
            }
            return;
        }
        // An IOException from sizing is printed, and layout continues with whatever sizes were
        // already set.
        try {
            resolveFlexSizes();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Under stretch or normal alignment every box child except RenderOwner entries gets the
        // row's maxHeight through setHeight, so the cross size is carried in the height field here.
        ComputedStyle.ItemPosition itemPosition = getParentBox().getStyle().getAlignItems();
        if (itemPosition == ComputedStyle.ItemPosition.ItemPositionStretch || itemPosition == ComputedStyle.ItemPosition.ItemPositionNormal) {
            int h = lineBottom;
            for (RenderNode child : children) {
                if (child instanceof RenderBox && !(child instanceof RenderOwner)) {
                    ((RenderBox) child).setHeight(h);
                }
            }
        }
                

        boolean verticalWriting = getParentBox().getElement().getComputedStyle().isVerticalWriting();
        ComputedStyle.FlexDirection direction = getParentBox().getStyle().getFlexDirection();
        ComputedStyle.ContentPosition position = getParentBox().getStyle().getJustifyContent();
        // This block runs only in horizontal writing; in vertical writing, layout always falls
        // through to the justify pass below.
        if (!verticalWriting) {
            // In right-to-left direction a leading FloatBox or TextRenderer moves to the end, and
            // all children, RenderOwner entries included, are repacked from x 0 by their widths; a
            // text of width 30 followed by a box of width 50 becomes the box at x 0 and the text
            // at x 50.
            if (children != null && children.size() > 0 && getParentBox().getElement().isRtl()) {
                RenderNode child = children.get(0);
                if (child instanceof FloatBox || child instanceof TextRenderer) {
                    children.remove(0);
                    children.add(child);
                    float x = 0;
                    for (RenderNode rt : children) {
                        rt.setX(x);
                        x += rt.getWidth();
                    }
                }
            }
            // Ordinary row direction with justify-content normal keeps the packed positions from
            // resolveFlexSizes and stops here.
            if (direction != ComputedStyle.FlexDirection.FlowRowReverse && position == ComputedStyle.ContentPosition.ContentPositionNormal) {
                return;
            }
        }
        // layout children, spread them throughout the requested width
        
        ArrayList<RenderNode> items1 = new ArrayList(children.size());
        // count numbers the children that are not RenderOwner entries and drives the spacing
        // divisions below.
        int count = 0;
        for (RenderNode child : children) {
            if (!(child instanceof RenderOwner)) {
                count++;
            }
            // A floated child is inserted at the front; any other child goes just before the first
            // floated entry, or at the end when there is none. Children A, float F, B yield B, F,
            // A.
            if (child.isFloated()) {
                items1.add(0, child);
            } else {
                int i;
                for (i = 0; i < items1.size(); i++) {
                    if (!items1.get(i).isFloated()) {
                        continue;
                    }
                    break;
                }
                items1.add(i, child);
            }
        }
        // The right-to-left move of a leading FloatBox or TextRenderer is repeated on the new
        // list, here in either writing mode; items1 is non-empty because children was.
        if (getParentBox().getElement().isRtl()) {
            RenderNode child = items1.get(0);
            if (child instanceof FloatBox || child instanceof TextRenderer) {
                items1.remove(0);
                items1.add(child);
            }
        }
        
        // Row-reverse reverses the list, and start-like justification (normal, left, flex-start)
        // becomes right, so the items gather at the end edge.
        if (direction == ComputedStyle.FlexDirection.FlowRowReverse) {
            ArrayList<RenderNode> items_r = new ArrayList<>(children.size());
            for (RenderNode child : items1) {
                items_r.add(0, child);
            }
            items1 = items_r;

            if (position == ComputedStyle.ContentPosition.ContentPositionNormal || position == ComputedStyle.ContentPosition.ContentPositionLeft || position == ComputedStyle.ContentPosition.ContentPositionFlexStart) {
                position = ComputedStyle.ContentPosition.ContentPositionRight;
            }
        }
        // x is the first item's offset and inc the extra gap after each item, both taken from
        // remainingWidth. With 60 left and three counted items, center starts at 30, right and
        // flex-end at 60, space-between uses a gap of 30 from 0, and space-around a gap of 20
        // starting at 10; other values keep 0 and 0.
        float inc = 0;
        float x = 0;
        switch (position) {
            case ContentPositionCenter:
                x = remainingWidth / 2;
                break;
            case ContentPositionRight:
            case ContentPositionFlexEnd:
                x = remainingWidth;
                break;
            case ContentDistributionSpaceBetween:
                // The guard and the division both use count, which leaves out RenderOwner
                // entries.
                if (count > 1) {
                    inc = remainingWidth / (count - 1);
                }
                break;
            case ContentDistributionSpaceAround:
                inc = remainingWidth / count;
                x = inc / 2.0f;
                break;
        }
        // RenderOwner entries keep their x and take up no space; other items are placed left to
        // right from x, each advancing by width plus inc.
        for (RenderNode child : items1) {
            if (child instanceof RenderOwner) {
                continue;
            }
            child.setX(x);
            x += child.getWidth() + inc;
        }
        // The reordered list replaces children, so drawing follows this order.
        children = items1;
    }

    /**
     * Appends one child at the current right end of the row. In a column direction, a row already
     * holding a child returns RenderResult(0, true) without adding. A child whose width plus left
     * margin exceeds totalWidth is refused unless clipped. One that fits totalWidth but not
     * remainingWidth is refused only when wrapping is allowed, so under nowrap it is accepted and
     * remainingWidth goes negative, which resolveFlexSizes later shrinks. TextNode children go to
     * addBoxAt at index 0.
     */
    @Override
    public RenderResult addBox(
            final BlockRender child,
            final LayoutState state)  {
        ComputedStyle.FlexDirection direction = getParentBox().getStyle().getFlexDirection();
        if (!children.isEmpty()){
            if (direction == ComputedStyle.FlexDirection.FlowColumn || direction == ComputedStyle.FlexDirection.FlowColumnReverse){
                return new RenderResult(0,true);
            }
        }

        if (child instanceof RenderNode) {
            RenderNode box = (RenderNode) child;
            float wp;

            // Any exception while computing the width or margin falls back to the box's current
            // width, margin not included.
            try {
                wp = ((RenderBox) box).computeWidth(totalWidth) + ((RenderBox) box).getMarginLeft(totalWidth);
            } catch (Exception e) {
                wp =  box.getWidth();
            }
            if (wp > totalWidth && !clipped) {
                return new RenderResult(wp);
            }
            if (wp <= totalWidth && wp > remainingWidth && (getParentBox().getStyle().getFlexWrap() != ComputedStyle.FlexWrap.FlexNoWrap)) {
                return new RenderResult(wp);
            }
            if (box instanceof TableBox2){
                ((TableBox2) box).parentBox = this;
            }
            // A list marker records this row in the layout state, and one with an of attribute
            // pauses the state.
            if (box instanceof ListMarkerRenderer) {
                ((ListMarkerRenderer) box).parentBox = this;
                state.addItem(this);
                if (((ListMarkerRenderer) box).getOfAttribute() != null) {
                    state.setPaused(true);
                }
            }
        
            int h = box.getHeight();
            // Baseline alignment keeps contentHeight as the tallest ascent and lineBottom minus
            // contentHeight as the deepest descent. Example: contentHeight 10 and lineBottom 14
            // give a descent of 4; a child 20 high with baseline 16 has descent 4, so
            // contentHeight becomes 16 and lineBottom 16 + 4 = 20.
            if (getParentBox().getStyle().getAlignItems() == ComputedStyle.ItemPosition.ItemPositionBaseline) {
                int hh = box.baselineOf(state);
                float bh = lineBottom - contentHeight;
                float hl = h - hh;
                if (hh > contentHeight || h > lineBottom || hl > bh) {
                    contentHeight = Math.max(contentHeight, hh);
                    if(bh > hl) {
                        lineBottom = contentHeight + (int)bh;
                    }else{
                        lineBottom = contentHeight + (int)hl;
                    }
                }
            }else {
                // Other alignments only track the tallest child and treat the whole line as
                // content.
                lineBottom = Math.max(lineBottom, h);
                contentHeight = lineBottom;
            }
            
            // The child's x is the row width before this child, so children pack left to right in
            // arrival order.
            box.setX(this.width);
            remainingWidth -= wp;
            this.width += wp;
            box.attach(this);
            children.add(box);
        } else if (child instanceof TextNode) {
            return addBoxAt(child, 0, state);
        }
        return RenderResult.DONE;
    }

       /**
        * For a RenderNode, compIdx is ignored and the call goes straight to addBox. A TextNode
        * whose text is only whitespace adds nothing and reports DONE.
        */
       @Override
    public RenderResult addBoxAt(
            final BlockRender child,
            final int compIdx,
            final LayoutState state
    )  {
        if (child instanceof RenderNode) {
            return addBox(child, state);
        } else if (child instanceof TextNode) {
            TextNode tn = (TextNode) child;
            if (tn.getElement().getTextContent().trim().length() == 0) {
                return RenderResult.DONE;
            }
            // The piece produced by breakLine is added like any other child; a refusal from addBox
            // is returned as is.
            final TextBox renderer = tn.breakLine(
                    this,
                    compIdx,
                    remainingWidth,
                    children.isEmpty(),
                    !state.fixed
            );
            
            final RenderResult ret = addBox(renderer, state);
            if (ret != RenderResult.DONE) {
                return ret;
            }
            // A non-breakable piece that was added reports its order with the true flag instead of
            // DONE.
            if (renderer.breakable) {
                return RenderResult.DONE;
            }
            return new RenderResult(renderer.order, true);
        }
        return RenderResult.DONE;
    }
         
       /**
        * Draws the row at its sizing position; every return path pops the pushed position, so
        * pushes and pops on the graphics state stay paired.
        */
       @Override
    public RenderResult draw() throws IOException {    
        RenderResult res=RenderResult.DONE;
        final GraphicsState gs = ((GraphicsState) getRenderContext());
        gs.pushPosition(sizing.getPosition());
        final LayoutBox lb = gs.getBaselinePoint();
        // When output is not suppressed and the baseline is at or below the available limit,
        // nothing is drawn and a RenderResult built from the graphics state is returned.
        if (!gs.isSuppressed() && lb.getY() >= gs.getAvailable()) {
            final RenderResult rr = new RenderResult(gs);
            gs.popPosition();
            return rr;
        }
        // A row whose bottom, baseline plus parent height, lies above 0 is skipped and counted as
        // done.
        if (lb.getY() + getParentBox().getHeight() < 0) {
            gs.popPosition();
            return RenderResult.DONE;
        }
        if (children != null) {
            for (RenderNode rb : children) {
               if (rb instanceof RenderOwner){
                   continue;
               }
               // Anchors from melvatro-anchor-name and from id are registered before the child
               // renders; rendering stops at the first child that does not return DONE.
               if (((BlockRender)rb).element!=null){
                   String anchor = ((BlockRender)rb).element.getComputedStyle().getClassString("melvatro-anchor-name");
                   if (anchor!=null){
                       gs.addAnchor(lb.getY() - getMinBottom(this.totalWidth), anchor.toString());
                       if (gs.needsLink()){
                           String name = ((BlockRender)rb).element.getTextContent();
                           // A blank element text falls back to the anchor name as the link title.
                           if (name.trim().length()==0){
                               name = anchor.toString();
                           }
                           gs.addLink(1, name, "#"+anchor.toString(),this);                     
                       }
                   }
                   // Both anchors use the same y, the baseline minus the row's getMinBottom.
                   anchor = ((BlockRender)rb).element.getComputedStyle().getClassString("id");
                   if (anchor!=null && ((BlockRender)rb).element.getContext().isIdsAsDestinations()){
                        gs.addAnchor(lb.getY() - getMinBottom(this.totalWidth), anchor.toString());
                   }
                   // Only children with a non-null element are anchored and rendered here; others
                   // are passed over.
                   RenderResult rr = ((BlockRender)rb).render();
                   if (rr != RenderResult.DONE) {
                      res = rr;
                      break;
                  }
            }
         }
        }
        gs.popPosition(); 
        return res; 
    }        
    
    
    /**
     * Returns the larger of width and the item's CSS size minus padding; items that are not
     * BlockLayoutBox return width unchanged. A non-auto flex-basis overrides the CSS width, and
     * max-width caps the result and truncates it to int. Example: width 80, basis 120 and padding
     * 10 give 110; adding max-width 100 gives 90.
     */
    public float measureItem(RenderBox rb, float width, float max, float maxWidth) throws ForcedTerminationException {
        if (!(rb instanceof BlockLayoutBox)) {
            return width;
        }
        int padding = rb.hasPadding() ? rb.getPadding(maxWidth) : 0;
        float ret = 0;
        Length cssWidth = rb.getCssWidth();
        Length basisWidth = rb.getStyle().getFlexBasis();
        if (!basisWidth.isAuto()) {
            // A zero basis is replaced by 0.001 before it replaces the CSS width.
            if (basisWidth.isZero()) {
                basisWidth = Length.of(0.001f);
            }
            cssWidth = basisWidth;
        }

        if (!cssWidth.isAuto()) {
            ret = cssWidth.toFloat(maxWidth, rb.element);
        }
        Length cssmaxwidth = rb.getCssMaxWidth();
        if (!cssmaxwidth.isAuto()) {
            ret = (int) Math.min(ret, cssmaxwidth.toFloat(maxWidth, rb.element));
        }
        
        return Math.max(width, ret - padding);
    }

    /**
     * Shares the row's free space among its items in three passes. The first sums grow factors,
     * width-weighted shrink factors, widths and left edges. The second computes a target width per
     * child into slots. The third applies the widths, packs items from x 0, updates width and
     * remainingWidth, and stretches heights to lineBottom.
     */
    private void resolveFlexSizes() throws IOException {
        double growSum = 0;
        double shrSum = 0;
        ArrayList<Float> slots = new ArrayList<>();
        float oup = 0;
        float r = 0;
        float r1 = 0;
        for (int i = 0; i < children.size(); i++) {
            RenderBox rn = (RenderBox) children.get(i);
            if (rn instanceof RenderOwner) {
                continue;
            }
            int left = rn.getMarginLeft(totalWidth);
            float ltr = rn.getX() + left;
            float w = rn.computeWidth(totalWidth) + left;
            float mw = measureItem(rn, w - left, ltr - left, totalWidth) + left;
            // An item is auto when its CSS width, height and flex-basis are all auto. Such an item
            // adds its full width to shrSum even with shrink factor 0, and grows with weight 1
            // when its measured size exceeds its computed width.
            boolean auto = rn.getCssWidth().isAuto() && rn.getCssHeight().isAuto() && rn.getStyle().getFlexBasis().isAuto();
            // shrSum weights each shrink factor by the item's width plus margin; factors 1 and 2
            // on widths 100 and 50 give 100 + 100 = 200.
            if (rn.getStyle().getFlexShrink().toFloat(1.0f, element) > 0) {
                shrSum += w * rn.getStyle().getFlexShrink().toFloat(1.0f, element);
            } else if (auto) {
                shrSum += w;
            }

            float g = rn.getStyle().getFlexGrow().toFloat(1.0f, element);
            if (g > 0) {
                growSum += g;
            }else if (auto && mw > w) {
                growSum += 1.0;
            }

            // oup totals item widths; r and r1 total each item's x plus left margin.
            oup += w;
            r += ltr;
            r1 += ltr;

        }
        // When reset holds, remainingWidth drops by the summed left edges minus the summed widths,
        // and each slot below starts from x plus margin instead of the width.
        boolean reset = r - oup <= remainingWidth || (r - 1) <= totalWidth || r1 > totalWidth;
        if (reset) {
            remainingWidth -= (r - oup);
        }

        float free = remainingWidth;
        float ds = 0;

        for (int i = 0; i < children.size(); i++) {
            RenderBox nb = (RenderBox) children.get(i);
            if (nb instanceof RenderOwner) {
                // A -1 slot keeps slots index-aligned with children, so the third pass can read
                // slots.get(i).
                slots.add(-1.0F);
                continue;
            }
            int left = nb.getMarginLeft(totalWidth);
            boolean grp = false;
            boolean shr = false;
            boolean auto = nb.getCssWidth().isAuto() && nb.getCssHeight().isAuto() && nb.getStyle().getFlexBasis().isAuto();
            float wd = nb.computeWidth(totalWidth) + left;
            float mw = measureItem(nb, wd - left, nb.getX(), totalWidth) + left;
            float shrf = nb.getStyle().getFlexShrink().toFloat(1.0f, element);
            float ef = nb.getStyle().getFlexGrow().toFloat(1.0f, element);
            if (shrf > 0 || auto) {
                shr = true;
            }
            if (ef > 0) {
                grp = true;
            }else if(auto && mw > wd){
                grp = true;
                ef = 1.0f;
            }
           
            float wr = reset ? (nb.getX() + left) : wd;
            double mod = 0;
            // Positive free space is shared by grow factor, negative by shrink factor times width.
            // Example: free 90 with grow factors 1 and 2 (growSum 3) gives 30 and 60; free -60
            // with widths 100 and 200, shrink 1 each (shrSum 300), gives -20 and -40.
            if (free > 0 && grp && growSum > 0) {
                mod = free * ef / growSum;
            } else if (free < 0 && shr && shrSum > 0) {
                mod = free * nb.getStyle().getFlexShrink().toFloat(1.0f, element) * wd / shrSum;
            }
            // ds totals every adjustment, so remainingWidth can be reduced by it once the widths
            // are applied.
            ds += mod;
            wr += mod;
            slots.add(wr);
        }
        float w = 0;
        for (int i = 0; i < children.size(); i++) {
            RenderNode rn = children.get(i);
            RenderBox rb = (RenderBox) rn;
            
            if (rb instanceof RenderOwner) {
                continue;
            }
            // The slot width is truncated to int, dropping fractional shares; 33.7 becomes 33.
            int wd = slots.get(i).intValue();
            //flex item arrangement perpendicular to the direction
            rb.setHeight((int) (rb.getStyle().hasDefiniteSize() ? (float) totalWidth : wd));

            //flex item arrangement along the flow direction
            rb.setWidth(wd);
            lineBottom = Math.max(lineBottom, rb.getHeight());
            // Items are packed edge to edge from x 0, with RenderOwner entries skipped.
            rn.setX(w);
            w += wd;
        }
        // The row width becomes the sum of the truncated widths, and remainingWidth loses the
        // summed adjustments, also truncated.
        this.width = (int) w;
        this.remainingWidth -= (int) ds;
        stretchItems(lineBottom);
    }

    /**
     * A child ends at its own height, independent of the layout state.
     */
    @Override
    protected int computeChildEnd(RenderNode rn, LayoutState ls) {
        return rn.getHeight();
    }

    /**
     * Sets qualifying children to height h when the container's box-align is BSTRETCH, and reports
     * whether any changed; when none changed, lineBottom and contentHeight keep their values.
     */
    public boolean stretchItems(int h) {
        if (getParentBox().getStyle().getBoxAlign() != ComputedStyle.BoxAlign.BSTRETCH){
            return false;
        }
       ComputedStyle.ItemPosition ap = getParentBox().getStyle().getAlignContent();
       ComputedStyle.ItemPosition api = getParentBox().getStyle().getAlignItems();
       // Floated children are stretched only when both align-content and align-items are stretch
       // or normal.
       boolean stretchColumns = ap == ComputedStyle.ItemPosition.ItemPositionStretch || ap == ComputedStyle.ItemPosition.ItemPositionNormal;
       stretchColumns = (api == ComputedStyle.ItemPosition.ItemPositionStretch || api == ComputedStyle.ItemPosition.ItemPositionNormal) && stretchColumns;
       boolean stretched = false;
        if (children != null) {
            for (RenderNode child : children) {
                if (child instanceof RenderBox  && !(child instanceof RenderOwner) ) {
                    if (!stretchColumns && ((RenderBox)child).getDisplay() == CssDisplay.FLOAT){
                        continue;
                    }
                    ComputedStyle cs = ((RenderBox) child).getStyle();
                    // A child qualifies when its logical height is auto and its logical width is
                    // auto or, resolved against totalWidth, at least h.
                    if (cs.getLogicalHeight().isAuto() && (
                            cs.getLogicalWidth().isAuto()
                            || cs.getLogicalWidth().toFloat(totalWidth,getParentBox().getElement())>=h)) {
                        ((RenderBox) child).setHeight(h);
                        stretched = true;
                    }
                }
            }
        }
        if (stretched){
            lineBottom = h;
            contentHeight = lineBottom;
        }
        return stretched;
    }

    /**
     * Builds an indented debug listing: a header with the row position, then for each child its x,
     * this row's height, and the child's own dump one level deeper.
     */
    @Override
    public StringBuilder dump(int rtf, int state
    )  {
        StringBuilder sb = indent(state);
        StringBuilder cp;
        cp = new StringBuilder(sb);
        cp.append("<flexrow> (").append((int) sizing.getPosition().getX()).append(", ").append((int) sizing.getPosition().getY()).append(")\n");
        if (children != null) {
            for (RenderNode rn : children) {
                cp.append(sb);
                cp.append("  x:" + (int) rn.getX() + " h:" + getHeightPx() + "\n");
                cp.append(rn.dumpNode(rtf, state + 1));
            }
        }
        return cp;
    }

    /**
     * Pairs a box with a float weight.
     */
    public class Slot {

        public RenderBox box;
        public float weight;

        public Slot(RenderBox box, float weight) {
            this.box = box;
            this.weight = weight;
        }

    }
}
