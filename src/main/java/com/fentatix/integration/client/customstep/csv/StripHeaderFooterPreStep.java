package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.util.FileUtils;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Pre-processing step used to remove a specific number of header and footer rows in a CSV file. By default no rows
 * are removed.
 *
 */
public class StripHeaderFooterPreStep extends BaseCustomCsvPreStep {

   private static Logger log = Logger.getLogger(StripHeaderFooterPreStep.class);

   /**
    * The default of 0 keeps every line. The setters reject negative counts, so neither field is
    * ever below 0.
    */
   private int headerRows = 0;

   private int footerRows = 0;

   /**
    * Constructor
    */
   public StripHeaderFooterPreStep() {
      // Register the parameter names.
      this.registerParameterName("headerRows");
      this.registerParameterName("footerRows");
   }

   /* ======================================== */
   /* Mutator/Accessor methods                 */
   /* ======================================== */

   /**
    * Returns the number of header rows that will be removed.
    *
    * @return The number of header rows that will be removed.
    */
   public int getHeaderRows() {
      return headerRows;
   }

   /**
    * Sets the number of header rows that will be removed.
    *
    * @param headerRows The number of header rows that will be removed.
    */
   public void setHeaderRows(int headerRows) {
      // Make sure the rows are positive.
      if (headerRows < 0)
         throw new IllegalArgumentException("The 'headerRows' value must be positive.");

      this.headerRows = headerRows;
   }

   /**
    * Returns the number of footer rows that will be removed.
    *
    * @return The number of footer rows that will be removed.
    */
   public int getFooterRows() {
      return footerRows;
   }

   /**
    * Sets the number of footer rows that will be removed.
    *
    * @param footerRows The number of footer rows that will be removed.
    */
   public void setFooterRows(int footerRows) {
      // Make sure the rows are positive.
      if (footerRows < 0)
         throw new IllegalArgumentException("The 'footerRows' value must be positive.");

      this.footerRows = footerRows;
   }

   @Override
   public String getDescription() {
      return "Strip header and/or footer rows from a CSV input file.";
   }

   /* ======================================== */
   /* Lifecycle methods                   */
   /* ======================================== */

   /**
    * Gets the step name.
    *
    * @return the step name.
    */
   public String getName() {
      return "StripHeaderFooterPreStep";
   }

   /**
    * Gets the step identifier.
    *
    * @return the step identifier.
    */
   public String getIdentifier() {
      return "StripHeaderFooterPreStep";
   }

   /* ======================================== */
   /* CustomSupport methods               */
   /* ======================================== */

   /**
    * Initializes the plugin.
    *
    * @param config The loaded configuration.
    */
   @Override
   public void init(GlobalConfig config) {
      super.init(config);

      // Only process if active.
      if (!this.isActive()) {
         return;
      }

      // Set the header rows.
      try {
         // A missing or empty property means 0. A whitespace-only, non-integer or out-of-int-range
         // value raises NumberFormatException and is reported below. A negative value parses, then
         // the setter rejects it with an IllegalArgumentException that this catch does not
         // intercept.
         this.setHeaderRows(Integer.parseInt(StringUtils.defaultIfEmpty(this.parameters.getProperty("headerRows"), "0")));
      }
      catch (NumberFormatException e) {
         throw new IllegalArgumentException("The 'headerRows' parameter must have a numeric value.");
      }

      // Set the footer rows.
      try {
         this.setFooterRows(Integer.parseInt(StringUtils.defaultIfEmpty(this.parameters.getProperty("footerRows"), "0")));
      }
      catch (NumberFormatException e) {
         throw new IllegalArgumentException("The 'footerRows' parameter must have a numeric value.");
      }
   }

   /**
    * Executes the plugin.
    *
    * @param pipeline the Integration Pipeline.
    */
   @Override
   public void execute(Pipeline pipeline) throws StepException {
      // Only process if active.
      if (!this.isActive()) {
         log.info("The step is inactive.");
         return;
      }

      // Execute super processing.
      super.execute(pipeline);

      // The stripped copy becomes the request's current file for later steps, while the original
      // file setting is left unchanged.
      try {
         Message request = pipeline.getRequestMessage();

         // Determine the source file.
         File sourceFile = null;
         // The input is the output of an earlier step when one set a current file, otherwise the
         // original input file.
         if (request.isSetCurrentFile())
            sourceFile = new File(request.getCurrentFile());
         else
            sourceFile = new File(request.getOriginalFile());

         // Create the target file.
         File targetFile = this.createTempFile();

         // Execute the strip header/footer logic.
         this.execute(sourceFile, targetFile);

         // Set the new current file in the request.
         request.setCurrentFile(targetFile.getAbsolutePath());
      }
      catch (Exception e) {
         throw new StepException(e);
      }
   }

   /**
    * Executes the strip header/footer logic.
    *
    * @param sourceFile The source file.
    * @param targetFile The target file.
    * @throws IOException if an I/O error occurs.
    */
   protected void execute(File sourceFile, File targetFile) throws IOException {
      BufferedReader reader = null;
      BufferedWriter writer = null;

      try {
         // Create the reader and writer.
         reader = new BufferedReader(new InputStreamReader(IOHelper.getInputStream(sourceFile), this.getEncoding()));
         writer = new BufferedWriter(new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(targetFile), this.getClass().getName()), this.getEncoding()));

         // Determine the source file length.
         int lineCount = FileUtils.getLineCount(sourceFile);

         // Process all source lines.
         int lineNo = 0;
         // Line numbers count every physical line, blank ones included, so a blank line within the
         // first headerRows lines still uses up a header slot.
         for (String line; (line = reader.readLine()) != null; ) {
            lineNo++;

            // Only write non-empty lines.
            if (line.trim().length() > 0) {
               // Strip header rows.
               if (lineNo <= this.getHeaderRows()) {
                  if (log.isDebugEnabled())
                     log.debug("Stripping header row: " + line);
                  continue;
               }

               // Strip footer rows.
               else if (lineNo > (lineCount - this.getFooterRows())) {
                  if (log.isDebugEnabled())
                     log.debug("Stripping footer row: " + line);
                  continue;
               }

               // Write included line to target file.
               writer.write(line);
               writer.newLine();
            }
            writer.flush();
         }
      }
      finally {
         if (reader != null) {
            reader.close();
         }
         if (writer != null) {
            writer.close();
         }
      }
   }

}
