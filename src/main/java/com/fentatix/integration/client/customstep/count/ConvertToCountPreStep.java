/*
 * Rewrites the request's query file into a count query by running the classpath stylesheet
 * xsl/ConvertToCount.xsl over it during pre-processing. init reads the csvDelimiter,
 * csvHeaderPresent and entityName parameters into fields, and transform passes those fields to the
 * stylesheet as parameters. execute takes the message's current file, or the original file if
 * there is none, writes the result to a new temp file and points the message's current file at it,
 * so later steps read the converted query. init must run before execute for the parameters to take
 * effect; until then the defaults apply, a comma delimiter and no header.
 */
package com.fentatix.integration.client.customstep.count;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConvertToCountPreStep extends BaseCustomStep {
    private static Logger log = Logger.getLogger(ConvertToCountPreStep.class);
    
    private static final String XSL_TRANSFORM = "xsl/ConvertToCount.xsl";

    /**
     * Sent to the stylesheet as csvdelimiter; it stays a comma unless init finds a non-blank
     * parameter.
     */
    private char csvDelimiter = ',';
    
    private boolean csvHeaderPresent = false;
    
    private String entityName;
    
    public ConvertToCountPreStep() {
        super();
        registerParameterName("csvDelimiter");
        registerParameterName("csvHeaderPresent");
        registerParameterName("entityName");
    }

    public String getIdentifier() {
        return "ConvertToCountPreStep";
    }

    public String getDescription() {
        return "Pre-processing step to convert any query into a count query.";
    }

    public String getName() {
        return "ConvertToCountPreStep";
    }


    public char getCsvDelimiter() {
        return csvDelimiter;
    }

    public void setCsvDelimiter(char csvDelimiter) {
        this.csvDelimiter = csvDelimiter;
    }

    public boolean isCsvHeaderPresent() {
        return csvHeaderPresent;
    }

    public void setCsvHeaderPresent(boolean csvHeaderPresent) {
        this.csvHeaderPresent = csvHeaderPresent;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public SupportedPipeline getSupportedPipeline() {
        return getPreProcessSupportPipeline();
    }
    

    /**
     * Leaves every field at its default when the step is inactive. A blank csvDelimiter keeps the
     * comma, and a value such as ';;' has two characters and is rejected with
     * IllegalArgumentException.
     */
    public void init(GlobalConfig config) {
        super.init(config);
        
        if (!isActive()){
            return;
        }
        
        String csvDelimiter = parameters.getProperty("csvDelimiter");
        if (StringUtils.isNotBlank(csvDelimiter)) {
            char[] chars = csvDelimiter.toCharArray();
            if (chars.length > 1) {
                throw new IllegalArgumentException("The 'csvDelimiter' parameter must be a single character.");
            }
            setCsvDelimiter(chars[0]);
        }
        
        String csvHeaderPresent = parameters.getProperty("csvHeaderPresent");
        if (StringUtils.isNotBlank(csvHeaderPresent)) {
            // Boolean.valueOf yields true only for 'true' in any letter case, so values such as
            // 'yes' or '1' turn the header flag off.
            setCsvHeaderPresent(Boolean.valueOf(csvHeaderPresent));
        }
        
        // Set even when the parameter is absent, so a null here makes transform skip the
        // entityName stylesheet parameter.
        setEntityName(parameters.getProperty("entityName"));
    }
    
    public void execute(Pipeline pipeline) throws StepException {
        if (!isActive()){
            log.info("The step is inactive.");
            return;
        }
        
        try {
            Message requestInfo = pipeline.getRequestMessage();
            
            // A null current file means no earlier step has rewritten the request, so the
            // untouched original is read.
            String queryFile = requestInfo.getCurrentFile();
            if (queryFile == null) {
                queryFile = requestInfo.getOriginalFile();
            }
            
            File inFile = new File(queryFile);
            File outFile = createTempFile();
            
            transform(inFile, outFile);
            // Later steps now read the count query instead of the input; the input file itself is
            // left in place.
            requestInfo.setCurrentFile(outFile.getAbsolutePath());

        } catch (Exception e) {
            // A failure while reading, transforming or writing reaches the pipeline as a
            // StepException.
            throw new StepException(e);
        }
    }

    protected void transform(File queryFile, File outFile) throws TransformerException, IOException {
        log.info("Transforming the query into a count query.");

        // Loaded through the class loader, so the stylesheet must be on the classpath at this
        // relative path.
        InputStream xsl = getClass().getClassLoader().getResourceAsStream(XSL_TRANSFORM);
        
        TransformerFactory tFactory = TransformerFactory.newInstance();        
        Transformer transformer = tFactory.newTransformer(new StreamSource(xsl));
        transformer.setParameter("csvdelimiter", Character.toString(csvDelimiter));
        transformer.setParameter("csvheader", Boolean.toString(csvHeaderPresent));
        // Without entityName the stylesheet's own default, an empty field, applies.
        if (entityName != null) {
            transformer.setParameter("entityName", entityName);
        }
        
        InputStream is = IOHelper.getInputStream(queryFile);
        OutputStream os = IOHelper.getOutputStream(new FileOutputStream(outFile), getClass().getName());
        
        Source source = new StreamSource(is);
        Result result = new StreamResult(os);
        
        try {
            transformer.transform(source, result);

            // Closing explicitly inside the try lets a failure while flushing on close surface as
            // an IOException after a successful transform; the quiet closes in finally cover the
            // failure paths and the repeat closes.
            is.close();
            os.close();
        } finally {
            IOUtils.closeQuietly(xsl);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }
    
}
