/*
 * Summarises an import-results CSV file for Velocity templates: besides file details, it counts
 * rows by status and transaction type and keeps the error rows for reporting. All counts and the
 * error list come from one lazy pass in initialize, started by the first counting or error method;
 * headerRow does not start it, so it returns null until one of those has run. The pass reads the
 * status from the third column and the type from the fourth, and re-encodes header and error rows
 * with the same delimiter and quote character through getCsvString so errorContent can emit them
 * as CSV.
 */
package com.fentatix.integration.client.customstep.velocity;

import com.fentatix.integration.client.customstep.util.csv.CSVReader;
import com.fentatix.integration.client.customstep.util.csv.CsvWriter;
import com.fentatix.integration.client.customstep.util.csv.InvalidCSVFileFormat;
import com.fentatix.integration.client.util.IOHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Provides file specific functionality to Velocity scripts.
 */
public class CsvImportFileTool extends FileTool {

    /**
     * Zero-based column positions: status is the third field of a row, transaction type the
     * fourth.
     */
    private static final int STATUS_INDEX = 2;
    private static final int TRANSACTION_TYPE_INDEX = 3;

    /**
     * Compared with equals, so matching is exact and case-sensitive; rows with any other status
     * add only to lineCount.
     */
    private static final String STATUS_SUCCESS = "success";
    private static final String STATUS_ERROR   = "error";

    private static final String TYPE_CREATE = "create";
    private static final String TYPE_UPDATE = "update";
    private static final String TYPE_DELETE = "delete";


    private int lineCount = 0;
    private int successCount = 0;
    private int createCount = 0;
    private int updateCount = 0;
    private int deleteCount = 0;

    private File file;
    private File targetFile;
    private boolean csvHeaderPresent;
    private char csvDelimiter;
    private char csvQuoteCharacter;
    private String csvHeader;
    private String encoding = "UTF-8";

    /**
     * Each entry is one error row re-encoded as CSV, in file order; errorCount and errorContent
     * filter this list rather than rereading the file.
     */
    private List errors = new ArrayList();

    private boolean initialized = false;

    public CsvImportFileTool(File importResultsCsvFile, boolean csvHeaderPresent,
                             char csvDelimiter, char csvQuoteCharacter, String encoding) {
        file = importResultsCsvFile;
        this.csvHeaderPresent = csvHeaderPresent;
        this.csvDelimiter = csvDelimiter;
        this.csvQuoteCharacter = csvQuoteCharacter;
        this.encoding = encoding;
    }

    /**
     * targetFile only changes what name and path report; every count still comes from the results
     * file.
     */
    public CsvImportFileTool(File importResultsCsvFile, boolean headerPresent, char csvDelimiter, char csvQuoteCharacter, String encoding, File targetFile) {
        this(importResultsCsvFile, headerPresent, csvDelimiter, csvQuoteCharacter, encoding);
        this.targetFile = targetFile;
    }

    public String name() {
        if(targetFile != null)  return targetFile.getName();
        return file.getName();
    }

    public String path() {
        if(targetFile != null) return targetFile.getAbsolutePath();
        return file.getAbsolutePath();
    }

    public Date lastModified() {
        return new Date(file.lastModified());
    }

    public long size() {
        return file.length();
    }

    public String content() throws IOException {
        return content(file.getAbsolutePath(),encoding);
    }



    /**
     * returns the number of lines in the file.
     * @return Count of lines.
     * @throws IOException
     */
    public int lineCount() throws IOException {
        if (!initialized) initialize();
        return lineCount;
    }

    /**
     * returns the number of import records
     * @return Count of import records
     * @throws IOException
     */
    public int recordCount() throws IOException {
        int recordCount = lineCount();
        // One line is the header, so a lineCount of 11 gives 10 records.
        if(csvHeaderPresent){
            recordCount = recordCount -1;
        }
        return recordCount;
    }

    /**
     * Number of successful records.
     * @return Count of records.
     * @throws IOException 
     */
    public int successCount() throws IOException {
        if (!initialized) initialize();
        return successCount;
    }

    public int createCount() throws IOException {
        if (!initialized) initialize();
        return createCount;
    }

    public int updateCount() throws IOException {
        if (!initialized) initialize();
        return updateCount;
    }

    public int deleteCount() throws IOException {
        if (!initialized) initialize();
        return deleteCount;
    }


    public String headerRow() {
        return csvHeader;
    }

    /**
     * Returns the number of errors.
     * @return
     * @throws IOException
     */
    public int errorCount() throws IOException {
        // A null pattern excludes nothing, so every stored error row is counted.
        return errorCount(null);
    }

    /**
     * Returns the number of errors excluding ones that match the specified pattern.
     * For example, passing in:  "Email .* duplicate" will exclude all error messages
     * that contain the words 'Email' and 'duplicate'.
     * @param excludePattern Pattern to excluding matching errors.
     * @return
     * @throws IOException
     */
    public int errorCount(String excludePattern) throws IOException {
        if (!initialized) initialize();
        Pattern pattern = null;
        // A blank pattern leaves pattern null; the loop below never touches it then, because
        // isBlank is tested first in the short-circuit condition.
        if (StringUtils.isNotBlank(excludePattern)) {
            // DOTALL lets '.' cross line breaks inside a re-encoded row, and find matches anywhere
            // in it, so "Email .* duplicate" excludes a row reading "Email address is a
            // duplicate".
            pattern = Pattern.compile(excludePattern, Pattern.DOTALL);
        }

        int errorCount = 0;
        for (Iterator iterator = errors.iterator(); iterator.hasNext();) {
            String error = (String) iterator.next();

            if (StringUtils.isBlank(excludePattern)
                    || !pattern.matcher(error).find()) {
                errorCount++;
            }
        }
        return errorCount;
    }


    public String errorContent() throws IOException {
        return errorContent(null);
    }

    /**
     * Returns a string containing the error records from the import results file.
     * @return Content of import results file.
     * @throws IOException
     */
    public String errorContent(String excludePattern) throws IOException {
        if(!initialized) initialize();

        StringBuilder sb = new StringBuilder();
        // The header row goes first only when the file has one; its text was captured by
        // initialize.
        if (csvHeaderPresent) {
            sb.append(csvHeader);
        }

        Pattern pattern = null;
        if (StringUtils.isNotBlank(excludePattern)) {
            pattern = Pattern.compile(excludePattern, Pattern.DOTALL);
        }

        for (Iterator iterator = errors.iterator(); iterator.hasNext();) {
            String error = (String) iterator.next();

            // Same filter as errorCount, so the rows appended here are exactly the ones that
            // method counts.
            if (StringUtils.isBlank(excludePattern)
                    || !pattern.matcher(error).find()) {
                sb.append(error);
            }
        }
        return sb.toString();
    }


    private void initialize() throws IOException {
        CSVReader reader = null;
        // A pass that failed part way may have counted rows already; each pass counts from zero.
        lineCount = successCount = createCount = updateCount = deleteCount = 0;
        errors.clear();
        try {
            reader = new CSVReader(new InputStreamReader(IOHelper.getInputStream(file), encoding), false, csvDelimiter, csvQuoteCharacter);
            List values = new ArrayList();

            // The header counts as a line and is kept for output, but its status and type columns
            // are never examined.
            if(csvHeaderPresent){
                lineCount++;
                reader.readLine(values);
                csvHeader = getCsvString(values);
            }

            while (reader.readLine(values)) {
                lineCount++;
                String status = (String) values.get(STATUS_INDEX);
                String type = (String) values.get(TRANSACTION_TYPE_INDEX);
                // Keep only the part after the last '.'.
                int i = type.lastIndexOf('.');
                // For example "Contact.update" becomes "update"; with no '.', lastIndexOf gives -1
                // and substring(0) keeps the whole value.
                type =  type.substring(i + 1);

                // Only success rows reach the type checks; a success row whose type is not create,
                // update or delete adds to successCount alone.
                if (status.equals(STATUS_SUCCESS)) {
                    successCount++;
                    if (type.equals(TYPE_CREATE)) {
                        createCount++;
                    }
                    else if (type.equals(TYPE_UPDATE)) {
                        updateCount++;
                    }
                    else if (type.equals(TYPE_DELETE)) {
                        deleteCount++;
                    }
                }
                else if (status.equals(STATUS_ERROR)) {
                    // Error rows are stored rather than counted; errorCount derives its total from
                    // this list.
                    errors.add(getCsvString(values));
                }
            }
            // Set only after the whole file was read, so an exception leaves it false and the next
            // call restarts from the reset above.
            initialized = true;
        }
        catch (InvalidCSVFileFormat e) {
            throw new RuntimeException(e);
        }
        finally {
            if (reader != null) reader.close();
        }
    }

    /**
     * Writes the values as one CSV line into an in-memory buffer with this tool's delimiter and
     * quote character and returns that text.
     */
    private String getCsvString(List values) throws IOException {
        StringWriter stringWriter = null;
        CsvWriter csvWriter = null;
        try {
            stringWriter = new StringWriter();
            csvWriter = new CsvWriter(stringWriter, csvDelimiter, csvQuoteCharacter);
            csvWriter.writeLine(values);
            return stringWriter.toString();
        }
        finally {
            csvWriter.close();
        }
    }
}
