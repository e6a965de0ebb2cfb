/*
 * Holds one sort key for RowComparator: a zero-based column index plus flags for direction,
 * numeric parsing and case-insensitive matching.
 */
package com.fentatix.integration.client.customstep.util.csv;

public class SortCriterion
{
	private int column;
	private boolean ascending = true;
	private boolean numeric = false;
	/**
	 * The ignoreCase flag is only consulted when numeric is false.
	 */
	private boolean ignoreCase = true;

	public SortCriterion(
		int columnNumber,
		boolean sortAscending,
		boolean numericFormatedColumns,
		boolean doNotUseCaseSensitivityOnSort)
	{
		super();

		// Only negative columns are rejected here. A column past the end of a row fails later,
		// during comparison.
		if (columnNumber < 0) throw new IllegalArgumentException("Argument column must be >= 0");

		this.column = columnNumber;
		this.ascending = sortAscending;
		this.numeric = numericFormatedColumns;
		this.ignoreCase = doNotUseCaseSensitivityOnSort;
	}

	/**
	 * Each shorter constructor fills in a default: case-insensitive, then non-numeric, then
	 * ascending.
	 */
	public SortCriterion(int columnNumber, boolean sortAscending, boolean numericFormatedColumns) {
		this(columnNumber, sortAscending, numericFormatedColumns, true);
	}

	public SortCriterion(int column, boolean ascending) {
		this(column, ascending, false);
	}

	public SortCriterion(int column) {
		this(column, true);
	}

	public int getColumn() {
		return column;
	}

	public boolean isAscending() {
		return ascending;
	}

	public boolean isNumeric() {
		return numeric;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public String toString() {
		return "SortCriterion {column=" + column + "; ascending=" + ascending
			+ "; numeric=" + numeric + "; ignoreCase=" + ignoreCase + "}";
	}

}
