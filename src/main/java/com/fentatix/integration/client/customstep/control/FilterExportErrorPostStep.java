/*
 * Post-processing step that reads the response file as XML and finds the itk:Reason texts under
 * itk:ExportErrors/itk:Error. At the first reason matching the pattern, it logs the reason and
 * ends the JVM with the configured exit code. Without a pattern, the first non-empty reason
 * triggers the exit. Files over 5000 bytes are skipped unread. pattern and exitCode come from the
 * step parameters in init, and exitCode defaults to 0.
 */
package com.fentatix.integration.client.customstep.control;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.Constants;
import com.fentatix.integration.client.customstep.util.xml.XPathHelper;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.integration.client.workflow.WorkflowException;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Filter out the itk:ExportErrors error messages.
 *
 */
public class FilterExportErrorPostStep extends BaseCustomStep{
	private static Logger log = Logger.getLogger(FilterExportErrorPostStep.class);

	private String pattern;
	private int exitCode = 0;

	/**
	 * Constructor. 
	 */
	public FilterExportErrorPostStep(){
		registerParameterName("pattern");
		registerParameterName("exitCode");
 	}
	
	public String getIdentifier() {
		return "FilterExportErrorPostStep";
	}
	
	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	public int getExitCode() {
		return exitCode;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	public String getDescription() {
		return "Post-processing step to filter export errors.";
	}

	public String getName() {
		return "FilterExportErrorPostStep";
	}
	
	public void init(GlobalConfig ctx) {
		super.init(ctx);
		
		if(!isActive()){
			return;
		}
		
		this.setPattern(this.parameters.getProperty("pattern"));
		
		try {
			// An absent or empty parameter keeps the current code, 0 unless set earlier;
			// non-numeric text fails init.
			this.setExitCode(Integer.parseInt(StringUtils.defaultIfEmpty(this.parameters.getProperty("exitCode"),Integer.toString(this.exitCode))));
        }catch (NumberFormatException e){
            throw new IllegalArgumentException ("The 'exitCode' parameter must have a numeric value.");
        }
	}
	
	public void execute(Pipeline pipeline) throws StepException {
		if(!isActive()){
			log.info("The step is inactive.");
			return;
		}	
		
		try {
			Message responseMsg = pipeline.getResponseMessage();
			// Only the response message's current file is checked.
			File file = new File(responseMsg.getCurrentFile());
			execute(file);
		} catch (Exception ex) {
			throw new StepException(ex);
		}
	}
    
    /**
     * Abort the run when an export error reason matches the pattern.
     */
    public void execute(File file) throws IOException, WorkflowException {
	    // Do not process large bulk files.
	    if (file.length() > 5000) {
	        // A file of 5001 bytes or more returns here unparsed, so errors in it never stop the
	        // run.
	        return;
	    }

        // Create name space context.
        NamespaceContext nsContext = new NamespaceContext() {

            public String getNamespaceURI(String p) {
                // Only the itk prefix maps to a namespace; any other prefix resolves to the empty
                // string, meaning no namespace.
                if ("itk".equals(p)) {
                    return Constants.ITK_NAMESPACE;
                } else {
                    return "";
                }
            }

            public String getPrefix(String namespaceUri) {
                // Reverse lookups are unsupported and throw if called.
                throw new UnsupportedOperationException();
            }

            public Iterator getPrefixes(String p) {
                throw new UnsupportedOperationException();
            }
        };
 
        Pattern pattern = null;
        if (StringUtils.isNotBlank(this.pattern)) {
        	// DOTALL lets '.' match line breaks, so a pattern can span a multi-line reason; a
        	// blank pattern leaves this null.
        	pattern = Pattern.compile(this.pattern, Pattern.DOTALL);
        }
        try {
            InputStream in = IOHelper.getInputStream(file);
            String xPath = "//itk:ExportErrors/itk:Error/itk:Reason";
            XPathHelper helper = new XPathHelper(nsContext);
            NodeList errorNodes = (NodeList) helper.evaluate(in,xPath,XPathConstants.NODESET);
	        
            for (int i = 0; i < errorNodes.getLength(); i++) {
                Node errorNode = errorNodes.item(i);
                // Reasons with no child node, such as an empty element, are skipped.
                if ( errorNode.getFirstChild() != null) {
                    String val = errorNode.getFirstChild().getNodeValue().trim();
	                // The blank check short-circuits before the null pattern is used. find matches
	                // anywhere in the text, so "timeout" matches "Connection timeout after 30s".
	                if (StringUtils.isBlank(this.pattern) || pattern.matcher(val).find()) {
    	                log.error(val);
						log.info("The run was aborted with code: " + exitCode + "\n");
						// The first match ends the JVM, so later reasons are neither checked nor
						// logged.
						System.exit(exitCode);
	                }
                }
            }
			
        } catch (XPathExpressionException ex) {
            // Checked XML failures become RuntimeException, which execute(Pipeline) then wraps in
            // StepException; IOException passes through as declared.
            throw new RuntimeException(ex);
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        } catch (SAXException ex) {
            throw new RuntimeException(ex);
        } 
	}
}
