/*
 * Post-processing step that writes a zip archive of either the current response file or the files
 * matched by a pattern. init reads filePattern, outputFile, method and deleteOriginal from the
 * step parameters, but only when the step is active. execute picks the archive destination, either
 * the configured output file or a new temp file, and calls the pattern-level zip. That method
 * lists the matching files and passes each one to the recursive entry-level zip. When no output
 * file is configured, the response message is pointed at the temp archive with format OTHER.
 */
package com.fentatix.integration.client.customstep.compress;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.util.FileUtils;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Compress the files
 *
 */
public class ZipPostStep extends BaseCustomStep{
	private static Logger log = Logger.getLogger(ZipPostStep.class);
	/**
	 * Instance copies of the two ZipOutputStream method codes; setMethod accepts no other value.
	 */
	public final int METHOD_DEFLATED = ZipOutputStream.DEFLATED;
	public final int METHOD_STORED = ZipOutputStream.STORED;
	
	private String filePattern;
	private String outputFile;
	protected int method = METHOD_DEFLATED;
	/**
	 * Only applies to pattern matches; execute never deletes the response file it zips.
	 */
	private boolean deleteOriginal = true;

	/**
	 * Constructor. 
	 */
	public ZipPostStep(){
		// Registered here so the base init's parameter check accepts them; any other key still
		// fails init with IllegalArgumentException.
		registerParameterName("filePattern");
		registerParameterName("outputFile");	
		registerParameterName("method");
		registerParameterName("deleteOriginal");
	}
	
	public String getFilePattern() {
		return filePattern;
	}

	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}	
	
	public String getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}
	
	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		// Any int other than the two method codes is rejected, so method always holds one of them.
		if (method != METHOD_DEFLATED && method != METHOD_STORED) {
			throw new IllegalArgumentException("Invalid method.");
		}
		this.method = method;
	}
	
	public boolean isDeleteOriginal() {
		return deleteOriginal;
	}

	public void setDeleteOriginal(boolean deleteOriginal) {
		this.deleteOriginal = deleteOriginal;
	}
	
	public String getIdentifier() {
		return "ZipPostStep";
	}

	public String getDescription() {
		return "Post-processing zip the workflow document or other files corresponding to a pattern.";
	}

	public String getName() {
		return "ZipPostStep";
	}	
	
	public SupportedPipeline getSupportedPipeline() {
		return getPostProcessSupportPipeline();
	}
	
	public void init(GlobalConfig ctx) {
		super.init(ctx);
		
		if(!isActive()){
			return;
		}
		
		// Both stay null when absent, which execute reads as "zip the current file" and "use a
		// temp file".
		this.filePattern = this.parameters.getProperty("filePattern");
		this.outputFile = this.parameters.getProperty("outputFile");
		
		// Compared ignoring case, so "stored" selects STORED; anything else, such as "gzip", makes
		// init throw.
		String method = this.parameters.getProperty("method", "Deflated");
		if ("Deflated".equalsIgnoreCase(method)) {
			setMethod(METHOD_DEFLATED);
		}
		else if  ("Stored".equalsIgnoreCase(method)) {
			setMethod(METHOD_STORED);
		}
		else {
			throw new IllegalArgumentException("The 'method' parameter must be Deflated or Stored.");
		}
		// Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" turn deletion
		// off.
		this.deleteOriginal = Boolean.valueOf(this.parameters.getProperty("deleteOriginal", "true"));
	}

	public void execute(Pipeline pipeline) throws StepException {
		if(!isActive()){
			log.info("The step is inactive.");
			return;
		}		
		
		try {
			Message responseMsg = pipeline.getResponseMessage();
		
			// Get destination file.			
			File zipFile = null;
			// An explicit outputFile is written in place; otherwise the archive goes to a temp
			// file.
			if(this.outputFile != null){
				zipFile = new File(this.outputFile);
			}else{
				// Set temp file
                zipFile  = createTempFile();
			}
			
			// Zip
	        if (this.filePattern == null || this.filePattern.trim().length() == 0) {
	        	// A blank or whitespace-only pattern zips the current response file and passes
	        	// false, so it is never deleted.
	        	zip(new File(responseMsg.getCurrentFile()), zipFile, false);
	        } else {
	            zip(new File(this.filePattern), zipFile, this.deleteOriginal);
	        }
            
            // Set the workflow document to the file name.
	        if (this.outputFile == null) {
	        	// Only the temp archive replaces the workflow document; with an explicit
	        	// outputFile the response message keeps its original file.
	        	responseMsg.setCurrentFile(zipFile.getAbsolutePath());
	        	responseMsg.setFormat(MessageFormat.OTHER);
	        }
	        
		} catch (Exception ex) {
			throw new StepException(ex);
		}
	}
	
    /**
     * Compress the files corresponding to a pattern.
     * 
     * @param pattern The pattern.
     * @param file The destination file.
     * @param deleteOriginal Delete original flag.
     */
    protected void zip(File pattern, File file, boolean deleteOriginal) throws IOException
    {       
        File [] files = FileUtils.getMatchingFiles(pattern);
        ZipOutputStream os = null;
        try
        {  
            os = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            // Sets the default method for every entry written to this stream.
            os.setMethod(getMethod());
            File base = pattern.getAbsoluteFile().getParentFile();
            for (int i = 0; i < files.length; i++)
            {
            	zip(files[i], base, os);
            }
            os.close();
            // Originals are deleted only after the archive is complete, so a failed entry or close
            // leaves all of them in place.
            if(deleteOriginal){
            	for (int i = 0; i < files.length; i++){
            		// forceDelete removes a matched directory together with its contents and
            		// throws if a deletion fails, leaving any later files in place.
            		org.apache.commons.io.FileUtils.forceDelete(files[i]);
            	}
            }
        } finally {
        	// Closes the stream after a failure; closing it again does nothing.
        	if (os != null){
        		os.close();
        	}
        }
    }
    
    /**
     * Add an entry in the zip output stream.
     * 
     * @param file The file.
     * @param base The folder the entry names are relative to.
     * @param os The zip output stream.
     */
    protected void zip(File file, File base, ZipOutputStream os) throws IOException {
        InputStream is = null;
        // Directories get no entry of their own; only the files found by recursing into them are
        // added.
        if (file.isDirectory()) {
            File [] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                zip(files[i], base, os);
            }
        } else {
        	// File.toURI ends a directory URI with '/', so relativize strips the base and the path
        	// uses '/' separators.
        	String relativePath = base.toURI().relativize(file.toURI()).getPath();
        	log.info("Compressing file: '"+relativePath+"'");           
            try {
                is = new BufferedInputStream(new FileInputStream(file));         
                ZipEntry entry = new ZipEntry(relativePath);
                if (getMethod() == METHOD_STORED) {
                    // Stored entries need their size and CRC before the data is written.
                    entry.setSize(file.length());
                    entry.setCompressedSize(file.length());
                    // Computing the CRC reads the whole file once more before it is copied into
                    // the entry.
                    entry.setCrc(computeCrc(file));
                }
                os.putNextEntry(entry);
                // Writes into the current entry; the next putNextEntry or the caller's close ends
                // it, and the caller owns os.
                IOUtils.copy(is,os);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
    }	

    /**
     * Reads in 4096-byte chunks and passes only the bytes read, so a 10000-byte file is hashed as
     * 4096, 4096 and then 1808 bytes.
     */
    private long computeCrc(File file) throws IOException {
        CRC32 crc = new CRC32();
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                crc.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return crc.getValue();
    }
}
