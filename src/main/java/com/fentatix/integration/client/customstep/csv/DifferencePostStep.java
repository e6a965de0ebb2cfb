package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.util.csv.CsvUtils;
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
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is the post-processing step to find difference between 
 * the two files.  The difference will be based on the key parameters.
 */
public class DifferencePostStep
  extends BaseCustomCsvPostStep
{

  private static Logger log = Logger.getLogger(DifferencePostStep.class);

  {
    registerParameterName("targetFile");
    registerParameterName("keys");
  }

  private String targetFile = null;
  private String[] keys = new String[0];

  public String getTargetFile() {
    return targetFile;
  }

  /**
   * Sets the target file to use to calculate the difference
   * 
   * @param targetFile
   */
  public void setTargetFile(String targetFile) {
    this.targetFile = targetFile;
  }

  public String[] getKeys() {
    return keys;
  }

  /**
   * Sets the keys that have to be used to uniquely identify a row.
   * 
   * @param keys
   */
  public void setKeys(String[] keys) {
    for (int i = 0; i < keys.length; i++) {
      if (StringUtils.isBlank(keys[i])) {
        throw new IllegalArgumentException("Argument keys[" + i + "] cannot be empty or null.");
      }
    }
    this.keys = keys;
  }

  public String getIdentifier() {
    return "DifferencePostStep";
  }

  public String getDescription() {
    return "Post-processing step to calculate the difference between files.";
  }

  public String getName() {
    return "DifferencePostStep";
  }

  public void init(GlobalConfig config) {
    super.init(config);

    if (!isActive()) {
      return;
    }

    // Load the targetFile to use.
    targetFile = parameters.getProperty("targetFile");
  }

  public void execute(Pipeline pipeline)
    throws StepException
  {
    if (!isActive()) {
      log.info("The step is inactive.");
      return;
    }

    super.execute(pipeline);

    // Keys are re-read on every run as a single CSV line with the configured delimiter and quote,
    // so a key name containing the delimiter must be quoted.
    try {

      // Calculate the keys
      setKeys(CsvUtils.readFirstLine(new StringReader(parameters.getProperty("keys", "").trim()), getCsvDelimiter(), getCsvQuoteCharacter()));

      // Get the file object
      Message responseMessage = pipeline.getResponseMessage();

      // Create the file object
      File sourceFile = new File(responseMessage.getCurrentFile());

      // Determine the targetFile
      String targetFile = this.targetFile; 
      // A blank targetFile parameter compares against the response's original file.
      if (StringUtils.isBlank(this.targetFile)) {
        targetFile = responseMessage.getOriginalFile();
      }

      // Calculate the difference between the two files.
      File outFile = difference(sourceFile, new File(targetFile));

      // Save the output file to the current file.
      responseMessage.setCurrentFile(outFile.getAbsolutePath());
    }
    catch (Exception e) {
      throw new StepException(e);
    }
  }

  /**
   * Merges the target file and the source file (twice) into one file,
   * then sorts it on the keys, removing all duplicates.
   * 
   * @param sourceFile the source file to use.
   * @param targetFile the target file to use
   * @return the merged and sorted file
   * @throws IOException 
   * @throws InvalidCSVFileFormat 
   */
  protected File difference(File sourceFile, File targetFile)
    throws IOException, InvalidCSVFileFormat
  {
    BufferedReader reader = null;
    BufferedWriter writer = null;
    File mergedFile = null;

    // Get the CSV header
    String[] header = null;
    // Key names are resolved against the source header only. The same indexes are applied to
    // target rows, so both files must share the column order.
    if (isCsvHeaderPresent()) {
      Reader headerReader = new InputStreamReader(IOHelper.getInputStream(sourceFile), getEncoding());
      header = CsvUtils.readLine(headerReader, getCsvDelimiter(), getCsvQuoteCharacter(), 1);
      headerReader.close();
    }

    // Get the key indexes
    int[] keyIndexes = CsvUtils.getColumnIndexes(getKeys(), header);

    // If there are no key indexes, we cannot run.
    if (keyIndexes.length > 0) {
      log.info("Using columns " + ArrayUtils.toString(keyIndexes) + " as key");

      try {
        boolean headerWritten = false;
        mergedFile = createTempFile();
        // The merged file becomes the response's current file, so it is kept until the JVM exits
        // rather than deleted on return.
        mergedFile.deleteOnExit();
 
        // Create the list of files to merge together
        File[] files = new File[3];
        // The target is added once and the source twice, so every source key appears at least
        // twice. Once the sort removes all duplicates, only keys found once in the target remain:
        // target A,B and source B,C merge to A,B,B,C,B,C, which leaves A.
        files[0] = targetFile; // target csv
        files[1] = sourceFile; // source csv
        files[2] = sourceFile; // source csv (again)

        writer = new BufferedWriter(new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(mergedFile, true), this.getClass().getName()), getEncoding()));
        for (int i = 0; i < files.length; i++) { // For each file
          File file = files[i];
          log.info("Merging file " + file.getAbsolutePath());
          try {
            // Open the file
            reader = new BufferedReader(new InputStreamReader(IOHelper.getInputStream(file), getEncoding()));

            String line;
            int j = 0;
            while ((line = reader.readLine()) != null) {

              if (line.trim().length() > 0) {  
                // j counts only non-blank lines, so the first non-blank line of every later file
                // is taken as its header and skipped. A header plus 2 target rows and a header
                // plus 3 source rows merge to 1 + 2 + 3 + 3 = 9 lines.
                if (j++ == 0 && isCsvHeaderPresent() && headerWritten) {
                  // Don't repeat the header for each file we merge.
                  continue;
                }
                headerWritten = true;
                writer.write(line);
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

        // IMPORTANT: Close the merge file so we can sort it after
        writer.close();
        
        // Call the sort
        sort(mergedFile, mergedFile, keyIndexes);
      }
      finally {
        if (writer != null) {
          // The writer is normally closed before sorting already. This close covers failures
          // during the merge, and closing twice has no effect.
          writer.close();
        }
      }
    }
    else {
      throw new IllegalStateException("Keys parameter is mandatory.");
    }

    return mergedFile;
  }

  /**
   * Sorts the file on the key index fields.
   * 
   * @param inFile the input file.
   * @param outFile the out file
   * @param indexes indexes to sort on
   * @throws IOException 
   * @throws InvalidCSVFileFormat 
   */
  protected void sort(File inFile, File outFile, int[] indexes)
    throws IOException, InvalidCSVFileFormat
  {

    // Create the sort criterion based on the indexes
    SortCriterion[] sortCriteria = new SortCriterion[indexes.length];
    for (int i = 0; i < indexes.length; i++) {
      sortCriteria[i] = new SortCriterion(indexes[i]);
    }

    // Ensure we have sort criterion
    if (sortCriteria.length == 0) {
      log.info("No difference will be calculated because no key is defined.");
    }
    else {
      if (log.isDebugEnabled()) {
        log.debug("Sorting " + inFile.getAbsolutePath() + " on columns: " + ArrayUtils.toString(indexes) + " and removing all duplicates.");
      }

      MergeSort sort = new MergeSort();
      sort.setCsvHeaderPresent(isCsvHeaderPresent());
      sort.setCsvDelimiter(this.getCsvDelimiter());
      sort.setCsvQuoteCharacter(this.getCsvQuoteCharacter());
      // Removing every copy of a repeated key, not just the extras, is what turns the merge into a
      // difference.
      sort.setRemoveAllDuplicates(true);
      sort.setEncoding(getEncoding());
      sort.setWorkingFolder(tempFolder);
      sort.sort(inFile, new RowComparator(sortCriteria), outFile);
    }
  }

}
