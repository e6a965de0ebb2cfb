/*
 * Marker strings that bound a CSV properties section, a line-count key, and a look-ahead size.
 */
package com.fentatix.integration.client.customstep.util.csv;

public final class CsvPropertiesSectionConstants {

	public static final String ENDPROPERTIES = "#ENDPROPERTIES";
	public static final String BEGINPROPERTIES = "#BEGINPROPERTIES";
	/**
	 * CSVReader passes this length to its PeekReader, so the look-ahead equals the begin marker's
	 * length.
	 */
	public static final int SIZEOF_PEEKREADER_BUFFER = BEGINPROPERTIES.length();

	public static final String CSV_LINE_COUNT = "CSVLineCount";

	private CsvPropertiesSectionConstants() {
	}

}
