package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.util.FileUtils;
import com.fentatix.integration.client.customstep.util.csv.CSVReader;
import com.fentatix.integration.client.customstep.util.csv.CsvUtils;
import com.fentatix.integration.client.customstep.util.csv.CsvWriter;
import com.fentatix.integration.client.customstep.util.csv.InvalidCSVFileFormat;
import com.fentatix.integration.client.customstep.util.csv.MergeSort;
import com.fentatix.integration.client.customstep.util.csv.RowComparator;
import com.fentatix.integration.client.customstep.util.csv.SortCriterion;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This step merge outbound csv files into a single file.
 */
public class MergePostStep extends BaseCustomCsvPostStep {

	private static Logger log = Logger.getLogger(MergePostStep.class);

	private static final String XSL_TRANSFORM = "xsl/GetProjectionIndexesWithTag.xsl";

	// Distinct files to merge. Wildcard (*) and multiple files separated by | supported.
	// If empty, the original file name is used.
	private String filePattern = null;

	// True if the merged files should be deleted at the end.
	private boolean deleteMergedFiles = true;

	// True if the resulting merged file must be sorted.
	private boolean sort = false;

	// True if duplicates must be removed from the merged file.
	private boolean removeDuplicates = true;

	// Columns to use as sorting keys. Default is [].
	// If empty, we look into the request file for columns tagged with <key />.
	private String[] keys = new String[0];

	// Columns to use as the parent keys to transform into a parent-child structure.
	// Default is: [].  If empty, look into the request file for columns tagged with <parentKey />
	private String[] parentKeys = new String[0];

	// True if matching files must be sorted before merging. Default is false.
	private boolean forceSortMatchingFiles = false;

	// Number of extra rows at the beginning of each matching file. Default is 0.
	private int extraHeaderRows = 0;

	// Number of extra rows at the end of each matching file. Default is 0.
	private int extraFooterRows = 0;


	/**
	 * Each registered name is a parameter read in init or, for keys and parentKeys, in execute.
	 */
	public MergePostStep() {
	    super();

		// Storing parameter names.
	    registerParameterName("filePattern");
	    registerParameterName("deleteMergedFiles");
	    registerParameterName("sort");
	    registerParameterName("removeDuplicates");
	    registerParameterName("keys");
	    registerParameterName("parentKeys");
	    registerParameterName("forceSortMatchingFiles");
		registerParameterName("extraHeaderRows");
		registerParameterName("extraFooterRows");
	}

	public String getFilePattern() {
		return filePattern;
	}

	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}

	public boolean isDeleteMergedFiles() {
		return deleteMergedFiles;
	}

	public void setDeleteMergedFiles(boolean deleteMergedFiles) {
		this.deleteMergedFiles = deleteMergedFiles;
	}

	public boolean isSort() {
		return sort;
	}

	public void setSort(boolean sort) {
		this.sort = sort;
	}

	public boolean isRemoveDuplicates() {
		return removeDuplicates;
	}

	public void setRemoveDuplicates(boolean removeDuplicates) {
		this.removeDuplicates = removeDuplicates;
	}

	public String[] getKeys() {
		return keys;
	}

	public void setKeys(String[] keys) {
		// A null array fails on its length and blank entries are refused; an empty array means no
		// keys.
		for (int i = 0; i < keys.length; i++) {
			if (StringUtils.isBlank(keys[i])) {
				throw new IllegalArgumentException("Argument keys[" + i + "] cannot be empty or null.");
			}
		}
		this.keys = keys;
	}

	public String[] getParentKeys() {
		return parentKeys;
	}

	public void setParentKeys(String[] parentKeys) {
		for (int i = 0; i < parentKeys.length; i++) {
			if (StringUtils.isBlank(parentKeys[i])) {
				throw new IllegalArgumentException("Argument parentKeys[" + i + "] cannot be empty or null.");
			}
		}
		this.parentKeys = parentKeys;
	}

	public boolean isForceSortMatchingFiles() {
		return forceSortMatchingFiles;
	}

	public void setForceSortMatchingFiles(boolean forceSortMatchingFiles) {
		this.forceSortMatchingFiles = forceSortMatchingFiles;
	}

	public int getExtraHeaderRows() {
		return extraHeaderRows;
	}

	public void setExtraHeaderRows(int extraHeaderRows) {
		// Zero is accepted; only negative counts are refused.
		if (extraHeaderRows < 0) {
			throw new IllegalArgumentException("The 'extraHeaderRows' value must be positive.");
		}
		this.extraHeaderRows = extraHeaderRows;
	}

	public int getExtraFooterRows() {
		return extraFooterRows;
	}

	public void setExtraFooterRows(int extraFooterRows) {
		if (extraFooterRows < 0) {
			throw new IllegalArgumentException("The 'extraFooterRows' value must be positive.");
		}
		this.extraFooterRows = extraFooterRows;
	}

	public String getIdentifier() {
		return "MergePostStep";
	}

	public String getDescription() {
		return "Post-processing step to merge result CSV files.";
	}

	public String getName() {
		return "MergePostStep";
	}

	public void init(GlobalConfig config) {
		super.init(config);

		// An inactive step keeps the field defaults; execute also returns early for it.
		if (!isActive()) {
			return;
		}

		// Initializing configuration.
		this.filePattern = parameters.getProperty("filePattern");
		// Missing or empty values take the default; any text other than "true" in any case reads
		// as false.
		this.deleteMergedFiles = Boolean.valueOf(StringUtils.defaultIfEmpty(parameters.getProperty("deleteMergedFiles"), "true"));
		this.sort = Boolean.valueOf(StringUtils.defaultIfEmpty(parameters.getProperty("sort"), "false"));
		this.removeDuplicates = Boolean.valueOf(StringUtils.defaultIfEmpty(parameters.getProperty("removeDuplicates"), "true"));
		this.forceSortMatchingFiles = Boolean.valueOf(StringUtils.defaultIfEmpty(parameters.getProperty("forceSortMatchingFiles"), "false"));

		try {
			// Non-numeric text becomes IllegalArgumentException and negative numbers are refused
			// by the setter; zero is accepted.
			setExtraHeaderRows(Integer.parseInt(StringUtils.defaultIfEmpty(parameters.getProperty("extraHeaderRows"), "0")));
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("The 'extraHeaderRows' parameter must have a numeric value.");
		}

		try {
			setExtraFooterRows(Integer.parseInt(StringUtils.defaultIfEmpty(parameters.getProperty("extraFooterRows"), "0")));
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("The 'extraFooterRows' parameter must have a numeric value.");
		}
	}

	public void execute(Pipeline pipeline) throws StepException {

		if (!isActive()) {
			log.info("The step is inactive.");
			return;
		}

		super.execute(pipeline);

		// keys and parentKeys are parsed as one CSV line with the configured delimiter and quote,
		// so a name containing the delimiter must be quoted; a blank entry makes the setter throw.
		try {
			// If no column are specified, look into the original file for columns tagged with <key>
	        setKeys(CsvUtils.readFirstLine(new StringReader(parameters.getProperty("keys", "").trim()), getCsvDelimiter(), getCsvQuoteCharacter()));

			// If no parent column are specified, look into the original file for columns tagged with <parentKey>.
	        setParentKeys(CsvUtils.readFirstLine(new StringReader(parameters.getProperty("parentKeys", "").trim()), getCsvDelimiter(), getCsvQuoteCharacter()));

	        File queryFile = new File(pipeline.getRequestMessage().getOriginalFile());

	        if (getKeys().length == 0) {
		        setKeys(getKeysFromTag(queryFile, "key"));
	        }

	        // Parent keys come from the request file only when neither the parameters nor <key>
	        // tags gave any key; keys found by tag therefore select the flat merge unless
	        // parentKeys was set explicitly.
	        if ((getKeys().length == 0) && (getParentKeys().length == 0)) {
	        	setParentKeys(getKeysFromTag(queryFile, "parentKey"));
	        }

			// Getting the response message and the current file.
	        Message responseMessage = pipeline.getResponseMessage();
		    File inFile = new File(responseMessage.getCurrentFile());

    		// Getting the file pattern.
		    if (StringUtils.isBlank(this.filePattern)) {
		    	this.filePattern = responseMessage.getOriginalFile();
		    }

		    // A lone "." stands for the response's original file name. A blank pattern was
		    // replaced in the field itself, so it stays set for later calls on this instance.
		    String[] patterns = StringUtils.split(this.filePattern, "|");
		    for (int i = 0; i < patterns.length; i++) {
		    	if (patterns[i].trim().equals(".")) {
		    		patterns[i] = responseMessage.getOriginalFile();
		    	}
		    }
		    this.filePattern = StringUtils.join(patterns, "|");

		    // Merging files.
		    File outFile = null;
		    if (getParentKeys().length > 0) {
			    outFile = childMerge(inFile);
		    }
		    else {
			    outFile = merge(inFile);
		    }

		    // We set the new response file.
		    responseMessage.setCurrentFile(outFile.getAbsolutePath());

		} 
		catch (Exception e) {
			// Every failure, including IllegalArgumentException from the key setters, reaches the
			// caller as a StepException.
			throw new StepException(e);
		}
	}

	/**
	 * General merge for most records.
	 */
	protected File merge(File inFile) throws IOException, InvalidCSVFileFormat {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		File mergedFile = null;

		// We get the header row.
		String[] header = null;
		if (isCsvHeaderPresent()) {
			header = CsvUtils.readLine(new InputStreamReader(IOHelper.getInputStream(inFile), getEncoding()), getCsvDelimiter(), getCsvQuoteCharacter(), 1);
		}

		// The header comes only from inFile, which has no extra header rows, and serves to turn
		// key names into column indexes.
		int[] keyIndexes = CsvUtils.getColumnIndexes(getKeys(), header);
		if (keyIndexes.length > 0) {
			log.info("Merge using columns " + ArrayUtils.toString(keyIndexes) + " as key" + (isRemoveDuplicates() ? " and removing duplicates." : (isSort() ? " and sorting." : ".")));
		}

		try {
			int lineCount = 0;
			int i = 0;
			int line = 0;
			boolean headerWritten = false;
			boolean isExtraHeaderFooterPresent = ((getExtraHeaderRows() + getExtraFooterRows()) > 0);

			File[] files = getMatchingFiles(this.filePattern);

			log.info(files.length + " file(s) match the pattern: " + this.filePattern + ".");

			// We create the new empty file.
			mergedFile = createTempFile();
			mergedFile.deleteOnExit();
			log.info("Merging into " + mergedFile.getAbsolutePath());

			// Merging.
			files = (File[])ArrayUtils.add(files, inFile);
			writer = new BufferedWriter(new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(mergedFile, true), getClass().getName()),getEncoding()));

			for (i = 0; i < files.length; i++) {
				File file = files[i];
				log.info("Merging file " + file.getAbsolutePath());

				// We take into account the extra header-footer only for matching files.
				if (file == inFile) {
					// inFile is appended last, so the flag is not needed again; moving inFile
					// earlier would stop header-footer skipping for the files after it.
					isExtraHeaderFooterPresent = false;
				}

				// Getting the number of lines only if necessary, we remove the extra header and footer rows.
				lineCount = 0;
				if (isExtraHeaderFooterPresent) {
					lineCount = FileUtils.getLineCount(file);
				}

				try {
					String content = null;

					reader = new BufferedReader(new InputStreamReader(IOHelper.getInputStream(file), getEncoding()));
					line = 0;
					int row = 0;
					while ((content = reader.readLine()) != null) {
						line++;

						// Blank lines are dropped and never count as a file's header row.
						if (content.trim().length() > 0) {
							// line counts every physical line, blank ones included. With lineCount
							// 10, extraHeaderRows 2 and extraFooterRows 1, lines 1-2 and 10 are
							// skipped and 3-9 kept.
							if (isExtraHeaderFooterPresent) {
								// This is an extra header row, skipping it.
								if (line <= getExtraHeaderRows()) {
									if (log.isDebugEnabled()) {
										log.debug("Skipping extra header row: " + content);
									}
									continue;
								}  // This is an extra footer row, skipping it.
								else if (line > (lineCount - getExtraFooterRows())) {
									if (log.isDebugEnabled()) {
										log.debug("Skipping extra footer row: " + content);
									}
									continue;
								} 
							}

							// We avoid writing the header row more than once at the beginning of the merged file.
							if ((row++ == 0) && (isCsvHeaderPresent() && headerWritten)) {
								continue;
							}

							// Set by the first row actually written, so if earlier files held no
							// rows, the next file's first row becomes the header.
							headerWritten = true;
							writer.write(content);
							writer.newLine();
						}

						writer.flush();
					}
				}
				finally {
					if (reader != null) {
						reader.close();
					}
				}
			}

			writer.close();

			// Sorting/Removing duplicates of the merged file.
			if (isRemoveDuplicates() || isSort()) {
				// The writer is closed first so the file is complete before being sorted in place.
				// With no key indexes this call only logs and leaves the merged order.
				sort(mergedFile, mergedFile, keyIndexes, isRemoveDuplicates());
			}

			// We remove the merged files, if requested.
			if (this.deleteMergedFiles) {
				// Stops before the last entry, the appended inFile; the identity check below only
				// matches that same object.
				for (i = 0; i < files.length - 1; i++) {
					File file = files[i];

					// We don't delete the original file (inFile).
					if (file == inFile) {
						continue;
					}

					if (log.isDebugEnabled()) {
						log.debug("Deleting file " + file.getAbsolutePath() + ".");
					}
					file.delete();
				}
			}
		}
		finally {
			if (writer != null) {
				writer.close();
			}
		}

		return mergedFile;
	}

	/**
	 * Merge one-to-many records.
	 */
	protected File childMerge(File inFile) throws IOException, InvalidCSVFileFormat {
		// Groups rows by parent keys into one line per group, sorts those lines and expands them
		// back, so rows sharing parent keys end up together.
		CSVReader reader = null;
		CsvWriter writer = null;
		File mergedFile = null;

		// Without duplicate removal no grouping takes place; the flat merge runs and parent keys
		// are ignored.
		if (!isRemoveDuplicates()) {
			return merge(inFile);
		}

		// We get the header row.
		String[] header = null;
		if (isCsvHeaderPresent()) {
			InputStreamReader isReader = new InputStreamReader(IOHelper.getInputStream(inFile), getEncoding());
			header = CsvUtils.readLine(isReader, getCsvDelimiter(), getCsvQuoteCharacter(), 1);
			isReader.close();
		}

		int[] keyIndexes = CsvUtils.getColumnIndexes(getKeys(), header);
		int[] parentKeyIndexes = CsvUtils.getColumnIndexes(getParentKeys(), header);

		log.info("Child merge using columns " + ArrayUtils.toString(keyIndexes) + " as key and " + ArrayUtils.toString(parentKeyIndexes) + " as parent key" + (isRemoveDuplicates() ? " and removing duplicates." : (isSort() ? " and sorting." : ".")));

		try {
			int i = 0;
			int j = 0;
			int lineCount = 0;

			File[] files = getMatchingFiles(this.filePattern);

			log.info(files.length + " file(s) match the pattern: " + this.filePattern + ".");

			// The response file goes last; the one-way flag reset in the loop relies on that
			// position.
			files = (File[])ArrayUtils.add(files, inFile);

			// We use this comparator on the parentKeys because we want to group the duplicates in the same child column.
			SortCriterion[] sortCriteria = new SortCriterion[parentKeyIndexes.length];
			for (i = 0; i < parentKeyIndexes.length; i++) {
				sortCriteria[i] = new SortCriterion(parentKeyIndexes[i]);
			}
			RowComparator comparator = new RowComparator(sortCriteria);

			// We create the new empty file.
			mergedFile = createTempFile();
			mergedFile.deleteOnExit();

			// Initializing the writer.
			writer = new CsvWriter(new BufferedWriter(new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(mergedFile, true), getClass().getName()),getEncoding())), getCsvDelimiter(), getCsvQuoteCharacter());

			// PASS 1: We initialize each row with "key;key;key" + "[(key;key;key),(key;key;key),...]"
			boolean headerWritten = false;
			boolean isExtraHeaderFooterPresent = ((getExtraHeaderRows() + getExtraFooterRows()) > 0);
			for (i = 0; i < files.length; i++) {
				File file = files[i];
				log.info("Merging file " + file.getAbsolutePath());

				// Only the response file, or every file when forceSortMatchingFiles is set, is
				// sorted here. Other matching files must already be ordered on the parent keys,
				// since grouping below compares each row only with the previous one; unsorted
				// input gives several groups for one parent key.
				if ((file == inFile) || this.forceSortMatchingFiles) {
					// Creating a temp file.
					File tempFile = createTempFile();
					tempFile.deleteOnExit();

					// Copying the file content to the temp file.
					if (file != inFile) {
						// Removing optional extra header-footer rows.
						copyWithoutExtraHeaderFooter(file, tempFile);
					} 
					else {
						org.apache.commons.io.FileUtils.copyFile(file, tempFile);
					}

					// The flag stays cleared for all remaining files: with forceSortMatchingFiles
					// every file went through the stripping copy, and otherwise only the response
					// file reaches here, which is last.
					isExtraHeaderFooterPresent = false;

					// Sorting based on keys and parent keys.
					sort(tempFile, tempFile, keyIndexes, true);
					// Runs after the key sort that was asked to drop key duplicates; this second
					// sort only orders rows on the parent keys so that each group is contiguous.
					// With no keys the first sort does nothing.
					sort(tempFile, tempFile, parentKeyIndexes, false);

					file = tempFile;
				}

				lineCount = 0;
				if (isExtraHeaderFooterPresent) {
					lineCount = FileUtils.getLineCount(file);
				}

				// Variables that store the current state of the cursor.
				String[] parentRow = null;
				String[] refRow = null;
				String[] currentRow = null;
				List childRows = new ArrayList();

				try {
					int row = 0;
					j = 0;
					boolean isLastRow = false;

					reader = new CSVReader(new InputStreamReader(IOHelper.getInputStream(file), getEncoding()), false, getCsvDelimiter(), getCsvQuoteCharacter());

					List content = new ArrayList();

					do {
						// On end of file currentRow is not reassigned, so it still holds the
						// previous row (null for an empty file); this last pass only flushes the
						// pending group before the loop stops.
						isLastRow = !reader.readLine(content);
						row++;
						
						// At the end of file, the pending group is written below.
						if (!isLastRow) {
							if (isExtraHeaderFooterPresent) {
								// This is an extra header row, skipping it.
								if (row <= getExtraHeaderRows()) {
									if (log.isDebugEnabled()) {
										log.debug("Skipping extra header row: " + content);
									}
									// In a do-while, continue jumps to the while test; isLastRow
									// is false for a skipped row, so reading goes on with the next
									// row.
									continue;
								}
								// This is an extra footer row, skipping it.
								else if (row > (lineCount - getExtraFooterRows())) {
									if (log.isDebugEnabled()) {
										log.debug("Skipping extra footer row: " + content);
									}
									continue;
								}
							}

							currentRow = (String[])content.toArray(new String[content.size()]);

							// We avoid writing the header row more than once at the beginning of the merged file.
							if ((j++ == 0) && isCsvHeaderPresent()) {
								if (!headerWritten) {
									// The first row of each file is its header; only the first one
									// met is written. It keeps the original column layout while
									// data rows take the parent-key layout, and pass 3 copies it
									// back unchanged.
									writer.writeLine(currentRow);
									writer.flush();
									headerWritten = true;
								}
								continue;
							}
						}

						// Rows are sorted on the parent keys, so rows with the same parent keys are grouped together.
						if ((refRow == null) || (comparator.compare(refRow, currentRow) != 0) || isLastRow) {
							// We write the current group because the parent keys don't match anymore or it is the last row.
							if (childRows.size() > 0) {
								// We build the "key;key;key" part that will match the header keys.
								parentRow = new String[parentKeyIndexes.length + 1];

								// Adding the parent keys.
								for (int k = 0; k < parentKeyIndexes.length; k++) {
									// refRow is the last row of the finished group, and every row
									// in the group shares these parent key values.
									parentRow[k] = refRow[parentKeyIndexes[k]];
								}

								// Adding the child rows, serialized.
								parentRow[parentKeyIndexes.length] = CsvUtils.serializeBase64(childRows);

								// Example: parent keys at columns 0 and 2, group rows [A,x,1] and
								// [A,y,1] give [A,1,<Base64 of both rows>]; pass 3 rebuilds the
								// original rows from that last column.
								writer.writeLine(parentRow);
								writer.flush();
							}

							// Clearing the child rows.
							childRows.clear();
						}

						// Adding a row and remembering it for line-to-line comparison.
						refRow = currentRow;
						childRows.add(currentRow);
					}
					while (!isLastRow);  // Stopping at the end of file.
				}
				finally {
					if (reader != null) {
						reader.close();
					}
				}
			}

			// Closing the writer.
			writer.close();

			// PASS 2: Merging the duplicates rows and sorting the rows on the parent keys.
			int[] indexes = new int[parentKeyIndexes.length];
			for (i = 0; i < parentKeyIndexes.length; i++) {
				indexes[i] = i;
			}
			// Pass-1 rows hold the parent key values in columns 0..n-1, so the sort uses those
			// positions, not parentKeyIndexes; two parent keys give [0, 1]. The serialized child
			// column is never compared.
			sort(mergedFile, mergedFile, indexes, true);

			// A separate output file is needed because mergedFile is read while pass 3 writes.
			File outFile = createTempFile();
			outFile.deleteOnExit();

			// Initializing the writer.
			writer = new CsvWriter(new BufferedWriter(new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(outFile, true), getClass().getName()), getEncoding())), getCsvDelimiter(), getCsvQuoteCharacter());

			// PASS 3: Adding all children records to the final file.
			try {
				reader = new CSVReader(new InputStreamReader(IOHelper.getInputStream(mergedFile), getEncoding()), false, getCsvDelimiter(), getCsvQuoteCharacter());

				List content = new ArrayList();
				List childContent = null;

				j = 0;
				while (reader.readLine(content)) {
					// Every row after the header ends with the serialized child list.
					if (isCsvHeaderPresent() && (j++ == 0)) {
						writer.writeLine(content);
						writer.flush();
						continue;
					}

					// Reading the list of child rows.
					try {
						childContent = (List)CsvUtils.deserializeBase64((String)content.get(content.size() - 1));
					}
					catch (ClassNotFoundException e) {
					}

					// Writing the child rows.
					Iterator iterator = childContent.iterator();
					while (iterator.hasNext()) {
						writer.writeLine((String[])iterator.next());
						writer.flush();
					}
				}
			}
			finally {
				if (reader != null) {
					reader.close();
				}
			}

			if (writer != null) {
				writer.close();
			}

			// We remove the merged files, if requested.
			if (this.deleteMergedFiles) {
				// Loops over the matching files as found; the sorted temp copies made in pass 1
				// are left to deleteOnExit.
				for (i = 0; i < files.length; i++) {
					File file = files[i];

					// We don't delete the original file (inFile).
					if (file == inFile) {
						continue;
					}

					if (log.isDebugEnabled()) {
						log.debug("Deleting file " + file.getAbsolutePath() + ".");
					}
					file.delete();
				}
			}

			return outFile;
		}
		finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	// Get a list of file sorted in ascending order.
	private File[] getMatchingFiles(String pattern) throws IOException {
		// Getting the list of all matching outbound files.
		File[] files = new File[0];
		String[] patterns = StringUtils.split(pattern, "|");
		for (int i = 0; i < patterns.length; i++) {
			File[] tempFiles = FileUtils.getMatchingFiles(new File(patterns[i]));
            // Files are sorted by name within each pattern only; the overall order follows the
            // order of the patterns.
            FileUtils.sortFilesByName(tempFiles, true);
            files = (File[])ArrayUtils.addAll(files, tempFiles);
		}
		return files;
	}

	// Sort a file.
	protected void sort(File inFile, File outFile, int[] indexes, boolean removeDuplicates) throws IOException, InvalidCSVFileFormat {
		// Formatting columns to sort on.
		SortCriterion[] sortCriteria = new SortCriterion[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			sortCriteria[i] = new SortCriterion(indexes[i]);
		}

		// Nothing to do if no keys are specified.
		if (sortCriteria.length == 0) {
			if (this.sort) {
				log.info("No sorting will occur because no key is defined.");
			}
			if (removeDuplicates) {
				log.info("Duplicates won't be removed because no key is defined.");
			}
		} 
		else {
			// Sorting.
			if (log.isDebugEnabled()) {
				log.debug("Sorting " + inFile.getAbsolutePath() + " on columns: " + ArrayUtils.toString(indexes) + (removeDuplicates ? " and removing duplicates." : "."));
			}
			MergeSort sort = new MergeSort();
			sort.setCsvHeaderPresent(isCsvHeaderPresent());
			sort.setCsvDelimiter(getCsvDelimiter());
			sort.setCsvQuoteCharacter(getCsvQuoteCharacter());
			sort.setRemoveDuplicates(removeDuplicates);
			sort.setEncoding(getEncoding());
			sort.setWorkingFolder(tempFolder);
			sort.sort(inFile, new RowComparator(sortCriteria), outFile);
		}
	}

	// Extract all columns that contain the tag <tagName/> from the query file.
	protected String[] getKeysFromTag(File queryFile, String tagName) throws TransformerException, IOException {
		InputStream xsl = getClass().getClassLoader().getResourceAsStream(XSL_TRANSFORM);
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = tFactory.newTransformer(new StreamSource(xsl));
		} finally {
			IOUtils.closeQuietly(xsl);
		}

		// The tag name is a stylesheet parameter, so one stylesheet serves both the key and
		// parentKey lookups.
		transformer.setParameter("tagName", tagName);

		Reader reader = new InputStreamReader(IOHelper.getInputStream(queryFile), getEncoding());
		Writer writer = new StringWriter();
		Source source = new StreamSource(reader);
		Result result = new StreamResult(writer);

		try {
			transformer.transform(source, result);
		} finally {
			reader.close();
		}

		// StringUtils.split drops empty tokens, so an empty transform result gives an empty array
		// rather than one blank name that setKeys would reject.
		return StringUtils.split(writer.toString(), ',');
	}

	// Copy a file without extra header-footer rows.
	private void copyWithoutExtraHeaderFooter(File inFile, File outFile) throws IOException {

		int originalLineCount = FileUtils.getLineCount(inFile);
		BufferedReader reader = null;
		BufferedWriter writer = null;
		int line = 0;

		try {
			reader = new BufferedReader(new InputStreamReader(IOHelper.getInputStream(inFile), getEncoding()));
			// outFile is opened for appending, so it must start empty for a plain copy.
			writer = new BufferedWriter(new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(outFile, true), getClass().getName()), getEncoding()));

			// Removing extra header.
			for (int i = 0; i < getExtraHeaderRows(); i++) {
				// On a file shorter than the header count readLine returns null but the line is
				// still counted; the next loop then reads nothing.
				String content = reader.readLine();
				line++;
				if (log.isDebugEnabled()) {
					log.debug("Skipping header row: " + content);
				}
			}

			// Removing extra footer.
			String content = null;
			while ((content = reader.readLine()) != null) {
				line++;

				// Unlike merge, blank lines are counted and copied here. Example: 10 lines with 2
				// header and 1 footer rows copy lines 3-9.
				if (line <= (originalLineCount - getExtraFooterRows())) {
					writer.write(content);
					writer.newLine();
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Skipping footer row: " + content);
					}
				}
			}
		}
		finally {
			if (reader != null) {
				reader.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
	}
}
