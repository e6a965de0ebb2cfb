/*
 * Reads the record count and entity from an export's SOAP response and appends them as a run to
 * the daily count file. execute builds a CountManager, kept in memory when no countFilename is
 * set, and publishes it in the pipeline's document properties under CountManager.PIPELINE_KEY. It
 * then streams the response through a dom4j SAXReader. A handler on the Document/Attributes path
 * copies each child's name attribute and text into a Properties object and stops parsing by
 * throwing. The entity and count values then fill the manager's current run, which is saved when
 * the manager has a file.
 */
package com.fentatix.integration.client.customstep.count;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedMessage;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ExportCountPostStep extends BaseCustomStep {
    private static Logger log = Logger.getLogger(ExportCountPostStep.class);

    private String countFilename;

    private String extractId;

    public ExportCountPostStep() {
        super();
        registerParameterName("countFilename");
        registerParameterName("extractId");
    }

    public String getIdentifier() {
        return "ExportCountPostStep";
    }

    public String getDescription() {
        return "Post-processing step for counting records resulting from an export.";
    }

    public String getName() {
        return "ExportCountPostStep";
    }

    public String getCountFilename() {
        return countFilename;
    }

    public void setCountFilename(String countFilename) {
        this.countFilename = countFilename;
    }

    public String getExtractId() {
        return extractId;
    }

    public void setExtractId(String extractId) {
        this.extractId = extractId;
    }

    /**
     * Declares the post-process pipeline and limits its request message to the SOAP format.
     */
    public SupportedPipeline getSupportedPipeline() {
        SupportedPipeline supportedPipeline = getPostProcessSupportPipeline();

        SupportedMessage supportedMessage = supportedPipeline.addNewSupportedRequestMessage();
        supportedMessage.addNewSupportedFormats();
        supportedMessage.getSupportedFormats().addFormat(MessageFormat.T_SOAP);

        return supportedPipeline;
    }

    public void init(GlobalConfig config) {
        super.init(config);

        if (!isActive()) {
            return;
        }

        setCountFilename(parameters.getProperty("countFilename"));
        setExtractId(parameters.getProperty("extractId"));
    }

    public void execute(Pipeline pipeline) throws StepException {
        if (!isActive()) {
            log.info("The step is inactive.");
            return;
        }

        try {
            CountManager countManager = null;

            // Without a file, the manager still holds the current run for later steps, but nothing
            // is persisted.
            if (StringUtils.isBlank(countFilename)) {
                countManager = new CountManager();
            } else {
                File countFile = new File(countFilename);
                if (countFile.getParent() == null) {
                    countManager = new CountManager(new File(getTempFolder(), countFilename));
                } else {
                    countManager = new CountManager(countFile);
                }
            }
            // Published before parsing, so the manager is in the pipeline even if parsing later
            // fails.
            pipeline.documentProperties().put(CountManager.PIPELINE_KEY, countManager);

            Message responseMessage = pipeline.getResponseMessage();

            File inFile = new File(responseMessage.getCurrentFile());
            Properties attributes = new Properties();

            execute(inFile, attributes);

            countManager.setCurrentDate(new Date());
            countManager.setCurrentExtractId(extractId);
            countManager.setCurrentEntity((String) attributes.get("entity"));
            // A response without a count attribute passes null to parseInt, which throws
            // NumberFormatException and fails the step, and the manager is then not saved.
            countManager.setCurrentRecordCount(Integer.parseInt((String) attributes.get("count")));
            log.info(new StringBuffer().append("Current record count: ").append(countManager.getCurrentRecordCount())
                    .toString());

            // Saving rewrites the file with this run added, so the next DailyCountPreStep includes
            // it in the daily total.
            if (countManager.getFile() != null) {
                countManager.save();
            }

        } catch (Exception e) {
            throw new StepException(e);
        }
    }

    protected void execute(File inputFile, Properties attributes) throws TransformerConfigurationException,
            DocumentException, IOException {

        SAXReader reader = new SAXReader();
        // A SOAP response carries no DTD; refusing one blocks external entities.
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            // If the parser does not support the feature, parsing still goes ahead with only a
            // warning.
            log.warn("Unable to disallow DOCTYPE declarations on the XML reader.", e);
        }
        // The handler fires when the Attributes element at this path ends, after its children have
        // been built.
        reader.addHandler("/Envelope/Body/getDocumentByKeyResponse/Document/Attributes",
                new ExportCountElementHandler(attributes));

        InputStream is = IOHelper.getInputStream(inputFile);
        try {
            reader.read(is, getEncoding());
        } catch (DocumentException e) {
            // The handler's stop signal is expected here as a DocumentException whose nested
            // exception has EndOfProcessingException as its cause; only that case is swallowed as
            // a normal early stop.
            if (!(e.getNestedException().getCause() instanceof EndOfProcessingException)) {
                throw e;
            }
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    private class ExportCountElementHandler implements ElementHandler {

        private Properties attributes;

        ExportCountElementHandler(Properties attributes) throws TransformerConfigurationException {
            this.attributes = attributes;
        }

        public void onStart(ElementPath path) {
        }

        public void onEnd(ElementPath path) {
            try {
                Element element = path.getCurrent();

                if (log.isDebugEnabled()) {
                    log.debug(new StringBuffer().append("Reading: ").append(element.asXML()).toString());
                }

                // Each child is read by its name attribute; for example, an element with
                // name="count" and text 42 stores count=42. A child without a name gives a null
                // key, and the Properties put throws NullPointerException, which is logged below.
                Iterator i = element.elementIterator();
                Element attribute;
                while (i.hasNext()) {
                    attribute = (Element) i.next();
                    attributes.put(attribute.attributeValue("name"), attribute.getText());
                }

                // Detaching removes the element from the document tree being built.
                element.detach();

                // Thrown on purpose to end parsing after the first match, so the rest of the
                // response is not read.
                throw new EndOfProcessingException();
            } catch (EndOfProcessingException e) {
                // Wrapped as unchecked because onEnd cannot throw checked exceptions; only real
                // failures below are logged.
                throw new RuntimeException(e);
            } catch (Exception e) {
                log.error("", e);
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Marker SAXException used only to signal the early stop; execute recognises it by type.
     */
    private class EndOfProcessingException extends SAXException {
        private static final long serialVersionUID = 1L;

        public EndOfProcessingException() {
            super();
        }
    }

}
