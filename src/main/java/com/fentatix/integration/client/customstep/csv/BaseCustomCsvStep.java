package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.util.csv.CsvUtils;
import com.fentatix.integration.client.customstep.util.csv.InvalidCSVFileFormat;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.integration.client.util.QueryRuntimeHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.query.QueryDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.lang.StringUtils;

/**
 * Defines a step which handles CSV records.
 */
public abstract class BaseCustomCsvStep
    extends BaseCustomStep {

    // ------------------------------------------------------------- Fields
    private GlobalConfig config;

    // ------------------------------------------------------------ Settings

    /**
     * Registers the "csvDelimiter", "csvQuoteCharacter" and "csvHeaderPresent" parameter names.
     */
    public BaseCustomCsvStep() {
        super();
        registerParameterName("csvDelimiter");
        registerParameterName("csvQuoteCharacter");
        registerParameterName("csvHeaderPresent");
    }

    /**
     * The defaults are a comma delimiter, a double-quote quote character and no header row. Init,
     * execute and the query document may replace them.
     */
    private char csvDelimiter = ',';

    /**
     * Returns the csv value delimiter.
     *
     * @return The csv value delimiter.
     */
    public char getCsvDelimiter() {
        return csvDelimiter;
    }

    public void setCsvDelimiter(char csvDelimiter) {
        this.csvDelimiter = csvDelimiter;
    }

    private char csvQuoteCharacter = '"';
    private boolean csvHeaderPresent = false;

    /**
     * Returns the csv header setting
     *
     * @return The csv header setting
     */
    public boolean isCsvHeaderPresent() {
        return csvHeaderPresent;
    }

    public void setCsvHeaderPresent(boolean csvHeaderPresent) {
        this.csvHeaderPresent = csvHeaderPresent;
    }

    /**
     * Returns the csv quote setting
     *
     * @return The csv quote setting
     */
    public char getCsvQuoteCharacter() {
        return csvQuoteCharacter;
    }

    public void setCsvQuoteCharacter(char csvQuoteCharacter) {
        this.csvQuoteCharacter = csvQuoteCharacter;
    }

    // ------------------------------------------------------- Lifecycle Methods

    /**
     * {@inheritDoc}
     * <br>
     * The implemented method reads the optional <tt>csvHeaderPresent</tt>, <tt>csvDelimiter</tt>
     * and <tt>csvQuoteCharacter</tt> parameters.
     */
    public void init(GlobalConfig config) {
        super.init(config);
        this.config = config;

        // Inactive steps skip parameter parsing, so a malformed csvDelimiter or csvQuoteCharacter
        // only fails once the step is active.
        if (!this.isActive()) {
            return;
        }

        String csvHeaderPresent = parameters.getProperty("csvHeaderPresent");

        // Boolean.valueOf gives true only for "true" in any case, so values such as "yes" or "1"
        // turn the header off.
        if (StringUtils.isNotBlank(csvHeaderPresent)) {
            setCsvHeaderPresent(Boolean.valueOf(csvHeaderPresent));
        }

        String csvDelimiter = parameters.getProperty("csvDelimiter");

        // Blank values are ignored and keep the current setting, so a tab or a space cannot be set
        // through this parameter.
        if (StringUtils.isNotBlank(csvDelimiter)) {
            // Checks whether the parameter represents a single char
            char[] chars = csvDelimiter.toCharArray();

            // The string is known to be non-blank here, so chars[0] always exists and only a
            // longer value needs rejecting.
            if (chars.length > 1) {
                throw new IllegalArgumentException("The 'csvDelimiter' parameter must be a single character.");
            }

            setCsvDelimiter(chars[0]);
        }

        String csvQuoteCharacter = parameters.getProperty("csvQuoteCharacter");

        if (StringUtils.isNotBlank(csvQuoteCharacter)) {
            // Checks whether the parameter represents a single char
            char[] chars = csvQuoteCharacter.toCharArray();

            if (chars.length > 1) {
                throw new IllegalArgumentException("The 'csvQuoteCharacter' parameter must be a single character.");
            }

            setCsvQuoteCharacter(chars[0]);
        }
    }

    /**
     * {@inheritDoc}
     * <br>
     * The implemented method applies the CSV settings of the query document, if any,
     * then the <tt>csvHeaderPresent</tt>, <tt>csvDelimiter</tt> and <tt>csvQuoteCharacter</tt> parameters.
     */
    public void execute(Pipeline pipeline)
                 throws StepException {
        // Requires init to have run first, because config is stored there.
        MessageFormat.Enum requestFormat = config.getGeneral().getRequestMessage().getFormat();
        MessageFormat.Enum responseFormat = config.getGeneral().getResponseMessage().getFormat();
        // Query settings are read only for an SQ_XML request with a CSV response, because only
        // then is the original request file loaded as a query document.
        if (requestFormat.equals(MessageFormat.SQ_XML) && responseFormat.equals(MessageFormat.CSV)) {
            // react to the settings in the query document
            File requestFile = new File(pipeline.getRequestMessage().getOriginalFile());
            QueryDocument.Query query = QueryRuntimeHelper.loadQueryInStep(requestFile, productCode);
            // The query's header flag always replaces the current setting, even when false. The
            // delimiter and quote change only when set, and only their first character is kept, so
            // "||" yields '|'.
            setCsvHeaderPresent(query.getCsvheader());
            if (query.getCsvdelimiter() != null) {
                setCsvDelimiter(query.getCsvdelimiter().charAt(0));
            }
            if (query.getCsvquote() != null) {
                setCsvQuoteCharacter(query.getCsvquote().charAt(0));
            }
        }
        // parameters in config file override query settings
        String csvHeaderPresent = parameters.getProperty("csvHeaderPresent");
        if (StringUtils.isNotBlank(csvHeaderPresent)) {
            setCsvHeaderPresent(Boolean.valueOf(csvHeaderPresent));
        }

        // The single-character check from init runs again here, so the parameters win over
        // whatever the query document set just above.
        String csvDelimiter = parameters.getProperty("csvDelimiter");

        if (StringUtils.isNotBlank(csvDelimiter)) {
            // Checks whether the parameter represents a single char
            char[] chars = csvDelimiter.toCharArray();

            if (chars.length > 1) {
                throw new IllegalArgumentException("The 'csvDelimiter' parameter must be a single character.");
            }

            setCsvDelimiter(chars[0]);
        }

        String csvQuoteCharacter = parameters.getProperty("csvQuoteCharacter");

        if (StringUtils.isNotBlank(csvQuoteCharacter)) {
            // Checks whether the parameter represents a single char
            char[] chars = csvQuoteCharacter.toCharArray();

            if (chars.length > 1) {
                throw new IllegalArgumentException("The 'csvQuoteCharacter' parameter must be a single character.");
            }

            setCsvQuoteCharacter(chars[0]);
        }
    }

    /**
     * Returns the index of the specified column.
     * The specified column may be a number or a column name. In the latter case, this method
     * will attempt to find the column index by reading the header of the file.
     *
     * @param file The <code>File</code> to search the column into.
     * @param column The column to find the index of.
     * @return The index of the specified column.
     * @throws IOException Error reading the file.
     * @throws InvalidCSVFileFormat Error parsing the file as a CSV file.
     */
    protected int getColumnIndex(File file, String column)
                          throws IOException, InvalidCSVFileFormat {
        Reader reader = null;
        String[] header = null;

        try {
            // Without a header row, header stays null and CsvUtils resolves the column without any
            // names. The reader is closed in finally even if parsing fails.
            if (isCsvHeaderPresent()) {
                reader = new InputStreamReader(IOHelper.getInputStream(file),
                                               getEncoding());
                header = CsvUtils.readFirstLine(reader, getCsvDelimiter(),
                                                getCsvQuoteCharacter());
            }

            return CsvUtils.getColumnIndex(column, header);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Returns the name of the specified column.
     * The specified column may be a number or a column name. In the latter case, this method
     * will return the column name as is. In the former case, this method
     * will attempt to find the column name by reading the header of the file.
     *
     * @param file The <code>File</code> to search the column name into.
     * @param column The column to find the name of.
     * @return The name of the specified column.
     * @throws IOException Error reading the file.
     * @throws InvalidCSVFileFormat Error parsing the file as a CSV file.
     */
    protected String getColumnName(File file, String column)
                            throws IOException, InvalidCSVFileFormat {
        // Without a header row there is no name to return, so null comes back whether column is a
        // number or a name.
        if (!isCsvHeaderPresent()) {
            return null;
        }

        try {
            // A numeric column is an index into the header, so "2" returns the third header field.
            // Any text that is not an int is returned unchanged as a name.
            int index = Integer.parseInt(column);
            Reader reader = null;

            try {
                reader = new InputStreamReader(IOHelper.getInputStream(file),
                                               getEncoding());

                String[] header = CsvUtils.readFirstLine(reader,
                                                         getCsvDelimiter(),
                                                         getCsvQuoteCharacter());

                try {
                    // Negative indexes also end up in this catch, because
                    // ArrayIndexOutOfBoundsException is an IndexOutOfBoundsException.
                    return header[index];
                } catch (IndexOutOfBoundsException e) {
                    throw new IllegalArgumentException("The column index '" +
                                                       column +
                                                       "' is out of bounds.");
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (NumberFormatException e) {
            return column;
        }
    }
}
