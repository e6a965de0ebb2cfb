/*
 * Rewrites the request query file through an XSLT stylesheet that replaces symbols, then points
 * the request at the rewritten temp file. Symbols come from two places: the default configuration
 * board, turned into a DOM by a second stylesheet, and system properties whose names start with
 * the symbol prefix. Those properties are appended to that DOM as Symbol elements, and the whole
 * document is passed to the replacing stylesheet as its Symbols parameter.
 */
package com.fentatix.integration.client.customstep.xml;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.util.xml.XmlUtils;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.ConfigurationBoardRuntimeHelper;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedMessage;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReplaceSymbolsInQueryPreStep extends BaseCustomStep {
	
	/* ***************************************************************************************/
	private static Logger log = Logger.getLogger(ReplaceSymbolsInQueryPreStep.class);
	
	/**
	 * A property named com.fentatix.client.symbol.REGION with value EU becomes a symbol named
	 * REGION with text EU.
	 */
	public static final String PREFIX_SYMBOL_SYSTEM_PROPERTY = "com.fentatix.client.symbol.";
	
    /**
     * Both stylesheets are loaded from the classpath under these names.
     */
    private static final String XSL_TRANSFORM_CONFIG_BOARD_SYMBOLS = "xsl/ConfigBoardSymbols.xsl";
    private static final String XSL_TRANSFORM_REPLACE_SYMBOLS = "xsl/ReplaceSymbols.xsl";
    
    /* ***************************************************************************************/
    public String getIdentifier() {
	    return "ReplaceSymbolsInQueryPreStep";
    }
    
    public String getDescription() {
        return "Pre-processing step to replace symbols in SQ-XML requests.";
    }
    
    public String getName() {
        return "ReplaceSymbolsInQueryPreStep";
    }
    
	/* ***************************************************************************************/
	public SupportedPipeline getSupportedPipeline() {
		SupportedPipeline supportedPipeline = getPreProcessSupportPipeline();
		
		SupportedMessage supportedMessage = supportedPipeline.addNewSupportedResponseMessage();
		supportedMessage.addNewSupportedFormats();
		supportedMessage.getSupportedFormats().addFormat( MessageFormat.SQ_XML );
		
		return supportedPipeline;
	}

	public void execute(Pipeline pipeline) throws StepException {
        if (!isActive()) {
            log.info("The step is inactive.");
            return;
        }
        
	    String queryFilename;
		try {
		    Message requestInfo = pipeline.getRequestMessage();
		    
			queryFilename = requestInfo.getCurrentFile();
			if (queryFilename == null)
				queryFilename = requestInfo.getOriginalFile();

			File queryFile = new File(queryFilename);
			// The query file itself is left untouched; later steps see the output only because the
			// request's current file is switched to it.
			File outFile = createTempFile();
			
			transform(queryFile, outFile);
			// Set only after transform returns, so a failed transform leaves the request pointing
			// at its previous file.
			requestInfo.setCurrentFile(outFile.getAbsolutePath());
			
		} catch (Exception e) {
			throw new StepException(e);
		}		
	}

	protected void transform(File queryFile, File outFile) throws TransformerException, IOException {
		/* Retrieve existing symbols */
		Document doc = getConfigBoardSymbols();
		
		/* Retrieve symbols set in system properties */
		Properties symbols = new Properties();
		// Copies only prefixed properties and keeps the full key; addSymbol strips the prefix
		// later.
		for (Iterator i = System.getProperties().entrySet().iterator(); i.hasNext(); ) {
		    Map.Entry entry = (Map.Entry) i.next();
		    if (entry.getKey().toString().startsWith(PREFIX_SYMBOL_SYSTEM_PROPERTY)) {
		        symbols.put(entry.getKey(), entry.getValue());
		    }
        }
		
		/* Put symbols referencing another symbol first. */
		for (Iterator i = symbols.entrySet().iterator(); i.hasNext(); ) {
        	Map.Entry entry = (Map.Entry) i.next();
        	if (entry.getValue().toString().startsWith("[") && entry.getValue().toString().endsWith("]")) {
        		/* Add the symbol. */
        		addSymbol(doc, entry);
        	}
        }
        
        /* Then put symbols not referencing another symbol. */
        for (Iterator i = symbols.entrySet().iterator(); i.hasNext(); ) {
        	Map.Entry entry = (Map.Entry) i.next();
        	if (entry.getValue().toString().startsWith("[") && entry.getValue().toString().endsWith("]")) {
        		continue;
        	}
        	
        	/* Add the symbol. */
        	addSymbol(doc, entry);
        }
        
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append("Replacing symbols: ").append(XmlUtils.toXml(doc)).toString());
        }
        
        // xsl file
	    InputStream xsl = getClass().getClassLoader().getResourceAsStream(XSL_TRANSFORM_REPLACE_SYMBOLS);
		// transform
	    TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer(new StreamSource(xsl));
        // The stylesheet receives the DOM document itself as the Symbols parameter.
        transformer.setParameter("Symbols", doc);
        
        InputStream is = IOHelper.getInputStream(queryFile);
        OutputStream os = IOHelper.getOutputStream(new FileOutputStream(outFile), getClass().getName());
        
        Source source = new StreamSource(is);
        Result result = new StreamResult(os);
        // Both streams are closed even when the transform fails, and the exception still
        // propagates to execute.
        try {
            transformer.transform(source, result);
        } finally {
            is.close();
            os.close();
        }
	}
	
	private Document getConfigBoardSymbols() throws TransformerException, IOException {

	    File configBoard = ConfigurationBoardRuntimeHelper.getDefaultConfigBoardFile();
	    
	    // xsl file
	    InputStream xsl = getClass().getClassLoader().getResourceAsStream(XSL_TRANSFORM_CONFIG_BOARD_SYMBOLS);
	    // transform
	    TransformerFactory tFactory = TransformerFactory.newInstance();
	    Transformer transformer = tFactory.newTransformer(new StreamSource(xsl));
	    InputStream is = IOHelper.getInputStream(configBoard);
	    Source source = new StreamSource(is);
	    Document doc = XmlUtils.createDomDocument();
	    Result result = new DOMResult(doc);
	    // The result is the base symbol document that addSymbol appends to.
	    transformer.transform(source, result);
	    is.close();
	    
	    return doc;
	}
	
	private void addSymbol(Document doc, Map.Entry entry) {
	    // Each symbol is created in the client namespace and appended to the root element, so the
	    // configuration board transform must yield a document with a root.
	    Element symbol = doc.createElementNS(
            "http://www.fentatix.com/ws/integration/client",
            "Symbol");
        
        symbol.setAttribute("name", entry.getKey().toString().substring(PREFIX_SYMBOL_SYSTEM_PROPERTY.length()));
        symbol.setTextContent(entry.getValue().toString());
        doc.getDocumentElement().appendChild(symbol);
	}

}
