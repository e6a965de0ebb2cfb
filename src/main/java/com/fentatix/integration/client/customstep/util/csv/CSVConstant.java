/*
 * Constants for CSV reading in this package: default delimiter and quote characters, row-ending
 * characters, and attribute key names.
 */
package com.fentatix.integration.client.customstep.util.csv;

final class CSVConstant {

	public static final char DEFAULT_DELIMITER = ',';
	public static final char DEFAULT_QUOTE_CHARACTER = '"';
	public static final char CARRIAGE_RETURN = '\r';
	public static final char LINE_FEED = '\n';
	/**
	 * Row terminator that CSVReader matches character by character when no escape strings are set.
	 */
	public static final String DEFAULT_LINE_FEED_STR = "\n";

	public static final String CSV_HEADER_ATTRIBUTE = "CSV_HEADER_ATTRIBUTE";
	public static final String CSV_DELIMITER_ATTRIBUTE = "CSV_DELIMITER_ATTRIBUTE";
	public static final String CSV_QUOTE_ATTRIBUTE = "CSV_QUOTE_ATTRIBUTE";
	
	/**
	 * private constructor
	 */
	private CSVConstant() {
	}

}
