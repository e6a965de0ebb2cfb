/*
 * Runs the inherited string replacements on the request message's CSV file instead of the
 * response's, and registers as a pre-processing step for CSV requests. Unlike
 * ReplaceAllPostStep.execute, it neither calls super.execute nor reads the CSV delimiter and quote
 * from the query, so the transform uses the delimiter and quote the step already holds. The result
 * goes to a temp file that becomes the request's current file.
 */
package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedMessage;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * <p/>
 * Replaces all instances of character sequences in CSV columns from the request message.<br>
 * <br>
 * See {@link ReplaceAllPostStep} for configuration info.
 * <br>
 * <b>prepareExecution</b>: Not Supported<br>
 * <b>execute</b>: Supported<br>
 * <br>
 */
public class ReplaceAllPreStep extends ReplaceAllPostStep {
    private static Logger log = Logger.getLogger(ReplaceAllPreStep.class);

    /**
     * {@inheritDoc}
     */
    public String getIdentifier() {
        return ReplaceAllPreStep.class.getSimpleName();
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return "Pre-processing step to replace strings all over in a CSV file.";
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return ReplaceAllPreStep.class.getSimpleName();
    }

    /**
     * {@inheritDoc}
     */
    public SupportedPipeline getSupportedPipeline() {
        // Declares a pre-processing pipeline that accepts CSV request messages.
        SupportedPipeline supportedPipeline = getPreProcessSupportPipeline();

        SupportedMessage supportedMessage = supportedPipeline.addNewSupportedRequestMessage();
        supportedMessage.addNewSupportedFormats();
        supportedMessage.getSupportedFormats().addFormat(MessageFormat.CSV);

        return supportedPipeline;
    }

    /**
     * {@inheritDoc}
     */
    public void execute( Pipeline pipeline ) throws StepException {
        if ( !isActive() ) {
            log.info("The step is inactive.");
            return;
        }

        try {
            Message request = pipeline.getRequestMessage();
            
            File fileIn = null;
            // When set, the current file holds the request's latest rewrite, so it takes
            // precedence. Otherwise the original request file is read.
            if ( request.isSetCurrentFile() ) {
                fileIn = new File(request.getCurrentFile());
            }
            else {
                fileIn = new File(request.getOriginalFile());
            }

            File fileOut = createTempFile();

            // The inherited file transform applies every configured replacement to each column of
            // each CSV line.
            execute(fileIn, fileOut);

            // The request is repointed only after the transform succeeds, and any failure surfaces
            // as a StepException.
            request.setCurrentFile(fileOut.getAbsolutePath());
        }
        catch (Exception e) {
            throw new StepException(e);
        }
    }
}
