/*
 * Applies an XSL transformation to the request before it is sent, mirroring the post-processing
 * variant on the request side. The transform and the outputFile and output format settings come
 * from AbstractXslStep. The request's current file, or its original file if none is set, is
 * transformed into a temporary file. That file is then either copied to a configured output path
 * or set as the request's new current file.
 */
package com.fentatix.integration.client.customstep.xml;

import com.fentatix.integration.client.customstep.util.IOHelper;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Pre-processing step to transform a file using an XSL. 
 * <p>
 * Sample configuration:
 * <code>
 *    <br>&lt;property name="com.fentatix.integration.client.customstep.xml.XSLPreStep.test1.active" value="true" /&gt;
 *    <br>&lt;property name="com.fentatix.integration.client.customstep.xml.XSLPreStep.test1.xslFile" value="C:\Documents and Settings\jdoe\My Documents\careersection-report.xml" /&gt;
 *    <br>&lt;property name="com.fentatix.integration.client.customstep.xml.XSLPreStep.test1.tmpDir" value="C:\integration-client-parent\trunk\work\customsteps" /&gt;
 * </code>
 * </p>
 */
public class XslPreStep extends AbstractXslStep {
  
  private static Logger log = Logger.getLogger(XslPreStep.class);
  
  public XslPreStep() {
  }
  
  public String getIdentifier() {
    return "XSLPreStep";
  }

  public String getDescription() {
    return "Pre-processing step to apply an XSL transformation";
  }

  public String getName() {
    return "XSLPreStep";
  }

  /**
   * Uses the base pre-processing pipeline as is. Unlike the post step, it adds no list of
   * supported message formats.
   */
  public SupportedPipeline getSupportedPipeline() {
    return getPreProcessSupportPipeline();
  }

  public void execute(Pipeline pipeline) throws StepException {
    if (!isActive()) {
      log.info("The step is inactive.");
      return;
    }
    try {
      Message requestMessage = pipeline.getRequestMessage();
      
      // Load the current file
      File inFile = null;
      if (requestMessage.isSetCurrentFile()) {
        inFile = new File(requestMessage.getCurrentFile());
      }
      else{
        inFile = new File(requestMessage.getOriginalFile());
      }
      
      File outFile = createTempFile();
      execute(inFile, outFile);

      // When an output path is configured, the transformed request is written there through
      // IOHelper and the request keeps its current file. The step that follows therefore sees the
      // untransformed input.
      if (outputFile != null) {
        IOHelper.getDecompressedFile(outFile, new File(outputFile));
      }
      else{
        // Replace the currentFile from given Message
        requestMessage.setCurrentFile(outFile.getAbsolutePath());
      }
      
      // Sets the request format only when an output format is configured. The log line shows
      // whichever format results.
      if (getOutputFormat() != null) {
        requestMessage.setFormat(getOutputFormat());
      }
      log.info(new StringBuffer().append("Request message format: ").append(requestMessage.getFormat()).toString());
    }
    catch (Exception e) {
      // Wraps any error from the file handling or the transform in a StepException for the
      // pipeline.
      throw new StepException(e);
    }
  }
}
