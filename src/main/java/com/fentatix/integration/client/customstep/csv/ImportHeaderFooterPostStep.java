/*
 * Adds a header and/or footer to a CSV import result, rendered from Velocity templates whose
 * context exposes date, math, string, system and file tools. execute takes the response's current
 * file as input and a temp file as output. It passes the original file as the target, then swaps
 * the response over to the temp output. The header/footer rendering itself happens in the base
 * class's three-file execute, using the context built here.
 */
package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.velocity.CsvImportFileTool;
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

public class ImportHeaderFooterPostStep extends BaseHeaderFooterPostStep {
    private static Logger log = Logger.getLogger(ImportHeaderFooterPostStep.class);

	public String getDescription() {
		return "Write a header and/or a footer for an import result in CSV format.";
	}
	
	public String getIdentifier() {
		return "CsvImportHeaderFooterPostStep";
	}

	public String getName(){
		return "CsvImportHeaderFooterPostStep";
	}
	public void execute(Pipeline pipeline ) throws StepException {
		if( !isActive() ) {
			log.info("The step is inactive.");
			return;
		}
		
		super.execute(pipeline);

		try {
			Message responseMessage = pipeline.getResponseMessage();
			// Only the current file is read here, with no fallback to the original, so an earlier
			// step must already have set it.
			File inFile = new File(responseMessage.getCurrentFile());
			
			File outFile = createTempFile();
			// The original file is passed as the target so that templates can describe the import
			// file itself through the file tool.
			File targetFile = new File(responseMessage.getOriginalFile());
			
			// Generate the opening and closing header/footer
			execute(inFile, outFile, targetFile);
			
			// Send response
			responseMessage.setCurrentFile(outFile.getAbsolutePath());
		}
		catch(Exception e) {
			throw new StepException(e);
		}
	}

	
	
	/**
	 * The keys put here are the names templates use to reach each tool. The file tool gets the
	 * input file along with this step's CSV header, delimiter, quote and encoding settings.
	 */
	protected VelocityContext createContext(File inFile, File targetFile) throws IOException {
		VelocityContext context = new VelocityContext();
		context.put("date", new DateTool());
		context.put("math", new MathTool());
		context.put("string", new StringTool());
		context.put("file", new CsvImportFileTool( inFile, isCsvHeaderPresent(), getCsvDelimiter(), getCsvQuoteCharacter(), getEncoding(), targetFile ));
		context.put("system", new SystemTool());
		return context;
	}
}
