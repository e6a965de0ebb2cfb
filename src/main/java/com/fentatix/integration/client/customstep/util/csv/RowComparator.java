/*
 * Compares CSV rows, given as String arrays or Lists, by walking the sort criteria in order. The
 * first criterion whose two cells differ decides the result, negated for a descending criterion.
 * Rows equal on every criterion compare as 0, which is how MergeSort detects duplicates.
 */
package com.fentatix.integration.client.customstep.util.csv;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class RowComparator implements Comparator {

	private static Logger log = Logger.getLogger(RowComparator.class);

	private SortCriterion[] sortCriteria;

	public RowComparator(SortCriterion[] sortCriteria) {
		this.sortCriteria = sortCriteria;

		if (log.isDebugEnabled()) {
			log.debug("Sorting on: " + Arrays.toString(sortCriteria));
		}
	}

	public SortCriterion[] getSortCriteria() {
		return sortCriteria;
	}

	/**
	 * Dispatch goes by the first argument's type alone. The second argument is cast to that same
	 * type, so mixing a String array with a List throws ClassCastException.
	 */
	public int compare(Object obj1, Object obj2) {
		if (obj1 instanceof String[]) {
			return compare((String[]) obj1, (String[]) obj2);
		} else if (obj1 instanceof List) {
			return compare((List) obj1, (List) obj2);
		} else {
			throw new UnsupportedOperationException(
					"Cannot compare arguments of the given type.");
		}
	}

	/**
	 * The result is 0 when no criterion separates the rows, and also when sortCriteria is empty,
	 * since the loop then never runs.
	 */
	public int compare(String[] row1, String[] row2) {
		int returnValue = 0;
		String cell1 = null;
		String cell2 = null;
		for (int i = 0; i < sortCriteria.length; i++) {
			SortCriterion criterion = sortCriteria[i];
			try {
				// The exception is rethrown with the row's contents in its message, so a short row
				// can be identified.
				cell1 = row1[criterion.getColumn()];
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new ArrayIndexOutOfBoundsException("Index "
						+ e.getMessage() + " is invalid for row "
						+ ArrayUtils.toString(row1) + ".");
			}
			try {
				cell2 = row2[criterion.getColumn()];
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new ArrayIndexOutOfBoundsException("Index "
						+ e.getMessage() + " is invalid for row "
						+ ArrayUtils.toString(row2) + ".");
			}

			// Numeric cells are parsed as doubles. For example, "10" against "9" gives 10 > 9, so
			// the result is 1 when ascending, whereas a string comparison would put "10" first.
			if (criterion.isNumeric()) {
				Double val1 = NumberUtils.createDouble(cell1);
				Double val2 = NumberUtils.createDouble(cell2);
				if (val1.compareTo(val2) > 0) {
					returnValue = (criterion.isAscending()) ? 1 : -1;
					// The break makes later criteria act only as tie-breakers.
					break;
				} else if (val1.compareTo(val2) < 0) {
					returnValue = (criterion.isAscending()) ? -1 : 1;
					break;
				}
			} else if (criterion.isIgnoreCase()) {
				if (cell1.compareToIgnoreCase(cell2) > 0) {
					returnValue = (criterion.isAscending()) ? 1 : -1;
					break;
				} else if (cell1.compareToIgnoreCase(cell2) < 0) {
					returnValue = (criterion.isAscending()) ? -1 : 1;
					break;
				}
			} else { // Regular comparisons
				if (cell1.compareTo(cell2) > 0) {
					returnValue = (criterion.isAscending()) ? 1 : -1;
					break;
				} else if (cell1.compareTo(cell2) < 0) {
					returnValue = (criterion.isAscending()) ? -1 : 1;
					break;
				}
			}
		}
		// The operator is only built when trace logging is on, so normal sorts skip the string
		// formatting.
		if (log.isTraceEnabled()) {
			String operator = " = ";
			if (returnValue < 0) {
				operator = " < ";
			} else if (returnValue > 0) {
				operator = " > ";
			}
			log.trace(Arrays.toString(row1) + operator + Arrays.toString(row2));
		}
		return returnValue;
	}

	public int compare(List row1, List row2) {
		// Elements must be Strings, or storing them into the String array throws
		// ArrayStoreException.
		return compare(row1.toArray(new String[row1.size()]),
				row2.toArray(new String[row2.size()]));
	}
}
