/*
 * Extracts files embedded in an XML response message. The response is streamed with a SAX reader,
 * and each element matching the record path is handed to the inner handler. The handler
 * Base64-decodes and gunzips the record's content into a temporary file, then evaluates XPath
 * expressions against the record to choose a file name and directory before moving the file there.
 * init must run before execute so that the parameters replace the defaults. A failing record does
 * not stop the parse: the first failure is kept and rethrown once the whole file has been read.
 */
package com.fentatix.integration.client.customstep.xml;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.tools.document.DocumentInfo;
import com.fentatix.integration.client.customstep.tools.document.DocumentInfoBuilder;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;

/**
 * Post-processing step to extract the content of a response file containing file
 * attachments. The files should be provided as Base64_GZip format.
 */
public class ExtractAttachedFilePostStep
    extends BaseCustomStep
{
    private static Logger log = Logger
        .getLogger(ExtractAttachedFilePostStep.class);

    private static final String DEFAULT_RECORD_XPATH = "/files/file";
    /**
     * The regex splits the path attribute on either a backslash or a slash and keeps the last
     * segment, so a path of a/b/report.pdf yields report.pdf.
     */
    private static final String DEFAULT_FILENAME_XPATH = "tokenize(/file/@path,'\\\\|/')[last()]";
    /**
     * Joins every segment but the last with the platform separator, so a/b/report.pdf yields a/b
     * on Unix and a\b on Windows; a path with a single segment yields an empty string.
     */
    private static final String DEFAULT_OUTPUT_DIRECTORY_XPATH = new StringBuffer()
            .append("string-join(tokenize(/file/@path,'\\\\|/')[position() < last()],'")
            .append(File.separatorChar).append("')").toString();
    /**
     * Accepts the content either in a content child element or as the text of the file element
     * itself.
     */
    private static final String DEFAULT_CONTENT_XPATH = "/file/content/text()|/file/text()";

    private String recordXPath = DEFAULT_RECORD_XPATH;
    private String filenameXPath = DEFAULT_FILENAME_XPATH;
    /**
     * The default pattern yields eight date digits, an underscore and six time digits; it is
     * exposed to the XPath expressions as the $date variable.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private String contentXPath = DEFAULT_CONTENT_XPATH;
    /**
     * When set, it takes precedence over outputDirectoryXPath for every record.
     */
    private String outputDirectory;
    private String outputDirectoryXPath = DEFAULT_OUTPUT_DIRECTORY_XPATH;

    /**
     * Registering these names tells the base class which keys in the parameters are known step
     * parameters.
     */
    public ExtractAttachedFilePostStep()
    {
        registerParameterName("recordXPath");
        registerParameterName("filenameXPath");
        registerParameterName("dateFormat");
        registerParameterName("contentXPath");
        registerParameterName("outputDirectory");
        registerParameterName("outputDirectoryXPath");
    }

    public String getIdentifier()
    {
        return "ExtractAttachedFilePostStep";
    }

    public String getDescription()
    {
        return "Post-processing step to extract attached file contents in Base64_GZip" +
            " format and create files from it.";
    }

    public String getName()
    {
        return "ExtractAttachedFilePostStep";
    }

    /**
     * @return the recordXPath
     */
    public String getRecordXPath()
    {
        return recordXPath;
    }

    /**
     * @param recordXPath the recordXPath to set
     */
    public void setRecordXPath(String recordXPath)
    {
        this.recordXPath = recordXPath;
    }

    /**
     * @return the filenameXPath
     */
    public String getFilenameXPath()
    {
        return filenameXPath;
    }

    /**
     * @param filenameXPath the filenameXPath to set
     */
    public void setFilenameXPath(String filenameXPath)
    {
        this.filenameXPath = filenameXPath;
    }

    /**
     * @return the dateFormat
     */
    public DateFormat getDateFormat()
    {
        return dateFormat;
    }

    /**
     * @param dateFormat the dateFormat to set
     */
    public void setDateFormat(DateFormat dateFormat)
    {
        this.dateFormat = dateFormat;
    }

    /**
     * @return the contentXPath
     */
    public String getContentXPath()
    {
        return contentXPath;
    }

    /**
     * @param contentXPath the contentXPath to set
     */
    public void setContentXPath(String contentXPath)
    {
        this.contentXPath = contentXPath;
    }

    /**
     * @return the outputDirectory
     */
    public String getOutputDirectory()
    {
        return outputDirectory;
    }

    /**
     * @param outputDirectory the outputDirectory to set
     */
    public void setOutputDirectory(String outputDirectory)
    {
        this.outputDirectory = outputDirectory;
    }

    /**
     * @return the outputDirectoryXPath
     */
    public String getOutputDirectoryXPath()
    {
        return outputDirectoryXPath;
    }

    /**
     * @param outputDirectoryXPath the outputDirectoryXPath to set
     */
    public void setOutputDirectoryXPath(String outputDirectoryXPath)
    {
        this.outputDirectoryXPath = outputDirectoryXPath;
    }

    /**
     * Declares that this step post-processes response messages in the T_XML, XML and T_SOAP
     * formats.
     */
    public SupportedPipeline getSupportedPipeline()
    {
        SupportedPipeline supportedPipeline = getPostProcessSupportPipeline();
        SupportedMessage supportedMessage = supportedPipeline.addNewSupportedResponseMessage();
        supportedMessage.addNewSupportedFormats();
        supportedMessage.getSupportedFormats().addFormat(MessageFormat.T_XML);
        supportedMessage.getSupportedFormats().addFormat(MessageFormat.XML);
        supportedMessage.getSupportedFormats().addFormat(MessageFormat.T_SOAP);
        return supportedPipeline;
    }

    public void init(GlobalConfig globalConfig)
    {
        super.init(globalConfig);

        // An inactive step keeps the field defaults and skips all validation.
        if (!isActive())
        {
            return;
        }

        // The default applies only when the key is absent; a key that is present but blank throws
        // instead of falling back.
        setRecordXPath(parameters.getProperty("recordXPath", DEFAULT_RECORD_XPATH));
        if (StringUtils.isBlank(recordXPath))
        {
            throw new IllegalArgumentException("The 'recordXPath' parameter is mandatory.");
        }

        setFilenameXPath(parameters.getProperty("filenameXPath",
            DEFAULT_FILENAME_XPATH));
        if (StringUtils.isBlank(filenameXPath))
        {
            throw new IllegalArgumentException("The 'filenameXPath' parameter is mandatory.");
        }

        // Without a dateFormat parameter, the yyyyMMdd_HHmmss pattern set on the field is kept.
        final String dateFormatString = parameters.getProperty("dateFormat");
        if (StringUtils.isNotBlank(dateFormatString))
        {
            setDateFormat(new SimpleDateFormat(dateFormatString));
        }

        setContentXPath(parameters.getProperty("contentXPath",
            DEFAULT_CONTENT_XPATH));
        if (StringUtils.isBlank(contentXPath))
        {
            throw new IllegalArgumentException("The 'contentXPath' parameter is mandatory.");
        }

        setOutputDirectory(parameters.getProperty("outputDirectory"));

        setOutputDirectoryXPath(parameters.getProperty("outputDirectoryXPath",
            DEFAULT_OUTPUT_DIRECTORY_XPATH));
        // Only a blank value for both is rejected; since outputDirectoryXPath has a default, this
        // happens only when that key is explicitly set blank and no outputDirectory is given.
        if (StringUtils.isBlank(outputDirectory) &&
            StringUtils.isBlank(outputDirectoryXPath))
        {
            throw new IllegalArgumentException("The 'outputDirectoryXPath' parameter is mandatory.");
        }
    }

    public void execute(Pipeline pipeline)
        throws StepException
    {
       if (!isActive())
       {
          log.info("The step is inactive.");
          return;
       }

       try
       {
          Message in = pipeline.getResponseMessage();
          File inputFile = null;
          // The current file, once a prior step has set one, is preferred over the original
          // response file.
          if (in.isSetCurrentFile()) {
              inputFile = new File(in.getCurrentFile());
          } else {
              inputFile = new File(in.getOriginalFile());
          }
          execute(inputFile);
       }
       catch (Exception ex)
       {
          throw new StepException(ex);
       }
    }

    public void execute(File inputFile)
        throws Exception
    {
        // Namespace prefixes are stripped from the record path before it is registered with the
        // SAX reader.
        String recordXPath = XPathHelper.stripNamespacePrefixes(this.recordXPath);

        // Parse the original file in an efficient way and extract each record
        final SAXReader reader = new SAXReader();
        // Do not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The handler's callbacks run inside read, one record at a time, so the whole document is
        // never held in memory.
        final ExtractAttachedFileElementHandler handler = new ExtractAttachedFileElementHandler();
        reader.addHandler(recordXPath, handler);
        reader.read(IOHelper.getInputStream(inputFile), this.getEncoding());

        // The count includes every matched record, even those skipped for empty content or that
        // failed.
        log.info(new StringBuffer()
            .append("A total of ")
            .append(handler.getIndex())
            .append(" records have been processed.").toString());

        // Rethrown only after the parse ends, so one bad record does not prevent the others from
        // being extracted.
        if (handler.getException() != null) {
            throw handler.getException();
        }
    }

    private class ExtractAttachedFileElementHandler
        implements ElementHandler
    {
        private static final String INDEX_VARIABLE = "index";
        private static final String DATE_VARIABLE = "date";
        private static final String DOCUMENT_VARIABLE = "document";
        private static final String AUTHOR_VARIABLE = "document_author";
        private static final String CREATOR_VARIABLE = "document_creator";
        private static final String SUBJECT_VARIABLE = "document_subject";
        private static final String TITLE_VARIABLE = "document_title";

        /**
         * Holds only the first failure; later ones are logged and dropped.
         */
        private Exception exception;
        private int index = 0;

        /**
         * Captured once when the handler is built, so every record of one run gets the same $date
         * value.
         */
        private Date date;
        /**
         * The prefix is read from a system property, falls back to "default", and is passed to
         * each record's namespace context.
         */
        private final String defaultNsPrefix = System.getProperty(
            "com.fentatix.integration.client.xml.default.ns.prefix",
            "default");


        ExtractAttachedFileElementHandler()
            throws TransformerConfigurationException {
            date = new Date();
        }

        public Exception getException() {
            return exception;
        }

        public int getIndex() {
            return index;
        }

        public void onStart(ElementPath elementPath)
        {
            index++;
        }

        public void onEnd(ElementPath elementPath)
        {
            // Both streams are closed in the finally block on every path, including early returns
            // and failures.
            InputStream input = null;
            FileOutputStream fos = null;
            try {
                // Get the current record
                Element record = elementPath.getCurrent();

                String xml = record.asXML();
                if (log.isDebugEnabled())
                {
                    log.debug(new StringBuffer()
                        .append("Record Index=")
                        .append(index)
                        .append(": \n").append(xml).toString());
                }

                // The serialized record is kept as bytes so the same in-memory stream can be
                // re-read for each XPath evaluation.
                byte[] bytes = xml.getBytes(getEncoding());
                input = new ByteArrayInputStream(bytes);
                // Detaching after serializing removes the record from the tree dom4j is building,
                // so memory stays bounded across many records.
                record.detach(); // To prevent memory overload.
                // Building the namespace context reads the stream, which is why it is rewound
                // before each evaluation below.
                NamespaceContext nsContext = new SimpleNamespaceContext(input, defaultNsPrefix);
                XPathHelper helper = new XPathHelper(nsContext);

                // Get the content string
                String content;
                try {
                    // reset on a ByteArrayInputStream without a mark rewinds to the first byte.
                    input.reset();
                    content = (String) helper.evaluate(input, getContentXPath(), XPathConstants.STRING);
                }
                catch (XPathExpressionException e) {
                    throw new RuntimeException(e);
                }

                // An empty result skips the record without creating a temporary file, and it is
                // not treated as an error.
                if (content.length() == 0) {
                    log.warn("File skipped because it has no content.");
                    return;
                }

                // Create temporary file to write the extracted stream
                File temp = createTempFile();

                // Decode in temporary file first
                fos = new FileOutputStream(temp);
                // The content must be Base64 of gzip data; anything else makes GZIPInputStream
                // fail, and the record is recorded as an exception.
                byte[] zippedBytes = Base64.decodeBase64(content.getBytes(getEncoding()));
                // Unzip the file
                InputStream unzipedStream = new GZIPInputStream(new ByteArrayInputStream(zippedBytes));
                IOUtils.copy(unzipedStream, fos);
                unzipedStream.close();
                fos.close();

                // Prepare other variables
                helper.setVariable(DATE_VARIABLE, dateFormat.format(date));
                // The index is one-based and counts from the first matched record, so the third
                // record sees $index = 3.
                helper.setVariable(INDEX_VARIABLE, String.valueOf(index));
                // The substring test also matches $document_author, $document_title and the other
                // document variables, so using any of them triggers extraction of document
                // properties.
                boolean useDocumentVariable =
                    StringUtils.contains(getFilenameXPath(), "$" + DOCUMENT_VARIABLE) ||
                    StringUtils.contains(getOutputDirectoryXPath(), "$" + DOCUMENT_VARIABLE);

                if (useDocumentVariable) {
                    // Get information about the file content
                    DocumentInfoBuilder builder = new DocumentInfoBuilder();
                    if (useDocumentVariable) {
                        // An unsupported type only logs a warning; createDocumentInfo is still
                        // called and its values are still set.
                        if (!builder.isSupported(temp)) {
                            log.warn("This file type does not support using $document variables to build the filename or output directory. Default values will be used.");
                        }
                    }
                    DocumentInfo info = builder.createDocumentInfo(temp);
                    helper.setVariable(AUTHOR_VARIABLE, info.getAuthor());
                    helper.setVariable(CREATOR_VARIABLE, info.getCreator());
                    helper.setVariable(SUBJECT_VARIABLE, info.getSubject());
                    helper.setVariable(TITLE_VARIABLE, info.getTitle());
                }

                // Get the filename
                String filename;
                File outputDirectory = null;
                try {
                    input.reset();
                    // The filename expression is evaluated against the record alone, so absolute
                    // paths such as /file/@path refer to the record's root element.
                    filename = (String) helper.evaluate(input, getFilenameXPath(), XPathConstants.STRING);
                    // The evaluated name is passed through sanitizeFilename before it is used to
                    // build any path.
                    filename = FileUtils.sanitizeFilename(filename);

                    input.reset();
                    // A configured directory is used as given, while an XPath-derived one goes
                    // through getFolderInside below.
                    if (StringUtils.isNotBlank(getOutputDirectory())) {
                        outputDirectory = new File(getOutputDirectory());
                    }
                    else {
                        // The folder read from the record is kept inside the working directory.
                        outputDirectory = FileUtils.getFolderInside(new File(System.getProperty("user.dir")),
                            (String) helper.evaluate(input, getOutputDirectoryXPath(), XPathConstants.STRING));
                    }

                    // Missing directories, including parents, are created before the move.
                    if (!outputDirectory.exists()) {
                        log.info(new StringBuffer()
                            .append("Creating output directory: ")
                            .append(outputDirectory.getPath()).toString());
                        org.apache.commons.io.FileUtils.forceMkdir(outputDirectory);
                    }
                }
                catch (XPathExpressionException e) {
                    throw new RuntimeException(e);
                }

                // Move the file in its final location
                if (filename.length() > 0) {
                    File file = new File(outputDirectory, filename);
                    // Any existing file of the same name is deleted first, since moveFile refuses
                    // an existing destination; a later record with the same name therefore
                    // overwrites an earlier one.
                    if (file.exists())
                    {
                        org.apache.commons.io.FileUtils.forceDelete(file);
                    }
                    org.apache.commons.io.FileUtils.moveFile(temp, file);
                    log.info(new StringBuffer().append("Extracted file: ").append(file).toString());
                } else {
                    log.info(new StringBuffer()
                        .append("No valid filename at index ")
                        .append(index)
                        .append(".").toString());
                }
            } catch (Exception e) {
                // Failures are captured rather than thrown so the SAX parse continues with the
                // next record.
                if (exception == null) {
                    exception = e;
                }
                log.error(new StringBuffer()
                    .append("Error processing record ")
                    .append(index)
                    .append(".").toString(), e);
            } finally {
                // On success fos has already been closed; closing it again here is harmless, and
                // close failures are ignored so they cannot replace the recorded exception.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }
}
