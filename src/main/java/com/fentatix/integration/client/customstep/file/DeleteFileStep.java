/*
 * Deletes every file matched by a configured absolute path or wildcard pattern when the step runs
 * in a pipeline. The constructor registers the one parameter name, init copies its value from the
 * step parameters, and execute calls delete. Any exception raised by delete is wrapped in a
 * StepException. Matching is done by the project's FileUtils.getMatchingFiles, and each match is
 * removed with Commons IO forceDelete.
 */
package com.fentatix.integration.client.customstep.file;

import com.fentatix.integration.client.customstep.csv.BaseCustomCsvStep;
import com.fentatix.integration.client.customstep.util.FileUtils;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Processing step used to delete files.
 */
public class DeleteFileStep extends BaseCustomCsvStep {
    private static Logger log = Logger.getLogger(DeleteFileStep.class);
    
    /** Must be absolute path to file, or use of wildcards (* and ?). */
    protected String filePattern = null;
    
    public DeleteFileStep() {
        registerParameterName("filePattern");
    }
    
    public String getFilePattern() {
        return filePattern;
    }
    
    /**
     * @param filePattern must be absolute path to file, or use of wildcards (* and ?).
     */
    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
    }
    
    /**  {@inheritDoc} */  
    public String getIdentifier() {
        return "DeleteFileStep";
    }
    
    /**  {@inheritDoc} */    
    public String getDescription() {
        return "Processing step to delete files.";
    }
    
    /**  {@inheritDoc} */      
    public String getName() {
        return "DeleteFileStep";
    }
    
    /**  {@inheritDoc} */    
    public void init(GlobalConfig config) {
        super.init(config);
        
        if (!isActive()) {
            return;
        }
        
        // Read only when the step is active; an inactive step keeps the value given by the setter,
        // and execute returns before using it anyway.
        filePattern = parameters.getProperty("filePattern");
    }
    
    /**  {@inheritDoc} */    
    public void execute(Pipeline pipeline) throws StepException {
        if (!isActive()) {
            log.info("The step is inactive.");
            return;
        }
        
        super.execute(pipeline);
        // Any exception from delete, checked or unchecked, reaches the pipeline as a StepException
        // with the original as its cause.
        try {
            delete();
        } catch (Exception e) {
            throw new StepException(e);
        }
    }
    
    public void delete() throws IOException {
        // The list of matches is built once before any deletion, so files that appear while the
        // loop runs are not deleted.
        File[] files = FileUtils.getMatchingFiles(new File(filePattern));
        log.info(files.length + " files are matching the pattern '" + filePattern + "'.");
        
        for (int i=0; i<files.length; i++) {
            log.info("Deleting file " + files[i]);
            // forceDelete removes a matched directory together with its contents and throws
            // IOException when removal fails; the loop then stops, so files already deleted stay
            // gone and later matches are left in place.
            org.apache.commons.io.FileUtils.forceDelete(files[i]);
        }
    }
}
