/*
 * Declares what kind of CSV step this is. getSupportedPipeline takes the post-process pipeline
 * description and adds a new supported response message that lists CSV among its formats.
 */
package com.fentatix.integration.client.customstep.csv;

import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.SupportedMessage;
import com.fentatix.ws.integration.client.SupportedPipeline;

/**
 * Defines a <i>POSTPROCESS</i> step which handles CSV records.
 */
public abstract class BaseCustomCsvPostStep
    extends BaseCustomCsvStep {

    // ------------------------------------------------- CustomStep Methods

    public SupportedPipeline getSupportedPipeline() {
        SupportedPipeline supportedPipeline = getPostProcessSupportPipeline();
        SupportedMessage supportedMessage = supportedPipeline.addNewSupportedResponseMessage();
        // Creates the formats element before getSupportedFormats is called on the next line, so
        // that call has a list to add CSV to.
        supportedMessage.addNewSupportedFormats();
        supportedMessage.getSupportedFormats().addFormat(MessageFormat.CSV);

        return supportedPipeline;
    }
}
