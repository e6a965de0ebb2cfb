/*
 * Step that ends the JVM with an exit code, optionally copying the current workflow file to a
 * named file first. The exit code starts at 0. A system property read in the constructor can
 * override it, and the exitCode parameter in init can override that. execute runs the parent
 * step's execute first. It then copies the chosen source file when filename is set and calls
 * System.exit. Failures before the exit are wrapped in StepException.
 */
package com.fentatix.integration.client.customstep.control;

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
 * Break the workflow execution using an exit code after a file has been created. 
 * The file contains the processed data.
 *
 */
public class BreakStep extends BaseCustomCsvStep{
	private static Logger log = Logger.getLogger(BreakStep.class);
	private static final String PROP_BREAK_EXIT_CODE =
			"com.fentatix.client.customstep.BreakStep.ExitCode";
	private static final int DEFAULT_BREAK_EXIT_CODE = 0;

	private int exitCode = DEFAULT_BREAK_EXIT_CODE;
	private String filename;
	
	/**
	 * Constructor. 
	 */
	public BreakStep(){
		
		registerParameterName("exitCode");	
		registerParameterName("filename");
		
		// Read once per instance; a blank value is ignored, and a non-numeric one such as "abc"
		// logs a warning and keeps 0.
		final String prop = System.getProperty(PROP_BREAK_EXIT_CODE);
		if (StringUtils.isNotBlank(prop)) {
			try {
				this.exitCode = Integer.parseInt(System.getProperty(PROP_BREAK_EXIT_CODE));
			} catch (NumberFormatException e) {
				log.warn("Invalid value '" + prop + "' for system property " + PROP_BREAK_EXIT_CODE);
			}
		}
	}
	
	public int getExitCode() {
		return exitCode;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}
	
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getIdentifier() {
		return "BreakStep";
	}

	public String getDescription() {
		return "Processing step to break TCC workflow execution.";
	}

	public String getName() {
		return "BreakStep";
	}
	
	public void init(GlobalConfig ctx) {
		super.init(ctx);
		
		if(!isActive()){
			return;
		}
		
		try {
		    // An absent or empty parameter falls back to the current value; with the property set
		    // to 2 and no parameter, "2" parses back to 2.
		    this.setExitCode(Integer.parseInt(StringUtils.defaultIfEmpty(this.parameters.getProperty("exitCode"),
                Integer.toString(this.exitCode))));
		} catch (NumberFormatException e){
            // A non-numeric parameter such as "two" fails init.
            throw new IllegalArgumentException ("The 'exitCode' parameter must have a numeric value.");
		}

		this.setFilename(this.parameters.getProperty("filename"));
	}
	
	public void execute(Pipeline pipeline) throws StepException {
		if(!isActive()){
			log.info("The step is inactive.");
			return;
		}	
		
		super.execute(pipeline);

		try {
			// A blank filename skips the copy and goes straight to the exit.
			if (StringUtils.isNotBlank(filename)) {
				File file = null;

				final Message responseMsg = pipeline.getResponseMessage();
				final Message requestMsg = pipeline.getRequestMessage();

		        // Source order is the response's current file, then the request's current file,
		        // then the request's original file.
		        if (responseMsg.isSetCurrentFile()) {
					file =  new File(responseMsg.getCurrentFile());
		        } else { 
		        	if (requestMsg.isSetCurrentFile()) {
						file =  new File(requestMsg.getCurrentFile());
		        	} else {
						file =  new File(requestMsg.getOriginalFile());
		        	}
		        }

		        log.info("Creating file: " + filename + ".");

		        InputStream in = IOHelper.getInputStream(file);
			    try {
			    	IOHelper.transferStreamToFile(in, new File(filename));
			    } finally {
			        // Closed even when the transfer fails, before the exception reaches the catch
			        // below.
			        in.close();	
			    }
			}
			
			// Exit
			log.info("The run was aborted with code: " + this.exitCode + "\n");
			// The JVM stops here, so neither this step nor any later step returns normally; a
			// SecurityException from System.exit is wrapped by the catch below.
			System.exit(this.exitCode);
			
		} catch (Exception ex) {
			throw new StepException(ex);
		}
	}
}
