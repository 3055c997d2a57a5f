package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.util.Extent;
import com.melvatro.html.doc.util.Length;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Column width computation for {@link TableBox2}.
 */
public class TableColumnsLayout extends Layout {
	private static class ColumnInfo {
		// Width specification taken from the column or from a cell with
		// span == 1.
		public Length widthSpec = Length.AUTO;

		public int spanCount;

		// Same as widthSpec but may be influenced by cell spanning.
		public Length effectiveWidthSpec = Length.AUTO;

		float weight; // Minimum content width of single-span cells
		float maxContentWidth; // Maximum content width of single-span cells
		float minWidth;
		float maxWidth;

		float finalWidth;

		// Cleared as soon as a cell with border, padding, background or content is found.
		boolean empty = true;

	};

	private ColumnInfo columns[];
	private Vector<Element> spanCells;

	private boolean percentPresent = true;
    private float computedWidth;

    /**
     * An empty table returns true.
     */
    public static boolean hasOnlyCells(TableBox2 tbl) {
        for (PageBlockBox c = tbl.getFirstChild(); c != null; c = c.getNextSibling())
            if (!(c instanceof Element))
                return false;
        return true;
    }

    public static boolean isCollapsible(TableBox2 tbl) {
        boolean res = true;
        // Descends through nested tables. A border, float or non-cell first child ends the descent
        // without changing the result; only a cell with getRowSpan() > 1 or an empty nested table
        // makes it false.
        while (tbl != null) {
            Length bdr = tbl.getBorderSpec();
            if (!(bdr.isAuto() || bdr.isUndefined()) || tbl.isFloated()) {
                tbl = null;
                continue;
            }
            PageBlockBox c;
            // Skip in-flow, non-floated children that are not cells:
            for (c = tbl.getFirstChild(); c != null && !(c instanceof Element) && c.isInFlow() && !c.isFloated(); c = c.getNextSibling());
            // Descend into the nested table of a single-span cell; a spanning cell
            // or an empty nested table makes the table not collapsible:
            tbl = null;
            if ((c instanceof Element) && ((c.isInFlow() || c.getDeclaredWidth().isUndefined()))) {
                Element cell = (Element)c;
                if (cell.getRowSpan() > 1 || cell.getNestedTable().isEmptyTable()) {
                    res = false;
                } else
                    tbl = cell.getNestedTable();
            }
        }
        return res;
    }

	@Override
	public int getComputedWidth() {
		// Rounds half up for non-negative widths, e.g. 12.5 becomes 13.
		return (int) (computedWidth + 0.5f);
	}

	@Override
	public String toString() {
		String res = "";
		for (int i = 0; i < columns.length; i++) {
			res = res + "min/max: ";
			res = res + columns[i].weight + "/";
			res = res + columns[i].maxContentWidth + ",";
			res = res + "eff min/max: ";
			res = res + columns[i].minWidth + " ";
			res = res + columns[i].maxWidth + ", computed: ";
			res = res + columns[i].finalWidth + "\n";
		}
		return res;
	}

	public TableColumnsLayout(TableBox2 table) {
		super(table);

		percentPresent = false;
	}

	// Measure components required for by column size and prepare column widths
	// for <code>TableColumn</code> with row span 1.
	public void measureColumn(int column, float availableWidth) throws ForcedTerminationException {
		ColumnInfo columnInfo = columns[column];
		Element maxContentCell = null;

		for (TableBox section : table.getSections()) {
			int rows = section.countRows();

			for (int row = 0; row < rows; row++) {
				GridSlot slot = section.getSlot(row, column);
				Element cell = slot.getLastBlock();

				if (slot.spannedRight || cell == null) {
					continue;
				}

				// We have to render also empty cell showing the border.
				boolean visible = (cell.hasBorder() || cell.hasPadding() || cell.hasBackground() || !cell.isEmptyContent());
				if (visible) {
					columnInfo.empty = false;
				}
				// Every present cell makes maxContentWidth at least 1; only a visible cell makes
				// weight at least 1.
				columnInfo.weight = Math.max(columnInfo.weight, visible ? 1.0f : 0.0f);
				columnInfo.maxContentWidth = Math.max(columnInfo.maxContentWidth, 1.0f);

				Length cellWidth = cell.getWidthSpec();

				// Cells with getRowSpan() > 1 add no width here; distributeSpanningWidths handles
				// them.
				if (cell.getRowSpan() == 1) {
					float minus = cell.computeBaseline(availableWidth);

					columnInfo.weight = Math.max(minus, columnInfo.weight);
					float maxWidth = cell.computeHeight2(availableWidth);
					if (maxWidth > columnInfo.maxContentWidth) {
						columnInfo.maxContentWidth = maxWidth;
						maxContentCell = cell;
					}

					if (32760.0F < Length.resolve(cellWidth, availableWidth, cell.vertical)) {
						// Clamp very large widths to avoid arithmetic overflows.
						cellWidth = table.getLengthFactory().create(Length.Unit.Fixed, 32760.0F);
					}
					if (cellWidth.isInvalid()) {
						// Treat an invalid width as 0:
						cellWidth = table.getLengthFactory().create(Length.Unit.Fixed, 0f);
					}

					// Set initial (non-approximated) widths for column.
					// Ignore percentages smaller then already set.
					// Get maximum of column fixed (pixel) widths.
					switch (cellWidth.getUnit()) {
					case Percent:
						percentPresent = true;
						if (cellWidth.isPositive()) {
							// The largest positive percent wins and replaces any fixed or relative
							// spec.
							if (!columnInfo.widthSpec.isPercent()
									|| cellWidth.getPercentValue() > columnInfo.widthSpec.getPercentValue()) {
								columnInfo.widthSpec = cellWidth;
							}
						}
						break;
					case Relative:
						float width1 = Length.resolve(cellWidth, availableWidth, cell.vertical);
						float width2 = Length.resolve(columnInfo.widthSpec, availableWidth, cell.vertical);
						if (width1 > width2) {
							columnInfo.widthSpec = cellWidth;
						}
						break;
					case Fixed:
						// Once a column has a percent spec, fixed widths are ignored; otherwise
						// the largest fixed width wins.
						if (cellWidth.isPositive() && !columnInfo.widthSpec.isPercent()) {
							float fixed = cell.computeWidthFor(cellWidth, availableWidth);
							if (columnInfo.widthSpec.isFixed()) {
								float current = Length.resolve(columnInfo.widthSpec, availableWidth, cell.vertical);
								if (fixed > current || (current == fixed && maxContentCell == cell)) {
									columnInfo.widthSpec = table.getLengthFactory().create(Length.Unit.Fixed, fixed);
								}
							} else {
								columnInfo.widthSpec = table.getLengthFactory().create(Length.Unit.Fixed, fixed);
							}
						}
						break;
					default: // AUTO remains unchanged in priority
						break;
					}

					// Mark the column as sized by a single-span cell.
					if (columnInfo.widthSpec != null && !columnInfo.widthSpec.isAuto()) {
						columnInfo.spanCount = 1;
					}
				}
			}
		}

		// Ensures maxContentWidth >= weight for the column.
		columnInfo.maxContentWidth = Math.max(columnInfo.maxContentWidth, columnInfo.weight);
	}

	// Distribute widths of <code>TableColumn</code> cells with column span > 1
	// to single columns according to calculated column widths.
	public void distributeSpanningWidths(int column, float availableWidth) throws ForcedTerminationException {
		ColumnInfo columnInfo = columns[column];

		for (TableBox section : table.getSections()) {
			int rows = section.countRows();

			ArrayList<Integer> fixedRows = new ArrayList<Integer>();
			for (int row = 0; row < rows; row++) { // collect rows whose spanning cell
													// covers a fixed-width column
				GridSlot slot = section.getSlot(row, column);
				Element cell = slot.getLastBlock();
				// Only the first column of a spanning cell is checked, and only spans smaller than
				// the column count. Rows found here are skipped below, so such cells never reach
				// spanCells.
				if (!slot.spannedRight && cell != null && cell.getRowSpan() != 1
						&& ((column == 0) || section.getCell(row, column - 1) != cell) && cell.getRowSpan() < columns.length) {
					boolean found = false;
					for (int i = 0; i < cell.getRowSpan(); i++) {
						if (columns[column + i].widthSpec.isFixed()) {
							found = true;
							break;
						}
					}
					if (found) {
						fixedRows.add(row);
					}
				}
			}

			for (int row = 0; row < rows; row++) {
				GridSlot slot = section.getSlot(row, column);
				Element cell = slot.getLastBlock();

				if (slot.spannedRight || cell == null
						|| fixedRows.contains(row)
				) {
					continue;
				}
				Length widthSpec = cell.getWidthSpec();

				if (cell.getRowSpan() == 1) {
					continue;
				}

				if (column == 0 || section.getCell(row, column - 1) != cell) { // Treat only first column of cellspan.
					addSpanningCell(cell);

					// Reset Length of spanned columns if the percentage width of
					// the spanning cell exceeds the column width.
					Length reducedWidth;
					if (Length.resolve(widthSpec, availableWidth, cell.vertical) > Length.resolve(columnInfo.widthSpec,
							availableWidth, cell.vertical)
							&& widthSpec.isPercent()) {

						float totalWeight = 0;
						// Example: cell 60% over columns with weights 10 and 20 gives 20% and 40%.
						for (int i = 0; i < cell.getRowSpan(); i++) {
							totalWeight += columns[column + i].weight;
						}

						// Weight has no impact on unset column size
						// if total weight == 0:
						for (int i = 0; i < cell.getRowSpan(); i++) {
							// Columns sized by a single-span cell (spanCount == 1) keep their
							// spec.
							if (columns[column + i].spanCount != 1) {

								reducedWidth = (totalWeight == 0) ? Length.AUTO : table.getLengthFactory()
										.create(Length.Unit.Percent, columns[column + i].weight / totalWeight
												* widthSpec.getValue());
								if (!(columns[column + i].widthSpec.getValue() > reducedWidth.getValue())) { // NaN is also set
									columns[column + i].widthSpec = reducedWidth;

									// Set spanCount so that every unset
									// sub-column gets proportional
									// distributed widthSpec.
									columns[column + i].spanCount = cell.getRowSpan();
								}
							}
						}

					}
				}
			}
		}

		columnInfo.maxContentWidth = Math.max(columnInfo.maxContentWidth, columnInfo.weight);
	}

	public void resetCellWidths(int column) {
		for (TableBox section : table.getSections()) {
			int rows = section.countRows();

			for (int row = 0; row < rows; row++) {
				GridSlot slot = section.getSlot(row, column);
				Element cell = slot.getLastBlock();

				if (slot.spannedRight || cell == null || cell.getRowSpan() != 1) {
					continue;
				}
				// Only single-span cells are reset; -32768 matches the value reset() writes into
				// lastWidth.
				cell.cachedMinWidth = -32768.0F;
				cell.cachedHeight = -32768.0F;
				cell.cachedWidth = -32768;
				cell.lastAvailableWidth = -32768.0F;
			}
		}
	}

	/**
	 * Auto table layout algorithm.
	 */
	@Override
	public void initColumns(float availableWidth) throws ForcedTerminationException {
		// Columns are reused while lastWidth > 0; reset() clears columns and sets lastWidth to
		// -32768 to force recomputation.
		if (lastWidth > 0 && columns != null) {
			// Columns are already initialized.
			return;
		}

		percentPresent = false;

		int count = table.getColumnCount();

		// An existing array is reused, so the column count must not have changed since allocation.
		if (columns == null) {
			columns = new ColumnInfo[count];

			for (int i = 0; i < count; i++) {
				columns[i] = new ColumnInfo();
			}
		}

		spanCells = new Vector<Element>();

		// Take column width specifications from table model.
		// Collect maximal pixel length.

		for (int i = 0; i < count; i++) {
			TableColumn column = table.cellAt(i);

			Length length = column.getWidthSpec();

			float screenHeight = 0f;
			float lm;
			if (length.isFixed() && (lm = Length.resolve(length, availableWidth, table.vertical)) > 0) {
				screenHeight = lm;
			}

			// Negative fixed or undefined widths become AUTO.
			if (length.isAuto() || ((length.isFixed() || length.isUndefined()) && length.isNegative())) {
				// Negative fixed or undefined widths are treated as AUTO:
				length = Length.AUTO;
			}

			// Only span-1 column specs apply; a positive fixed width also raises maxContentWidth
			// to that width.
			if (!length.isAuto() && column.getSpan() == 1) {
				columns[i].widthSpec = length;
				if (length.isFixed() && columns[i].maxContentWidth < screenHeight) {
					columns[i].maxContentWidth = screenHeight;
				}
			}
		}

		// Get initial widths for columns
		// while ignoring colSpan.

		for (int i = 0; i < count; i++) {
			measureColumn(i, availableWidth);
		}

		// Distribute mininum and maximum widths of 2+ span cells to spanned column elements.

		for (int i = 0; i < count; i++) {
			distributeSpanningWidths(i, availableWidth);
		}

		// Sort spanning cells according to their ascending span:

		Collections.sort(spanCells, new Comparator<Element>() {
			@Override
			public int compare(Element o1, Element o2) {
				return o1.getRowSpan() - o2.getRowSpan();
			}

		});
	}

	@Override
	public Extent computeSize(float availableWidth) throws ForcedTerminationException {
		initColumns(availableWidth - table.getFixedHeight());

		float spanningWidth = computeSpanningWidth();

        lastWidth = availableWidth;
		float minWidth = 0;
		float maxWidth = 0;
		float percents = 0f;
		float fixed = 0f;
		float prevPercent = 1.f / 128 ; // Lower bound for percent divisors
		int maxLimit = 1000000; // Upper bound for the computed width
		float initialPercent = 100;
        
        boolean isTableCollapsible = isCollapsible(table);

		for (int i = 0; i < columns.length; i++) {
			minWidth += columns[i].minWidth;
			maxWidth += columns[i].maxWidth;
            if (isTableCollapsible) {
    			if (columns[i].effectiveWidthSpec.isPercent()) {
    				float percentValue = Math.min(columns[i].effectiveWidthSpec.getPercentValue(), initialPercent);
    				// Table width implied by one percent column. Example: maxWidth 50 at 25% gives
    				// 200. Clamping to initialPercent keeps the percents summed across columns at
    				// or below 100.
    				percents = Math.max(columns[i].maxWidth * 100 / Math.max(percentValue, prevPercent), percents);
    				initialPercent -= percentValue;
    			} else
    				fixed += Math.max(columns[i].maxWidth, Length.resolve(columns[i].effectiveWidthSpec, availableWidth, table.vertical));
            }
		}
        if (isTableCollapsible) {
    		// Fixed content must fit in the percent left over. Example: fixed 200 with 60% used
    		// gives 200 * 100 / 40 = 500. prevPercent keeps the divisor positive when percents
    		// reach 100.
    		computedWidth = fixed * 100 / Math.max(initialPercent, prevPercent);
    		computedWidth = Math.min(computedWidth, maxLimit);
    		// The width implied by the percentage columns is also taken into account:
    		computedWidth = Math.max(computedWidth, Math.min(percents, maxLimit));
    		// The implied width raises maxWidth only when every child of the table is a cell.
    		if (computedWidth > maxWidth && hasOnlyCells(table)) {
                maxWidth = computedWidth;
            }
        }

		// Set table size according to spanning:
		maxWidth = Math.max(maxWidth, spanningWidth);

		return new Extent(minWidth, maxWidth);
	}

	@Override
	public Extent computeMinMaxWidth(float minWidth, float maxWidth) {
		Length declWidth = table.getDeclaredWidth();

		// If table width is given by CSS then this overrides
		// min+max computed from its content:
		if (declWidth.isFixed() && declWidth.isPositive()) {
			// A positive fixed CSS width sets both bounds but never goes below the content
			// minimum. Example: min 80, max 300, declared 200 gives 200/200.
			minWidth = maxWidth = Math.max(minWidth, Length.resolve(declWidth, 1, table.isVerticalMode()));
		}
		return new Extent(minWidth, maxWidth);
	}

	/**
	 * Compute spanning width.
	 * 
	 * @return Spanning width
	 * @throws ForcedTerminationException 
	 */
	public float computeSpanningWidth() throws ForcedTerminationException {
		float availableWidth = table.getBorderSpacingValue();

		// Result is reused while lastWidth equals this value; computeSize and reset() also write
		// lastWidth, which invalidates the cache.
		if (lastWidth == availableWidth) {
			return cachedSpanningWidth;
		}

		// Get minimal width for all columns and maximal width
		// for cells that are spanning over 2+ columns.

		float tableSpanning = 0f;
		int len = columns.length;

		float cellSpacing = table.getCellSpacingX();

		// Effective values restart from the measured ones on every pass, so repeated passes do not
		// accumulate span adjustments.
		for (int i = 0; i < len; i++) {
			columns[i].effectiveWidthSpec = columns[i].widthSpec;
			columns[i].minWidth = columns[i].weight;
			columns[i].maxWidth = columns[i].maxContentWidth;
		}

		// Iterate through spanned columns with narrowest spanning first.

		for (int k = 0; k < spanCells.size(); k++) {
			Element currentCell = spanCells.get(k);

			if (currentCell == null) {
				break;
			}

			int currentSpan = currentCell.getRowSpan();

			Length cellWidthSpec = currentCell.getWidthSpec();
			if (!cellWidthSpec.isRelative() && cellWidthSpec.isNegative()) {
				// Negative widths are treated as AUTO:
				cellWidthSpec = Length.AUTO;
			}

			int currentColumn = currentCell.getColumnIndex();

			// Because of that order, the break also skips every later, wider spanning cell.
			if (columns[currentColumn].effectiveWidthSpec.isFixed()) {
				// Stop at a spanning cell that starts in a fixed-width column.
				break;
			}

			int column = currentColumn;

			// cellSpacing is added once here and subtracted once per spanned column below, so the
			// net is minus (span - 1) gaps. Example: span 3, spacing 2: +2 - 6 = -4.
			float totalSpanningMin = currentCell.getMinWidth(availableWidth) + currentCell.getExtraSpacing() + cellSpacing;
			float totalSpanningMax = currentCell.getMaxWidth(availableWidth) + currentCell.getExtraSpacing() + cellSpacing;

			float spanWidth = 0f;
			float columnsMin = 0f;
			float columnsMax = 0f;
			boolean allPercent = true;
			boolean allFixed = true;
			boolean hasAuto = false;
			boolean allEmpty = true;
			float totalFixed = 0;

			for (; column < len && currentSpan > 0; column++) {
				ColumnInfo columnData = columns[column]; // Reference for
															// readability

				switch (columnData.widthSpec.getUnit()) {
				case Fixed: {
					float fixed = Length.resolve(columnData.widthSpec, 1, table.isVerticalMode());
					if (fixed > 0) {
						totalFixed += fixed;
						allPercent = false;
						break;
					}
				}
					// A non-positive fixed width is handled like auto
				case Auto:
					hasAuto = true;
					// NO break
				default:
					// A percent set on effectiveWidthSpec by an earlier spanning cell is kept and
					// counted in spanWidth; any other non-fixed spec is reset to AUTO.
					if (!columnData.effectiveWidthSpec.isPercent()) {
						columnData.effectiveWidthSpec = Length.AUTO;
						allPercent = false;
					} else {
						spanWidth += columnData.effectiveWidthSpec.getPercentValue();
					}
					allFixed = false;
					break;
				case Percent:
					spanWidth += columnData.widthSpec.getPercentValue();
					allFixed = false;
                    break;
				}

				if (!columnData.empty) {
					allEmpty = false;
				}
				currentSpan--;
				columnsMin += columnData.minWidth;
				columnsMax += columnData.maxWidth;

				// Subtract the spacing of each spanned column.
				totalSpanningMin -= cellSpacing;
				totalSpanningMax -= cellSpacing;
			}

			currentCell.getRowSpan();

			if (cellWidthSpec.isPercent()) {
				if (spanWidth > cellWidthSpec.getPercentValue() || allPercent) {
					// Percentage widths have priority over the spanning numbers.
					cellWidthSpec = Length.AUTO;
				} else {

					// Table width needed so the cell's content fits its percent. Example: content
					// 150 at 30% gives 500.
					tableSpanning = Math.max(tableSpanning,
							Math.max(columnsMax, totalSpanningMax) * 100 / cellWidthSpec.getPercentValue());

					float percentLeft = cellWidthSpec.getPercentValue() - spanWidth;

					// Distribute from columns weight:

					float totalWeight = 0;
					for (int i = currentColumn; i < column; i++) {
						if (!columns[i].effectiveWidthSpec.isPercent()) {
							totalWeight += columns[i].maxWidth;
						}
					}

					// totalWeight and percentLeft shrink together, so the last eligible column
					// receives the exact remainder. Example: cell 50%, spanned percents 20%, two
					// other columns with maxWidth 100 and 50: 20% and 10%.
					for (int i = currentColumn; i < column && totalWeight > 0; i++) {
						if (!columns[i].effectiveWidthSpec.isPercent()) {
							float addPct = percentLeft * columns[i].maxWidth / totalWeight;

							totalWeight -= columns[i].maxWidth;
							percentLeft -= addPct;

							if (addPct > 0) {
								columns[i].effectiveWidthSpec = table.getLengthFactory().create(Length.Unit.Percent, addPct);
							} else {
								columns[i].effectiveWidthSpec = Length.AUTO;
							}
						}
					}

				}
			}

			if ((totalSpanningMin > columnsMin && totalSpanningMax > 0)) {
				if (allFixed) {
					// Minimums follow the fixed-width ratio. Example: spanning min 300 over fixed
					// 100 and 200 gives 100 and 200, unless a column's own min is larger.
					// totalFixed > 0 guards the division.
					for (int i = currentColumn; totalFixed > 0 && i < column; i++) {
						float widthResolved = columns[i].widthSpec.resolve(availableWidth, currentCell.vertical);
						float columnMin = Math.max(columns[i].minWidth, totalSpanningMin * widthResolved / totalFixed);
						totalFixed -= widthResolved;
						totalSpanningMin -= columnMin;
						columns[i].minWidth = columnMin;
					}
				} else if (allPercent) {

					float totalMinPct = 0;
					float totalMaxPct = 0;

					for (int i = currentColumn; i < column; i++) {
						assert columns[i].widthSpec.isPercent() || columns[i].effectiveWidthSpec.isPercent();

						float pct = columns[i].widthSpec.isPercent() ?
								columns[i].widthSpec.getPercentValue() :
								    columns[i].effectiveWidthSpec.getPercentValue();
								    
						// maxWidth is replaced, not raised, while minWidth only grows.
						float addMin = pct * totalSpanningMin / spanWidth;
						float addMax = pct * totalSpanningMax / spanWidth;
						columns[i].minWidth = Math.max(columns[i].minWidth, addMin);
						columns[i].maxWidth = addMax;
						totalMinPct += addMin;
						totalMaxPct += addMax;
					}

					totalSpanningMin -= totalMinPct;
					totalSpanningMax -= totalMaxPct;

				} else {
					// Mixture of widths:
					float totalColumnMax = columnsMax;
					float totalColumnMin = columnsMin;

					// First set minWidth of fixed columns...
					for (int i = currentColumn; totalColumnMax >= 0.0f && i < column; i++) {
						if (!columns[i].widthSpec.isFixed() || !hasAuto || !(totalFixed <= totalSpanningMin)) {
							continue;
						}
						float wDefinition = columns[i].widthSpec.resolve(1, table.isVerticalMode());
						float columnMin = Math.max(columns[i].minWidth, wDefinition);
						totalFixed -= wDefinition;
						totalColumnMin -= columns[i].minWidth;
						totalColumnMax -= columns[i].maxWidth;
						totalSpanningMin -= columnMin;
						columns[i].minWidth = columnMin;
					}
                    
					// ...then distribute the rest to the other columns.
					for (int i = currentColumn; 
							totalColumnMax >= 0.0f && i < column && totalColumnMin < totalSpanningMin; i++) {
                        // Same test as the loop above with the opposite outcome, evaluated on the
                        // updated totals; the columns it admits share the remaining minimum in
                        // proportion to maxWidth.
                        if (!columns[i].widthSpec.isFixed() || !hasAuto || !(totalFixed <= totalSpanningMin)) {
	                        float columnMin = Math.max(columns[i].minWidth,
	                                (totalColumnMax > 0) ? totalSpanningMin * columns[i].maxWidth / totalColumnMax
	                                        : totalSpanningMin);
	                        // Capping by minWidth plus the remaining shortfall keeps the spanned
	                        // columns from growing past the spanning minimum. Example: spanning
	                        // min 300, column mins 100+100, maxWidths 60 and 40: first column
	                        // becomes min(200, 180) = 180, second min(120, 120) = 120, total 300.
	                        float plus = Math.min(columns[i].minWidth + (totalSpanningMin - totalColumnMin), columnMin);
	                        totalColumnMax -= columns[i].maxWidth;
	                        totalColumnMin -= columns[i].minWidth;
	                        totalSpanningMin -= plus;
	                        columns[i].minWidth = plus;
                        }
					}
				}
			}

			if (!cellWidthSpec.isPercent()) {
				if (totalSpanningMax > columnsMax) {
					for (int i = currentColumn; columnsMax >= 0.0f && i < column; i++) {
						// If columnsMax is 0, the first column takes the whole spanning max and
						// the rest keep theirs. Example: spanning max 300 over 100 and 50 gives
						// 200 and 100.
						float columnMax = Math.max(columns[i].maxWidth, (columnsMax > 0) ? totalSpanningMax
								* columns[i].maxWidth / columnsMax : totalSpanningMax);
						columnsMax -= columns[i].maxWidth;
						totalSpanningMax -= columnMax;
						columns[i].maxWidth = columnMax;
					}
				}
			} else {
				// Keep maxContentWidth at least as large as weight:
				for (int i = currentColumn; i < column; i++) {
					columns[i].maxContentWidth = Math.max(columns[i].maxContentWidth, columns[i].weight);
				}
			}
			
			// Columns under an all-empty span are marked non-empty so the even-share step in
			// layoutColumns no longer skips them as empty auto columns.
			if (allEmpty) {
				for (int i = currentColumn; i < column; i++) {
					columns[i].empty = false;
				}
			}
		}

		lastWidth = availableWidth;
		// The result is capped at 1E06, like maxLimit in computeSize.
		cachedSpanningWidth = Math.min(tableSpanning, 1E06F);
		return cachedSpanningWidth;
	}

	public void addSpanningCell(Element block) {
		if (block == null || block.getRowSpan() == 1) {
			return;
		}

		spanCells.add(block);
	}

	@Override
	public void reset() {
		columns = null;
		lastWidth = -32768.0F;
		int length = table.getColumnCount();

		for (int i = 0; i < length; i++) {
			resetCellWidths(i);
		}
	}

	/**
	 * Compute final column widths and column edges.
	 * 
	 * @throws ForcedTerminationException 
	 */
	@Override
	public LayoutBreak layoutColumns(LayoutContext lc, RenderTags tags) throws ForcedTerminationException {
		// usedWidth stays fixed as the base for percent and relative widths, while availableWidth
		// tracks what remains.
		float usedWidth = table.getBorderSpacingValue();
		float availableWidth = usedWidth;
		int len = table.getColumnCount();
		
		// Collect layout information.
		computeSpanningWidth();

		boolean havePercentage = false;
		float totalSpecifiedRelativeWidth = 0;
		int fixedColumns = 0;
		int autoColumns = 0;
		float fixedMaxWidth = 0;
		float autoMaxWidth = 0;
		float totalSpecifiedPercentage = 0;
		float totalSpecifiedAutoWidth = 0;
		int emptyAutoColumns = 0;

		for (int i = 0; i < len; i++) {
			float min = columns[i].minWidth;
			// Every column starts at its minimum, so a negative availableWidth below means the
			// minimums already exceed the width.
			columns[i].finalWidth = min;
			availableWidth -= min;

			Length columnWidth = columns[i].effectiveWidthSpec;

			// Summarizing widths that are fixed, percentual and proportional
			// (Relative). Also count number of fixed and auto columns.
			switch (columnWidth.getUnit()) {
			case Relative:
				totalSpecifiedRelativeWidth += columnWidth.resolve(usedWidth, table.vertical);
				break;
			case Percent:
				havePercentage = true;
				float p = columnWidth.getPercentValue();
				totalSpecifiedPercentage += p;
				break;
			case Fixed:
				fixedColumns++;
				fixedMaxWidth += columns[i].maxWidth;
				break;
			case Undefined:
			case Auto:
	            if (columns[i].empty) {
	                emptyAutoColumns ++;
	            } else {
	                autoColumns++;
	                autoMaxWidth += columns[i].maxWidth;
	                totalSpecifiedAutoWidth += min;
	            }
			default:
				break;
			}
		}

		// Treat percentages:
		if (availableWidth > 0 && havePercentage) {

			for (int i = 0; i < len; i++) {
				Length colSpec = columns[i].effectiveWidthSpec;

				if (colSpec.isPercent() && !colSpec.isSizeUnset()) {
					float width = colSpec.resolve(usedWidth, table.vertical);
					// Limit percentage widths to the table width
					width = Math.min(width, usedWidth);
					// A percent width never goes below the column minimum; the difference from the
					// min already deducted goes back into availableWidth.
					width = Math.max(columns[i].minWidth, width);
					availableWidth += columns[i].finalWidth - width;
					columns[i].finalWidth = width;
				}
			}

			// revise different percentage if they sum is more then 100
			float percentage2Left = totalSpecifiedPercentage - 100;

			// Excess over 100% is removed from the last columns first, never below minWidth.
			// Example: 70% + 50% of 200 removes 40 from the last percent column.
			if (percentage2Left > 0) {
				// percentage to units is valid for all percentages:
				percentage2Left = usedWidth * percentage2Left / 100;
				// start with last column to preserve actually OK table start
				for (int i = len; i != 0; ) {
					i--;
					if (columns[i].effectiveWidthSpec.isPercent()) {
						float wd = columns[i].finalWidth;
						float wd1 = Math.min(wd, percentage2Left);
						percentage2Left -= wd1;
						float wd2 = Math.max(columns[i].minWidth, wd - wd1);
						availableWidth += wd - wd2;
						columns[i].finalWidth = wd2;
					}
				}
			}
		}

		// Address fixed widths.

		if (availableWidth > 0) {

			for (int i = 0; i < len; i++) {
				Length colSpec = columns[i].effectiveWidthSpec;
				if (colSpec.isFixed()
						&& (Length.resolve(colSpec, 1, table.isVerticalMode())) > columns[i].finalWidth) {
					availableWidth += columns[i].finalWidth - colSpec.resolve(1, table.isVerticalMode());
					columns[i].finalWidth = colSpec.resolve(1, table.isVerticalMode());
				}
			}

			// Take relative into account

			if (availableWidth > 0) {
				for (int i = 0; i < len; i++) {
					Length colSpec = columns[i].effectiveWidthSpec;

					// Share all relative widths based on total relative width.
					float columnWidth = Length.resolve(colSpec, usedWidth, table.vertical);

					if (colSpec.isRelative() && !Length.isZero(columnWidth)
							&& !Length.isZero(totalSpecifiedRelativeWidth)) {
						availableWidth += columns[i].finalWidth - columnWidth;
						columns[i].finalWidth = columnWidth;
					}
				}
			}

			// Take auto width columns into account (auto).
			// Share available width with all columns that have auto layout;
			// resolve total autoMaxWidth shared per the column relation in it

			if (availableWidth > 0 && autoColumns != 0) {
				// The auto minimums are added back because finalWidth is replaced, not increased,
				// below. Example: 100 left plus mins 10 and 20 gives 130; maxWidths 30 and 10 give
				// 97.5 and 32.5.
				availableWidth += totalSpecifiedAutoWidth;

				for (int i = 0; i < len; i++) {
					if (columns[i].effectiveWidthSpec.isAuto() && !Length.isZero(autoMaxWidth) && autoMaxWidth > 0
					        && !columns[i].empty) {
					    float width = Math.max(columns[i].finalWidth, availableWidth
								* columns[i].maxWidth / autoMaxWidth);
						availableWidth -= width;
						autoMaxWidth -= columns[i].maxWidth;
						columns[i].finalWidth = width;
					}
				}
			}

			// Share all fixed widths based on the total specified width proportions.
			if (availableWidth > 0 && fixedColumns != 0) {

				for (int i = 0; i < len; i++) {
					if (columns[i].effectiveWidthSpec.isFixed() && !Length.isZero(availableWidth) && !Length.isZero(fixedMaxWidth)) {
						// fixedMaxWidth shrinks along with availableWidth, so the last fixed
						// column takes the remainder.
						float addWidth = availableWidth * columns[i].maxWidth / fixedMaxWidth;
						availableWidth -= addWidth;
						fixedMaxWidth -= columns[i].maxWidth;
						columns[i].finalWidth += addWidth;
					}
				}
			}

			// Take percentage columns into account (of available space).

			if (availableWidth > 0 && percentPresent && totalSpecifiedPercentage < 100) {
				for (int i = 0; i < len; i++) {
					Length colSpec = columns[i].effectiveWidthSpec;
                    
					if (colSpec.isPercent() && !Length.isZero(availableWidth) && !Length.isZero(totalSpecifiedPercentage)) {
						float percentageValue = colSpec.getPercentValue();
						// Example: 60 left, columns at 20% and 10% get 40 and 20.
						float p = availableWidth * percentageValue / totalSpecifiedPercentage;
						availableWidth -= p;
						totalSpecifiedPercentage -= percentageValue;
						columns[i].finalWidth += p;
						if (availableWidth == 0 || totalSpecifiedPercentage == 0) {
							break;
						}
					}
				}
			}

			// Otherwise share rest space evenly among all columns
			// except empty auto columns:
			if (availableWidth > 0 && len > emptyAutoColumns) { 
				// Distribute remained space from end to start:

				int distCount = len - emptyAutoColumns;
				for (int l = len; l != 0 && distCount != 0; ) {
					l --;
					// skip empty auto columns
					if (columns[l].effectiveWidthSpec.isAuto() && columns[l].empty) { 
						continue;
					}
					// Dividing what remains by the columns still to serve gives equal shares.
					// Example: 30 over 3 columns gives 10 each.
					float width = availableWidth / distCount;  
					availableWidth -= width;
					distCount --;
				    columns[l].finalWidth += width;
				}
			}
		}

		// Reduce result if it still exceeds the table width:
		if (availableWidth < 0) {
	        if (availableWidth < 0) {
	            float horizontalSpace = 0.0f;
	            for (int i = len; i != 0;) {
	                i --;
	                if (columns[i].effectiveWidthSpec.isAuto()) {
	                    horizontalSpace += (columns[i].finalWidth - columns[i].minWidth);
	                }
	            }
	            for (int i = len; i != 0 && horizontalSpace > 0;) {
	                i --;
	                if (columns[i].effectiveWidthSpec.isAuto()) {
	                    float availableForReduction = columns[i].finalWidth - columns [i].minWidth;
	                    float availableForReductionRatio = availableWidth * availableForReduction / horizontalSpace;
	                    columns[i].finalWidth += availableForReductionRatio;
	                    availableWidth -= availableForReductionRatio;
	                    horizontalSpace -= availableForReduction;
	                    if (availableWidth >= 0) {
	                        break;
	                    }
	                }
	            }
	        }
			if (availableWidth < 0) {
	            float horizontalSpace = 0.0f;
                for (int i = len; i != 0;) {
                    i --;
                    if (columns[i].effectiveWidthSpec.isRelative()) {
                	    horizontalSpace += (columns[i].finalWidth - columns[i].minWidth);
                    }
                }
                for (int i = len; i != 0 && horizontalSpace > 0;) {
                    i --;
                    if (columns[i].effectiveWidthSpec.isRelative()) {
                        float availableForReduction = columns[i].finalWidth - columns[i].minWidth;
                        float availableForReductionRatio = availableWidth * availableForReduction / horizontalSpace;
                        columns[i].finalWidth += availableForReductionRatio;
                        availableWidth -= availableForReductionRatio;
                        horizontalSpace -= availableForReduction;
                        if (availableWidth >= 0) {
                            break;
                        }
                    }
                }
			}
			if (availableWidth < 0) {
			    float horizontalSpace = 0.0f;
	            for (int i = len; i != 0;) {
	                i --;
			        if (columns[i].effectiveWidthSpec.isFixed()) {
			            horizontalSpace += (columns[i].finalWidth - columns[i].minWidth);
			        }
			    }
			    for (int i = len; i != 0 && horizontalSpace > 0;) {
			        i --;
			        if (columns[i].effectiveWidthSpec.isFixed()) {
			            float availableForReduction = columns[i].finalWidth - columns [i].minWidth;
			            float availableForReductionRatio = availableWidth * availableForReduction / horizontalSpace;
			            columns[i].finalWidth += availableForReductionRatio;
			            availableWidth -= availableForReductionRatio;
			            horizontalSpace -= availableForReduction;
			            if (availableWidth >= 0) {
			                break;
			            }
			        }
			    }
			}
			if (availableWidth < - 0.00001) { 
			    // Percentage columns are reduced only if the excess is more than a rounding error
			    float horizontalSpace = 0.0f;
                for (int i = len; i != 0;) {
                    i --;
                    if (columns[i].effectiveWidthSpec.isPercent()) {
                        horizontalSpace += (columns[i].finalWidth - columns[i].minWidth);
                    }
                }
                for (int i = len; i != 0 && horizontalSpace > 0;) {
                    i --;
                    if (columns[i].effectiveWidthSpec.isPercent()) {
                        float availableForReduction = columns[i].finalWidth - columns [i].minWidth;
                        float availableForReductionRatio = availableWidth * availableForReduction / horizontalSpace;
                        columns[i].finalWidth += availableForReductionRatio;
                        availableWidth -= availableForReductionRatio;
                        horizontalSpace -= availableForReduction;
                        if (availableWidth >= 0) {
                            break;
                        }
                    }
                }
			}
		}
		
		// Fill boundaries array with computed column boundaries.

		float boundary = 0;
		float spacingX = table.getCellSpacingX();

		for (int i = 0; i < len; i++) {
			table.setColumnEdge(i, boundary);
			// In Java only NaN is unequal to itself.
			if (columns[i].finalWidth != columns[i].finalWidth) {
				// Replace NaN widths with 0:
				columns[i].finalWidth = 0.0f;
			}
			boundary += columns[i].finalWidth + spacingX;
		}

		// The closing edge omits the trailing spacing. Example: widths 100 and 50 with spacing 2
		// give edges 0, 102, 152.
		table.setColumnEdge(len, boundary - spacingX);
		return LayoutBreak.DEFAULT;
	}
}
