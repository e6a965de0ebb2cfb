package com.fentatix.integration.client.customstep.xml;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.util.FileUtils;
import com.fentatix.integration.client.customstep.util.xml.SimpleNamespaceContext;
import com.fentatix.integration.client.customstep.util.xml.XPathHelper;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedMessage;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Parse the response file and split it in multiple files based on an XPath expression.
 * <p>
 * The records that are members of the result file may or may not be enclosed by a parent element. Since the file is
 * processed in "streaming mode", it is fine to have very large files with this step.  
 * </p>
 * <p>The <em>recordXPath</em> is the XPath expression to extract the records out of the source file.
 * In this example, the records are the "/files/file" elements (the parent "/files" element will not be included
 * with this recordXPath).
 * </p>
 * <p>
 * The <em>outputDirectoryXPath</em> XPath expression to load the directory where the record file will be saved.
 * The "tokenize()" function splits the string on each path separator ('\' and '/') and the value "position() < last()"
 * selects all the portions of the path excepting the last one (which is the file name). These portions are joined 
 * together with the system separator (see {@link File#separatorChar}).
 * </p>
 * <p>
 * The <em>filenameXPath</em> expression locates the file name inside the record file being processed. For this
 * example, it will get the "tokenize()" function to split the string on each path separator ('\' and '/'), it will
 * locate only the last item (using the value last()).
 * </p>
 * <p>
 * The <em>xslFile</em> parameter is optional. If set, the XML fragment for the record is written to an output file
 * after being processed by the specified XSL file. Any parameter that is not one of the step's own parameters is
 * passed to the XSL as a parameter of the same name.
 * </p>
 * <p>
 * Sample configuration:
 * <code>
 *    <br>&lt;property name="com.fentatix.integration.client.customstep.xml.SplitFilepostStep.test1.active" value="true" /&gt;
 *    <br>&lt;property name="com.fentatix.integration.client.customstep.xml.SplitFilepostStep.test1.recordXPath" value="/files/file" /&gt;
 *    <br>&lt;property name="com.fentatix.integration.client.customstep.xml.SplitFilepostStep.test1.filenameXPath" value="tokenize(/file/@path,'\\\\|/')[last()]" /&gt;
 *    <br>&lt;property name="com.fentatix.integration.client.customstep.xml.SplitFilepostStep.test1.dateFormat" value="yyyyMMdd_HHmmss" /&gt;
 *    <br>&lt;property name="com.fentatix.integration.client.customstep.xml.SplitFilepostStep.test1.outputDirectoryXPath" value="string-join(tokenize(/file/@path,'\\\\|/')[position() < last()],'/')" /&gt;
 *    <br>&lt;property name="com.fentatix.integration.client.customstep.xml.SplitFilepostStep.test1.xslFile" value="C:\integration-client-parent\trunk\base\customstep\src\test\conf\SplitFileXslHelperTest.xsl" /&gt;
 *    <br>&lt;property name="com.fentatix.integration.client.customstep.xml.SplitFilepostStep.test1.XSL_VAR1" value="XSL_VALUE1" /&gt;
 * </code>
 * </p>
 */
public class SplitFilePostStep extends BaseCustomStep {
	private static Logger log = Logger.getLogger(SplitFilePostStep.class);
  
  /**
   * Default XPath expression to find the records in the file: the "/file" children of the root "/files" element.
   */
	private static final String DEFAULT_RECORD_XPATH =  "/files/file";

  /**
   * Default XPath expression to use in order to extract the file name from the record.
   */
  private static final String DEFAULT_FILENAME_XPATH = "tokenize(/file/@path,'\\\\|/')[last()]";

  /**
   * Default XPath expression to use in order to extract the output directory name from the record.
   */
  private static final String DEFAULT_OUTPUT_DIRECTORY_XPATH = new StringBuffer()
          .append("string-join(tokenize(/file/@path,'\\\\|/')[position() < last()],'")
          .append(File.separatorChar)
          .append("')").toString();
    
  private String recordXPath = DEFAULT_RECORD_XPATH;
  private String filenameXPath = DEFAULT_FILENAME_XPATH;
  private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
  private String outputDirectory;
  private String outputDirectoryXPath = DEFAULT_OUTPUT_DIRECTORY_XPATH;
  private String xslFile;
  private Properties xslParameters = new Properties();
  
  public SplitFilePostStep() {
    // Register the step's own parameters; any other parameter is passed to the XSL.
    registerParameterName("recordXPath");
    registerParameterName("filenameXPath");
    registerParameterName("dateFormat");
    registerParameterName("outputDirectory");
    registerParameterName("outputDirectoryXPath");
    registerParameterName("xslFile");
  }
  
  /**
   * Allow all the parameter names loaded from the property file. All the parameters not recognized by this object 
   * will be logged as "XSL parameters". 
   */
  protected void validateParameterNames() {
    // Override the default validation.
    for (Enumeration e = parameters.keys(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      if (!parameterNames.contains(key)){
        log.info(new StringBuffer().append("Using XSL parameter ").append(key).append("=").append(parameters.getProperty(key)).append(".").toString());
      }
    }
  }

  private boolean isPrimaryAPI() {
    return DEFAULT_RECORD_XPATH.equals(getRecordXPath());
  }
  
	public String getIdentifier() {
		return "SplitFilePostStep";
	}
	
	public String getDescription() {
		return "Post-processing step to split the result file into individual record files.";
	}
	
	public String getName() {
		return "SplitFilePostStep";
	}

  public String getRecordXPath() {
    return recordXPath;
  }

  public void setRecordXPath(String recordXPath) {
    this.recordXPath = recordXPath;
  }

  public String getFilenameXPath() {
    return filenameXPath;
  }

  public void setFilenameXPath(String filenameXPath) {
    this.filenameXPath = filenameXPath;
  }

  public DateFormat getDateFormat() {
    return dateFormat;
  }

  public void setDateFormat(DateFormat dateFormat) {
    this.dateFormat = dateFormat;
  }

  public String getOutputDirectory() {
    return outputDirectory;
  }

  public void setOutputDirectory(String outputDirectory) {
    this.outputDirectory = outputDirectory;
  }

  public String getOutputDirectoryXPath() {
    return outputDirectoryXPath;
  }

  public void setOutputDirectoryXPath(String outputDirectoryXPath) {
    this.outputDirectoryXPath = outputDirectoryXPath;
  }

  public String getXslFile() {
    return xslFile;
  }

  public void setXslFile(String xslFile) {
    this.xslFile = xslFile;
  }

  public Properties getXslParameters() {
    return xslParameters;
  }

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
  
  public void init(GlobalConfig config) {
    super.init(config);
    
    if (!isActive()) return;
    
    // Get the XPath expression to find the records.
    setRecordXPath(parameters.getProperty("recordXPath", DEFAULT_RECORD_XPATH));
    if (StringUtils.isBlank(recordXPath)) {
      throw new IllegalArgumentException("The 'recordXPath' parameter is mandatory.");
    }
    
    // Get the XPath expression to find the file name.
    setFilenameXPath(parameters.getProperty("filenameXPath", DEFAULT_FILENAME_XPATH));
    if(StringUtils.isBlank(filenameXPath)) {
      throw new IllegalArgumentException("The 'filenameXPath' parameter is mandatory.");
    }
    
    // Get the date format to use for the date file name variable.
    String dateFormatStr = parameters.getProperty("dateFormat");
    if (StringUtils.isNotBlank(dateFormatStr)) {
      setDateFormat(new SimpleDateFormat(dateFormatStr));
    }
    
    setOutputDirectory(parameters.getProperty("outputDirectory"));
    setOutputDirectoryXPath(parameters.getProperty("outputDirectoryXPath", DEFAULT_OUTPUT_DIRECTORY_XPATH));
    if (StringUtils.isBlank(outputDirectory) && StringUtils.isBlank(outputDirectoryXPath)) {
      throw new IllegalArgumentException("The 'outputDirectoryXPath' parameter is mandatory.");
    }
    
    setXslFile(parameters.getProperty("xslFile"));
    
    // Capture the additional parameters as the parameters that will be passed for the XSL.
    for (Enumeration e = parameters.keys(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      if (!parameterNames.contains(key)){
        xslParameters.setProperty(key, parameters.get(key).toString());
      }
    }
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
      else {
        inFile= new File(responseMessage.getOriginalFile());
      }

      // Split the result file into its components.
      execute(inFile);
    }
    catch (Exception e) {
      throw new StepException(e);
    }
  }
	
  /**
   * Process the response file by sending it to a streaming DOM4J parser. This parser allows to process very 
   * large files while keeping the memory consumption low. When a new record element is detected it will be saved
   * as a file.
   * 
   * @param inputFile The file sent a the response message.
   * @throws TransformerConfigurationException Indicates a serious configuration error with the XSL Transform Factory.
   * @throws DocumentException Indicates an error parsing the original XML file as a DOM document.
   * @throws ParserConfigurationException Indicates a serious configuration error with the XSL Parser Factory.
   * @throws IOException Indicates an I/O error and prevented the process from completing successfully. 
   */
  protected void execute(File inputFile) 
    throws TransformerConfigurationException, DocumentException, ParserConfigurationException, IOException {
    
    String recordXPath = XPathHelper.stripNamespacePrefixes(this.recordXPath);
    
    SAXReader reader = new SAXReader();

    // Do not resolve external entities declared in the response file.
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (SAXException e) {
      log.warn("Unable to disable external entities on the XML parser.", e);
    }

    // Register an event handler when the record XPath is found.        
    reader.addHandler(recordXPath, new SplitFileElementHandler());
    
    // Read the original file using the configured encoding.
    reader.read(IOHelper.getInputStream(inputFile), getEncoding());
  }
  
  /**
   * Processes the start/end element events when parsing the result file.
   */
  private class SplitFileElementHandler implements ElementHandler {
    
    private static final String INDEX_VARIABLE = "index";
    private static final String DATE_VARIABLE = "date";
    
    private Transformer transformer;
    private int index = 0;
    private Date date = new Date();
    private final String defaultNsPrefix = 
      System.getProperty("com.fentatix.integration.client.xml.default.ns.prefix", "default");
    
    SplitFileElementHandler() throws TransformerConfigurationException, ParserConfigurationException {
      if (getXslFile() != null) {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        transformer = tFactory.newTransformer(new StreamSource(getXslFile()));
        
        // Set the parameters for the XSL transform using the XSL parameters property package.
        for (Enumeration e = getXslParameters().keys(); e.hasMoreElements();) {
          String key = (String) e.nextElement();
          transformer.setParameter(key, getXslParameters().get(key));
        }
      }
    }
    
    public void onStart(ElementPath path) {
      index++;
    }
    
    public void onEnd(ElementPath path) {
        
        OutputStream os = null;
        InputStream is = null;
        
        try {
            // Get the current element.
            Element record = path.getCurrent();
        
            String xml = record.asXML();
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("Record index=").append(index).append(": \n").append(xml).toString());
            }
        
            byte encodedXml[] = xml.getBytes(getEncoding());
        
            is = new ByteArrayInputStream(encodedXml);

            // Detach the record from the tree once its XML has been captured.
            record.detach();
        
            // Find the file name and output directory in each record.
            NamespaceContext nsContext = new SimpleNamespaceContext(is, defaultNsPrefix);
      
            XPathHelper helper = 
                new XPathHelper(nsContext);
        
            helper.setVariable(DATE_VARIABLE, dateFormat.format(date));
            helper.setVariable(INDEX_VARIABLE, String.valueOf(index));
        
            // Extract the filename first.
            String filename = null;
            File outputDirectory = null;
            try {

                is.reset();
                filename = (String) helper.evaluate(is, getFilenameXPath(), XPathConstants.STRING);
                filename = FileUtils.sanitizeFilename(filename);
        
                // Use the outputDirectory parameter in priority if available.
                is.reset();
                if (StringUtils.isNotBlank(getOutputDirectory())) {
                    outputDirectory = new File(getOutputDirectory());
                } else {
                    outputDirectory = new File(
                        (String) helper.evaluate(is, getOutputDirectoryXPath(), XPathConstants.STRING));
                }

                if (!outputDirectory.exists()) {
                    log.info(new StringBuffer().append("Creating output directory: ").append(outputDirectory.getPath()).toString());
                    org.apache.commons.io.FileUtils.forceMkdir(outputDirectory);
                }
            }
            catch (XPathExpressionException xpe) {
                throw new RuntimeException(xpe);
            }
            
            File file = new File(outputDirectory, filename);
            os = new FileOutputStream(file);
        
            if (isPrimaryAPI()) {
                // First, extract the <file> XML element tag from the current element. 
                // It is already detached, so it cannot have a parent.
                record = DocumentHelper.parseText(record.getText().trim()).getRootElement();
            }
            
        
            if (transformer == null) {
                // Write the record directly to a new file in outputDirectory.
                XMLWriter xmlWriter = new XMLWriter(os);
                xmlWriter.write(record);
                log.info(new StringBuffer().append("Created file: ").append(file).toString());
            }
            else {
                is.close();
                is = new ByteArrayInputStream(record.asXML().getBytes(getEncoding()));
              
                Source source = new StreamSource(is);
                Result result = new StreamResult(os);
              
                transformer.transform(source, result);
                os.close();

                // Remove the file if its length is 0.
                if (file.length() == 0) {
                    file.delete();
                    index--;
                    log.info(new StringBuffer().append("Empty file: ").append(file).append(" was deleted.").toString());
                }
                else {
                    log.info(new StringBuffer().append("Created file: ").append(file).toString());
                }
            }
        }
        catch (Exception e) {
            log.error("", e);
            throw new RuntimeException(e);
        }
        finally {
            try {
                if (os != null) os.close();
                if (is != null) is.close();
            } 
            catch (IOException e) {}
        }
    }
  }
}
