/*
 * Lays out and emits one table cell. render() pushes the cell's opening, padding rectangle,
 * attributes, alignment and children to a PageRenderer, then flushes it. layout() wraps the base
 * layout in a skip rule keyed on the last available width. Size queries reach the enclosing table
 * through the parent chain (cell, row group, one more level, table). With collapsed borders,
 * several edges and spacings take the larger of the cell's and the table's values. Measured
 * widths, baselines and the empty check are stored lazily in fields and reused on later calls;
 * layout() clears the cached outer size.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.Alignment;
import com.melvatro.html.doc.BorderEdge;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.elements.TableCellElement;
import com.melvatro.html.doc.render.Box.LayoutMode;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.LayoutContext;
import com.melvatro.html.doc.render.to.LayoutResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Rect;
import com.melvatro.html.parser.HtmlTag;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 *
 * Represents a table cell and generates commands to render it to the rendering
 * tag queue.
 *
 * Block box for one table cell. Computed sizes are cached, with -32768 meaning "not computed yet",
 * and with collapsed borders the spacing is resolved against the enclosing table.
 */
public final class TableCell extends com.melvatro.html.doc.render.Element {

  public TableCell(com.melvatro.html.doc.elements.w elem) {
    super(elem);
  }

  /**
   * Emits the cell in a fixed order: open the cell, set the padding rectangle and attributes, then
   * either stop early for a TOC page reference or set alignment, render the children and flush.
   * Every path returns LayoutBreak.DEFAULT.
   */
  @Override
  public LayoutBreak render() throws IOException {
    PageRenderer r = (PageRenderer) getRenderTags();
    // Direction is "rtl" when either the render style or the element says so; otherwise null is
    // passed.
    r.drawTableCell(RenderTags.StructureRole.TD, false, element.getClassName(), null, 0f, 0f, getCellWidth(), (isRtl() || element.isRtlDirection()) ? "rtl" : null);
    Rect rect = null;
    // Short-circuiting means getChild(1) is only read when the span exceeds 1. A span of 0 builds
    // the rectangle directly, a span of 2 builds it only if child 1 is a PageBlockBox that is not
    // a HorizontalRule, and a span of 1 leaves it null.
    if (getSpan() != 1 && (getSpan() <= 1 || getChild(1) instanceof PageBlockBox)
        && (getSpan() <= 1 || !(getChild(1) instanceof HorizontalRule))) {
      rect = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getSpan() > 1 && !(getChild(1) instanceof TableBox2) ? getPaddingBottom() : getPaddingBottom());
    }
    r.setRect(rect);
    r.setAttributes(this.element.getAttributes());
    // page references marked "nopagenum" in a pd4toc owner leave the cell empty
    if (getOwnerNode().getSourceElement().getTag() == HtmlTag.TOC
        && getSourceElement().getText().indexOf("$[pageref ") >= 0) {
      // When the owner has no pd4toc property, tocMode falls back to "nopagenum" if the cell
      // carries a nopagenum attribute. The second lookup reads the owner's own value alone, so
      // either source can suppress the cell.
      String tocMode = getOwnerNode().getProperties()
          .getProperty("pd4toc", getProperties().getAttribute("nopagenum") == null ? "" : "nopagenum");
      String ownerTocMode = getOwnerNode().getProperties().getProperty("pd4toc", "");
      if (tocMode.indexOf("nopagenum") >= 0 || ownerTocMode.indexOf("nopagenum") >= 0) {
        // The renderer is flushed on this path too, as at the end of the normal path.
        r.onFlush(false);
        return LayoutBreak.DEFAULT;
      }
    }
    // Rtl elements resolve against the right side and all others against the left.
    r.setAlignment(this.element.resolveAlignment(this.element.isRtlDirection() ? Alignment.Side.Right : Alignment.Side.Left));
    r.setVerticalAlign(this.element.getStyle().getProperty("vertical-align", null));
    // A null child list and a list with no forcing child both draw a single non-breaking space
    // instead of the children.
    if (childList != null) {
      Iterator i = childList.iterator();
      boolean forced = false;
      // This first pass only decides whether children are rendered: a child with non-zero display
      // flags, or a HorizontalRule, sets forced and stops the scan. startChild() is called for
      // each child inspected here and again for each child in the second pass.
      while (i.hasNext()) {
        r.startChild();
        Node n = (Node)i.next();
        if (n.element.getDisplayFlags() != 0) {
          forced = true;
          break;
        }
        if (n instanceof HorizontalRule) {
          forced = true;
          break;
        }
      }
      if (forced) {
        Iterator children = childList.iterator();
        Node prev = null;
        while (children.hasNext()) {
          r.startChild();
          Node n = (Node)children.next();
          // prev is not updated on this skip, so every Space in a run after an empty inline is
          // dropped, not just the first.
          if (prev instanceof Inline && !prev.hasContent() && n instanceof Space) {
            continue;
          }
          // Positioned children that are not anchors and have zero display flags render only
          // directly after a child with positive flags. prev is then cleared, so a second such
          // child in a row is not rendered.
          if (n instanceof Positioned && n.element.getTag() != HtmlTag.ANCHOR && n.element.getDisplayFlags() == 0) {
            if (prev != null && prev.element.getDisplayFlags() > 0) {
              prev = null;
              n.render();
            }
          } else {
            n.render();
            prev = n;
          }
        }
      } else {
        r.drawStringAt("\u00a0", 0, 0);
      }
    } else {
      r.drawStringAt("\u00a0", 0, 0);
    }

    r.onFlush(false);

    return LayoutBreak.DEFAULT;
  }

  @Override
  public boolean isRtl() {
    return element.getRenderStyle().isRtl();
  }


    /**
     * Set by setIndices; columnIndex picks the table column that getWidthStyle falls back to.
     */
    private int rowIndex;
    private int columnIndex;
    // -32768 marks a value that has not been computed yet
    float cachedHeight = -32768.0F;
    float cachedBaseline = -32768.0F;
    int cachedWidth = -32768;
    private int cachedPreferredSize = -32768;
    /**
     * Extra border widths per side, raised by the add*Extra methods to the largest value seen and
     * added to the matching getBorder* result.
     */
    public int topExtra;
    public int bottomExtra;
    public int leftExtra;
    public int rightExtra;
    /**
     * Available width of the last layout that returned DEFAULT; layout() compares against it to
     * skip repeats.
     */
    float lastAvailableWidth = -32768.0F;
    /**
     * Stays 0 until getRowSpan() reads it from the element; any value below 1 makes the lookup run
     * again.
     */
    private int rowSpan;

    /**
     * -1 = not computed, 0 = has non-blank content, 1 = blank
     */
    private byte emptyState = -1;


    public boolean forceBreak;
    /**
     * Set when an AlignPercentual layout runs at an unchanged width, so the next such request
     * returns at once. It is cleared when an AlignPercentual layout sees a new width.
     */
    private boolean percentAlignApplied;

    /**
     * Cell without an element; getWidthStyle and getHeightStyle then give AUTO, and getRowSpan and
     * getColSpan give 1.
     */
    public TableCell() {
        super(null);
    }

    public TableCell(HtmlElement cell) {
        super(cell);
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    /**
     * Until this is called both indices are 0, so getWidthStyle consults column 0.
     */
    public void setIndices(int rowIndex, int columnIndex) {
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
    }

    /**
     * Computed once into emptyState. The cell has content as soon as one child is neither a blank
     * TextBox nor an empty InlineBox. With no children, or only such children, emptyState becomes
     * 1 and the method returns false.
     */
    public boolean hasContent() {
        if (emptyState < 0) {
            emptyState = 1;
            if (children != null && !children.isEmpty()) {
                for (Box child : children) {
                    // && binds tighter than ||, so this reads as a blank TextBox or an empty
                    // InlineBox.
                    if (child instanceof TextBox
                            && ((TextBox) child).isBlank()
                            || child instanceof InlineBox
                            && ((InlineBox) child).isEmpty()) {
                        continue;
                    }
                    emptyState = 0;
                    break;
                }
            }
        }
        return emptyState == 0;
    }

    /**
     * At the width of the last successful layout, only ApplyComputed, AlignPercentual and Special
     * run again, and AlignPercentual runs at most once more. Otherwise the method clears the
     * cached outer size, runs the base layout, and shifts offsetY for centre or end alignment.
     */
    @Override
    public LayoutResult layout(LayoutMode mode) throws IOException {
        LayoutContext tags = getRenderTags();

        // Example: after a DEFAULT layout at width 400, a MaxWidth call at 400 returns DEFAULT at
        // once, while the same call at 380 lays out again.
        if (lastAvailableWidth == tags.getAvailableWidth()) {
            if (percentAlignApplied && mode == LayoutMode.AlignPercentual) {
                return LayoutResult.DEFAULT; // skip repeated layout
            } else if (mode == LayoutMode.ApplyComputed || mode == LayoutMode.AlignPercentual
                    || mode == LayoutMode.Special) {
                // allow repeated rendering
            } else {
                return LayoutResult.DEFAULT;
            }
            if (mode == LayoutMode.AlignPercentual) {
                percentAlignApplied = true;
            }
        } else {
            if (mode == LayoutMode.AlignPercentual) {
                percentAlignApplied = false;
            }
        }
        // Cleared so that getOuterWidth recomputes from the sizes this layout produces.
        cachedPreferredSize = -32768;
        // Both values are read before the base layout, which may change them. After an
        // AlignPercentual layout they are written back through setWidth and setContentWidth.
        float savedWidth = getSavedWidth();
        float top = getTop();
        LayoutResult result = super.layout(mode);
        // Only a DEFAULT result records the width, so a layout with another result is retried at
        // the same width.
        if (result == LayoutResult.DEFAULT) {
            lastAvailableWidth = tags.getAvailableWidth();
        }
        if (mode == LayoutMode.AlignPercentual) {
            setWidth((int) savedWidth);
            setContentWidth((int) top);
        }

        // The gap is halved for centred cells and used whole for end-aligned cells: contentWidth
        // 100 and overflowHeight 60 give offsetY 20 or 40. Other alignments keep their offsetY.
        if (contentWidth > overflowHeight) {
            if (isCenterAligned()) {
                offsetY = (int) (contentWidth - overflowHeight) / 2;
            } else if (isEndAligned()) {
                offsetY = (int) (contentWidth - overflowHeight);
            }
        }
        return result;
    }


    @Override
    public LayoutContext.Part renderPart(boolean part1, int offset) {
        // Only a first part at offset zero or below, for a cell with a parent, is delegated. Later
        // parts and positive offsets build a Part for this cell.
        if (part1 && offset <= 0 && getParent() != null
                && getRowGroup() != null) {
            // the first part of the cell is placed by its row
            return getRowGroup().renderPart(true, offset);
        }
        return new LayoutContext.Part(this, part1, offset);
    }

    /**
     * With a parent, sums the table border width, the x of sized, the row group's offset for this
     * cell, the parent's full height and offsetX, counting a missing border or sized as 0. Without
     * a parent, only sized is read, so it must be set.
     */
    @Override
    public int getFullHeight() {
        if (getParent() != null) {
            return (tableBorder != null ? (int) tableBorder.border.getWidth() : 0)
                    + (sized != null ? (int) sized.getX() : 0)
                    + getRowGroup().getCellOffset(this)
                    + getParent().getFullHeight() + (int) offsetX;
        }
        return (int) sized.getX();
    }

    /**
     * Adds the parent's height to sized's y and offsetY. Without a parent, sized must be non-null.
     */
    @Override
    public int getHeight() {
        if (getParent() != null) {
            return (sized != null ? (int) sized.getY() : 0) + getParent().getHeight() + offsetY;
        }
        return (int) sized.getY() + offsetY;
    }

    /**
     * The cell element's own width wins; if it is auto, the column's width is used, and an auto
     * column keeps the cell auto. An absolute column width becomes a fixed length minus the extra
     * space, floored at 0: column 120 with extra 10 gives Fixed 110. The column lookup needs the
     * cell to sit in a table.
     */
    public Length getWidthStyle() {
        if (element == null) {
            return Length.AUTO;
        }
        Length w = !(element instanceof TableCellElement) ?
                Length.AUTO : ((TableCellElement) element).getWidthValue();
        if (!w.isAuto()) {
            return w;
        }
        TableColumn col = getTable().getColumn(getColumnIndex());
        if (col != null) {
            Length cw = col.getWidth();
            if (cw.isAuto()) {
                return w;
            }
            if (cw.hasValue() && cw.isAbsolute()) {
                return getLengthFactory()
                        .create(Length.Unit.Fixed,
                                Math.max(0.0F, cw.resolve(1.0F, element) - getExtraOffset()));
            }
            return cw;
        }
        return w;
    }

    /**
     * Walks three parents up and returns null when the parent or grandparent is missing; the cast
     * assumes the third ancestor is a TableBox.
     */
    private TableBox getParentTable() {
        if (getParent() != null && getParent().getParent() != null) {
            return (TableBox) getParent().getParent().getParent();
        }
        return null;
    }

    private RowGroup getRowGroup() {
        return (RowGroup) getParent();
    }

    @Override
    protected boolean isTableCell() {
        return true;
    }

    /**
     * This and isLastInRow test the row group's rowIndex against the start and the table's row
     * count, not the cell's position in the row.
     */
    public boolean isFirstInRow() {
        return getRowGroup().rowIndex == 0;
    }

    public boolean isLastInRow() {
        return getRowGroup().rowIndex + 1 == getTable().getRowCount();
    }


    public boolean isFirstInSection() {
        return isFirstInGroup();
    }

    public boolean isLastInSection() {
        return isSpanningToEnd();
    }

    /**
     * Example: a cell at index 2 with row span 2 in a 4-column table gives 2 + 2 == 4, so it
     * counts as spanning to the end.
     */
    public boolean isSpanningToEnd() {
        // getRowSpan() resolves the span first; the rowSpan field stays 0 until then.
        return getTable().getColumnCount() == getRowGroup().getCellIndex(this) + getRowSpan();
    }

    public boolean isFirstInGroup() {
        return getRowGroup().getCellIndex(this) == 0;
    }

    public TableCell getPreviousCell() {
        int index = getRowGroup().getCellIndex(this);
        if (index > 0) {
            return getRowGroup().getCell(index - 1);
        }
        return null;
    }

    /**
     * Returns null for a negative index, a missing table or the last column; in a 3-column table,
     * index 2 has no next cell.
     */
    public TableCell getNextCell() {
        int index = getRowGroup().getCellIndex(this);
        if (index < 0) return null;
        if (getTable() == null || index >= getTable().getColumnCount() - 1) {
            return null;
        }
        return getRowGroup().getCell(index + 1);
    }

    /**
     * Collects getRowSpan() cells from the previous row, starting at this cell's index. Returns
     * null in the first row, when there is no previous row, or when the index is negative.
     * getContentHeight relies on that null, and the set holds each distinct cell once.
     */
    public HashSet<TableCell> getSpannedCells() {
        int index = getRowGroup().getCellIndex(this);
        RowGroup section = null;
        if (getRowGroup().rowIndex > 0) {
            section = getRowGroup().getPreviousRow();
        }
        if (section == null || index < 0) {
            return null;
        }
        HashSet<TableCell> cells = new HashSet<>();
        for (int i = 0; i < getRowSpan(); i++) {
            cells.add(section.getCell(index + i));
        }
        return cells;
    }

    @Override
    public int getTop() 
    {
        return super.getTop();
    }

    /**
     * Cached until layout() clears it. With collapsed borders the content half is rounded up and
     * the spacing half rounded down: content 9 and spacing 5 give 5 + 2, plus the top and bottom
     * borders.
     */
    @Override
    public int getOuterWidth() 
    {
        if (cachedPreferredSize == -32768)
        {
            if(isCollapsedBorders())
            {
                cachedPreferredSize = (getContentWidth()+1) / 2 + getRightSpacing()/2 + getBorderTop() + getBorderBottom();
            }
            else 
            {
                cachedPreferredSize = getContentWidth() + getRightSpacing() + getBorderTop() + getBorderBottom();
            }
        }
        return cachedPreferredSize;
    }
    
    /**
     * Collapsed borders halve content height (rounded down) and bottom spacing (rounded up).
     * getFullWidth rounds the other way, so content 7 and spacing 3 give 5 in both before borders.
     * setContentWidth subtracts this value.
     */
    @Override
    protected int getHorizontalSpace() 
    {
        if(isCollapsedBorders())
        {
            return (getContentHeight()) / 2 + (getBottomSpacing() + 1) / 2 + getBorderLeft() + getBorderRight();
        }
        return getContentHeight() + getBottomSpacing() + getBorderLeft() + getBorderRight();
    }

    /**
     * Content width plus the top border, with the width halved and rounded down when borders
     * collapse; getCenterOffset uses the same formula.
     */
    @Override
    protected int getVerticalSpace() 
    {
        if(isCollapsedBorders()) 
        {
            return getContentWidth() / 2 + getBorderTop();
        }
        return getContentWidth() + getBorderTop();
    }

    /**
     * Content height plus the left border only, halved and rounded down when borders collapse.
     */
    @Override
    public int getMinContentWidth() 
    {
        if (isCollapsedBorders()) 
        {
            return getContentHeight() / 2 + getBorderLeft();
        }
        return getContentHeight() + getBorderLeft();
    }
    
    @Override
    protected int getFullWidth() 
    {
        if(isCollapsedBorders()) 
        {
            return (getContentHeight()+1)/2 + getBottomSpacing()/2 + getBorderLeft() + getBorderRight();
        }
        return getContentHeight() + getBottomSpacing() + getBorderLeft() + getBorderRight();
    }
    
    
    /**
     * Stores the given width minus getHorizontalSpace(). A cell spanning several columns only
     * grows, so a narrower later pass cannot shrink it: old 80, new 120 and space 30 keep 90.
     */
    @Override
    public void setContentWidth(int contentWidth) 
    {
        if (getColSpan() > 1) 
        {
            this.contentWidth = Math.max(this.contentWidth,
                    contentWidth - getHorizontalSpace());
        } 
        else 
        {
            this.contentWidth = contentWidth - getHorizontalSpace();
        }
    }

    /**
     * innerWidth is width minus getOuterWidth(), and each wrapper's sized width moves by the
     * change in innerWidth. Going from an inner width of 50 to 70 adds 20 to every wrapper.
     */
    @Override
    public void setWidth(int width) 
    {
        float prevInnerWidth = innerWidth;
        this.width = width;
        this.innerWidth = width - getOuterWidth();
        if(wrappers != null) 
        {
            for(BoxWrapper r : wrappers) 
            {
                r.sized.addWidth(innerWidth - prevInnerWidth);
            }
        }
    }

    protected float getFullWidthFloat() 
    {
        return getFullWidth();
    }

    /**
     * False outside a table, so every collapsed-border branch in this class then uses the
     * separate-border formulas.
     */
    @Override
    public boolean isCollapsedBorders() 
    {
        return getParentTable() == null ? false : getParentTable().isCollapsedBorders();
    }

    protected float getExtraOffset() 
    {
        return getExtraSpace();
    }

    protected float getCenterOffset() 
    {
        if (isCollapsedBorders()) 
        {
            return getContentWidth() / 2 + getBorderTop();
        }
        return getContentWidth() + getBorderTop();
    }

    /**
     * With collapsed borders in the table's last row, the table supplies the node when its bottom
     * spacing exceeds the cell's base value, taken before this class widens it.
     */
    @Override
    protected BorderEdge getTopNode(BorderEdge coord) 
    {
        int bottomSpacing = super.getBottomSpacing();
        if (isCollapsedBorders()) 
        {
            RowGroup rowGroup = getRowGroup();
            if (getTable().getBottomSpacing() > bottomSpacing
                    && rowGroup.getTable().indexOfRow(rowGroup) + 1 == rowGroup.getTable().getRowCount()) {
                return getTable().getTopNode(coord);
            }
        }
        return super.getTopNode(coord);
    }

    /**
     * In a row with no previous row, the table's node is used when its content height exceeds the
     * cell's base value.
     */
    @Override
    protected BorderEdge getLeftNode(BorderEdge coord) 
    {
        int contentHeight = super.getContentHeight();
        if (isCollapsedBorders() 
                && getTable().getContentHeight() > contentHeight
                && getRowGroup().getPreviousRow() == null) {
            return getTable().getLeftNode(coord);
        }
        return super.getLeftNode(coord);
    }

    /**
     * A cell reaching the last column takes the table's node when the table's right spacing
     * exceeds the cell's base value.
     */
    @Override
    protected BorderEdge getBottomNode(BorderEdge coord) 
    {
        int rightSpacing = super.getRightSpacing();
        if (isCollapsedBorders()
                && getTable().getRightSpacing() > rightSpacing
                && isSpanningToEnd()) {
            return getTable().getBottomNode(coord);
        }
        return super.getBottomNode(coord);
    }

    /**
     * The first cell in its group takes the table's node when the table's content width exceeds
     * the cell's base content width.
     */
    @Override
    protected BorderEdge getRightNode(BorderEdge coord) 
    {
        int contentWidth = super.getContentWidth();
        if (isCollapsedBorders()
                && getTable().getContentWidth() > contentWidth
                && isFirstInGroup()) {
            return getTable().getRightNode(coord);
        }
        return super.getRightNode(coord);
    }

    /**
     * With collapsed borders, the first cell in its group takes at least the table's content
     * width: cell 40 and table 60 give 60.
     */
    @Override
    protected int getContentWidth() 
    {
        int computedWidth = super.getContentWidth();
        if (isCollapsedBorders() && isFirstInGroup())
        {
            return Math.max(computedWidth, getTable().getContentWidth());
        }
        return computedWidth;
    }

    /**
     * With collapsed borders, a cell reaching the last column takes at least the table's right
     * spacing.
     */
    @Override
    protected int getRightSpacing() 
    {
        int computedRightSpacing = super.getRightSpacing();
        if (isCollapsedBorders()
                && isSpanningToEnd()) {
            return Math.max(computedRightSpacing, getTable().getRightSpacing());
        }
        return computedRightSpacing;
    }

    /**
     * Cells with no spanned-cell set, including every first-row cell, take at least the table's
     * content height under collapsed borders.
     */
    @Override
    protected int getContentHeight() 
    {
        int computedHeight = super.getContentHeight();
        if(isCollapsedBorders() && getSpannedCells() == null) 
        {
            return Math.max(computedHeight, getTable().getContentHeight());
        }
        return computedHeight;
    }

    /**
     * In the section's last row, the bottom spacing is at least the table's.
     */
    @Override
    protected int getBottomSpacing() 
    {
        int bottomSpacing = super.getBottomSpacing();
        if (isCollapsedBorders())
        {
            RowGroup rowGroup = getRowGroup();
            if (rowGroup.rowIndex + 1 == rowGroup.getTable().getSectionRowCount())
            {
                return Math.max(bottomSpacing, getTable().getBottomSpacing());
            }
        }
        return bottomSpacing;
    }

    /**
     * Keeps the largest width passed, so repeated calls never lower the extra that getBorderTop
     * adds.
     */
    public void addTopExtra(int w, float from) {
        topExtra = Math.max(topExtra, w);
    }

    @Override
    public int getBorderTop() {
        return super.getBorderTop() + topExtra;
    }

    public void addBottomExtra(int w, float from) {
        bottomExtra = Math.max(bottomExtra, w);
    }

    @Override
    public int getBorderBottom() {
        return super.getBorderBottom() + bottomExtra;
    }

    public void addLeftExtra(int w, float from) {
        leftExtra = Math.max(leftExtra, w);
    }

    @Override
    public int getBorderLeft() {
        return super.getBorderLeft() + leftExtra;
    }

    public void addRightExtra(int w, float from) {
        rightExtra = Math.max(rightExtra, w);
    }

    @Override
    public int getBorderRight() {
        return super.getBorderRight() + rightExtra;
    }

    @Override
    public Length getHeightStyle() {
        return element != null && element instanceof TableCellElement
                ? ((TableCellElement) element).getHeightValue() :
                Length.AUTO;
    }

    /**
     * Read from the element on first use and kept; a missing or non-TableCellElement element gives
     * 1.
     */
    public int getRowSpan() {
        if (rowSpan < 1) {
            rowSpan = element != null && element instanceof TableCellElement ?
                    ((TableCellElement) element).getRowSpan() : 1;
        }
        return rowSpan;
    }

    public int getColSpan() {
        return element != null && element instanceof TableCellElement ?
                ((TableCellElement) element).getColSpan() : 1;
    }

    /**
     * Passes the value to the element's setSpan; any other element type ignores it.
     */
    public void setHeightInternal(int height) {
        if (element instanceof TableCellElement) {
            ((TableCellElement) element).setSpan(height);
        }
    }

    /**
     * Adds the extra space to the resolved length: a length resolving to 50 with extra 6 gives 56.
     */
    public float resolveLength(Length value, float maxValue) {
        return Length.compute(value, maxValue, element) +
                getExtraOffset();
    }

    /**
     * Gives 0 without layout for a cell with no content, percent height, borders or spanned
     * columns. Otherwise it lays out in MaxWidth mode inside a temporary context 32767 wide, using
     * the style's value as minimum. It then restores the original context and rounds
     * getLayoutHeight() up.
     */
    @Override
    public int computePreferredWidth(float maxWidth)  throws ForcedTerminationException
    {
        if (cachedWidth == -32768) {
            if (!hasContent() && !hasPercentHeight() && !hasBorders() && !hasSpannedColumns())
            {
                cachedWidth = 0;
            } 
            else 
            {
                float minWidth = element.getStyle().getValue();
                LayoutContext textControl = getRenderTags();
                LayoutContext cellTags = new LayoutContext(
                    textControl.device, null, 32767.0F,
                    minWidth, options);
                getElement().getStyle().setLayoutContext(cellTags);
                try 
                {
                    layout(LayoutMode.MaxWidth);
                } 
                catch(ForcedTerminationException fte)
                {
                    // A forced termination leaves straight away, before the original layout
                    // context is put back on the style.
                    throw fte;
                } catch (IOException ioe) {
                    // the width is taken from whatever layout was completed
                }
                // Runs while the temporary context is still set on the style, before the original
                // context is restored.
                collectNamedBoxes(textControl, cellTags);
                getElement().getStyle().setLayoutContext(textControl);
                int preferredWidth = (int) Math.ceil(getLayoutHeight());
                // A maxWidth of 0 or less yields an uncached trial measurement, so a later call
                // with a positive width measures again.
                if(maxWidth > 0) {
                    cachedWidth = preferredWidth;
                }
                return preferredWidth;
            }
        }
        return cachedWidth;
    }

    /**
     * Applies the same empty-cell rule; otherwise it computes the height for maxWidth minus the
     * outer width, plus the extra space, and caches it whatever maxWidth is. Example: maxWidth 200
     * and outer width 20 measure at 180.
     */
    public float computeBaseline(float maxWidth) throws ForcedTerminationException
    {
        if (cachedBaseline == -32768.0F) {
            if (!hasContent() && !hasPercentHeight() && !hasBorders() && !hasSpannedColumns()) {
                cachedBaseline = 0.0F;
            } else {
                cachedBaseline = computeHeight(maxWidth - getOuterWidth()) + getExtraOffset();
            }
        }
        return cachedBaseline;
    }

    /**
     * Preferred width plus extra space, stored in cachedHeight only for positive maxWidth; with
     * maxWidth 0 each call computes afresh.
     */
    public float computeFullPreferredWidth(float maxWidth) throws ForcedTerminationException
    {
        if (cachedHeight == -32768.0F) {
            if (!hasContent() && !hasPercentHeight() && !hasBorders() && !hasSpannedColumns()) {
                cachedHeight = 0.0F;
            } else {
                float preferredWidth = computePreferredWidth(maxWidth) + getExtraOffset();
                if (maxWidth <= 0.0F) {
                    return preferredWidth;
                }
                cachedHeight = preferredWidth;
            }
        }

        return cachedHeight;
    }


    /**
     * The collapsed-border methods call this only after isCollapsedBorders() has confirmed that
     * the walk found a table.
     */
    public TableBox getTable() {
        if (getParent() != null && getParent().getParent() != null) {
            return (TableBox) getParent().getParent().getParent();
        }
        return null;
    }

    public boolean isFirstInGroupOnly() {
        return isFirstInGroup();
    }

    /**
     * Writes the tag name, or "anonymous" for a cell without an element, and getTop() as h=, then
     * the base tree indented two more levels.
     */
    @Override
    public StringBuilder dumpTree(int stackCount, int indentLevel)
    {
        StringBuilder indent = indent(indentLevel);
        StringBuilder sb = new StringBuilder(indent);
        sb.append("<").append(element == null ? "anonymous" : element.getTagName()).append("> ");
        sb.append("h=").append(getTop()).append("\n");
        sb.append(super.dumpTree(stackCount, indentLevel + 2));
        return sb;
    }


}
