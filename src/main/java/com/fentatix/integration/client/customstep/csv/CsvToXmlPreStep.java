package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.util.IOHelper;
import com.fentatix.integration.client.customstep.util.csv.CSVReader;
import com.fentatix.integration.client.customstep.util.csv.InvalidCSVFileFormat;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.NameChecker;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This custom pre-step will convert a CSV file to XML.
 */
public class CsvToXmlPreStep
  extends BaseCustomCsvPreStep
{
  {
    registerParameterName("fields");
    registerParameterName("xmlFields");
    registerParameterName("outputFile");
  }

  /**
   * An empty fields array means every column of each row is written in file order. An empty
   * xmlFields array means element names come from the header or from FIELD_ plus the column index.
   */
  private String[] fields = new String[0];
  private String[] xmlFields = new String[0];

  private String outputFile;

  public String[] getFields() {
    return fields;
  }

  /**
   * Sets the fields to put in to the XML document for each row.
   * 
   * @param fields
   */
  public void setFields(String[] fields) {
    // Only validate the strings are not empty
    for (int i = 0; i < fields.length; i++) {
      // Blank entries are rejected because each entry must name a header column or give a
      // zero-based column index.
      if (StringUtils.isBlank(fields[i])) {
        throw new IllegalArgumentException("Argument fields[" + i + "] cannot be null or empty.");
      }
    }
    // Save the fields
    this.fields = fields;
  }

  public String[] getXmlFields() {
    return xmlFields;
  }

  /**
   * Sets the XML field names for the element name.
   * 
   * @param xmlFields
   */
  public void setXmlFields(String[] xmlFields) {
  	// Unlike fields, blank entries are allowed here; each one falls back to the header name or
  	// FIELD_ name for that position.
  	this.xmlFields = xmlFields;
  }
  
  public String getOutputFile() {
    return outputFile;
  }

  /**
   * Sets the target file where we will write the XML file directly.
   * 
   * @param outputFile
   */
  public void setOutputFile(String outputFile) {
    this.outputFile = outputFile;
  }

  public String getIdentifier() {
    return "CsvToXmlPreStep";
  }

  public String getDescription() {
    return "Pre-processing step to convert a CSV file to XML.";
  }

  public String getName() {
    return "CsvToXmlPreStep";
  }

  public void init(GlobalConfig config) {
    super.init(config);

    if (!isActive()) {
      return;
    }

    // Determine the parameters
    String fields = StringEscapeUtils.unescapeJava(parameters.getProperty("fields"));
    if (!StringUtils.isBlank(fields)) {
      // splitPreserveAllTokens keeps empty tokens, so "a,,b" gives a blank middle entry, which
      // setFields rejects instead of silently shifting the later fields.
      setFields(StringUtils.splitPreserveAllTokens(fields, ','));
    }

    // Determine the parameters
    String xmlFields = StringEscapeUtils.unescapeJava(parameters.getProperty("xmlFields"));
    if (!StringUtils.isBlank(xmlFields)) {
      // Empty tokens are kept so positions line up with fields: "ID,,Name" leaves the second
      // element to take its default name.
      setXmlFields(StringUtils.splitPreserveAllTokens(xmlFields, ','));
    }

    // Output file
    setOutputFile(parameters.getProperty("outputFile"));
  }

  @SuppressWarnings("unchecked")
  public void execute(Pipeline pipeline)
    throws StepException
  {
    if (!isActive()) {
      return;
    }

    super.execute(pipeline);

    try {      
      // Convert the CSV file to XML.
      Message requestMessage = pipeline.getRequestMessage();

      File inFile = null;
      // A file produced by an earlier step takes precedence over the original request file.
      if (requestMessage.isSetCurrentFile()) {
        inFile = new File(requestMessage.getCurrentFile());
      }
      else {
        inFile = new File(requestMessage.getOriginalFile());
      }

      // The outputFile will be used instead of the Temp file if needed.
      File outFile = createTempFile();

      // Execute the conversion
      execute(inFile, outFile);

      // Set the current file output.
      if (outputFile != null) {
        // Uncompress the file
        IOHelper.getDecompressedFile(outFile, new File(outputFile));
      }
      else {
        // Use the output file in the pipeline for next step.
        requestMessage.setCurrentFile(outFile.getAbsolutePath());
      }
    }
    catch (Exception e) {
      // Configuration errors found during conversion, such as an unknown column name, also reach
      // the caller as a StepException.
      throw new StepException(e);
    }
  }

  /**
   * Executes the pre-step
   * 
   * @param inFile
   * @param outFile
   * @throws IOException
   * @throws InvalidCSVFileFormat 
   * @throws SAXException 
   */
  public void execute(File inFile, File outFile)
    throws IOException, InvalidCSVFileFormat, SAXException
  {
    CSVReader reader = null;
    XMLWriter writer = null;
    try {
      // Open the input CSV file
      reader = new CSVReader(new InputStreamReader(com.fentatix.integration.client.util.IOHelper.getInputStream(inFile), getEncoding()), false, getCsvDelimiter(), getCsvQuoteCharacter());

      // Create a list to hold the values.
      List headers = new ArrayList();
      if (isCsvHeaderPresent()) {
        // The header row is consumed here so it is not written as a RECORD. Without a header,
        // headers stays empty and element names never come from it.
        reader.readLine(headers);
      }

      // Get the list of indexes to read in the CSV file.
      List indexes = new ArrayList();
      for (int i = 0; i < fields.length; i++) {
        String field = fields[i].trim();

        // see if the field is an index or a column name
        int index = -1;
        // A digits-only field is always a zero-based column index, even when a header is present,
        // so a column titled "2" cannot be chosen by name. A sign is not a digit, so "-1" goes to
        // the header lookup.
        if (StringUtils.isNumeric(field)) {
          index = Integer.parseInt(field);
        }
        else if (isCsvHeaderPresent()){
          // Name lookup is an exact, case-sensitive match against the header row.
          index = headers.indexOf(field);
        }
        else {
          throw new IllegalArgumentException("Argument fields[" + i + "] must be numeric if there is no CSV header.");
        }

        // Add the result if found and all is fine
        if (index > -1) {
          indexes.add(new Integer(index));
        }
        else if (StringUtils.isNumeric(field)) {
          throw new IndexOutOfBoundsException("Field '" + field + "' is not a valid index.");
        }
        else {
          throw new RuntimeException("Field '" + field + "' is not found in the CSV file.");
        }
      }

      // Make sure the parent folder exists
      FileUtils.forceMkdir(outFile.getParentFile());

      // Open the output file
      writer = new XMLWriter(new OutputStreamWriter(com.fentatix.integration.client.util.IOHelper.getOutputStream(new FileOutputStream(outFile), this.getClass().getName()), getEncoding()));

      // Write the start of the document
      writer.startDocument();
      // Output shape: one XML root, one RECORD per data row, and one child element per selected
      // column.
      writer.startElement(null, "XML", "XML", new AttributesImpl());

      // Loop on all our lines.
      List values = new ArrayList();
      while (reader.readLine(values)) {

        // With no fields configured, the index list is rebuilt whenever the row width changes, so
        // each row writes all of its own columns; a 3-value row gets indexes 0, 1, 2.
        if (fields.length == 0  && (indexes.size() != values.size())) {
          // Write everything in the order it was found
          indexes.clear();
          for (int i = 0; i < values.size(); i++) {
            indexes.add(new Integer(i));
          }
        }

        // Create a <RECORD> element
        writer.startElement(null, "RECORD", "RECORD", new AttributesImpl());

        // Loop on all indexes
        for (int i = 0; i < indexes.size(); i++) {

          // Get the index
          int index = ((Integer) indexes.get(i)).intValue();

          // Get the xmlField to use
          String xmlField = null;
          // xmlFields is matched by output position, not by CSV column: with fields "5,2",
          // xmlFields[0] names column 5.
          if (i < xmlFields.length) {
            xmlField = xmlFields[i];
          }
          
          // Set the default value of the header if the field is empty and the header is an XML
          // name: a header such as "First Name" or "2nd" leaves the element its FIELD_ name.
          if (StringUtils.isBlank(xmlField) && index < headers.size() && NameChecker.isValidNCName(headers.get(index).toString())) {
            xmlField = headers.get(index).toString();
          }
          
          // Set the XML Field to "FIELD_{index}" if null
          if (StringUtils.isBlank(xmlField)) {
						// Last fallback: column 4 with no configured or header name becomes
						// FIELD_4.
						xmlField = "FIELD_" + index;
          }

          // Start writing the element
          writer.startElement(null, xmlField, xmlField, new AttributesImpl());

          // Write the content
          if (index < values.size()) {
            // A row shorter than the index leaves the element empty instead of failing.
            writer.write(values.get(index));
          }
          
          // Close the element
          writer.endElement(null, xmlField, xmlField);
        }
        
        // Close the current record
        writer.endElement(null, "RECORD", "RECORD");
        writer.flush();
      }

      writer.endElement(null, "XML", "XML");
      writer.endDocument();
    }
    finally {
      // Close the files
      if (reader != null) {
        // Both are closed even if the conversion throws part way.
        reader.close();
      }
      if (writer != null) {
        writer.close();
      }
    }
  }

}
