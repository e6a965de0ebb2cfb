package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.util.csv.InvalidCSVFileFormat;
import com.fentatix.integration.client.customstep.util.csv.MergeSort;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * This custom step allows to merge-sort the data in a CSV file.
 * Subclasses provide the Comparator used to order the records.
 */
public abstract class AbstractSortStep
    extends BaseCustomCsvStep {

    // ------------------------------------------------------------- Fields
    private static Logger log = Logger.getLogger(AbstractSortStep.class);

    // ---------------------------------------------------- Public Methods
    @Override
    public void execute(Pipeline pipeline)
                 throws StepException {

        // An inactive step returns before the base class applies query and parameter CSV settings,
        // so the pipeline's current files stay as they are.
        if (!isActive()) {
            log.info("The step is inactive.");
            return;
        }

        super.execute(pipeline);

        try {
            boolean isPreProcess = true;
            File inFile = null;
            Message responseMessage = pipeline.getResponseMessage();
            Message requestMessage = pipeline.getRequestMessage();

            // A response file takes precedence. When the response has a current file, the step
            // acts as a post-process and replaces that file. Otherwise it sorts the request's
            // current file, or the original request file if no step has set one yet.
            if (responseMessage.isSetCurrentFile()) {
                inFile = new File(responseMessage.getCurrentFile());
                isPreProcess = false;
            } else if (requestMessage.isSetCurrentFile()) {
                inFile = new File(requestMessage.getCurrentFile());
            } else {
                inFile = new File(requestMessage.getOriginalFile());
            }

            File outFile = createTempFile();

            execute(inFile, outFile);

            // Sets the out file to the current file of the pipeline
            if (isPreProcess) {
                requestMessage.setCurrentFile(outFile.getAbsolutePath());
            } else {
                responseMessage.setCurrentFile(outFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // Any failure, including IO and CSV parsing errors, reaches the pipeline only as a
            // StepException, and the current file is not replaced.
            throw new StepException(e);
        }
    }

    /**
     * Sorts the records of the input file into the output file with a MergeSort,
     * using the Comparator returned by {@link #getComparator(File)}.
     * @param inFile The file to sort.
     * @param outFile The file receiving the sorted records.
     * @throws IOException Error reading or writing the files.
     * @throws InvalidCSVFileFormat Error parsing the file as a CSV file.
     */
    public void execute(File inFile, File outFile)
                 throws IOException, InvalidCSVFileFormat {
        MergeSort sort = new MergeSort();
        sort.setCsvHeaderPresent(isCsvHeaderPresent());
        sort.setCsvDelimiter(getCsvDelimiter());
        sort.setCsvQuoteCharacter(getCsvQuoteCharacter());
        // Records that compare equal are all kept, so only the order of lines changes.
        sort.setRemoveDuplicates(false);
        sort.setEncoding(getEncoding());
        sort.setWorkingFolder(tempFolder);
        // The comparator is built from the input file so that a subclass can resolve column names
        // from its header before sorting starts.
        sort.sort(inFile, getComparator(inFile), outFile);
    }

    /**
     * Returns the implementation of the Comparator interface to implement the custom comparison logic.
     * @return The Comparator interface.
     */
    protected abstract Comparator getComparator(File file) throws IOException, InvalidCSVFileFormat;
}
