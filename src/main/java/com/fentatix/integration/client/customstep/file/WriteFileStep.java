package com.fentatix.integration.client.customstep.file;

import com.fentatix.integration.client.customstep.count.CountManager;
import com.fentatix.integration.client.customstep.csv.BaseCustomCsvStep;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Writes a copy of the file currently carried by the pipeline to a configured path.
 */
public class WriteFileStep extends BaseCustomCsvStep {
    private static Logger log = Logger.getLogger(WriteFileStep.class);
    
    /** Absolute or relative path of the file to write. If blank, the response original file is used. */
    private String filename;
    
    /** Optional. Default is false. Set this to true to avoid creating an empty file. */
    private boolean skipIfNoRecords = false;
    
    public WriteFileStep() {
        registerParameterName("filename");
        registerParameterName("skipIfNoRecords");
    }
    
    public String getFilename() {
        return filename;
    }
    
    /**
     * @param filename absolute or relative path of the file to write.
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }
    
    public boolean isSkipIfNoRecords() {
        return skipIfNoRecords;
    }
    
    /**
     * @param skipIfNoRecords if true, no file will be created when there are no records.
     */
    public void setSkipIfNoRecords(boolean skipIfNoRecords) {
        this.skipIfNoRecords = skipIfNoRecords;
    }
    
    /**  {@inheritDoc} */ 
    public String getIdentifier() {
        return "WriteFileStep";
    }
    
    /**  {@inheritDoc} */ 
    public String getDescription() {
        return "Processing step to write a copy of the current file.";
    }
    
    /**  {@inheritDoc} */ 
    public String getName() {
        return "WriteFileStep";
    }
    
    /**  {@inheritDoc} */ 
    public void init(GlobalConfig config) {
        super.init(config);
        
        if (!isActive()) {
            return;
        }
        
        setFilename(parameters.getProperty("filename"));
        skipIfNoRecords = Boolean.valueOf(StringUtils.defaultIfEmpty(parameters.getProperty("skipIfNoRecords"), "false"));
    }
    
    /**  {@inheritDoc} */ 
    public void execute(Pipeline pipeline) throws StepException {
        if (!isActive()) {
            log.info("The step is inactive.");
            return;
        }
        
        super.execute(pipeline);
        try {
            // Check if we really need to create the file
            if (skipIfNoRecords) {
                // skipIfNoRecords depends on an earlier step having stored a CountManager under
                // PIPELINE_KEY. Without one, the step fails instead of writing.
                CountManager countManager = (CountManager)pipeline.documentProperties().get(CountManager.PIPELINE_KEY);
                if(countManager == null){
                    throw new StepException("No CountManager was found in the pipeline.");
                }
                
                // Only a count of exactly zero skips the write. The check runs before any file is
                // read.
                if(countManager.getCurrentRecordCount() == 0){
                    log.info("No result file was written because it contained no records.");
                    return;
                }
            }
            
            // Process writing the file
            File file = null;
            Message responseMessage = pipeline.getResponseMessage();
            Message requestMessage = pipeline.getRequestMessage();
            // Source priority: the response's current file, then the request's current file, then
            // the request's original file.
            if (responseMessage.isSetCurrentFile()) {
                file = new File(responseMessage.getCurrentFile());
            }
            else if (requestMessage.isSetCurrentFile()) {
                file = new File(requestMessage.getCurrentFile());
            }
            else {
                file = new File(requestMessage.getOriginalFile());
            }
            
            // The default applies to this execution only; the field stays blank for the next one.
            String filename = this.filename;
            if (StringUtils.isBlank(filename)) {
                // Default to the response original file
                filename = responseMessage.getOriginalFile();
            }

            log.info("Creating file: " + filename + ".");
            // The stream is closed in the finally block even when the transfer fails.
            InputStream is = IOHelper.getInputStream(file);
            try {
                IOHelper.transferStreamToFile(is, new File(filename));
            }
            finally {
                is.close();
            }
        } catch (Exception e) {
            throw new StepException(e);
        }
    }
}
