/*
 * Applies an XSL transformation to the response side of the pipeline. The transform itself and the
 * outputFile and output format settings come from AbstractXslStep. The step reads the response's
 * current file, or its original file if none is set, and transforms it into a temporary file. It
 * then either copies the result to the configured output path or makes it the response's new
 * current file.
 */
package com.fentatix.integration.client.customstep.xml;

import com.fentatix.integration.client.customstep.util.IOHelper;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedMessage;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Post-processing step to transform a file using an XSL. 
 */
public class XslPostStep extends AbstractXslStep {
  
  private static Logger log = Logger.getLogger(XslPostStep.class);
  
  public XslPostStep() {
  }

  public String getIdentifier() {
    return "XSLPostStep";
  }

  public String getDescription() {
    return "Post-processing step to apply an XSL transformation";
  }

  public String getName() {
    return "XSLPostStep";
  }
  
  /**
   * Declares this as a post-processing step whose response may be in the XML, T_XML or T_SOAP
   * format.
   */
  public SupportedPipeline getSupportedPipeline() {
    SupportedPipeline supportedPipeline = getPostProcessSupportPipeline();

    // Set supported Message format
    SupportedMessage supportedMessage = supportedPipeline.addNewSupportedResponseMessage();
    supportedMessage.addNewSupportedFormats();
    supportedMessage.getSupportedFormats().addFormat(MessageFormat.T_XML);
    supportedMessage.getSupportedFormats().addFormat(MessageFormat.XML);
    supportedMessage.getSupportedFormats().addFormat(MessageFormat.T_SOAP);
    return supportedPipeline;
  }

  public void execute(Pipeline pipeline) throws StepException {
    if (!isActive()) {
      log.info("The step is inactive.");
      return;
    }
    try {
      Message responseMessage = pipeline.getResponseMessage();
      
      // Load the current file
      File inFile = null;
      if (responseMessage.isSetCurrentFile()) {
        inFile = new File(responseMessage.getCurrentFile());
      }
      else{
        inFile = new File(responseMessage.getOriginalFile());
      }
      
      File outFile = createTempFile();
      execute(inFile, outFile);

      // With an output path configured, the result is written there through IOHelper and the
      // response's current file is not updated. Later steps then still read the untransformed
      // file.
      if (outputFile != null) {
        IOHelper.getDecompressedFile(outFile, new File(outputFile));
      }
      else{
        // Replace the currentFile from given Message
        responseMessage.setCurrentFile(outFile.getAbsolutePath());
      }
      
      // The message format changes only when an output format is configured. Otherwise the
      // existing format is kept and logged.
      if (getOutputFormat() != null) {
        responseMessage.setFormat(getOutputFormat());
      }
      log.info(new StringBuffer().append("Response message format: ").append(responseMessage.getFormat()).toString());
    }
    catch (Exception e) {
      // Any failure, from reading through transforming to copying, is reported to the pipeline as
      // a StepException.
      throw new StepException(e);
    }
  }
}
