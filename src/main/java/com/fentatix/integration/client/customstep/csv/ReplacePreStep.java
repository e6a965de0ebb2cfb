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
 * Replaces all instances of non-overlapping subsequences of the input sequence
 * that match the given the given 'pattern' parameter with the replacement 'replace'
 * parameter string for CSV request datas.<br>
 * <br>
 * See {@link ReplacePostStep} for configuration info.
 * <br>
 * <b>prepareExecution</b>: Not Supported<br>
 * <b>execute</b>: Supported<br>
 * <br>
 */
public class ReplacePreStep extends ReplacePostStep {
    private static Logger log = Logger.getLogger(ReplacePreStep.class);

    /**
     * {@inheritDoc}
     */
    public String getIdentifier() {
        return ReplacePreStep.class.getSimpleName();
    }


    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return "Pre-processing step to apply Regular Expression replacement to a CSV column.";
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return ReplacePreStep.class.getSimpleName();
    }

    /**
     * {@inheritDoc}
     */
    public SupportedPipeline getSupportedPipeline() {
        // Declares support for the request message, where the parent declares the response
        // message.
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

        // Unlike ReplaceAllPostStep this reads no query settings; it only swaps the request file.
        try {
            Message request = pipeline.getRequestMessage();
            
            File fileIn = null;
            // Prefers the current file so earlier steps' output is chained, otherwise the original
            // file.
            if ( request.isSetCurrentFile() ) {
                fileIn = new File(request.getCurrentFile());
            }
            else {
                fileIn = new File(request.getOriginalFile());
            }

            File fileOut = createTempFile();

            execute(fileIn, fileOut);

            // The transformed temp file becomes the request's current file for later steps.
            request.setCurrentFile(fileOut.getAbsolutePath());
        }
        catch (Exception e) {
            throw new StepException(e);
        }
    }
}
