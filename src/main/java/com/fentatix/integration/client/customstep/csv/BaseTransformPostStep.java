/*
 * Rewrites one column of the response CSV file, record by record, through the subclass's transform
 * method. init reads the column, overwrite, targetIndex and targetName parameters.
 * execute(Pipeline) first refreshes the CSV settings through the superclass. It then streams the
 * response's current file into a temp file and makes that file the new current file. For each
 * record, the transformed source value goes to the target index; when overwrite is false, the
 * target's old value is kept right after it.
 */
package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.util.csv.CSVReader;
import com.fentatix.integration.client.customstep.util.csv.CsvWriter;
import com.fentatix.integration.client.customstep.util.csv.InvalidCSVFileFormat;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Transforms a column of a CSV file.
 */
public abstract class BaseTransformPostStep
    extends BaseCustomCsvPostStep {

    // ------------------------------------------------------------- Fields
    private static Logger log = Logger.getLogger(BaseTransformPostStep.class);
    /**
     * Column reference as configured, either a number or a header name; it is resolved again for
     * each file through getColumnIndex and getColumnName.
     */
    private String column;
    /**
     * When false, the target's previous value is inserted as an extra field just after the target,
     * so every output row is one field longer than its input.
     */
    private boolean overwrite;
    /**
     * -1 means "use the source column"; execute takes the source index of each file in its place.
     */
    private int targetIndex = -1;
    /**
     * Header label written at the target index; null means the source column's header name is used
     * instead.
     */
    private String targetName;

    // ------------------------------------------------------------ Settings

    /**
     * Registers the parameters names.
     */
    public BaseTransformPostStep() {
        super();
        registerParameterName("column");
        registerParameterName("overwrite");
        registerParameterName("targetIndex");
        registerParameterName("targetName");
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    public void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    // ------------------------------------------------------- Lifecycle Methods

    /**
     * {@inheritDoc}
     * <br>
     * The implemented method reads a mandatory <tt>column</tt> parameter and the optional <tt>overwrite</tt>, <tt>targetIndex</tt> and <tt>targetName</tt> parameters.
     */
    public void init(GlobalConfig config) {
        super.init(config);

        if (!isActive()) {
            return;
        }

        column = parameters.getProperty("column");

        if (StringUtils.isBlank(column)) {
            throw new IllegalArgumentException("The 'column' parameter is mandatory.");
        }

        // Defaults to true when the parameter is absent; any value other than a case-insensitive
        // "true" gives false.
        overwrite = Boolean.valueOf(parameters.getProperty("overwrite", "true"));

        try {
            // An empty or missing parameter keeps the field's current value (-1 unless set
            // earlier); a non-numeric value is rejected with IllegalArgumentException.
            targetIndex = Integer.parseInt(StringUtils.defaultIfEmpty(parameters.getProperty("targetIndex"),
                                                                      Integer.toString(targetIndex)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The 'targetIndex' parameter must have a numeric value.");
        }

        targetName = parameters.getProperty("targetName");
    }

    /**
     * {@inheritDoc}
     */
    public void execute(Pipeline pipeline)
                 throws StepException {
        if (!isActive()) {
            log.info("The step is inactive.");

            return;
        }

        // Applies the query and parameter CSV settings first, because the header flag, delimiter
        // and quote decide how the column below is located and parsed.
        super.execute(pipeline);

        try {
            // Retrieve the current file of the response message
            Message responseMessage = pipeline.getResponseMessage();
            File inFile = new File(responseMessage.getCurrentFile());

            File outFile = createTempFile();
            execute(inFile, outFile);

            // Sets the out file to the current file of the pipeline
            responseMessage.setCurrentFile(outFile.getAbsolutePath());
        } catch (Exception e) {
            throw new StepException(e);
        }
    }

    /**
     * Transforms the value of the specified column.
     */
    public void execute(File inFile, File outFile)
                 throws IOException, InvalidCSVFileFormat {
        // With a header present, a column name is looked up in the first line. sourceName is null
        // without a header, but then the header branch that writes targetName never runs.
        int sourceIndex = getColumnIndex(inFile, column);
        String sourceName = getColumnName(inFile, column);

        // The defaults are resolved for this file alone: the fields keep their settings, so a later
        // file whose column sits elsewhere or has another name gets its own.
        int targetIndex = this.targetIndex;
        String targetName = this.targetName;

        // Example: column "1", targetIndex unset, overwrite false gives targetIndex 1. Row [x, y,
        // z] is then written as [x, T(y), y, z].
        if (targetIndex == -1) {
            targetIndex = sourceIndex;
        }

        if (targetName == null) {
            targetName = sourceName;
        }

        CSVReader reader = null;
        CsvWriter writer = null;

        try {
            reader = new CSVReader(new InputStreamReader(IOHelper.getInputStream(inFile),
                                                         getEncoding()), false,
                                   getCsvDelimiter(), getCsvQuoteCharacter());
            writer = new CsvWriter(new BufferedWriter(new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(outFile),
                                                                                                     getClass().getName()),
                                                                             getEncoding())),
                                   getCsvDelimiter(), getCsvQuoteCharacter());

            List values = new ArrayList();

            if (isCsvHeaderPresent()) {
                reader.readLine(values);

                List newValues = new ArrayList(values);

                // The old header label is saved before the set so it can be reinserted; for header
                // [a, b, c] with the defaults above, a non-overwriting run writes [a, b, b, c].
                String value = (String) values.get(targetIndex);

                newValues.set(targetIndex, targetName);

                if (!overwrite) {
                    newValues.add(targetIndex + 1, value);
                }

                writer.writeLine(newValues);
            }

            while (reader.readLine(values)) {
                // Working on a copy leaves values unchanged by the set and insert, so the saved
                // old value and the source value are both read from the record as parsed.
                List newValues = new ArrayList(values);

                // A record with fewer than targetIndex + 1 fields makes get throw
                // IndexOutOfBoundsException, which execute(Pipeline) wraps in a StepException.
                String value = (String) values.get(targetIndex);

                // Source and target may differ: with column "0", targetIndex 2 and overwrite true,
                // [x, y, z] becomes [x, y, T(x)].
                newValues.set(targetIndex,
                              transform((String) values.get(sourceIndex)));

                if (!overwrite) {
                    newValues.add(targetIndex + 1, value);
                }

                writer.writeLine(newValues);
            }
        } finally {
            // Both streams are closed in this finally block even when reading, transforming or
            // writing throws, with the reader closed before the writer.
            if (reader != null) {
                reader.close();
            }

            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Transforms the specified value.
     *
     * @param value The value to transform.
     */
    protected abstract String transform(String value);
}
