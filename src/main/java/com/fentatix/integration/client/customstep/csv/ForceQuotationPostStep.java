/*
 * Rewrites a CSV response so that every field is wrapped in the quote character, leaving the
 * values themselves unchanged. The pipeline entry point is the first execute method. It applies
 * delimiter and quote overrides from the request's query, then picks the response's current file
 * (falling back to the original). It passes that file and a fresh temp file to the file-level
 * execute method, then points the response at the temp file.
 */
package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.util.csv.CSVReader;
import com.fentatix.integration.client.customstep.util.csv.CsvWriter;
import com.fentatix.integration.client.customstep.util.csv.InvalidCSVFileFormat;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.integration.client.util.QueryRuntimeHelper;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedMessage;
import com.fentatix.ws.integration.client.SupportedPipeline;
import com.fentatix.ws.integration.query.QueryDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ForceQuotationPostStep extends BaseCustomCsvPostStep {
	private static Logger log = Logger.getLogger(ForceQuotationPostStep.class);

    public String getIdentifier() {
        return "ForceQuotationPostStep";
    }
	
	public String getDescription() {
		return "Post-processing step to force quoting each field in a CSV file.";
	}

	public String getName(){
		return "ForceQuotationPostStep";
	}

    public SupportedPipeline getSupportedPipeline() {
        // Declares that this step handles response messages only in CSV format, on top of the base
        // post-processing pipeline support.
        SupportedPipeline supportedPipeline = this.getPostProcessSupportPipeline();
        SupportedMessage supportedMessage = supportedPipeline.addNewSupportedResponseMessage();
        supportedMessage.addNewSupportedFormats();
        supportedMessage.getSupportedFormats().addFormat(MessageFormat.CSV);
        return supportedPipeline;
    }
	
	public void execute(Pipeline pipeline ) throws StepException {
		if( !isActive() ) {
			log.info("The step is inactive.");
			return;
		}
		// Base-class execution runs before the query is loaded, and only when the step is active.
		super.execute(pipeline);
		try {
			// Load the query
			File requestFile = new File(pipeline.getRequestMessage().getOriginalFile());
	        QueryDocument.Query query = QueryRuntimeHelper.loadQueryInStep(requestFile, productCode);
	        
	        // Override some parameters based on the query
	        if( query.getCsvdelimiter() != null ) {
	        	// Only the first character of the query's delimiter string is used, and the
	        	// configured delimiter is replaced only when the query supplies one.
	        	setCsvDelimiter(query.getCsvdelimiter().charAt(0));
	        }
	        if( query.getCsvquote() != null ) {
	        	setCsvQuoteCharacter(query.getCsvquote().charAt(0));
	        }					
			
			// Prepare input and output files
			File inFile = null;
			Message responseMessage = pipeline.getResponseMessage();
			// A current file means an earlier step has already rewritten the response, so this
			// step chains onto that output rather than the untouched original.
			if (responseMessage.isSetCurrentFile()) {
				inFile = new File(responseMessage.getCurrentFile());
			}
			else {
				inFile = new File(responseMessage.getOriginalFile());
			}			
			// Output goes to a new temp file so the input is never read and written at once.
			File outFile = createTempFile();
			
			// Execute the step
			execute(inFile, outFile);
			
			// Update the pipeline
			responseMessage.setCurrentFile(outFile.getAbsolutePath());
		}
		catch(Exception e) {
			// Any failure, including I/O and CSV format errors, reaches the pipeline as a
			// StepException.
			throw new StepException(e);
		}
	}
	
	public void execute(File inFile, File outFile) throws IOException, InvalidCSVFileFormat {
		CSVReader reader = null;
		CsvWriter writer = null;
		try {
			// The header flag is false, so a header line is read as ordinary data and comes out
			// quoted like every other row.
			reader = new CSVReader(
				new InputStreamReader(IOHelper.getInputStream(inFile), getEncoding()),
				false,
				getCsvDelimiter(),
				getCsvQuoteCharacter());
			writer = new CsvWriter(
				new BufferedWriter(new OutputStreamWriter(IOHelper.getOutputStream(new FileOutputStream(outFile), getClass().getName()), getEncoding())),
				getCsvDelimiter(),
				getCsvQuoteCharacter());
			
			// Quote every field, whether or not it needs quoting
			writer.setForceQuoteCharacter(true);
			
			List<String> values = new ArrayList<String>();
			// The same list is handed to readLine on each pass, so one row is read and written
			// before the next replaces it.
			while (reader.readLine(values)) {
				writer.writeLine(values);
				// Flushing after each row pushes it through the buffered writer before the next
				// row is read.
				writer.flush();
			}
		}
		finally {
			// The reader is closed before the writer, and each is closed only if its constructor
			// succeeded.
			if (reader != null) {
				reader.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
	}
}
