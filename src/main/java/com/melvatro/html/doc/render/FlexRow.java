package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDisplay;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.LayoutConfig;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlParser;

import java.io.IOException;
import java.util.ArrayList;

/**
 Row of a display:flex container laid out in the horizontal (flow row) mode
 */

public class FlexRow extends AnnotationGroup {
    public FlexRow(final RenderBox bounds, final LayoutConfig config, final boolean breakable, final int order) {
        super(bounds, config, breakable, order);
    }

    @Override
    public void arrange(BlockRender parent) {

        if (laidOut) {
            return;
        }
        laidOut = true;
        if (children == null || children.size() == 0) {
            return;
        }
        // A lone empty-tag placeholder is dropped so the row collapses to zero height instead of
        // reserving space.
        if (children.size()==1 && children.get(0) instanceof BlockLayoutBox && ((BlockLayoutBox) children.get(0)).getElement().getTag()== HtmlParser.EMPTY_TAG) {
            children.remove(0);
            setHeight(0);
            return;
        }
        // A single text run takes the parent's content height when a parent node exists; otherwise
        // it keeps its own text height and is marked stretched.
        if (children.size() == 1 && children.get(0) instanceof TextRenderer) {
            if (parent != null && parent.getElement() != null) {
                setHeight((int) parent.getElement().getContentHeight());
            } else {
                setHeight(((TextRenderer) children.get(0)).getTextHeight());
                ((TextRenderer) children.get(0)).markStretched();
            }
            return;
        }
        try {
            resolveFlexSizes();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Under stretch or normal alignment every box child except RenderOwner entries gets the
        // row's maxHeight through setWidth, so the cross size is carried in the width field here.
        ComputedStyle.ItemPosition itemPosition = getParentBox().getElementStyle().getAlignItems();
        if (itemPosition == ComputedStyle.ItemPosition.ItemPositionStretch || itemPosition == ComputedStyle.ItemPosition.ItemPositionNormal) {
            int w = maxHeight;
            for (RenderNode child : children) {
                if (child instanceof RenderBox && !(child instanceof RenderOwner)) {
                    ((RenderBox) child).setWidth(w);
                }
            }
        }
                

        boolean verticalWriting = getParentBox().getElement().getFlags().isVerticalWriting();
        ComputedStyle.FlexDirection direction = getParentBox().getElementStyle().getFlexDirection();
        ComputedStyle.ContentPosition position = getParentBox().getElementStyle().getJustifyContent();
        if (!verticalWriting) {
            // In right-to-left rows a leading float or text run is moved to the end and all
            // children are repositioned left to right from zero.
            if (children != null && children.size() > 0 && getParentBox().getElement().getFlags().isRtl()) {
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
            // In horizontal writing with forward direction and normal justification the positions
            // from resolveFlexSizes stand, so the redistribution below is skipped.
            if (direction != ComputedStyle.FlexDirection.FlowRowReverse && position == ComputedStyle.ContentPosition.ContentPositionNormal) {
                return;
            }
        }
        // layout children, spread them throughout the requested width
        
        ArrayList<RenderNode> items1 = new ArrayList(children.size());
        // count excludes RenderOwner entries because they take no position below, while items1
        // still holds them.
        int count = 0;
        for (RenderNode child : children) {
            if (!(child instanceof RenderOwner)) {
                count++;
            }
            // Floated children go to the front in reverse arrival order; others are inserted
            // before the first floated entry, which keeps non-floated children in arrival order.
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
        // items1 is non-empty here because the empty case returned at the top.
        if (getParentBox().getElement().getFlags().isRtl()) {
            RenderNode child = items1.get(0);
            if (child instanceof FloatBox || child instanceof TextRenderer) {
                items1.remove(0);
                items1.add(child);
            }
        }
        
        // Reversing the list and turning start-side justification into right alignment packs
        // reversed items against the end edge.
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
        float inc = 0;
        float x = 0;
        // Example: freeWidth 90 with count 4 gives space-between steps of 30 and space-around
        // steps of 22.5 with a first offset of 11.25.
        switch (position) {
            case ContentPositionCenter:
                x = freeWidth / 2;
                break;
            case ContentPositionRight:
            case ContentPositionFlexEnd:
                x = freeWidth;
                break;
            case ContentDistributionSpaceBetween:
                // The guard tests items1.size() while the division uses count, so a single real
                // item among RenderOwner entries still divides by zero count minus one.
                if (items1.size() > 1) {
                    inc = freeWidth / (count - 1);
                }
                break;
            case ContentDistributionSpaceAround:
                inc = freeWidth / count;
                x = inc / 2.0f;
                break;
        }
        for (RenderNode child : items1) {
            if (child instanceof RenderOwner) {
                continue;
            }
            child.setX(x);
            x += child.getWidth() + inc;
        }
        children = items1;
    }

    @Override
    public RenderResult placeNode(
            final BlockRender child,
            final LayoutState state)  {
        ComputedStyle.FlexDirection direction = getParentBox().getElementStyle().getFlexDirection();
        // Column directions accept only the first child; later children end the row.
        if (!children.isEmpty()){
            if (direction == ComputedStyle.FlexDirection.FlowColumn || direction == ComputedStyle.FlexDirection.FlowColumnReverse){
                return new RenderResult(0,true);
            }
        }

        if (child instanceof RenderNode) {
            RenderNode box = (RenderNode) child;
            float wp;

            try {
                // Width plus left margin is the item's outer width; if measuring throws, the box's
                // current width is used instead.
                wp = ((RenderBox) box).computeWidth(availWidth) + ((RenderBox) box).getMarginLeft(availWidth);
            } catch (Exception e) {
                wp =  box.getWidth();
            }
            // Too wide for the row at all: the row ends unless wrapping is disabled.
            if (wp > availWidth && !wrapDisabled) {
                return new RenderResult(wp);
            }
            // Fits the row but not the remaining space: the row ends only when flex-wrap allows
            // wrapping.
            if (wp < availWidth && wp > freeWidth && (getParentBox().getElementStyle().getFlexWrap() != ComputedStyle.FlexWrap.FlexNoWrap)) {
                return new RenderResult(wp);
            }
            if (box instanceof TableBox2){
                ((TableBox2) box).parentBox = this;
            }
            if (box instanceof ListMarkerRenderer) {
                ((ListMarkerRenderer) box).parentBox = this;
                state.addItem(this);
                if (((ListMarkerRenderer) box).getOfAttribute() != null) {
                    state.setPaused(true);
                }
            }
        
            int h = box.getHeight();
            // For baseline alignment the row keeps the largest ascent and the largest descent;
            // example: baseline 10 with maxHeight 30 and a box of height 25 with baseline 20 gives
            // baseline 20 and maxHeight 40.
            if (getParentBox().getElementStyle().getAlignItems() == ComputedStyle.ItemPosition.ItemPositionBaseline) {
                int hh = box.baselineOf(state);
                float bh = maxHeight - baseline;
                float hl = h - hh;
                if (hh > baseline || h > maxHeight || hl > bh) {
                    baseline = Math.max(baseline, hh);
                    if(bh > hl) {
                        maxHeight = baseline + (int)bh;
                    }else{
                        maxHeight = baseline + (int)hl;
                    }
                }
            }else {
                // Without baseline alignment the baseline sits at the bottom of the tallest item.
                maxHeight = Math.max(maxHeight, h);
                baseline = maxHeight;
            }
            
            box.setX(cursor);
            // The cursor and remaining free width move together, so both hold outer widths
            // including the left margin.
            freeWidth -= wp;
            cursor += wp;
            box.attach(this);
            children.add(box);
        } else if (child instanceof TextNode) {
            return placeNodeAt(child, 0, state);
        }
        return RenderResult.DONE;
    }

       @Override
    public RenderResult placeNodeAt(
            final BlockRender child,
            final int compIdx,
            final LayoutState state
    )  {
        if (child instanceof RenderNode) {
            return placeNode(child, state);
        } else if (child instanceof TextNode) {
            TextNode tn = (TextNode) child;
            // Whitespace-only text produces no renderer.
            if (tn.getElement().getText().trim().length() == 0) {
                return RenderResult.DONE;
            }
            final TextBox renderer = tn.layoutText(
                    this,
                    compIdx,
                    freeWidth,
                    children.isEmpty(),
                    state.getExpandable()
            );
            
            final RenderResult ret = placeNode(renderer, state);
            if (ret != RenderResult.DONE) {
                return ret;
            }
            // A non-breakable text run stops the row with its order so the layout can resume at
            // that component.
            if (renderer.breakable) {
                return RenderResult.DONE;
            }
            return new RenderResult(renderer.order, true);
        }
        return RenderResult.DONE;
    }
         
       @Override
    public RenderResult renderAnchors() throws IOException {    
        RenderResult res=RenderResult.DONE;
        final GraphicsState gs = ((GraphicsState) getRenderContext());
        gs.pushPosition(frame.getPosition());
        final LayoutBox lb = gs.getPosition();
        // Starting at or past the available height defers the whole row; each early return pops
        // the position pushed above.
        if (!gs.isSuppressed() && lb.getY() >= gs.getAvailable()) {
            final RenderResult rr = new RenderResult(gs);
            gs.popPosition();
            return rr;
        }
        // A row lying entirely above the visible area renders nothing.
        if (lb.getY() + getParentBox().maxHeight < 0) {
            gs.popPosition();
            return RenderResult.DONE;
        }
        if (children != null) {
            for (RenderNode rb : children) {
               if (rb instanceof RenderOwner){
                   continue;
               }
               // Anchors from melvatro-anchor-name and from id are registered before the child
               // renders; rendering stops at the first child that does not return CONTINUE.
               if (((BlockRender)rb).element!=null){
                   CssValue anchor = ((BlockRender)rb).element.getAttributes().getAttribute("melvatro-anchor-name");
                   if (anchor!=null){
                       gs.addAnchor(lb.getY() - getMinBottom(this.availWidth), anchor.toString());
                       if (gs.needsLink()){
                           String name = ((BlockRender)rb).element.getText();
                           // A blank element text falls back to the anchor name as the link title.
                           if (name.trim().length()==0){
                               name = anchor.toString();
                           }
                           gs.addLink(1, name, "#"+anchor.toString(),this);                     
                       }
                   }
                   anchor = ((BlockRender)rb).element.getAttributes().getAttribute("id");
                   if (anchor!=null){
                        gs.addAnchor(lb.getY() - getMinBottom(this.availWidth), anchor.toString());
                   }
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
     * Returns the larger of the given width and the CSS size less padding; non-block boxes keep
     * the given width.
     */
    public float measureItem(RenderBox rb, float width, float max, float maxWidth) throws ForcedTerminationException {
        if (!(rb instanceof BlockLayoutBox)) {
            return width;
        }
        int padding = rb.hasPadding() ? rb.getPadding(maxWidth) : 0;
        float ret = 0;
        Length cssWidth = rb.getCssWidth();
        Length basisWidth = rb.getElementStyle().getFlexBasis();
        if (!basisWidth.isAuto()) {
            // A zero flex-basis becomes 0.001 so it still overrides the CSS width rather than
            // counting as unset.
            if (basisWidth.isZero()) {
                basisWidth = Length.of(0.001f);
            }
            cssWidth = basisWidth;
        }

        if (!cssWidth.isAuto()) {
            ret = cssWidth.resolve(maxWidth, rb.containerSize);
        }
        Length cssmaxwidth = rb.getCssMaxWidth();
        if (!cssmaxwidth.isAuto()) {
            ret = (int) Math.min(ret, cssmaxwidth.resolve(maxWidth, rb.containerSize));
        }
        
        return Math.max(width, ret - padding);
    }

    /**
     * Each RenderOwner keeps a -1 slot so slot indexes match child indexes.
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
            int left = rn.getMarginLeft(availWidth);
            float ltr = rn.position + left;
            float w = rn.computeWidth(availWidth) + left;
            float mw = measureItem(rn, w - left, ltr - left, availWidth) + left;
            boolean auto = rn.getCssWidth().isAuto() && rn.getCssHeight().isAuto() && rn.getElementStyle().getFlexBasis().isAuto();
            // Shrink weight is width times flex-shrink; an auto-sized item with no shrink factor
            // still counts with weight one.
            if (rn.getElementStyle().getFlexShrink().resolve(1.0f, containerSize) > 0) {
                shrSum += w * rn.getElementStyle().getFlexShrink().resolve(1.0f, containerSize);
            } else if (auto) {
                shrSum += w;
            }

            float g = rn.getElementStyle().getFlexGrow().resolve(1.0f, containerSize);
            if (g > 0) {
                growSum += g;
            }else if (auto && mw > w) {
                growSum += 1.0;
            }

            oup += w;
            r += ltr;
            r1 += ltr;

        }
        // When reset holds, items start from their current positions and free width absorbs the
        // difference between positions and computed widths.
        boolean reset = r - oup <= freeWidth || (r - 1) <= max || r1 > availWidth;
        if (reset) {
            freeWidth -= (r - oup);
        }

        float free = freeWidth;
        float ds = 0;

        for (int i = 0; i < children.size(); i++) {
            RenderBox nb = (RenderBox) children.get(i);
            if (nb instanceof RenderOwner) {
                slots.add(-1.0F);
                continue;
            }
            int left = nb.getMarginLeft(availWidth);
            boolean grp = false;
            boolean shr = false;
            boolean auto = nb.getCssWidth().isAuto() && nb.getCssHeight().isAuto() && nb.getElementStyle().getFlexBasis().isAuto();
            float wd = nb.computeWidth(availWidth) + left;
            float mw = measureItem(nb, wd, nb.position + left, availWidth) + left;
            float shrf = nb.getElementStyle().getFlexShrink().resolve(1.0f, containerSize);
            float ef = nb.getElementStyle().getFlexGrow().resolve(1.0f, containerSize);
            if (shrf > 0 || auto) {
                shr = true;
            }
            if (ef > 0) {
                grp = true;
            }else if(auto && mw > wd){
                grp = true;
                ef = 1.0f;
            }
           
            float wr = reset ? (nb.position + left) : wd;
            double mod = 0;
            // Positive free space goes by grow factor; negative by shrink factor times width.
            // Example: free -60, two items 100 and 200 with shrink 1 give -20 and -40.
            if (free > 0 && grp && growSum > 0) {
                mod = free * ef / growSum;
            } else if (free < 0 && shr && shrSum > 0) {
                mod = free * nb.getElementStyle().getFlexShrink().resolve(1.0f, containerSize) * wd / shrSum;
            }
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
            int wd = slots.get(i).intValue();
            //flex item arrangement perpendicular to the direction
            rb.setCrossSize(rb.getElementStyle().hasDefiniteSize() ? (float)availWidth : wd);

            //flex item arrangement along the flow direction
            rb.setMainSize(wd);
            maxHeight = Math.max(maxHeight, rb.getHeight());
            rn.setX(w);
            w += wd;
        }
        this.cursor = w;
        this.width = (int) w;
        // The grow or shrink amounts just handed out are removed from the remaining free space.
        this.freeWidth -= (int) ds;
        stretchItems((int)maxHeight);
    }

    @Override
    protected int heightOf(RenderNode rn, LayoutState ls) {
        return (int) (rn.getHeight());
    }

    @Override
    public boolean stretchItems(int h) {
        // Stretching runs only when box-align is stretch; floats are skipped unless align-content
        // and align-items both allow stretching.
        if (getParentBox().getElementStyle().getBoxAlign() != ComputedStyle.BoxAlign.BSTRETCH){
            return false;
        }
       ComputedStyle.ItemPosition ap = getParentBox().getElementStyle().getAlignContent();
       ComputedStyle.ItemPosition api = getParentBox().getElementStyle().getAlignItems();
       boolean stretchColumns = ap == ComputedStyle.ItemPosition.ItemPositionStretch || ap == ComputedStyle.ItemPosition.ItemPositionNormal;
       stretchColumns = (api == ComputedStyle.ItemPosition.ItemPositionStretch || api == ComputedStyle.ItemPosition.ItemPositionNormal) && stretchColumns;
       boolean stretched = false;
        if (children != null) {
            for (RenderNode child : children) {
                if (child instanceof RenderBox  && !(child instanceof RenderOwner) ) {
                    if (!stretchColumns && ((RenderBox)child).getDisplay() == CssDisplay.FLOAT){
                        continue;
                    }
                    ComputedStyle cs = ((RenderBox) child).getElementStyle();
                    // Only items with auto height and an auto width or a width of at least h are
                    // set to h.
                    if (cs.getLogicalHeight().isAuto() && (
                            cs.getLogicalWidth().isAuto()
                            || cs.getLogicalWidth().toFloat(this.baseSize,getParentBox().getElement())>=h)) {
                        ((RenderBox) child).setWidth(h);
                        stretched = true;
                    }
                }
            }
        }
        if (stretched){
            maxHeight = (int)h;
            baseline = maxHeight;
        }
        return stretched;
    }

    @Override
    public StringBuilder dump(int rtf, int state
    )  {
        StringBuilder sb = indent(state);
        StringBuilder cp;
        cp = new StringBuilder(sb);
        cp.append("<flexrow> (").append((int) frame.getX()).append(", ").append((int) frame.getY()).append(")\n");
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
     * Box paired with a weight.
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
