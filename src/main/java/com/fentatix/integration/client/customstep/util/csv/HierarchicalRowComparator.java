package com.fentatix.integration.client.customstep.util.csv;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Hierarchical Row Comparator knows how to compare rows represented
 * as a String array or a List (for instance rows of a CSV file).
 * The position of the key within a row is supplied to the Hierarchical
 * Row Comparator object, then it knows how to compare
 * rows by using the key they have, and the key of their parent
 * registered with {@link #setParent(String, String)}.
 */
@SuppressWarnings("unchecked")
public class HierarchicalRowComparator implements Comparator {
	private int keyIndex = -1;
	private boolean topDown = true;
	private boolean ignoreCase = true;
	private Map parentMap = new HashMap();
	
	/**
	 * Construct an Hierarchical Row Comparator by precising the index
	 * within a row where the key can be found. The default behavior is to 
	 * to sort the rows from top to bottom (parents first),
	 * and case insensitively.
	 * @param keyIndex the position of the key for each row in the lists to be compared.
	 */ 
	public HierarchicalRowComparator(int keyIndex) {
		this.keyIndex = keyIndex;
	}
	
	/**
	 * Construct an Hierarchical Row Comparator by precising the index
	 * within a row where the key can be found and the ordering of the 
	 * sorted rows (top-down or bottom-up). It will be case-insensitive.
	 * @param keyIndex the position of the key for each row in the lists to be compared.
	 * @param topDown true if top-level items are first in list.
	 */
	public HierarchicalRowComparator(int keyIndex, boolean topDown) {
		this(keyIndex);
		this.topDown = topDown;
	}
	
	/**
	 * Construct an Hierarchical Row Comparator by precising the index
	 * within a row where the key can be found, the ordering of the 
	 * sorted rows (top-down or bottom-up) and case-sensitivity (true = case-insensitive).
	 * @param keyIndex the position of the key for each row in the lists to be compared.
	 * @param topDown true if top-level items are first in list.
	 * @param ignoreCase true for case-insensitive comparison.
	 */
	public HierarchicalRowComparator(int keyIndex, boolean topDown, boolean ignoreCase) {
		this(keyIndex, topDown);
		this.ignoreCase = ignoreCase;
	}
	
	public void setParent(String key, String parentKey) {
		if(key == null)
			throw new IllegalArgumentException("Argument 'key' cannot be null.");
		if(key.equals(parentKey))
			throw new IllegalArgumentException("Key '" + key + "' cannot equal its parentKey.");
		if(isParentSet(key) && !equals(getParent(key), parentKey))
			throw new IllegalArgumentException("Key '" + key + "' is already linked to parent '" +getParent(key) + "', it cannot be linked to " + parentKey + ".");

		parentMap.put(key, parentKey);
	}

	public String getParent(String key) {
		return (String)parentMap.get(key);
	}
	
	private boolean isParentSet(String key) {
		return parentMap.containsKey(key);
	}
	
	/**
	 * Compare the given object1 with the given object2.
	 * The rows must be stored in a String array or a List.
	 * @param obj1 the first row to compare.
	 * @param obj2 the second row to compare.
	 * @return a negative number, zero or a positive number as the first row
	 * sorts before, equal to or after the second row.
	 */
	public int compare(Object obj1, Object obj2) {
		if(obj1 instanceof String[])
			return compare((String[])obj1, (String[])obj2);
		if(obj1 instanceof List)
			return compare((List)obj1, (List)obj2);
		
		throw new UnsupportedOperationException("Cannot compare arguments of the given type.");
	}
	
	/**
	 * Compare the given row1 with the given row2.
	 * @param row1 the first row to compare.
	 * @param row2 the second row to compare.
	 * @return a negative number, zero or a positive number as the first row
	 * sorts before, equal to or after the second row.
	 */
	public int compare(String[] row1, String[] row2) {
		return compare(row1[keyIndex], row2[keyIndex]);
	}
	
	/**
	 * Compare the given row1 with the given row2.
	 * @param row1 the first row to compare.
	 * @param row2 the second row to compare.
	 * @return a negative number, zero or a positive number as the first row
	 * sorts before, equal to or after the second row.
	 */
	public int compare(List row1, List row2) {
		return compare((String)row1.get(keyIndex), (String)row2.get(keyIndex));
	}
	
	/**
	 * Compare the given key1 with the given key2
	 * by using the registered parent keys.
	 */
	private int compare(String key1, String key2) {
		String parentKey1 = getParent(key1);
		String parentKey2 = getParent(key2);
		
		// Two same keys.
		if (equals(key1, key2)) return 0;
		
		// Same parents, sort by key in the supplied order, in the letter case rule of equals.
		if (equals(parentKey1, parentKey2)) {
			if (ignoreCase)
				return (topDown ? key1.compareToIgnoreCase(key2) : key2.compareToIgnoreCase(key1));
			return (topDown ? key1.compareTo(key2) : key2.compareTo(key1));
		}
		
		// First element is orphan or root.
		if ((parentKey1 == null) || (parentKey1.equals(""))) {
			return (topDown ? -1 : 1);
		}
		
		// Second element is orphan or root.
		if ((parentKey2 == null) || (parentKey2.equals(""))) {
			return (topDown ? 1 : -1);
		}
		
		// First element is parent of second element.
		if (equals(parentKey2, key1)) {
			return (topDown ? -1 : 1);
		}
		
		// Second element is parent of first element.
		if (equals(parentKey1, key2)) {
			return (topDown ? 1 : -1);
		}
		
		// Both elements have parents. Compare their parents.
		return compare(getParent(key1), getParent(key2));
	}
    
	private boolean equals(String s1, String s2) {
		if(s1 == null && s2 == null) return true;
		if(s1 == null) return false;
		
		if(ignoreCase)
			return s1.equalsIgnoreCase(s2);
		else
			return s1.equals(s2);
	}
}
