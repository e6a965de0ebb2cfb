package com.fentatix.integration.client.customstep.control;

import com.fentatix.integration.client.customstep.csv.BaseCustomCsvStep;
import com.fentatix.ws.integration.client.GlobalConfig;

import java.util.Enumeration;

import org.apache.log4j.MDC;

/**
 * Change the value of the logging context.
 *
 */
public class LogContextStep extends BaseCustomCsvStep{
	/** 
	 * This step can use any parameter name.
	 * @see com.fentatix.integration.client.customstep.BaseCustomStep#validateParameterNames()
	 */
	protected void validateParameterNames(){
		// All parameter names are valid.
	}
	
	/**
	 * Return the value of a logging context variable as a string.
	 * 
	 */
	public String getMDC(String name){
		// The variable must be set; MDC.get returns null otherwise and toString throws.
		return MDC.get(name).toString();
	}
	
	/**
	 * Set the value of the logging context.
	 * 
	 * @param name The name of the property.
	 * @param value The value of the property.
	 */
	public void setMDC(String name, String value) {
		// MDC values are per thread and appear in later log lines of this thread.
		MDC.put(name, value);
	}	

	public String getIdentifier() {
		return "LogContextStep";
	}

	public String getDescription() {
		return "Processing step to set logging context variables.";
	}

	public String getName() {
		return "LogContextStep";
	}
	
	public void init(GlobalConfig ctx) {
		super.init(ctx);
		
		if(!isActive()){
			return;
		}
		
		// All properties are used as logging context variables.
		for (Enumeration e = parameters.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			// Registered names such as active and encoding are step settings, not context
			// variables.
			if(!parameterNames.contains(key)){				
				setMDC(key, parameters.get(key).toString());
			}
		}
	}
}
