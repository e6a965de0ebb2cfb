package com.fentatix.integration.client.customstep.xml;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.util.xml.XPathHelper;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.MessageFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The base class of any step that needs to do an XML-to-XML transformation using
 * an XSL stylesheet. The header and footer can be kept on single pass over the
 * input file by using a template containing the output header, footer and a token
 * that represents the records. The template is then used to surround each
 * transformed record.
 */
public abstract class AbstractXslStep extends BaseCustomStep {

    private static Logger log = Logger.getLogger(AbstractXslStep.class);

    protected String xslFile;
    protected String outputFile;
    protected MessageFormat.Enum outputFormat;
    protected Properties xslParameters = new Properties();
    protected String recordXPath;
    protected String templateFile;

    public AbstractXslStep() {
        registerParameterName("xslFile");
        registerParameterName("outputFile");
        registerParameterName("outputFormat");
        registerParameterName("recordXPath");
        registerParameterName("templateFile");
    }

    @Override
    protected void validateParameterNames() {
        for (final Enumeration<?> e = parameters.keys(); e.hasMoreElements(); ) {
            final String name = (String) e.nextElement();
            if (!parameterNames.contains(name)) {
                log.info(new StringBuffer()
                        .append("Using XSL parameter ")
                        .append(name)
                        .append("=")
                        .append(parameters.getProperty(name)).toString());
            }
        }
    }

    /**
     * @return the xslFile
     */
    public String getXslFile() {
        return xslFile;
    }

    /**
     * @param xslFile the xslFile to set
     */
    public void setXslFile(String xslFile) {
        this.xslFile = xslFile;
    }

    /**
     * @return the outputFile
     */
    public String getOutputFile() {
        return outputFile;
    }

    /**
     * @param outputFile the outputFile to set
     */
    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * @return the outputFormat
     */
    public MessageFormat.Enum getOutputFormat() {
        return outputFormat;
    }

    /**
     * @param outputFormat the outputFormat to set
     */
    public void setOutputFormat(MessageFormat.Enum outputFormat) {
        this.outputFormat = outputFormat;
    }

    public String getXslParameter(String name) {
        return xslParameters.getProperty(name);
    }

    public void setXslParameter(String name, String value) {
        xslParameters.put(name, value);
    }

    /**
     * @return the recordXPath
     */
    public String getRecordXPath() {
        return recordXPath;
    }

    /**
     * @param recordXPath the recordXPath to set
     */
    public void setRecordXPath(String recordXPath) {
        this.recordXPath = recordXPath;
    }

    /**
     * @return the templateFile
     */
    public String getTemplateFile() {
        return templateFile;
    }

    /**
     * @param templateFile the templateFile to set
     */
    public void setTemplateFile(String templateFile) {
        this.templateFile = templateFile;
    }

    public void init(GlobalConfig globalConfig) {
        super.init(globalConfig);

        if (!isActive()) {
            return;
        }

        setXslFile(parameters.getProperty("xslFile"));
        if (StringUtils.isBlank(xslFile)) {
            throw new IllegalArgumentException("The 'xslFile' parameter is mandatory.");
        }

        setOutputFile(parameters.getProperty("outputFile"));

        String strFormat = parameters.getProperty("outputFormat");
        if (StringUtils.isNotBlank(strFormat)) {
            setOutputFormat(MessageFormat.Enum.forString(strFormat));
        }

        setRecordXPath(parameters.getProperty("recordXPath"));
        setTemplateFile(parameters.getProperty("templateFile"));

        for (final Enumeration<?> e = parameters.keys(); e.hasMoreElements(); ) {
            final String name = (String) e.nextElement();
            if (!parameterNames.contains(name)) {
                setXslParameter(name, parameters.get(name).toString());
            }
        }
    }

    /**
     * Performs the input file transformation.
     * @param inputFile the file to process
     * @param outputFile the file to write the output to
     * @throws TransformerException
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws DocumentException
     */
    protected void execute(File inputFile, File outputFile) throws TransformerException, IOException,
            ParserConfigurationException, SAXException, DocumentException {

        File xsl = new File(this.xslFile);
        if (!xsl.exists()) {
            throw new TransformerException("File not found: " + xsl.getAbsolutePath());
        }

        FileUtils.forceMkdir(outputFile.getParentFile());
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer(new StreamSource(xsl));

        // Initialize the parameters
        for (final Iterator<?> i = xslParameters.entrySet().iterator(); i.hasNext(); ) {
            final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) i.next();
            transformer.setParameter(
                    (String) entry.getKey(),
                    entry.getValue());
        }

        final Reader reader = new InputStreamReader(IOHelper.getInputStream(inputFile), getEncoding());
        final Writer writer = new OutputStreamWriter(
                IOHelper.getOutputStream(new FileOutputStream(outputFile), outputFile.getName()),
                getEncoding());

        if (StringUtils.isBlank(recordXPath)) {
            // Perform a single XML to XML transformation
            Source source = new StreamSource(reader);
            Result result = new StreamResult(writer);
            transformer.transform(source, result);

        } else {
            // Create the template used to surround each transformed record
            Template template = null;
            if (StringUtils.isBlank(templateFile)) {
                template = new Template();
            } else {
                template = new Template(new File(templateFile));
            }

            // Write the header portion of the output
            writer.write(template.getHeader());

            // Parse the original file in an efficient way and transfom each record
            SAXReader saxReader = new SAXReader();
            // Do not resolve external entities
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            RecordHandler handler = new RecordHandler(transformer, writer);
            String[] recordXPaths = recordXPath.split("\\|");
            for (int i = 0; i < recordXPaths.length; i++) {
                recordXPaths[i] = XPathHelper.stripNamespacePrefixes(recordXPaths[i]);
                saxReader.addHandler(recordXPaths[i].trim(), handler);
            }
            saxReader.read(reader);

            // Write the footer portion of the ouput
            writer.write(template.getFooter());
        }

        reader.close();
        writer.close();
    }

    /**
     * The template used to surround each transformed record.
     */
    private class Template {
        public static final String TEMPLATE_TOKEN = "[RECORD_OUTPUT]";

        private String templateString;
        private int tokenIndex;

        public Template() {
            templateString = new StringBuffer().append("<XML>\n")
                    .append(TEMPLATE_TOKEN).append("\n").append("</XML>").toString();
            tokenIndex = templateString.indexOf(TEMPLATE_TOKEN);
        }

        public Template(File file) throws IOException {
            templateString = FileUtils.readFileToString(file, getEncoding());
            tokenIndex = templateString.indexOf(TEMPLATE_TOKEN);
            if (tokenIndex == -1) {
                throw new IllegalArgumentException(
                        "The template must contain the token for records: " +
                        TEMPLATE_TOKEN);
            }
        }

        public String getHeader() {
            return templateString.substring(0, tokenIndex);
        }

        public String getFooter() {
            return templateString.substring(tokenIndex + TEMPLATE_TOKEN.length());
        }
    }

    /**
     * This class is used by the SAX handler to process each record.
     */
    private class RecordHandler implements ElementHandler {
        Transformer transformer;
        Writer writer;

        private int index = 0;

        public RecordHandler(Transformer transformer, Writer writer) {
            this.transformer = transformer;
            this.writer = writer;
        }

        public void onStart(ElementPath elementPath) {
            index++;
        }

        public void onEnd(ElementPath elementPath) {
            Element record = elementPath.getCurrent();

            String xml = record.asXML();
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer()
                        .append("Record Index=")
                        .append(index)
                        .append(": \n").append(xml).toString());
            }

            try {
                if (index > 1) {
                    // Separate records by a new line
                    writer.write(System.getProperty("line.separator"));
                }

                DocumentSource source = new DocumentSource(DocumentHelper.parseText(xml));
                Result result = new StreamResult(writer);
                transformer.transform(source, result);
                writer.flush();

                record.detach();
            } catch (Exception e) {
                log.error("", e);
                throw new RuntimeException(e);
            }
        }
    }
}
