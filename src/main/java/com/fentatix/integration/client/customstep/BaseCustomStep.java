package com.fentatix.integration.client.customstep;

import com.fentatix.integration.client.customstep.util.FileUtils;
import com.fentatix.ws.integration.client.GlobalConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A base implementation for custom steps.
 *
 */
public abstract class BaseCustomStep extends com.fentatix.integration.client.step.BaseCustomStep{
	
	private GlobalConfig globalConfig;

	/**
	 * Constructor. 
	 */
	public BaseCustomStep(){
		// Every key in the step's parameters must be registered here or init fails; subclasses add
		// their own names in their constructors, which run after this one.
		registerParameterName("active");	
		registerParameterName("NOTE");
		registerParameterName("encoding");
	}
	
	protected List parameterNames = new ArrayList();
	private boolean active = true;
	private String encoding  = Constants.UTF8;
	
	public boolean isActive(){
		return active;
	}
	
	public void setActive(boolean active){
		this.active = active;
	}
	
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		// An invalid or unsupported name throws before the field changes, so the old encoding
		// stays.
		Charset.forName(encoding); //Throws an exception if the encoding name is invalid
		this.encoding = encoding;
	}

	public void init(GlobalConfig ctx) {
		super.init(ctx);
		globalConfig = ctx;
		// Runs before any value is read, so an unknown key fails init with no field changed.
		validateParameterNames();
		// Missing or empty means true; any text other than "true", ignoring case, turns the step
		// off.
		this.active = Boolean.valueOf(StringUtils.defaultIfEmpty(this.parameters.getProperty("active"), "true"));
		this.encoding = this.parameters.getProperty("encoding", this.encoding);
	}
	
	protected void registerParameterName(String name){
		parameterNames.add(name);
	}
		
	/**
	 * Validate that parameter names are correct.
	 */
	protected void validateParameterNames(){
		for (Enumeration e = parameters.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			if(!parameterNames.contains(key)){
				throw new IllegalArgumentException("Unknown parameter " + key + ".");
			}
	    }			
	}

    /**
     * Create a temporary file in the Temp-Folder specified in the global configuration.
     * 
     * @return A temporary file.
     */
    protected File createTempFile() throws IOException
    {
      return this.createTempFile("IntegrationClient");
    }
    
    /**
     * Create a temporary file in the Temp-Folder specified in the global configuration.
     * 
     * @param prefix File name prefix.
     * @return A temporary file.
     */
    protected File createTempFile(String prefix) throws IOException
    {
      boolean deleteFile = true;
      // Before init there is no configuration, so temporary files default to being deleted.
      if (globalConfig != null)
      {
        deleteFile = globalConfig.getGeneral().getDeleteTemporaryFiles();
      }
      return FileUtils.createTempFile(this.tempFolder, prefix, deleteFile);
    }

    /**
     * Get the temporary folder.
     * 
     */
    protected File getTempFolder() {
        if (this.tempFolder == null) {
            // Use Java system temporary directory.
            return new File(System.getProperty("java.io.tmpdir"));
        }
        return new File(this.tempFolder);
    }

}
