/*
 * Rewrites the response message's current CSV file into a temp file with blank and whitespace-only
 * lines dropped, then points the response at that file. The pipeline execute picks the input file
 * and hands the line filtering to execute(File, File). It registers as a post-processing step for
 * CSV responses.
 */
package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.util.csv.InvalidCSVFileFormat;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedMessage;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.log4j.Logger;

/**
 * <p/>
 * removes blank lines from the CSV response file.<br>
 * <br>
 * <b>prepareExecution</b>: Not Supported<br>
 * <b>execute</b>: Supported<br>
 * <br>
 */
public class RemoveEmptyLinesPostStep extends BaseCustomCsvStep {
    private static Logger log = Logger.getLogger(RemoveEmptyLinesPostStep.class);

    /**
     * {@inheritDoc}
     */
    public String getIdentifier() {
        return RemoveEmptyLinesPostStep.class.getSimpleName();
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return "Post-processing step to remove empty lines from a CSV file.";
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return RemoveEmptyLinesPostStep.class.getSimpleName();
    }

    /**
     * {@inheritDoc}
     */
    public SupportedPipeline getSupportedPipeline() {
        // Starts from the base post-processing pipeline and declares CSV as the accepted response
        // format, so the step is offered for responses only.
        SupportedPipeline supportedPipeline = getPostProcessSupportPipeline();

        SupportedMessage supportedMessage = supportedPipeline.addNewSupportedResponseMessage();
        supportedMessage.addNewSupportedFormats();
        supportedMessage.getSupportedFormats().addFormat(MessageFormat.CSV);

        return supportedPipeline;
    }

    /**
     * {@inheritDoc}
     */
    public void execute( Pipeline pipeline ) throws StepException {
        // An inactive step returns before touching the message, so the response keeps its current
        // file.
        if ( !isActive() ) {
            log.info("The step is inactive.");
            return;
        }

        try {
            Message response = pipeline.getResponseMessage();

            File fileIn = new File(response.getCurrentFile());
            File fileOut = createTempFile();

            execute(fileIn, fileOut);

            // The response is repointed only after the transform finishes. If the transform
            // throws, the message keeps its old file and the error is rethrown wrapped in a
            // StepException.
            response.setCurrentFile(fileOut.getAbsolutePath());
        }
        catch (Exception e) {
            throw new StepException(e);
        }
    }

    /**
     * Transformation method
     *
     * @param in the file holding the source to be transformed
     * @param out the file to write the modified datas into
     * @throws IOException if an I/O exception occurs.
     */
    public void execute( File in, File out ) throws IOException, InvalidCSVFileFormat {
        BufferedReader reader = null;
        BufferedWriter writer = null;

        try {
            // Both streams use getEncoding(), so the text is decoded and re-encoded in the same
            // charset.
            reader = new BufferedReader(new InputStreamReader(IOHelper.getInputStream(in), getEncoding()));
            writer = new BufferedWriter(new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(out), getClass().getName()), getEncoding()));

            // Removes empty lines
            String line = null;
            int ln = 0;

            while( (line = reader.readLine()) != null ) {
                // trim() makes whitespace-only lines count as empty, but kept lines are written
                // untrimmed.
                if ( line.trim().length() > 0) {
                    // ln counts the lines already written, so a separator goes before each kept
                    // line except the first and the output has no trailing line break. For
                    // example, the input lines "a", "", "  ", "b" give "a", newLine(), "b".
                    // Separators come from newLine(), not from the input.
                    if ( ln++ > 0 ) {
                        writer.newLine();
                    }
                    writer.write(line);
                }

                writer.flush();
            }
        }
        finally {
            if ( reader != null ) {
                reader.close();
            }
            if ( writer != null) {
                writer.close();
            }
        }
    }
}
