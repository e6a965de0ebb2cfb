package com.fentatix.integration.client.customstep.util.csv;

import com.fentatix.integration.client.util.PeekReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Parses delimited rows from the wrapped reader. The row parsers pull characters through this
 * class's own read(), so calling read() directly consumes input the next row would otherwise
 * contain.
 */
public class CSVReader extends Reader {
	private Reader reader;
	private StringBuffer buf;
	private List header;
	private List workList;
	private boolean hasHeader;
	private boolean headerInitialized;
	private char[] readBuffer;
	private boolean end;
	private int posStart;
	private int posEnd;
	private int nbBuffered;
	private char quoteDelimiter;
	private char delimiter;
	private String lineFeed;
	private Exception error;
	private String escapingDelimiter;
	private String escapingCarriageReturn;
	private String escapingLineFeed;
	private int currentLine;
	/**
	 * Characters read ahead for an escape string that they did not complete; read() gives them
	 * again first.
	 */
	private StringBuffer readAgain = new StringBuffer();

	private Properties properties;

	public static final String FENTATIX_ESCAPING_MODE = "fentatixEscaping";
	public static final String STANDARD_ESCAPING_MODE = "StandartEscaping";
	public static final String UNEXPECTED_LINE_FORMAT = "Unexpected line format: ";
	public static final String UNSUPPORTED_FENTATIX_FORMAT_FOR_STRING_RESULT = "Fentatix format is not supported with the read line string result.";
	public static final String ERROR_INVALID_READER = "The reader cannot be null.";

	private static final int READ_CACHE_SIZE = 2048;
	/**
	 * Placeholders: {0} message prefix, {1} row number (the header counts as a row), {2} 1-based
	 * column, {3} character position within the row, {4} kind of character found.
	 */
	private static final String INVALID_CHARACTER_FOUND = "{0}The data in row #{1}, column #{2} is invalid. The character #{3} was a {4}. A delimiter character is expected.";

	public CSVReader(Reader pReader) {
		this(pReader, true);
	}

	public CSVReader(Reader pReader, boolean pHasHeader) {
		this(pReader, pHasHeader, CSVConstant.DEFAULT_DELIMITER, CSVConstant.DEFAULT_QUOTE_CHARACTER);
	}

	public CSVReader(Reader pReader, boolean pHasHeader, final char pDelimiter, final char pQuoteDelimiter) {
		this(pReader, pHasHeader, pDelimiter, pQuoteDelimiter, CSVConstant.DEFAULT_LINE_FEED_STR);
	}

	public CSVReader(Reader pReader, boolean pHasHeader, final char pDelimiter, final char pQuoteDelimiter, final String pLineFeed) {
		this(pReader, pHasHeader, pDelimiter, pQuoteDelimiter, null, null, null);
		// The delegate always sets the default line feed, so the caller's sequence must be
		// assigned after it. The escaping strings stay null unless the properties section supplies
		// them.
		lineFeed = pLineFeed;
	}

	public CSVReader(Reader pReader, boolean pHasHeader, final char pDelimiter, final char pQuoteDelimiter, final String pEscapingDelimiter,
			final String pEscapingCarriageReturn, final String pEscapingLineFeed) {

		if (pReader == null)
			throw new IllegalArgumentException(ERROR_INVALID_READER);

		header = new ArrayList();
		workList = new ArrayList();
		reader = pReader;

		//Use a buffered reader if needed
		if (!(reader instanceof BufferedReader))
			reader = new BufferedReader(reader);

		//Use a PeekReader on top of the buffered reader
		reader = new PeekReader(reader, CsvPropertiesSectionConstants.SIZEOF_PEEKREADER_BUFFER);

		try {
			// Properties are read before the row buffer is filled; values found there override the
			// constructor arguments below.
			properties = checkProperties(reader);
		} catch (IllegalStateException e) {
			//Keep the exception to rethrow it if the properties are accessed
			error = e;
			// With end set, preRead reads nothing, so the first read() rethrows the stored
			// exception instead of returning data.
			end = true;
		}

		readBuffer = new char[READ_CACHE_SIZE];
		hasHeader = pHasHeader;
		headerInitialized = false;
		buf = new StringBuffer();

		delimiter = getProperty("delimiter", pDelimiter);
		quoteDelimiter = getProperty("quoteDelimiter", pQuoteDelimiter);
		lineFeed = CSVConstant.DEFAULT_LINE_FEED_STR;

		escapingDelimiter = getProperty("escapingDelimiter", pEscapingDelimiter);
		escapingCarriageReturn = getProperty("escapingCarriageReturn", pEscapingCarriageReturn);
		// Fentatix escaping is used only when all three escape strings end up non-null.
		escapingLineFeed = getProperty("escapingLineFeed", pEscapingLineFeed);

		// Fills the ring buffer now so read() can serve characters at once; with end already set
		// this does nothing.
		preRead();

	}

	//Check the contents of the buffer
	public boolean bufferIsEmpty() {
		// The constructor always wraps the source in a PeekReader, so this cast cannot fail.
		return ((PeekReader) reader).bufferIsEmpty();
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	/**
	 * Read into the given buffer
	 *
	 * @param pCbuf The buffer where the data is stored
	 * @param pOff The offset of the buffer where to start putting the data
	 * @param pLen how many characters should be put into the buffer
	 * @return How many characters were actually put in the buffer or -1 if the
	 *         end of stream was reached and no characters were put in
	 */
	@Override
	public int read(final char[] pCbuf, final int pOff, final int pLen) throws IOException {
		// Returns -1 only when no character was copied; a count below pLen means the stream ended.
		int retVal = 0;
		int ch;
		while (retVal < pLen && (ch = read()) != -1) {
			pCbuf[pOff + retVal++] = (char) ch;
		}
		return retVal != 0 ? retVal : -1;
	}

	/**
	 * Read a row of data
	 *
	 * @param pLine Map used to store the read data line
	 * @return Whether the line was empty or not
	 * @exception IOException
	 * @exception InvalidCSVFileFormat
	 */
	public boolean readLine(final Map pLine) throws IOException, InvalidCSVFileFormat {
		// Keys are header names, or "0", "1"... without a header; empty values get no entry. A
		// blank line returns true with an empty map; false comes only at end of stream.
		boolean result = true;
		pLine.clear();

		String escapingMode = escapingMode();

		//Header must be first.
		result = checkHeader();

		if (result) {
			if (escapingMode.equals(STANDARD_ESCAPING_MODE)) {
				result = readLine(workList);
			} else {
				result = readLineFentatix(workList);
			}

			if (result) {
				if (hasHeader)
					createMapList(pLine, header, workList);
				else
					createMapList(pLine, workList);
			}

		}

		return result;
	}

	private Properties checkProperties(Reader pReader) {
		final CsvPropertiesSectionReader propReader = new CsvPropertiesSectionReader(pReader);
		try {
			return propReader.readProperties();
		} catch (InvalidCSVFileFormat e) {
			// This wrapper is not an IllegalStateException, so it leaves the constructor directly.
			throw new RuntimeException(e);
		}
	}

	// read the header
	private boolean checkHeader() throws IOException, InvalidCSVFileFormat {
		boolean result = true;
		if (hasHeader && !headerInitialized) {
			// Set before reading: the row parser calls checkHeader again, and this flag stops it
			// from recursing or re-reading the header. The header is attempted only once, even if
			// it fails.
			headerInitialized = true;
			if (escapingMode().equals(STANDARD_ESCAPING_MODE))
				result = readLine(header);
			else
				result = readLineFentatix(header);
		}
		return result;
	}

	// return escaping mode
	private String escapingMode() {
		String retEscapingMode = null;
		if (escapingCarriageReturn != null && escapingLineFeed != null && escapingDelimiter != null)
			retEscapingMode = FENTATIX_ESCAPING_MODE;
		else
			retEscapingMode = STANDARD_ESCAPING_MODE;
		return retEscapingMode;
	}

	// return Map of header and data values
	private Map createMapList(final Map pLine, final List pHeader, final List pWorkList) throws InvalidCSVFileFormat {
		for (int i = 0; i < pWorkList.size(); i++) {
			String value = (String) pWorkList.get(i);
			// Empty values are skipped, so a trailing empty column never trips the header check.
			// With header a,b: row "1,2," maps a and b; row "1,2,3" throws.
			if (value != null && value.length() > 0) {
				String index = String.valueOf(i);
				if (pHeader != null) {
					try {
						index = (String) pHeader.get(i);
					} catch (IndexOutOfBoundsException e) {
						// transform IndexOutOfBoundsException into InvalidCSVFileFormat exception
						final String errorMsg = MessageFormat.format("{0}{2} values columns were found at row #{1} whereas only {3} header columns were defined", UNEXPECTED_LINE_FORMAT, new Integer(currentLine),
								new Integer(pWorkList.size()), new Integer(pHeader.size()));
						throw new InvalidCSVFileFormat(errorMsg, e);
					}
				}
				pLine.put(index, value);
			}
		}
		return pLine;
	}

	// return Map of data values
	private Map createMapList(final Map pLine, final List pWorkList) throws InvalidCSVFileFormat {
		return createMapList(pLine, null, pWorkList);
	}

	/**
	 * The standard parser also reads a pending header first.
	 */
	public boolean readLine(final List pLine) throws IOException, InvalidCSVFileFormat {
		boolean retValue = false;
		String escapingMode = escapingMode();
		if (escapingMode.equals(STANDARD_ESCAPING_MODE))
			retValue = readLine(pLine, delimiter, quoteDelimiter, lineFeed);
		else
			retValue = readLineFentatix(pLine, delimiter, quoteDelimiter);
		return retValue;
	}

	private boolean readLineFentatix(final List pLine) throws IOException, InvalidCSVFileFormat {
		return readLineFentatix(pLine, delimiter, quoteDelimiter);
	}

	/**
	 * Read a row of data
	 *
	 * @param pLine List used to store the read data line
	 * @param pDelimiter the field delimiter
	 * @param pQuoteCaracter the string delimiter
	 * @param pLineFeed the line feed sequence ending a row
	 * @return Whether the line was not empty and contained some data
	 * @exception IOException
	 * @exception InvalidCSVFileFormat
	 */
	public boolean readLine(final List pLine, final char pDelimiter, final char pQuoteCaracter, final String pLineFeed) throws IOException,
			InvalidCSVFileFormat {
		// Row number for error messages; the header row counts too.
		currentLine++;
		int lineFeedSeqPos = 0;
		final StringBuffer lineFeedBuffer = new StringBuffer();
		checkHeader();

		pLine.clear();
		buf.setLength(0);

		int ch = 0;
		boolean betweenDoubleQuotes = false;
		boolean lastWasDoubleQuote = false;
		boolean readLine = false;
		boolean canEraseCharFromList = false;

		final StringBuffer columnValue = new StringBuffer();
		columnValue.setLength(0);

		boolean canAppendChar = false;
		boolean lastReadCharIsDelimiter = false;
		int columnChar = 0;
		int columnRecord = 0;

		while (!readLine && (ch = this.read()) > -1) {
			columnChar++;
			final char readChar = (char) ch;
			// A quote outside quotes opens a quoted value; inside, one quote may close it and a
			// second one straight after stands for a literal quote, so "a""b" gives a"b.
			if (readChar == pQuoteCaracter) {
				if (betweenDoubleQuotes) {
					if (lastWasDoubleQuote) {
						canAppendChar = true;
						lastWasDoubleQuote = false;
					} else {
						canAppendChar = false;
						lastWasDoubleQuote = true;
					}
				} else {
					canAppendChar = false;
					betweenDoubleQuotes = true;
				}
			} else if (readChar == pDelimiter) {
				// Inside open quotes the delimiter is data; right after the closing quote it ends
				// the value.
				if (betweenDoubleQuotes) {
					if (lastWasDoubleQuote) {
						pLine.add(columnValue.toString());
						columnRecord++;
						columnValue.setLength(0);
						canAppendChar = true;
						betweenDoubleQuotes = false;
						canEraseCharFromList = true;
					} else {
						canAppendChar = true;
					}
				} else if (!betweenDoubleQuotes && !lastWasDoubleQuote) {
					pLine.add(columnValue.toString());
					columnRecord++;
					columnValue.setLength(0);
					canEraseCharFromList = true;
				}
				lastWasDoubleQuote = false;
				lastReadCharIsDelimiter = true;
			} else if (readChar == CSVConstant.CARRIAGE_RETURN) {
				// ignore carriage return except between quotations
				canAppendChar = true;
				// A carriage return is always copied to buf for the error text, but kept in the
				// value only inside open quotes.
				if (!betweenDoubleQuotes || lastWasDoubleQuote) {
					canEraseCharFromList = true;
				}
			} else if (readChar == CSVConstant.LINE_FEED) {
				// ignore line feed except between quotations and as the record delimiter
				if (!betweenDoubleQuotes || lastWasDoubleQuote) {
					canEraseCharFromList = true;
				}
				// A line feed inside open quotes is data, so a quoted value may span lines;
				// outside quotes or right after a closing quote it ends the row.
				if (!betweenDoubleQuotes && !lastWasDoubleQuote || betweenDoubleQuotes && lastWasDoubleQuote) {
					readLine = true;
				}
			} else if (readChar == pLineFeed.charAt(lineFeedSeqPos)) {
				if (betweenDoubleQuotes && !lastWasDoubleQuote) {
					canEraseCharFromList = false;
				} else {
					canEraseCharFromList = true;
					lineFeedBuffer.append(readChar);
					lineFeedSeqPos++;
				}

				if (lineFeedBuffer.toString().equals(pLineFeed)) {
					readLine = true;
					lineFeedBuffer.setLength(0);
				}
			} else {
				// Any other character straight after a closing quote is an error, e.g. "ab"x.
				if (lastWasDoubleQuote) {
					final String errorMsg = MessageFormat.format(INVALID_CHARACTER_FOUND, UNEXPECTED_LINE_FORMAT, new Integer(currentLine),
							new Integer(++columnRecord), new Integer(columnChar), "(double) quote");
					throw new InvalidCSVFileFormat(errorMsg);
				}
				lastWasDoubleQuote = false;
				canAppendChar = true;
				canEraseCharFromList = false;
			}

			// buf collects the raw row for error messages while columnValue gets only data.
			// canAppendChar carries over from the previous character when a branch leaves it
			// unchanged.
			if (canAppendChar) {
				buf.append(readChar);
				if (!canEraseCharFromList) {
					columnValue.append(readChar);
					lastReadCharIsDelimiter = false;
				}
			}
			canEraseCharFromList = false;
		}

		// A trailing delimiter yields a final empty value: "a,b," gives a, b and an empty string.
		// A row of only "\n" gives an empty list.
		if (columnValue.length() > 0 || lastReadCharIsDelimiter) {
			pLine.add(columnValue.toString());
			columnRecord++;
			columnValue.setLength(0);
		}

		// A line feed inside open quotes never ends the row, so an open quote here means the
		// stream ended inside a quoted value.
		if (betweenDoubleQuotes && !lastWasDoubleQuote) {
			final String errorMsg = MessageFormat.format("{0}The row data is missing a (double) quote at the end of the line #{1}. The data in the last column is invalid: {2}", UNEXPECTED_LINE_FORMAT, new Integer(currentLine), buf.toString());
			throw new InvalidCSVFileFormat(errorMsg);
		}
		// True whenever a row terminator was read, even with no values; false only at end of
		// stream with nothing parsed.
		return readLine || !pLine.isEmpty();
	}

	/**
	 * Read a row of data
	 *
	 * @param pLine List used to store the read data line
	 * @param pDelimiter The field delimiter
	 * @param pQuoteCaracter The string delimiter
	 * @return Whether the line was empty or not!
	 * @exception IOException
	 * @exception InvalidCSVFileFormat
	 */
	public boolean readLineFentatix(final List pLine, final char pDelimiter, final char pQuoteCaracter) throws IOException, InvalidCSVFileFormat {
		// Same quoting rules as readLine, but a row ends at a line feed only after a carriage
		// return, and CR, LF or the delimiter inside quotes may be written as the configured
		// escape strings.
		currentLine++;

		pLine.clear();
		buf.setLength(0);

		int ch = 0;
		boolean betweenDoubleQuotes = false;
		boolean lastWasDoubleQuote = false;
		boolean carriageReturn = false;
		boolean readLine = false;
		boolean canEraseCharFromList = false;

		final StringBuffer columnValue = new StringBuffer();
		columnValue.setLength(0);

		boolean canAppendChar = false;
		boolean lastReadCharIsDelimiter = false;

		int columnChar = 0;
		int columnRecord = 0;

		while (!readLine && (ch = this.read()) > -1) {
			columnChar++;
			char readChar = (char) ch;
			if (readChar == pQuoteCaracter) {
				if (betweenDoubleQuotes) {
					if (lastWasDoubleQuote) {
						canAppendChar = true;
						lastWasDoubleQuote = false;
					} else {
						canAppendChar = false;
						lastWasDoubleQuote = true;
					}
				} else {
					canAppendChar = false;
					betweenDoubleQuotes = true;
				}
			} else if (readChar == pDelimiter) {
				if (betweenDoubleQuotes) {
					if (lastWasDoubleQuote) {
						pLine.add(columnValue.toString());
						columnRecord++;
						columnValue.setLength(0);
						canAppendChar = true;
						carriageReturn = false;
						betweenDoubleQuotes = false;
						canEraseCharFromList = true;
					} else {
						canAppendChar = true;
					}
				} else if (!betweenDoubleQuotes && !lastWasDoubleQuote) {
					pLine.add(columnValue.toString());
					columnRecord++;
					columnValue.setLength(0);
					canEraseCharFromList = true;
				}
				lastWasDoubleQuote = false;
				lastReadCharIsDelimiter = true;
			} else if (escapingCarriageReturn.startsWith(String.valueOf(readChar)) || escapingLineFeed.startsWith(String.valueOf(readChar)) || escapingDelimiter.startsWith(String.valueOf(readChar))) {

				// Collects characters while they still form a prefix of an escape string, stopping
				// at a full match or at end of stream.
				StringBuffer escapingBuf = new StringBuffer();
				escapingBuf.append(readChar);
				ch = this.read();
				if (ch != -1) {
					readChar = (char) ch;
					escapingBuf.append(readChar);
				}

				while ((escapingCarriageReturn.startsWith(escapingBuf.toString()) || escapingLineFeed.startsWith(escapingBuf.toString()) || escapingDelimiter.startsWith(escapingBuf.toString())) && ch != -1 && !escapingCarriageReturn.equals(escapingBuf.toString()) && !escapingLineFeed.equals(escapingBuf.toString()) && !escapingDelimiter.equals(escapingBuf.toString())) {
					ch = this.read();
					if (ch != -1) {
						readChar = (char) ch;
						escapingBuf.append(readChar);
					} else {
						// At end of stream a partial escape string is kept as literal text.
						buf.append(escapingBuf.toString());
						columnValue.append(escapingBuf.toString());
						canAppendChar = false;
					}
				}

				// No escape string: the first character is data, as any other one, and the characters
				// read after it are read again. "a<b" with the escape <LF> gives a<b.
				if (!escapingCarriageReturn.equals(escapingBuf.toString()) && !escapingLineFeed.equals(escapingBuf.toString()) && !escapingDelimiter.equals(escapingBuf.toString()) && (ch != -1 || escapingBuf.length() == 1)) {
					readChar = escapingBuf.charAt(0);
					readAgain.insert(0, escapingBuf.substring(1));
					canAppendChar = true;
					canEraseCharFromList = false;
				}

				if (escapingCarriageReturn.equals(escapingBuf.toString())) {
					// an escaped carriage return is only allowed in quotations
					if (!betweenDoubleQuotes || lastWasDoubleQuote) {
						final String errorMsg = MessageFormat.format(INVALID_CHARACTER_FOUND, UNEXPECTED_LINE_FORMAT, new Integer(currentLine), new Integer(++columnRecord), new Integer(columnChar), "carriage return");
						throw new InvalidCSVFileFormat(errorMsg);
					} else {
						buf.append(CSVConstant.CARRIAGE_RETURN);
						columnValue.append(CSVConstant.CARRIAGE_RETURN);
						canAppendChar = false;
					}
				}

				// Like the other escapes, an escaped line feed is accepted only inside open quotes
				// and decodes to a real LF.
				if (escapingLineFeed.equals(escapingBuf.toString())) {
					if (!betweenDoubleQuotes || lastWasDoubleQuote) {
						final String errorMsg = MessageFormat.format(INVALID_CHARACTER_FOUND, UNEXPECTED_LINE_FORMAT, new Integer(currentLine), new Integer(++columnRecord), new Integer(columnChar), "line feed");
						throw new InvalidCSVFileFormat(errorMsg);
					} else {
						buf.append(CSVConstant.LINE_FEED);
						columnValue.append(CSVConstant.LINE_FEED);
						canAppendChar = false;
					}
				}

				if (escapingDelimiter.equals(escapingBuf.toString())) {
					if (!betweenDoubleQuotes || lastWasDoubleQuote) {
						final String errorMsg = MessageFormat.format(INVALID_CHARACTER_FOUND, UNEXPECTED_LINE_FORMAT, new Integer(currentLine), new Integer(++columnRecord), new Integer(columnChar), "delimiter");
						throw new InvalidCSVFileFormat(errorMsg);
					} else {
						// Decodes to the active delimiter, which may come from the properties
						// section.
						buf.append(delimiter);
						columnValue.append(delimiter);
						canAppendChar = false;
					}
				}
			} else if (readChar == CSVConstant.CARRIAGE_RETURN) {
				// The flag stays set, apart from a reset when a quoted value is closed by a
				// delimiter, so any later line feed outside quotes ends the row, not only one
				// straight after.
				carriageReturn = true;
				canAppendChar = true;
				if (betweenDoubleQuotes && !lastWasDoubleQuote) {
					canEraseCharFromList = false;
				} else {
					canEraseCharFromList = true;
				}
			} else if (readChar == CSVConstant.LINE_FEED) {
				if (betweenDoubleQuotes && !lastWasDoubleQuote) {
					canEraseCharFromList = false;
				} else {
					canEraseCharFromList = true;
				}

				// Without an earlier carriage return in the row, a line feed outside quotes is
				// dropped and the row goes on.
				if (!betweenDoubleQuotes && !lastWasDoubleQuote || betweenDoubleQuotes && lastWasDoubleQuote) {
					if (carriageReturn) {
						readLine = true;
					}
				}
			} else {
				if (lastWasDoubleQuote) {
					final String errorMsg = MessageFormat.format(INVALID_CHARACTER_FOUND, UNEXPECTED_LINE_FORMAT, new Integer(currentLine), new Integer(++columnRecord), new Integer(columnChar), "(double) quote");
					throw new InvalidCSVFileFormat(errorMsg);
				}
				lastWasDoubleQuote = false;
				canAppendChar = true;
				canEraseCharFromList = false;
			}

			if (canAppendChar) {
				buf.append(readChar);
				if (!canEraseCharFromList) {
					columnValue.append(readChar);
					lastReadCharIsDelimiter = false;
				}
				canEraseCharFromList = false;
			}
		}

		// Same trailing-value rule as readLine.
		if (columnValue.length() > 0 || lastReadCharIsDelimiter) {
			pLine.add(columnValue.toString());
			columnRecord++;
			columnValue.setLength(0);
		}

		if (betweenDoubleQuotes && !lastWasDoubleQuote) {
			final String errorMsg = MessageFormat.format("{0}The row data has finished unexpectedly at line #{1}. The data in the last column is invalid: {2}", UNEXPECTED_LINE_FORMAT, new Integer(currentLine), buf.toString());
			throw new InvalidCSVFileFormat(errorMsg);
		}
		return readLine || !pLine.isEmpty();
	}

	/**
	 * Get the properties
	 *
	 *@return Properties the csv file properties.
	 */
	public Properties getProperties() {
		// A failure of the properties section, stored by the constructor, is rethrown here instead
		// of returning properties; an IOException of the rows leaves the properties read.
		if (error instanceof RuntimeException)
			throw (RuntimeException) error;
		return properties;
	}

	/**
	 * Get the property and transform it into string
	 *
	 * @param pKey the property key
	 * @param pDefaultValue the default value
	 * @returns the property as a string or the default value if no
	 *          property is found
	 */
	private String getProperty(final String pKey, final String pDefaultValue) {
		String value = pDefaultValue;
		// Without a properties section, or without the key, the default is returned.
		if (properties != null) {
			value = properties.getProperty(pKey, value);
		}
		return value;
	}

	/**
	 * Get the property and transform it into a char
	 *
	 * @param pKey the property key
	 * @param pDefaultValue the default value
	 * @returns the property as a char or the default value if no
	 *          property is found
	 */
	private char getProperty(final String pKey, final char pDefaultValue) {
		char value = pDefaultValue;
		if (properties != null) {
			// Only the first character of the property value is used.
			value = properties.getProperty(pKey, String.valueOf(value)).charAt(0);
		}
		return value;
	}

	public List getHeadingNames() throws IOException, InvalidCSVFileFormat {
		// Reads the header on first use. The returned list is the reader's own field and stays
		// empty without a header.
		checkHeader();
		return header;
	}

	/**
	 * Instead of doing some complicated logic here to handle all cases
	 * a buffer is used to read the data.
	 *
	 * There is some unnecessary copying of data but that should be the
	 * less expensive solution.
	 *
	 * @returns The next character OR -1 if the end of stream has been reached
	 */
	@Override
	public int read() throws IOException {
		int retVal = -1;

		// Refills only once the ring buffer is empty, so a stored error surfaces only after every
		// buffered character has been returned.
		if (readAgain.length() > 0) {
			retVal = readAgain.charAt(0);
			readAgain.deleteCharAt(0);
		} else if (nbBuffered > 0) {
			retVal = readBuffer[posStart];
			posStart = posStart < readBuffer.length - 1 ? posStart + 1 : 0;
			nbBuffered--;
			if (nbBuffered == 0) {
				preRead();
			}
		} else if (error != null) {
			if (error instanceof IOException) {
				throw (IOException) error;
			} else {
				throw (RuntimeException) error;
			}
		}
		return retVal;
	}

	/**
	 * Writes from posEnd onwards, wrapping to 0, until the buffer is full or the stream ends. It
	 * runs only when nothing is buffered, so remaining starts at 2048: with posEnd at 2000 it
	 * reads up to 48 characters into 2000..2047, then continues from 0.
	 */
	private void preRead() {
		int length = readBuffer.length;
		int remaining = length - nbBuffered;
		int nbRead = 0;
		int nbToCopy = 0;
		try {
			while (!end && remaining > 0) {
				nbToCopy = length - posEnd;
				if (nbToCopy > remaining) {
					nbToCopy = remaining;
				}
				// The source may return fewer characters than asked; the loop keeps reading until
				// full or at end.
				nbRead = reader.read(readBuffer, posEnd, nbToCopy);
				end = nbRead == -1;

				if (nbRead != -1) {
					remaining -= nbRead;
					nbBuffered += nbRead;
					posEnd += nbRead;
					if (posEnd >= length) {
						posEnd = 0;
					}
				}
			}
		} catch (IOException ioe) {
			// Kept for read() to rethrow once the characters already buffered have been delivered.
			error = ioe;
			end = true;
		}
	}

}
