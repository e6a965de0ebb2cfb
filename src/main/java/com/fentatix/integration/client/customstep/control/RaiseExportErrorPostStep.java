/*
 * Post-processing step that fails the workflow instead of exiting. It parses the response file and
 * collects every itk:Reason text under itk:ExportErrors/itk:Error. If any are found, it throws a
 * WorkflowException whose message joins them with "; ". Files over 5000 bytes are skipped unread.
 * It registers no parameters of its own, so only the base step's parameters pass validation.
 */
package com.fentatix.integration.client.customstep.control;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.Constants;
import com.fentatix.integration.client.customstep.util.xml.XPathHelper;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.integration.client.workflow.WorkflowException;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Raise an exception when itk:ExportErrors error messages are found.
 *
 */
public class RaiseExportErrorPostStep extends BaseCustomStep{
	private static Logger log = Logger.getLogger(RaiseExportErrorPostStep.class);

	public String getIdentifier() {
		return "RaiseExportErrorPostStep";
	}

	public String getDescription() {
		return "Post-processing step to raise an exception when an export error is detected in the results file.";
	}

	public String getName() {
		return "RaiseExportErrorPostStep";
	}
	
	public void execute(Pipeline pipeline) throws StepException {
		if(!isActive()){
			log.info("The step is inactive.");
			return;
		}	
		
		try {
			Message responseMsg = pipeline.getResponseMessage();
			File file = new File(responseMsg.getCurrentFile());
			// A WorkflowException thrown for found errors reaches the catch below and surfaces as
			// StepException.
			execute(file);
		} catch (Exception ex) {
			throw new StepException(ex);
		}
	}
    
    /**
     * Throw a workflow exception when the file contains export error reasons.
     */
    public void execute(File file) throws IOException, WorkflowException {
	    // Do not process large bulk files.
	    if (file.length() > 5000) {
	        // Files of 5001 bytes or more return here, so their export errors raise nothing.
	        return;
	    }

        // Create name space context.
        NamespaceContext nsContext = new NamespaceContext() {

            public String getNamespaceURI(String p) {
                // Only the itk prefix is mapped; other prefixes resolve to the empty string.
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
 
        try {
            InputStream in = IOHelper.getInputStream(file);
            String xPath = "//itk:ExportErrors/itk:Error/itk:Reason";
            XPathHelper helper = new XPathHelper(nsContext);
            NodeList errorNodes = (NodeList) helper.evaluate(in,xPath,XPathConstants.NODESET);
            // Any Reason element counts, even an empty one, so the message can be empty text.
            if (errorNodes.getLength() > 0) {
				throw new WorkflowException(buildMessage(errorNodes));
            }
        } catch (XPathExpressionException ex) {
            // Checked XML failures are rethrown unchecked; IOException passes through as declared.
            throw new RuntimeException(ex);
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        } catch (SAXException ex) {
            throw new RuntimeException(ex);
        } 
	}
 
    /**
     * Build the exception message with the reasons list.
     */
    private String buildMessage(NodeList reasonNodes) {
    	StringBuffer description = new StringBuffer();
        for (int i = 0; i < reasonNodes.getLength(); i++) {
            Node reasonNode = reasonNodes.item(i);
            // The separator is added before every item after the first, even when the previous
            // reason was empty, so reasons "A", empty and "B" give "A; ; B".
            if (i > 0) {
            	description.append("; ");
            }
            if ( reasonNode.getFirstChild() != null) {
            	// Only the first child's text is used, trimmed of surrounding whitespace.
            	description.append(reasonNode.getFirstChild().getNodeValue().trim());
            }
        }
        return description.toString();
    }
}
