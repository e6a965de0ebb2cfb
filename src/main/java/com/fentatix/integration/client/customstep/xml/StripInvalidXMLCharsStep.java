/*
 * Strips the characters that XML does not allow from the file moving through the pipeline, copying
 * it line by line into a temporary file. execute(Pipeline) picks which message's file to read, and
 * execute(File, File) does the copying. Afterwards, the message whose file was read has its
 * current file pointed at the cleaned copy.
 */
package com.fentatix.integration.client.customstep.xml;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.util.xml.XmlUtils;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.log4j.Logger;

/**
 * Processing step to strip invalid XML characters from a file.
 */
public class StripInvalidXMLCharsStep extends BaseCustomStep {
  private static Logger log = Logger.getLogger(StripInvalidXMLCharsStep.class);

  public String getDescription() {
    return "Processing step that will strip invalid XML characters from a file.";
  }

  public String getIdentifier() {
    return "StripInvalidXMLCharsStep";
  }

  public String getName() {
    return "StripInvalidXMLCharsStep";
  }

  public void execute(Pipeline pipeline) throws StepException {
    if (!isActive()) {
      log.info("The step is inactive.");
      return;
    }

    try {
      // Starts as a pre-process run. Only a current file already set on the response turns it into
      // a post-process run, and the response's original file is never read.
      boolean isPreProcess = true;

      // Load the current file
      File inFile = null;
      Message responseMessage = pipeline.getResponseMessage();
      Message requestMessage = pipeline.getRequestMessage();
      if (responseMessage.isSetCurrentFile()) {
        inFile = new File(responseMessage.getCurrentFile());
        isPreProcess = false;
      }
      else{
        if (requestMessage.isSetCurrentFile()) {
          inFile = new File(requestMessage.getCurrentFile());
        }
        else{
          inFile = new File(requestMessage.getOriginalFile());
        }        
      }
      
      // The cleaned text goes to a fresh temporary file from the base step, so the input file
      // itself is left unchanged.
      File outputFile = createTempFile();
      execute(inFile, outputFile);

      // Writes the new path back to the same side that supplied the input, so the next step reads
      // the cleaned file.
      if (isPreProcess) {
        // Replace the currentFile from given Message
        requestMessage.setCurrentFile(outputFile.getAbsolutePath());
      }
      else {
        // Replace the currentFile from given Message
        responseMessage.setCurrentFile(outputFile.getAbsolutePath());
      }
    }
    catch (Exception e) {
      throw new StepException(e);
    }
  }
  
  /**
   * Perform the actual file processing of the file.
   * 
   * @param inputFile The input file to be processed.
   * @param outputFile The target output file.
   * 
   * @throws Exception An error occurred processing the file and prevented completion.
   */
  protected void execute(File inputFile, File outputFile) throws Exception {
    BufferedReader reader = null;
    BufferedWriter writer = null;
    try {
      reader = new BufferedReader(new InputStreamReader(IOHelper.getInputStream(inputFile), getEncoding()));
      writer = new BufferedWriter(new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(outputFile),outputFile.getName()), getEncoding()));
      
      // Counted only when debug logging is on, because it is used only in the debug messages.
      int lineCount = 0;
      String line;
      while ((line = reader.readLine()) != null) {
        if (log.isDebugEnabled()) {
          lineCount++;
          // Splitting on the empty pattern gives one string per char. For "ab" some JDKs return
          // ["a","b"] and others ["","a","b"]; start skips that leading blank, so the reported
          // column i - start + 1 is 2 for 'b' either way.
          String[] chars = line.split("");
          // Some JDKs return a leading empty string here; skip it only when present.
          int start = (chars.length > 0 && chars[0].length() == 0) ? 1 : 0;
          String c;
          for (int i = start; i < chars.length; i++) {
            c = XmlUtils.stripInvalidXMLCharacters(chars[i]);
            if (!c.equals(chars[i])) {
              // Logs the hex code of the removed char and its 1-based position on the line.
              log.debug(new StringBuffer().append("Removing character '\\u").append(Integer.toHexString(chars[i].toCharArray()[0])).append("' on line ").append(lineCount).append(", character ").append(i - start + 1).append(".").toString());
            }
            writer.write(c);
          }
        }
        else {
          writer.write(XmlUtils.stripInvalidXMLCharacters(line));
        }
        // Every line, including the last, ends with the platform line separator, whatever
        // separator the input used.
        writer.newLine();
        writer.flush();
      }
    }
    finally {
      if (reader != null) reader.close();
      if (writer != null) writer.close();
    }
  }
}
