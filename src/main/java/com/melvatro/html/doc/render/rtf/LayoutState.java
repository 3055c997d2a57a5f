/*
 * Tracks the layout cursor for one render pass: a width stack whose base value is width, a
 * position stack that is folded into currentPosition, the remaining vertical space in available,
 * and a list of page break points ordered by their computed level. beginMeasure/endMeasure and
 * reserveSpace/releaseSpace each save width and available, narrow them, and later restore them. A
 * saved pair of zeros means "nothing saved", so each pair of calls does not nest. Breaks are
 * added, then sorted and de-duplicated, and fillPageNumbers turns them into page numbers for
 * anchors. A static word set loaded from a class resource backs isReservedWord.
 */
package com.melvatro.html.doc.render.rtf;

import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.html.doc.render.AnnotationGroup;
import com.melvatro.html.doc.render.BlockLayoutBox;
import com.melvatro.html.doc.render.BlockRender;
import com.melvatro.html.doc.render.BoxInfo;
import com.melvatro.html.doc.render.ContainerBox;
import com.melvatro.html.doc.render.Measurable;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.util.PageSetup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class LayoutState
{
  /**
   * The top of this stack is the current width. setWidth clears it and pushes one value, and reset
   * replaces it with an empty stack, so getCurrentWidth then falls back to width.
   */
  public Stack<Float> widthStack = new Stack<>();
  public Stack<LayoutBox> positionStack = new Stack<>();

  public float baseline;
  public float lineFactor = 1.35f;
  public float lineHeight;
  public MELVATRO melvatro;
  protected float width;
  protected float offset;
  protected float available;
  protected DocumentRenderer parent;
  public boolean measuring;
  public boolean measured;
  /**
   * These hold the width and available values from before beginMeasure; while both are zero, no
   * measurement has saved anything.
   */
  protected float savedWidth;
  protected float savedAvailable;
  public float pendingOffset;
  public int kind;
  protected LayoutBox currentPosition;

  public HashMap<String, BlockLayoutBox> anchors;
  public int index;
  public boolean fixed;
  /**
   * These play the same save-and-restore role for reserveSpace and releaseSpace, separate from the
   * measuring pair.
   */
  protected float frozenWidth;
  protected float frozenAvailable;
  protected boolean active;
  public boolean ready;
  public boolean suppressed;
  /**
   * Created lazily. addBreak, addBreakAt and sortBreaks keep it in ascending computeLevel order,
   * which fillPageNumbers and getLastBreakLevel rely on.
   */
  public ArrayList<LayoutState.BreakPoint> breakPoints;
  public LayoutState.BreakPoint lastBreak;
  public ArrayList<AnnotationGroup> items;
  public PageSetup pageSetup;
  private int idCounter;
  protected float maxWidth;

  private static Set<String> langWords = new HashSet<>();

  /**
   * Reads the whole resource into memory, decodes it with the platform default charset and splits
   * it on newlines. An IOException is printed, and the set keeps whatever was added before the
   * failure.
   */
  static
  {
    try
    {
      InputStream inputStream = LayoutState.class.getResourceAsStream("lang.txt");
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      int b;
      byte[] buf = new byte[1024];
      while ((b = inputStream.read(buf)) != -1)
      {
        os.write(buf, 0, b);
      }
      inputStream.close();
      String text = new String(os.toByteArray());
      for (String s : text.split("\n"))
      {
        // Trimming also strips the carriage return of CRLF lines, and isReservedWord trims and
        // lowercases its input the same way, so both sides compare in the same form.
        langWords.add(s.trim().toLowerCase());
      }

    } catch (IOException e)
    {
      e.printStackTrace(System.err);
    }
  }

  public HashMap<RenderBox, BoxInfo> elementBoxes;

  protected boolean finished;

  public LayoutState(MELVATRO melvatro, DocumentRenderer parent, float width, float available, boolean active)
  {
    this(melvatro, parent, width, available, 1);
    this.active = active;
  }

  public LayoutState(MELVATRO melvatro, DocumentRenderer parent, float width, float available)
  {
    this(melvatro, parent, width, available, 1);
    active = true;
  }

  /**
   * Field initializers run before this body, so the stack is always empty here and width is always
   * assigned. The same value also becomes the stack's base entry.
   */
  public LayoutState(MELVATRO melvatro, DocumentRenderer parent, float width, float available, int kind)
  {
    if (widthStack.size() == 0)
    {
      this.width = width;
    }
    this.parent = parent;
    fixed = true;
    widthStack.push(width);
    this.available = available;
    this.kind = kind;
    active = true;
    this.melvatro = melvatro;
  }

  public void checkTermination() throws IOException {
    if (melvatro != null) {
      melvatro.testTermination();
    }
  }

  /**
   * The first call only creates the map and returns null; later calls return the stored box, or
   * null for an element that was never put.
   */
  public BoxInfo getBox(RenderBox element)
  {
    if (elementBoxes == null)
    {
      elementBoxes = new HashMap<RenderBox, BoxInfo>();
      return null;
    }
    return elementBoxes.get(element);
  }

  public void putBox(RenderBox element, BoxInfo box)
  {
    if (elementBoxes == null)
    {
      elementBoxes = new HashMap<RenderBox, BoxInfo>();
    }
    elementBoxes.put(element, box);
  }


  public void setAvailable(float available)
  {
    this.available = available;
  }

  public void setOffset(float offset)
  {
    this.offset = offset;
  }

  /**
   * The result depends only on the number of breaks, not on the argument: with three breaks it
   * returns 4.
   */
  private int nextDepth(int depth)
  {
    return getBreakCount() + 1;
  }

  public void onLayout(float limit)
  {

  }

  /**
   * Saves width and available only when nothing is already saved, so a second call before
   * endMeasure keeps the first snapshot. Depth is the baseline point's y plus the baseline offset,
   * so a baseline of 10 gives -20. The width becomes available minus the parent's floatSpaceAt
   * result, and available becomes that width minus offset. For example, available 500, float space
   * 100 and offset 20 give width 400 and available 380.
   */
  public void beginMeasure() throws IOException
  {
    measuring = true;
    measured = false;
    if (savedWidth == 0 && savedAvailable == 0)
    {
      savedWidth = width;
      savedAvailable = available;
      int depth = (int) (getBaselinePoint().getY() + getBaselineOffset());
      int measuredWidth = parent == null ? 0 : parent.floatSpaceAt(this, nextDepth(depth), depth, 0);
      setWidth(available - measuredWidth);
      available = width - offset;
    }
  }

  /**
   * Restores only a saved snapshot, then zeroes it so the next beginMeasure saves again; setWidth
   * leaves the stack holding just the restored width.
   */
  public void endMeasure()
  {
    measuring = false;
    measured = true;
    if (savedWidth != 0 || savedAvailable != 0)
    {
      setWidth(savedWidth);
      available = savedAvailable;
      savedWidth = 0;
      savedAvailable = 0;
    }
  }

  /**
   * Uses the frozen pair as its own snapshot, guarded the same way as beginMeasure. The width
   * becomes space minus the parent's float space, and available is divided by the old width over
   * space, then reduced by offset.
   */
  public void reserveSpace(int space) throws IOException
  {
    if (frozenWidth == 0 && frozenAvailable == 0)
    {
      float newWidth = width / space;
      frozenWidth = width;
      frozenAvailable = available;
      int depth = (int) (getBaselinePoint().getY() + getBaselineOffset());
      int measuredWidth = parent == null ? 0 : parent.floatSpaceAt(this, nextDepth(depth), depth, 0);
      setWidth(space - measuredWidth);
      available = available / newWidth - offset;
    }
  }

  public void releaseSpace()
  {
    if (frozenWidth != 0 || frozenAvailable != 0)
    {
      setWidth(frozenWidth);
      available = frozenAvailable;
      frozenWidth = 0;
      frozenAvailable = 0;
    }
  }

  /**
   * Compares the cached level field rather than computeLevel, so the test uses each break's last
   * computed level without offset.
   */
  @SuppressWarnings("UnusedDeclaration")
  public void truncateBreaks(int level)
  {
    if (breakPoints == null)
    {
      return;
    }

    Iterator<BreakPoint> iter = breakPoints.iterator();
    while (iter.hasNext())
    {
      BreakPoint breakPoint = iter.next();
      if (breakPoint.level >= level)
      {
        iter.remove();
      }
    }
  }

  /**
   * Both ends are inclusive, and only the cached level field moves.
   */
  @SuppressWarnings("UnusedDeclaration")
  public void shiftBreaks(int start, int end, int shift)
  {
    if (breakPoints == null)
    {
      return;
    }

    for (BreakPoint breakPoint : breakPoints)
    {
      if (breakPoint.level >= start && breakPoint.level <= end)
      {
        breakPoint.level += shift;
      }
    }
  }

  /**
   * A null break is ignored. Sorting with dropLastZero false keeps zero-level breaks but removes
   * adjacent duplicates.
   */
  public void addBreak(BreakPoint breakPoint)
  {
    if (breakPoint == null)
    {
      return;
    }
    if (breakPoints == null)
    {
      breakPoints = new ArrayList<BreakPoint>();
    }
    breakPoints.add(breakPoint);
    sortBreaks(false);
  }

  /**
   * Requires the list to exist, meaning a break was added or sortBreaks ran. A match needs the
   * same element instance and an equal computed level; offset and relative are not compared
   * directly.
   */
  public boolean containsBreak(BreakPoint breakPoint)
  {
    for (BreakPoint bp : breakPoints)
    {
      if (breakPoint.element == bp.element && breakPoint.computeLevel() == bp.computeLevel())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The marker argument becomes the new break's relative flag.
   */
  public void addBreakAt(RenderBox element, boolean marker, boolean dropLastZero)
  {
    if (breakPoints == null)
    {
      breakPoints = new ArrayList<BreakPoint>();
    }
    breakPoints.add(new BreakPoint(element, marker));
    sortBreaks(dropLastZero);
  }

  /**
   * When dropLastZero is set, every break whose level is 0 is removed, not only the last one. A
   * break that repeats the kept one before it in element, relative flag and offset is dropped if
   * its element has a parent box. Because lastBp resets after a removal, three identical
   * neighbours keep the first and the third.
   */
  public void sortBreaks(boolean dropLastZero)
  {
    if (breakPoints == null)
    {
      breakPoints = new ArrayList<BreakPoint>();
    }
    Collections.sort(breakPoints, breakComparator);
    Iterator<BreakPoint> iter = breakPoints.iterator();
    BreakPoint lastBp = null;
    while (iter.hasNext())
    {
      BreakPoint bp = iter.next();
      if (dropLastZero && bp.computeLevel() == 0)
      {
        iter.remove();
        lastBp = null;
        continue;
      }
      if (lastBp != null && lastBp.element == bp.element && lastBp.relative == bp.relative && lastBp.offset == bp.offset
          && lastBp.element.getParentBox() != null)
      {
        iter.remove();
        lastBp = null;
        continue;
      }
      lastBp = bp;
    }
  }

  /**
   * A break whose level equals the previous kept break is removed unless it is a different
   * ContainerBox. The reset of lastBp means that in a run of equal levels, every other break
   * survives.
   */
  public void removeAdjacentBreaks()
  {
    if (breakPoints == null)
    {
      return;
    }
    Iterator<BreakPoint> iter = breakPoints.iterator();
    BreakPoint lastBp = null;
    while (iter.hasNext())
    {
      BreakPoint bp = iter.next();
      if (lastBp != null && lastBp.computeLevel() == bp.computeLevel())
      {
        if (!(bp.element instanceof ContainerBox) || bp.element == lastBp.element)
        {
          iter.remove();
          lastBp = null;
          continue;
        }
      }
      lastBp = bp;
    }
  }

  @SuppressWarnings("UnusedDeclaration")
  public int getLastBreakLevel()
  {
    // With the list sorted, this is the cached level of the highest break.
    return breakPoints == null || breakPoints.size() == 0 ? 0 : breakPoints.get(breakPoints.size() - 1).level;
  }

  public int getBreakCount()
  {
    return breakPoints == null ? 0 : breakPoints.size();
  }

  /**
   * Leaves breakPoints, available, baseline and width untouched, so breaks collected during layout
   * survive into painting.
   */
  public void reset()
  {
    widthStack = new Stack<>();
    positionStack = new Stack<>();
    currentPosition = null;
    pendingOffset = 0f;
    lastBreak = null;
    ready = true;
    measuring = false;
    measured = false;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void resetAll()
  {
    reset();
    baseline = 0;
  }

  public void pushWidth(float width)
  {
    widthStack.push(width);
  }

  public void popWidth()
  {
    if (!widthStack.empty())
    {
      widthStack.pop();
    }
  }

  public float getCurrentWidth()
  {
    return widthStack.size() == 0 ? width : widthStack.peek();
  }

  public float getWidth()
  {
    return width;
  }

  public void setWidth(float width)
  {
    this.width = width;
    // Clearing first keeps the stack at exactly one entry, so earlier pushWidth calls are
    // discarded.
    widthStack.clear();
    pushWidth(width);
  }

  public float getAvailable()
  {
    return available;
  }

  public void consumeAvailable(float dh)
  {
    available -= dh;
  }

  /**
   * A null box is replaced by a zero box so that push and pop stay paired. currentPosition is
   * created at the baseline point on first use, then moved by the pushed box.
   */
  public void pushPosition(LayoutBox lb)
  {
    if (lb == null)
    {
      lb = new LayoutBox(0f, 0f);
    }
    positionStack.push(lb);
    if (currentPosition == null)
    {
      currentPosition = new LayoutBox(0f, -baseline);
    }
    currentPosition.moveTo(lb);
  }

  /**
   * The popped box is handed to currentPosition.add, matching the moveTo done in pushPosition.
   */
  public void popPosition()
  {
    if (positionStack.size() != 0)
    {
      LayoutBox last = positionStack.pop();
      if (currentPosition != null)
      {
        currentPosition.add(last);
      }
    }
    else
    {
      System.out.println("STACK!");
    }
  }

  /**
   * While inline, the accumulated position is kept across the call.
   */
  public void clearPosition()
  {
    if (!getInline())
    {
      currentPosition = null;
    }
  }

  public LayoutBox peekPosition()
  {
    if (positionStack.size() == 0)
    {
      return null;
    }
    return positionStack.peek();
  }

  /**
   * A new box is returned on each call, so callers may change it without affecting this state.
   */
  public LayoutBox getBaselinePoint()
  {
    return new LayoutBox(0f, -baseline);
  }

  public float getBaselineOffset()
  {
    return -baseline;
  }

  public String toString()
  {
    return "w: " + getCurrentWidth()
        + ", h: " + getAvailable()
        + ", stack: " + positionStack
        + ", " + (fixed ? "cannot stretch " : "stretchable ") + (breakPoints != null ? breakPoints : "");
  }

  public boolean isActive()
  {
    return active;
  }

  public boolean isBlockLevel()
  {
    return false;
  }

  public boolean isFloating()
  {
    return false;
  }

  public boolean allowsBreak()
  {
    return true;
  }

  public void setSuppressed(boolean suppressed)
  {
    this.suppressed = suppressed;
  }

  public void putAnchor(BlockLayoutBox element, String href)
  {
    if (anchors == null)
    {
      anchors = new HashMap<String, BlockLayoutBox>();
    }
    anchors.put(href, element);
  }

  /**
   * An anchor's page is 1 plus the number of leading breaks whose level is at most the anchor's
   * top spacing. The loop stops at the first higher break, which assumes sorted order. For
   * example, breaks at 800 and 1600 and an anchor top of 1000 give page 2. Each anchor must be a
   * BlockRender, or the cast fails.
   */
  public void fillPageNumbers(Map<String, String> refMap)
  {
    if (anchors != null)
    {
      for (String key : anchors.keySet())
      {
        int top = ((BlockRender) anchors.get(key)).getTopSpacing();
        int page = 1;
        if (breakPoints != null)
        {
          for (BreakPoint bp : breakPoints)
          {
            int level = bp.computeLevel();
            if (level <= top)
            {
              page++;
            }
            else
            {
              break;
            }
          }
        }
        refMap.put(key, page + "");
      }
    }
  }

  private boolean paused;

  public static class BreakPoint implements Comparable<BreakPoint>
  {
    public int level;
    public RenderBox element;
    public boolean relative;
    public int offset;
    public boolean forced;
    public boolean last;
    public Measurable marker;
    public PageSize pageSize;
    public int order;

    public BreakPoint(RenderBox element, boolean relative)
    {
      this.element = element;
      this.relative = relative;
    }

    public BreakPoint(RenderBox element, boolean relative, int offset)
    {
      this.element = element;
      this.relative = relative;
      this.offset = offset;
    }

    /**
     * Walks forward through next siblings, climbing to the parent box only when there is no next
     * sibling, until the chain ends or be is found.
     */
    public boolean isWithin(BlockRender be)
    {
      if (be == this.element)
      {
        return true;
      }
      RenderBox root = this.element.next != null ? this.element.next : this.element.getParentBox();
      while (root != null)
      {
        if (be == root)
        {
          return true;
        }
        root = root.next != null ? root.next : root.getParentBox();
      }
      return false;
    }

    /**
     * The level is refreshed only when top is positive, or zero for a non-relative break;
     * otherwise the cached level is reused. A relative break uses top, and a non-relative one uses
     * top plus height. For example, top spacing 300, y 100, height 50, non-relative and offset 5
     * give a level of 250 and a return of 255. Sorting and comparing therefore update the cached
     * levels.
     */
    public int computeLevel()
    {
      int top = element.getTopSpacing() - element.getY();
      if (top > 0 || (top == 0 && !relative))
      {
        level = top + (relative ? 0 : element.getHeight());
      }
      return level + offset;
    }

    public String toString()
    {
      return "" + computeLevel();
    }

    /**
     * Elements are compared by identity, together with the relative flag and offset, which matches
     * the duplicate test in sortBreaks.
     */
    public boolean equals(Object obj)
    {

      if (obj instanceof BreakPoint && element == ((BreakPoint) obj).element && relative == ((BreakPoint) obj).relative && offset == ((BreakPoint) obj).offset)
      {
        return true;
      }
      return false;

    }

    public int compareTo(BreakPoint o)
    {
      return computeLevel() - o.computeLevel();
    }
  }

  /**
   * Orders the same way as compareTo, ascending by computed level.
   */
  public Comparator<BreakPoint> breakComparator = new Comparator<BreakPoint>()
  {
    public int compare(BreakPoint bp1, BreakPoint bp2)
    {
      return bp1.computeLevel() - bp2.computeLevel();
    }
  };

  public boolean getPaused()
  {
    return paused;
  }

  public void setPaused(boolean paused)
  {
    this.paused = paused;
  }

  public void addItem(AnnotationGroup item)
  {
    if (items == null)
    {
      items = new ArrayList<AnnotationGroup>();
    }
    items.add(item);
  }

  protected boolean inline;

  public boolean getInline()
  {
    return inline;
  }

  public void onTagName(String tagName)
  {
  }

  public static class BreakRef
  {
    BreakPoint target;
    int index;

    public BreakRef(BreakPoint bp, int index)
    {
      target = bp;
      this.index = index;
    }
  }

  protected float lastWidth;

  public float getLastWidth()
  {
    return lastWidth;
  }

  /**
   * Null is never a reserved word; other input is trimmed and lowercased to match how the set was
   * filled.
   */
  public static boolean isReservedWord(String w)
  {
    if (w == null)
    {
      return false;
    }
    return langWords.contains(w.trim().toLowerCase());
  }

  public boolean isEmptyBlock()
  {
    return false;
  }

  /**
   * Post-increment, so the first id after resetIds is 0.
   */
  public int nextId()
  {
    return idCounter++;
  }

  public void resetIds()
  {
    idCounter = 0;
  }

  public float getMaxWidth()
  {
    return maxWidth;
  }

  public void setMaxWidth(float maxWidth)
  {
    this.maxWidth = maxWidth;
  }

  public boolean getFinished()
  {
    return finished;
  }

  public void setFinished(boolean finished)
  {
    this.finished = finished;
  }

  // -- struct tree --
  public enum StructTag
  {
    Artifact,
    P,
    Table,
    THead,
    TBody,
    TFoot,
    TR,
    TH,
    TD,
    H,
    H1,
    H2,
    H3,
    H4,
    H5,
    H6,
    L,
    LI,
    Lbl,
    LBody,
    Figure,
    Formula,
    Span,
    Quote,
    Note,
    Reference,
    BibEntry,
    Code,
    Link,
    Annot,
    Sect,
    Div,
    BlockQuote,
    Caption,
    TOC,
    TOCI,
    Index,
    NonStruct,
    Private,
    Layout,
    Pagination,
    Page,
    Document,
    Part,
    Art,
  }
}
