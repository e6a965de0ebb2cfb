/*
 * Adds a header and/or footer to a CSV export result. execute checks the active flag and runs the
 * base class's execute. It then passes three files to the three-argument execute: the response's
 * current file, a new temp file, and the original file if one is set. Finally it points the
 * response at the temp file. createContext builds a Velocity context whose tools include a file
 * tool configured with this step's CSV settings.
 */
package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.velocity.CsvExportFileTool;
import com.fentatix.integration.client.customstep.velocity.StringTool;
import com.fentatix.integration.client.customstep.velocity.SystemTool;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.MathTool;

public class ExportHeaderFooterPostStep extends BaseHeaderFooterPostStep {
	
	/** The logger. */
    private static Logger log = Logger.getLogger(ExportHeaderFooterPostStep.class);
	
	
	
	/**
     * {@inheritDoc}
     */
    public String getDescription() {
    	
    	return "Write a header and/or a footer for an export result in CSV format.";
    	
    }
    
    /**
     * {@inheritDoc}
     */
    public String getIdentifier() {
        return "CsvExportHeaderFooterPostStep";
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return "CsvExportHeaderFooterPostStep";
    }
    
    /**
     * {@inheritDoc}
     */
    public void execute(Pipeline pipeline) throws StepException {

        if (!isActive()) {
        	log.info("The step is inactive.");
            return;
        }
        
        super.execute(pipeline);
        
        try {
        	
        	Message responseMessage = pipeline.getResponseMessage();
        	File inFile = new File(responseMessage.getCurrentFile());
        	File outFile = createTempFile();
        	
        	// Get the original document file
        	File targetFile = null;
        	// The original file may be unset; targetFile then stays null and is passed on as null.
        	if (responseMessage.getOriginalFile() != null) {
        		targetFile = new File(responseMessage.getOriginalFile());
        	}
            
        	execute(inFile, outFile, targetFile);
        	
        	// This is reached only when the conversion finished without an exception, so a failure
        	// leaves the response's current file unchanged.
        	responseMessage.setCurrentFile(outFile.getAbsolutePath());
            
        } catch (Exception e) {
        	
            // Every failure, including an IOException from creating the temp file, is wrapped in a
            // StepException.
            throw new StepException(e);
        }
    }
    
    protected VelocityContext createContext(File file, File targetFile) throws IOException {
    	
    	VelocityContext context = new VelocityContext();
        // Add various tools
    	context.put("date", new DateTool());
        context.put("math", new MathTool());
        context.put("string", new StringTool());
        // A new file tool is built on each call from the given file, the step's header flag,
        // delimiter, quote character and encoding, and the original file, which may be null.
        context.put("file", new CsvExportFileTool(file, isCsvHeaderPresent(), getCsvDelimiter(), getCsvQuoteCharacter(), getEncoding(), targetFile));
        context.put("system", new SystemTool());
        
        return context;
    }
}
