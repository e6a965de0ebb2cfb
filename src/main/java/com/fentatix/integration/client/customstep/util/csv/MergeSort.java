package com.fentatix.integration.client.customstep.util.csv;

import com.fentatix.integration.client.customstep.util.FileUtils;
import com.fentatix.integration.client.util.IOHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sorts a CSV file larger than memory. Rows are read in chunks, each chunk is sorted in memory and
 * written to a temporary file, then all chunk files are merged into the output. Rows whose
 * comparator result is 0 count as duplicates, so only the compared columns decide.
 */
public class MergeSort {

	private static Logger log = Logger.getLogger(MergeSort.class);

	/**
	 * In kilobytes, so 10000 allows about 10,240,000 bytes of field text per chunk.
	 */
	public static final int DEFAULT_CHUNK_SIZE = 10000;

	private int chunkSize = DEFAULT_CHUNK_SIZE;
	private boolean removeDuplicates = false; // Keep one row of each series
												// of duplicate rows
	private boolean removeAllDuplicates = false; // Only return rows that are
													// unique
	private char csvDelimiter = ',';
	private char csvQuoteCharacter = '"';
	private boolean csvHeaderPresent = false;
	private String encoding = "UTF-8";
	private String workingFolder = null;

	/**
	 * Returns the chunk size in kilobytes.
	 * 
	 * @return The chunk size in kilobytes
	 */
	public int getChunkSize() {
		return chunkSize;
	}

	/**
	 * Set the maximum size of the chunk (input data split into parts that are
	 * small enough to be sorted in memory)
	 * 
	 * @param chunkSize
	 *            The maximum buffer size in kilobytes
	 */
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public boolean isRemoveDuplicates() {
		return removeDuplicates;
	}

	public void setRemoveDuplicates(boolean removeDuplicates) {
		this.removeDuplicates = removeDuplicates;
	}

	/**
	 * Indicates whether all duplicate rows should be removed from the output.
	 * 
	 * @return True to return only unique rows, false to keep one row of each
	 *         series of duplicate rows.
	 */
	public boolean isRemoveAllDuplicates() {
		return removeAllDuplicates;
	}

	/**
	 * Indicates whether all duplicate rows should be removed from the output.
	 */
	public void setRemoveAllDuplicates(boolean removeAllDuplicates) {
		this.removeAllDuplicates = removeAllDuplicates;
	}

	/**
	 * Returns the character used to delimit fields on a row.
	 * 
	 * @return The delimiter
	 */
	public char getCsvDelimiter() {
		return csvDelimiter;
	}

	/**
	 * The character used to delimit fields on a row.
	 * 
	 * @param delimiter
	 *            The delimiter
	 */
	public void setCsvDelimiter(char delimiter) {
		this.csvDelimiter = delimiter;
	}

	public char getCsvQuoteCharacter() {
		return csvQuoteCharacter;
	}

	public void setCsvQuoteCharacter(char quoteCharacter) {
		this.csvQuoteCharacter = quoteCharacter;
	}

	public boolean isCsvHeaderPresent() {
		return csvHeaderPresent;
	}

	public void setCsvHeaderPresent(boolean rowOneIsColumnHeader) {
		this.csvHeaderPresent = rowOneIsColumnHeader;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * Charset.forName throws for an unknown, illegal or null name, so a bad encoding fails here
	 * and the field keeps its old value.
	 */
	public void setEncoding(String encoding) {
		// Validate the encoding name
		Charset.forName(encoding);

		this.encoding = encoding;
	}

	public String getWorkingFolder() {
		return workingFolder;
	}

	public void setWorkingFolder(String workingFolder) {
		this.workingFolder = workingFolder;
	}

	/**
	 * Sorts a CSV file
	 * 
	 * @param csv
	 *            The file to sort
	 * @param comparator
	 * @param outputFile
	 * @throws IOException
	 * @throws InvalidCSVFileFormat
	 */
	public void sort(File csv, Comparator comparator, File outputFile)
			throws IOException, InvalidCSVFileFormat {
		CSVReader reader = null;
		CsvWriter writer = null;
		List chunkFiles = new ArrayList();
		try {
			List values = new ArrayList();

			reader = new CSVReader(new InputStreamReader(IOHelper
					.getInputStream(csv), encoding), false,
			getCsvDelimiter(), getCsvQuoteCharacter());

			String[] header = null;
			if (isCsvHeaderPresent()) {
				// Skip the first line containing the headers
				reader.readLine(values);
				header = (String[]) values.toArray(new String[values.size()]);
			}

			List chunk = new ArrayList();

			boolean eof = false; // End of file
			// A chunk file is written on every pass, even with no rows. An empty input, or one
			// ending on a chunk boundary, still yields a chunk file holding only the header.
			while (!eof) {
				int currChunkSize = 0;
				// The limit is checked before each row, so a chunk can overrun it by one row. Size
				// counts field text only, through getBytes() in the platform default charset
				// rather than the configured encoding.
				while (currChunkSize <= getChunkSize() * 1024) {
					// Read the next row
					if (!(eof = !reader.readLine(values))) {
						// values is refilled by every readLine, so each row is copied into its own
						// array before being kept.
						String[] row = (String[]) values
								.toArray(new String[values.size()]);
						chunk.add(row);
						// Compute the memory cost
						for (int i = 0; i < row.length; i++) {
							currChunkSize += row[i].getBytes().length;
						}
					} else {
						break;
					}
				}
				chunk = mergeSort(chunk, comparator);
				File chunkFile = FileUtils.createTempFile(workingFolder, this
						.getClass().getName());
				chunkFiles.add(chunkFile);

				writer = new CsvWriter(new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(chunkFile), encoding)),
						getCsvDelimiter(), getCsvQuoteCharacter());
				// Every chunk file repeats the header because mergeFiles skips the first line of
				// each file and copies it only from the first.
				if (isCsvHeaderPresent()) {
					writer.writeLine(header);
				}
				for (int i = 0; i < chunk.size(); i++) {
					writer.writeLine(((String[]) chunk.get(i)));
				}
				writer.close();
				chunk.clear();
			}
			mergeFiles(chunkFiles, comparator, outputFile);
		} finally {
			if (reader != null)
				reader.close();
			if (writer != null)
				writer.close();
			// The chunk files are deleted once merged, or once the sort failed.
			for (int i = 0; i < chunkFiles.size(); i++) {
				((File) chunkFiles.get(i)).delete();
			}
		}
	}

	/**
	 * Stable top-down merge sort. A list of zero or one row is returned as is; otherwise a new
	 * list is returned and rows is left unchanged.
	 */
	private List mergeSort(List rows, Comparator comparator) {
		List left = new ArrayList();
		List right = new ArrayList();
		if (rows.size() <= 1) {
			return rows;
		} else {
			int middle = rows.size() / 2;
			for (int i = 0; i < middle; i++) {
				left.add(rows.get(i));
			}

			for (int j = middle; j < rows.size(); j++) {
				right.add(rows.get(j));
			}

			left = mergeSort(left, comparator);
			right = mergeSort(right, comparator);
			return merge(left, right, comparator);
		}
	}

	/**
	 * Empties left and right as it goes, so callers must pass lists they own. Ties take the left
	 * row, which keeps equal rows in input order.
	 */
	private List merge(List left, List right, Comparator comparator) {
		List result = new ArrayList();

		while (left.size() > 0 && right.size() > 0) {
			if (comparator.compare(left.get(0), right.get(0)) <= 0) {
				result.add(left.get(0));
				left.remove(0);
			} else {
				result.add(right.get(0));
				right.remove(0);
			}
		}
		if (left.size() > 0) {
			for (int i = 0; i < left.size(); i++) {
				result.add(left.get(i));
			}
		}
		if (right.size() > 0) {
			for (int i = 0; i < right.size(); i++) {
				result.add(right.get(i));
			}
		}
		return result;
	}

	/**
	 * K-way merge. filerows holds the current row of each chunk file at the same index as its
	 * reader, and each step scans all candidates for the smallest.
	 */
	private void mergeFiles(List chunkFiles, Comparator comparator,
			File outputFile) throws IOException, InvalidCSVFileFormat {
		ArrayList readers = new ArrayList();
		CsvWriter writer = null;

		try {

			String[] row = null;
			boolean someFileStillHasRows = false;

			boolean eof = false; // Hit the end of the file

			List values = new ArrayList();

			// Create the output CSV file
			writer = new CsvWriter(new BufferedWriter(new OutputStreamWriter(
					IOHelper.getOutputStream(new FileOutputStream(outputFile),
							outputFile.getName()), encoding)), getCsvDelimiter(),
					getCsvQuoteCharacter());
			String[] previousRow = null;
			int duplicateRowCount = 0;

			// Current row of each chunk file (the 'candidates'), null once a
			// file is exhausted
			ArrayList filerows = new ArrayList();

			for (int i = 0; i < chunkFiles.size(); i++) {
				File chunkFile = (File) chunkFiles.get(i);
				CSVReader reader = new CSVReader(new InputStreamReader(
						new FileInputStream(chunkFile), encoding), false,
				getCsvDelimiter(), getCsvQuoteCharacter());

				// Keep the current sub-file so that we can more easily find the
				// next one we'll need to read from
				readers.add(reader);

				if (isCsvHeaderPresent()) {
					// Skip past the header in each file
					reader.readLine(values);

					// For the first file copy the header to the output file
					if (i == 0) {
						String[] header = (String[]) values
								.toArray(new String[values.size()]);
						writer.writeLine(header);
					}
				}

				eof = !reader.readLine(values);

				// Keep track of the fact that we still have some records to
				// read
				if (!eof) {
					row = (String[]) values.toArray(new String[values.size()]);
					filerows.add(row);
					someFileStillHasRows = true;
				} else {
					filerows.add(null);
				}
			}

			while (someFileStillHasRows) {
				// Find the next minimum
				int mindex = 0;
				String[] min;

				row = (String[]) filerows.get(0);

				if (row != null) {
					min = row;
					mindex = 0;
				} else {
					min = null;
					mindex = -1;
				}
				for (int i = 1; i < filerows.size(); i++) {
					row = (String[]) filerows.get(i);
					if (min != null) {
						if (row != null) {
							// Strict less-than keeps the lowest index on ties, which is the
							// earlier chunk, so equal rows keep their input order.
							if (comparator.compare(row, min) < 0) {
								min = row;
								mindex = i;
							}
						}
					} else if (row != null) {
						min = row;
						mindex = i;
					}
				}

				// We have the smallest record from any of the candidate files,
				// so write it to the output file (if unique rows are required
				// we may not write this row).
				if (mindex >= 0) {
					// With either duplicate flag set, output lags by one row: previousRow is held
					// until the next row shows whether it ends its series. removeAllDuplicates
					// wins over removeDuplicates. For A, A, B, removeDuplicates writes the second
					// A and B, while removeAllDuplicates writes only B.
					if (!removeDuplicates && !removeAllDuplicates) {
						// Easy... just output the current record
						writer.writeLine(((String[]) filerows.get(mindex)));
					} else {
						// Compare the pending previous row with the current
						// one to decide whether the previous row is output
						if (previousRow != null) {
							if (comparator.compare(previousRow,
									filerows.get(mindex)) == 0) {
								// This is a match, so the previous record is
								// dropped and the current one becomes the
								// pending row
								duplicateRowCount++;
								logDroppedRow(previousRow, comparator);
							} else {
								// The previous record ends its series, so it
								// may need to be output
								if (removeAllDuplicates
										&& duplicateRowCount != 0) {
									// Remove all duplicates - this isn't a
									// unique row, so don't output it
									logDroppedRow(previousRow, comparator);
								} else {
									// Either we don't eliminate all duplicates,
									// or this is a unique previous row that
									// needs to be output
									writer.writeLine(previousRow);
								}
								duplicateRowCount = 0;
							}
						}
						previousRow = (String[]) filerows.get(mindex);
					}

					// Read in the next record from the candidate file that we
					// just took this record from
					eof = !((CSVReader) readers.get(mindex)).readLine(values);
					// Keep track of the fact that we hit the end of the file
					if (!eof) {
						filerows.set(mindex, values
								.toArray(new String[values.size()]));
					} else {
						filerows.set(mindex, null);
					}
				} else {
					someFileStillHasRows = false;
				}

				// Test whether any more files have rows left, in which case
				// there could be more to write
				for (int i = 0; i < filerows.size(); i++) {
					someFileStillHasRows = false;
					if (filerows.get(i) != null) {
						if (mindex < 0) {
							throw new RuntimeException(
									"mindex < 0 and found row not null"
											+ Arrays
													.toString((String[]) filerows
															.get(i)));
						}
						someFileStillHasRows = true;
						break;
					}
				}

				// Before stopping, each exhausted reader is read once more, and any row returned
				// resumes the merge.
				if (!someFileStillHasRows) {
					// Try once more to read from the exhausted files before
					// finishing
					for (int i = 0; i < filerows.size(); i++) {
						if (filerows.get(i) == null) {
							eof = !((CSVReader) readers.get(i)).readLine(values);
							if (!eof) {
								someFileStillHasRows = true;
								filerows.set(i, values
										.toArray(new String[values.size()]));
							}
						}
					}
				}
				// The last pending row has no successor to compare with, so its series is settled
				// here by the same rule.
				if (!someFileStillHasRows && previousRow != null) {
					// Test whether there is a remaining previous row to write
					// to output
					if (removeAllDuplicates && duplicateRowCount != 0) {
						// Do nothing, as this row is a duplicate in the series
						logDroppedRow(previousRow, comparator);
					} else {
						// OK, keep this last record and output
						writer.writeLine(previousRow);
					}
				}
			}
		} finally {
			if (writer != null)
				writer.close();

			for (int i = 0; i < readers.size(); i++) {
				((CSVReader) readers.get(i)).close();
			}
		}
	}

	/**
	 * With a RowComparator only the sort key columns are logged; any other comparator logs the
	 * whole row.
	 */
	private void logDroppedRow(String[] row, Comparator comparator) {
		if (row != null) {
			if (comparator instanceof RowComparator) {
				RowComparator rowComparator = (RowComparator) comparator;
				SortCriterion[] criteria = rowComparator.getSortCriteria();
				String[] keyValue = new String[criteria.length];

				for (int i = 0; i < criteria.length; i++) {
					SortCriterion criterion = criteria[i];
					keyValue[i] = row[criterion.getColumn()];
				}
				log.info("Dropping duplicate record identified by key(s): "
						+ Arrays.toString(keyValue));

			} else {
				log.info("Dropping duplicate record: "
						+ Arrays.toString(row));
			}
		}
	}
}
