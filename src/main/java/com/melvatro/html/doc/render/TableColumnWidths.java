package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Size;

import java.util.Vector;

public final class TableColumnWidths extends BaseRender { // computes the widths of table columns

    private Length[] columnWidths; // Specified column widths

    private float totalWidth;

    public TableColumnWidths(TableBox2 table) {
      super(table);
    }

    private float computeColumnWidths(final int n) {

      // Computed once: later calls return the cached total whatever n is passed, so the column
      // count of the first call fixes the array size.
      if( columnWidths != null) return totalWidth;

      columnWidths = new Length[n];
      for( int i=0; i<n; i++) columnWidths[i] = Length.NOT_SET; // placeholder width for every column
      totalWidth = 0;

      for( int i=0; i<n; i++) {
        final Length l = table.findCell(i).getSpecifiedWidth();

        float w = 0;
        // Only a positive resolved percentage adds to totalWidth; fixed widths are kept in
        // columnWidths but add nothing to the total.
        if( l.isPercent() && l.toFloat(table.getContainerWidth(), null) > 0)
          w = l.toFloat(table.getContainerWidth(), null);
        if( (l.isPercent() || l.isFixed()) && !l.isNull()) {
          columnWidths[i] = l;
          totalWidth += w;
        }
      }

      final TableBox body = table.getFirstNonEmptyRow();
      if( body == null) return totalWidth;

      final BlockBox body2 = body.getBody();

      Cell cell1, cell0 = null;

      // Line i of the first non-empty row fills column i, so its line count must not exceed n.
      for( int i=0, n2 = body2.getTotalLines(); i<n2; i++) {
        float w = 0;
        cell1 = body2.getCellAt(i);

        Length l = cell1.getStyle().getWidth();
        if( !l.isAuto() && !l.isNull())
          w = cell1.toPixels( l, table.getContainerWidth());

        // Only columns still unset after the header pass take a width here; cell1 != cell0 skips a
        // cell that repeats on consecutive lines.
        if( columnWidths[i].isNull() && !l.isNull() && cell1 != cell0) {
          final int span0 = Math.max( 1, table.findCell(i).getSpan());
          final int span1 = Math.max( 1, cell1.getColSpan());
          if( span0 != span1) {
            // Rescales between span counts, e.g. w = 30 with span0 = 2 and span1 = 3 gives 20.
            w = w * span0 / span1;
            columnWidths[i] = Length.of( Length.Kind.Fixed, w);
            totalWidth += w;
          }
          else if(l.isAuto()) columnWidths[i] = l;
          else {
            columnWidths[i] = l.isPercent() ? l : Length.of( Length.Kind.Fixed, w); // a percentage scales with the grid
            totalWidth += w;
          }
        }
        cell0 = cell1;
      }
      return totalWidth;
    }


    /**
     * A column's part of the share in an auto-width table: its content width scaled to the share, or
     * between its narrowest and its content width when the share is less than the content needs.
     */
    private float autoShare(int i, float share, float preferred, float minimum) {
      final float[] pref = table.columnPreferred, min = table.columnMinimum;
      if( share >= preferred) return share * pref[i] / preferred;
      if( share <= minimum) return minimum > 0 ? share * min[i] / minimum : 0;
      return min[i] + (share - minimum) * (pref[i] - min[i]) / (preferred - minimum);
    }


    @Override
    public Size computeLayout( final float availableWidth) {
        // Recomputes only when the available width changes; width and height of the result are
        // both the column total.
        if (cachedAvailable != availableWidth) {
            cachedWidth = computeColumnWidths(table.getCellCount());
            cachedAvailable = availableWidth;
        }
        return new Size(cachedWidth, cachedWidth);
    }


    @Override
    public Size constrainSize( float width, float baseWidth) {
      final Length tw = table.getTableWidth();

      // a percentage table width raises both widths
      if( tw.isPercent() && !tw.isNull())
        width = baseWidth = Math.max( width,
            tw.toFloat(table.getContainerWidth(), null) - table.totalHorizontalSpacing());
      // A fixed table width lifts baseWidth to at least 1e6.
      if( tw.isFixed() && baseWidth < 1e6f) baseWidth = 1e6f;

      return new Size( width, baseWidth);
    }


    @Override
    public RenderResult layoutCells(BlockRender.RenderPass pass, LayoutState context) {
        final float availableWidth = table.getAvailableWidth();

        // computed only once, later calls return the cached widths
        computeColumnWidths(table.getCellCount());

        final int n = table.getCellCount();
        Vector v = new Vector (n); // stores column widths

        // spinSize counts unset columns whose cellWidth is positive; the share below is divided by
        // it.
        int spinSize = 0;
        int unset = 0;
        float xt = 0;
        float absoluteSize = 0;
        float xtFactor = 0;

        for( int i=0; i<n; i++) {
          if( columnWidths[i].isPercent()) {
            final float ww = columnWidths[i].toFloat(table.getContainerWidth(), null);
            v.add(new Float(ww));
            xt += ww;
          }
          else
          if( columnWidths[i].isAuto() || columnWidths[i].isFixed()) { // auto or fixed
            float w = columnWidths[i].toFloat(availableWidth, table.element);
            v.add(new Float(w));
            absoluteSize += w;
            xtFactor += columnWidths[i].getFlex();
          }
          else
          if( columnWidths[i].isNull()) {
            v.add(new Float(0));
            unset++;
            spinSize += table.cellWidth(i) > 0 ? 1 : 0;
          }
        }
        float spacing = table.horizontalSpacing();
        float total = xt + absoluteSize;
        float preferred = 0, minimum = 0;
        for( int i=0; i<n; i++) if( columnWidths[i].isNull() && table.columnPreferred != null) {
          preferred += table.columnPreferred[i];
          minimum += table.columnMinimum[i];
        }

        // Unset columns are filled only when percentage and auto widths together leave them their
        // narrowest content width.
        if( unset != 0 && !(total + minimum > availableWidth)) {
          assert spinSize >= unset;
          // share the remaining width among the unset columns
          float share = availableWidth - xt - absoluteSize - spacing * (spinSize - unset);
          float left = share;
          int last = 0;
          for( int i=0; i<n; i++) {
            if( columnWidths[i].isNull()) {
              int cellWidth = table.cellWidth(i);
              // Equal split, e.g. availableWidth 500, xt 200, absoluteSize 100, no spacing term
              // and spinSize 2 give 100 each; in an auto-width table split by content width.
              float w = preferred > 0 ? autoShare(i, share, preferred, minimum) : share / spinSize;
              v.set( i, new Float(w));
              left -= w;
              // Stops once less than about half a pixel is left; unset columns after that keep
              // width 0.
              if( ((int)(left - 0.5)) <= 0) break;
              last = i;
              unset--;
              assert spinSize >= cellWidth;
            }
          }
          // A whole-pixel remainder goes to the column recorded as last before the break.
          if( ((int)left) > 0) {
            Float t = (Float)v.get(last) + left;
            v.set( last, new Float(t.floatValue()));
          }
          total = availableWidth;
        }
        else if( total + minimum != availableWidth) {
          // unset columns keep their narrowest content width; percentage columns scale to the width
          // left (down too: spacing and borders take a part)
          for( int i=0; i<n; i++) if( columnWidths[i].isNull() && table.columnMinimum != null)
            v.set( i, new Float(table.columnMinimum[i]));
          if( xt != 0) {
            xt = 0;
            for( int i=0; i<n; i++) {
              if( columnWidths[i].isPercent()) {
                // Scales percentages up, e.g. 100 with availableWidth 600 and total 400 becomes
                // 150.
                float wc = columnWidths[i].toFloat(table.getContainerWidth(), null) * (availableWidth - minimum) / total;
                v.set( i, new Float(wc));
                xt += wc;
              }
            }
          }

          // auto columns share the rest by their flex
          if( xtFactor > 0) {
            for( int i=0; i<n; i++) if(columnWidths[i].isAuto()) absoluteSize -= (Float)v.get(i);
            final float fixedSize = absoluteSize;
            for( int i=0; i<n; i++) {
              if(columnWidths[i].isAuto()) {
                // Flex share of the width left after percentage and fixed columns, never below 0.
                float wc = Math.max( columnWidths[i].getFlex()*(availableWidth-xt-minimum-fixedSize)/xtFactor, 0);
                v.set( i, wc);
                absoluteSize += wc;
              }
            }
          }

          total = xt + absoluteSize + minimum;
        }


        // The tolerance keeps float rounding from being spread as leftover width.
        if( !Length.approxEquals( total, availableWidth)) {
          // spread any width left over across all columns
          float availLeft2 = availableWidth - total;
          if( availLeft2 > 0) {
            float left = availLeft2;

            // Adds availLeft2 / n to every column from last to first, e.g. 10 over 3 columns adds
            // about 3.33 each; the rounding residue in left goes to the last column.
            int i = n;
            while( i != 0) {
              float shift = availLeft2/n;
              left -= shift;
              float xx = shift + (Float)v.get(i-1);
              i--;
              v.set( i, new Float(xx));
            }
            if( n > 0) {
              Float t = (Float)v.get(n-1);
              v.set( n-1, new Float(t.floatValue()+left));
            }
          }
        }

        float columnX = 0;

        for( int i=0; i<n; i++) {
          // Stores each column's x start, not its width; entry n holds the right edge without
          // trailing spacing, e.g. widths 100 and 50 with spacing 4 give 0, 104 and 154.
          table.setColumnWidth( i, columnX);
          columnX += (Float)v.get(i) + spacing;
        }
        table.setColumnWidth( n, columnX - spacing);

        return RenderResult.DONE;
      }
}
