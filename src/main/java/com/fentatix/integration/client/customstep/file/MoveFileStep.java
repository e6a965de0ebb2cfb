package com.fentatix.integration.client.customstep.file;

import com.fentatix.integration.client.customstep.csv.BaseCustomCsvStep;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Processing step used to move files.
 */
public class MoveFileStep extends BaseCustomCsvStep {
    private static Logger log = Logger.getLogger(MoveFileStep.class);
    
    /** Must be absolute path to file, or use of wildcards (* and ?). */
    protected String filePattern = null;
    
    /** Must be relative or absolute path to directory in which to move the file(s). The directory is created if it does not exist. */
    protected String moveDirectory = null;
    
    /** Specify if duplicate filename should be overwritten. By default, the duplicates files are skipped. */
    private boolean overwrite = false;
    
    public MoveFileStep() {
        registerParameterName("filePattern");
        registerParameterName("moveDirectory");
        registerParameterName("overwrite");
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
    
    public String getMoveDirectory() {
        return moveDirectory;
    }
    
    /**
     * @param moveDirectory must be relative or absolute path to directory in which to move the file(s). The directory is created if it does not exist.
     */
    public void setMoveDirectory(String moveDirectory) {
        this.moveDirectory = moveDirectory;
    }
    
    public boolean isOverwrite() {
        return overwrite;
    }
    
    /**
     * @param overwrite Specify if duplicate filename should be overwritten. By default, the duplicates files are skipped.
     */
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }
    
    /**  {@inheritDoc} */  
    public String getIdentifier() {
        return "MoveFileStep";
    }
    
    /**  {@inheritDoc} */    
    public String getDescription() {
        return "Processing step to move files.";
    }
    
    /**  {@inheritDoc} */      
    public String getName() {
        return "MoveFileStep";
    }

    /**  {@inheritDoc} */    
    public void init(GlobalConfig config) {
        super.init(config);
        
        if (!isActive()) {
            return;
        }
        
        filePattern = parameters.getProperty("filePattern");
        moveDirectory = parameters.getProperty("moveDirectory");
        // Boolean.valueOf is true only for "true" in any case. "yes" or "1" give false, and a
        // missing or empty value keeps duplicates skipped.
        overwrite = Boolean.valueOf(StringUtils.defaultIfEmpty(parameters.getProperty("overwrite"), "false"));
    }
    
    /**  {@inheritDoc} */    
    public void execute(Pipeline pipeline) throws StepException {
        if (!isActive()) {
            log.info("The step is inactive.");
            return;
        }
        
        super.execute(pipeline);
        try {
            move();
        } catch (Exception e) {
            throw new StepException(e);
        }
    }
    
    public void move() throws IOException {
        // The target directory is created before matching, so it exists even when nothing matches.
        // forceMkdir throws if the path names an existing file.
        FileUtils.forceMkdir(new File(moveDirectory));
        File[] files = com.fentatix.integration.client.customstep.util.FileUtils.getMatchingFiles(new File(filePattern));
        
        for (int i=0; i<files.length; i++) {
            log.info("Moving file " + files[i] + " to " + moveDirectory);
            
            // Copy file
            File destFile = new File(moveDirectory, files[i].getName());
            // A skipped file stays in its source location, because continue also skips the delete
            // below.
            if ((destFile.exists()) && (!overwrite)) {
                log.warn("Could not move file " + files[i] + " to " + moveDirectory + ", because it already exist.");
                continue;
            }
            else {
                // Copying and then deleting the source, rather than renaming, does not depend on
                // both paths being on the same file system.
                FileInputStream is = null;
                FileOutputStream os = null;
                try {
                    is = new FileInputStream(files[i]);
                    // With append set to false, an existing destination is truncated; this is how
                    // overwrite replaces it.
                    os = new FileOutputStream(destFile, false);
                    IOUtils.copy(is, os);
                } 
                finally {
                    // Both streams are closed before the source is deleted, so the delete never
                    // runs on an open file.
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                }
            }
            
            // Delete file; a failure fails the step
            FileUtils.forceDelete(files[i]);
        }
    }
}
