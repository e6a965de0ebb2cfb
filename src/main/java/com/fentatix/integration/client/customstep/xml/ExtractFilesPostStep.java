/*
 * Reads an XML response of /files/file records as a stream and writes each record's content to its
 * own file on disk, in folders taken from the record's path attribute. The SAX reader hands each
 * finished record to the inner handler, which pulls the content, file name and folder out with
 * XPath and then passes the content through the configured operations in order before copying it
 * to the file. A failing record is logged and skipped while later records still run. Only the
 * first failure is kept, and it is rethrown after the whole document is read when failOnError is
 * set.
 */
package com.fentatix.integration.client.customstep.xml;

import com.lowagie.text.DocumentException;
import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.util.FileUtils;
import com.fentatix.integration.client.customstep.util.xml.SimpleNamespaceContext;
import com.fentatix.integration.client.customstep.util.xml.XPathHelper;
import com.fentatix.integration.client.customstep.util.xml.XmlUtils;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedMessage;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.resource.FSEntityResolver;
import org.xml.sax.SAXException;

public class ExtractFilesPostStep extends BaseCustomStep {
	
	/* ***************************************************************************************/
	private static Logger log = Logger.getLogger(ExtractFilesPostStep.class);
	
	/* ***************************************************************************************/
	public String getIdentifier() {
		return "ExtractFilesPostStep";
	}
	
	public String getDescription() {
	    return "Post-processing step to extract files content and create files on disk.";
	}
	
	public String getName() {
	    return "ExtractFilesPostStep";
	}
	
	/* ***************************************************************************************/
	private static final String RECORD_XPATH = "/files/file";
	
	/* ***************************************************************************************/
	private String[] operations = new String[0];
	
	public String[] getOperations() {
        return operations;
    }

    public void setOperations(String[] operations) {
        // Each name is checked exactly, with no trimming, so "DecodeBase64, Gunzip" is rejected
        // because of the space before Gunzip, and the field keeps its previous value when any name
        // fails.
        for (int i = 0; i < operations.length; i++) {
            List expected = Arrays.asList(new String[] {"DecodeBase64", "Gunzip", "HtmlToPdf", "XhtmlToPdf"});
            if (!expected.contains(operations[i])) {
                throw new IllegalArgumentException(operations[i] + " is not a valid operation.");
            }
        }
        this.operations = operations;
    }

    /**
     * When false, record failures are only logged; when true, the first one is rethrown from
     * execute(File) once the whole document has been read.
     */
    protected boolean failOnError = false;
	
	public boolean isFailOnError() {
        return failOnError;
    }

    public void setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
    }

	public ExtractFilesPostStep() {
		registerParameterName("operations");
		registerParameterName("failOnError");
	}
	
	/* ***************************************************************************************/
	public SupportedPipeline getSupportedPipeline() {
		// Declares the step for post-processing of response messages in the T_XML, XML and T_SOAP
		// formats.
		SupportedPipeline supportedPipeline = getPostProcessSupportPipeline();
		
		SupportedMessage supportedMessage = supportedPipeline.addNewSupportedResponseMessage();
		supportedMessage.addNewSupportedFormats();
		supportedMessage.getSupportedFormats().addFormat( MessageFormat.T_XML );
		supportedMessage.getSupportedFormats().addFormat( MessageFormat.XML );
		supportedMessage.getSupportedFormats().addFormat( MessageFormat.T_SOAP );
		
		return supportedPipeline;
	}

	public void init(GlobalConfig _globalConfig ) {
	    super.init(_globalConfig);
	    
	    // An inactive step keeps its defaults, so no operations run and failOnError stays false.
	    if (!isActive())
	        return;
	    
	    // A value such as "DecodeBase64,Gunzip" is split on commas and validated by setOperations,
	    // which throws IllegalArgumentException for an unknown name.
	    String operations = parameters.getProperty("operations", "");
	    // Without operations, the content is written as it is.
	    if (operations.length() > 0)
	        this.setOperations(operations.split(","));
	    // Any value other than a case-insensitive "true" yields false.
	    this.failOnError = Boolean.valueOf(parameters.getProperty("failOnError", "false")).booleanValue();
	}

	public void execute(Pipeline pipeline) throws StepException {
	    if (!isActive()) {
            log.info("The step is inactive.");
            return;
        }
	    
		try {		    
		    Message inputMessage = pipeline.getResponseMessage();
			File inputFile = null;
			if (inputMessage.isSetCurrentFile())
				inputFile = new File(inputMessage.getCurrentFile());
			else
				inputFile = new File(inputMessage.getOriginalFile());
			
			execute(inputFile);

		} catch (Exception e) {
			// Any failure, including a record error rethrown under failOnError, is wrapped in
			// StepException.
			throw new StepException(e);
		}		
	}
	
	public void execute(File input) throws Exception {
	    SAXReader reader = new SAXReader();
	    // Do not resolve external entities
	    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    ExtractFilesElementHandler handler = new ExtractFilesElementHandler();
	    reader.addHandler(RECORD_XPATH, handler);
	    // Reading drives the handler, so onStart and onEnd run for each matching record while the
	    // document is parsed and records are written one at a time.
	    reader.read(IOHelper.getInputStream(input), getEncoding());
	    
	    log.info(new StringBuffer()
	        .append("A total of ")
	        .append(handler.getIndex())
	        .append(" records have been processed.").toString());
	    
	    // Without failOnError the step succeeds even if every record failed, leaving the errors
	    // only in the log.
	    if (failOnError && handler.getException() != null) {
	        throw handler.getException();
	    }
	}
	
	/**
	 * Holds per-read state, a record counter and the first exception; execute(File) makes a new
	 * instance each time, so neither carries over between reads.
	 */
	private class ExtractFilesElementHandler implements ElementHandler {
	    
	    /**
	     * Splits the path attribute on backslash or slash and rejoins all but the last part with
	     * the platform separator; path "out\sub/a.txt" gives "out/sub" on a Unix system, and a
	     * path with no separator gives an empty string.
	     */
	    private final String OUTPUT_DIRECTORY_XPATH =
	        new StringBuffer().append("string-join(tokenize(/file/@path,'\\\\|/')[position() < last()],'")
	        .append(File.separatorChar)
	        .append("')").toString();
	    
        /**
         * Takes the last part of the same split, so "out\sub/a.txt" gives "a.txt" and a path
         * ending in a separator gives an empty name.
         */
        private final String FILENAME_XPATH = "tokenize(/file/@path,'\\\\|/')[last()]";
        /**
         * Converted to a string, this yields only the first text node under content.
         */
        private final String CONTENT_XPATH = "/file/content/text()";
        
        private Exception exception;
        public Exception getException() {
            return exception;
        }

        /**
         * Incremented at the start of each record, so it also counts skipped and failed records
         * and gives the one-based position used in logs and default names.
         */
        private int index = 0;
        public int getIndex() {
            return index;
        }
        
	    ExtractFilesElementHandler() throws TransformerConfigurationException {}
	    
	    public void onStart(ElementPath elementPath) {
	        index++;
	    }
	    
	    public void onEnd(ElementPath elementPath) {

            FileOutputStream fos = null;
            InputStream input = null;
            File file = null;
	        try {
	            Element record = elementPath.getCurrent();
	            // Serialized before detaching so the record can be parsed on its own, with file as
	            // the root that the XPath expressions expect.
	            String xml = record.asXML();
	            
	            if (log.isDebugEnabled()) {
                    log.debug(new StringBuffer()
                        .append("Record Index=")
                        .append(index)
                        .append(": \n")
	                    .append(xml).toString());
	            }
	            
                input = new ByteArrayInputStream(xml.getBytes(getEncoding()));
                // Removing the processed element from its parent keeps the tree built during the
                // read from growing with every record.
                record.detach();

                NamespaceContext nsContext = new SimpleNamespaceContext(input);
                XPathHelper helper = new XPathHelper(nsContext);
                
                String content;
                try {
                    // Rewinds the in-memory bytes to their start; every evaluation is preceded by
                    // the same reset so each one reads the whole record.
                    input.reset();
                    content = (String) (helper.evaluate(input, CONTENT_XPATH, XPathConstants.STRING));
                } catch (XPathExpressionException e) {
                    throw new RuntimeException(e);
                }
                
                // If no content, no need to move on
                if (content.length() == 0) {
                    log.warn("File skipped because it has no content.");
                    return;
                }

                File outputDirectory = null;
                String filename;
                try {
                    // filename
                    input.reset();
                    filename = (String) (helper.evaluate(input, FILENAME_XPATH, XPathConstants.STRING));
                    filename = FileUtils.sanitizeFilename(filename);

                    // output directory, kept inside the working directory
                    input.reset();
                    outputDirectory = FileUtils.getFolderInside(new File(System.getProperty("user.dir")),
                        (String) (helper.evaluate(input, OUTPUT_DIRECTORY_XPATH, XPathConstants.STRING)));
                    if (!outputDirectory.exists()) {
                        log.info(new StringBuffer()
                            .append("Creating output directory: ")
                            .append(outputDirectory.getPath()).toString());
                        // forceMkdir also creates missing parent folders and throws IOException if
                        // the folder cannot be made, which lands in the catch below.
                        org.apache.commons.io.FileUtils.forceMkdir(outputDirectory);
                    }
                    
                } catch (XPathExpressionException e) {
                    throw new RuntimeException(e);
                }

                // An empty name after sanitizing falls back to File_ plus the record index, so the
                // third record with no usable name is written as File_3.
                if (filename.length() == 0) {
                    filename = new StringBuffer().append("File_").append(index).toString();
                    log.warn(new StringBuffer()
                        .append("No valid filename at index ")
                        .append(index)
                        .append(". Using this default name: ")
                        .append(filename).toString());
                }
                
                file = new File(outputDirectory, filename);
                // forceDelete also removes a directory of that name with its contents, so the new
                // file can be created in its place.
                if (file.exists())
                    org.apache.commons.io.FileUtils.forceDelete(file);
                
                fos = new FileOutputStream(file);
                // The content text is turned back into bytes with the step encoding; for Base64 or
                // compressed data these are still the encoded characters.
                InputStream is = new ByteArrayInputStream(content.getBytes(getEncoding()));
                
                // process the operations
                Operation operation = null;
                for (int i = 0; i < getOperations().length; i++) {
                    
                    // A nested class's binary name uses $, so "Gunzip" loads
                    // ExtractFilesPostStep$Gunzip; with "DecodeBase64,Gunzip" the text is decoded
                    // first and the decoded bytes are then decompressed.
                    operation = (Operation)Class.forName(new StringBuffer()
                        .append("com.fentatix.integration.client.customstep.xml.ExtractFilesPostStep$")
                        .append(getOperations()[i]).toString()).newInstance();
                    is = operation.execute(is, getEncoding());
                }
                
                // For Gunzip the body is decompressed only here, as the copy reads from the
                // stream.
                IOUtils.copy(is, fos);
                fos.close();
                
                log.info(new StringBuffer()
                    .append("Extracted file: ")
                    .append(file.getPath()).toString());
                
	        }
            catch (Exception e) {
                
                // Keeps only the first failure; errors from later records are only logged.
                if (exception == null)
                    exception = e;
                
                String msg = new StringBuffer()
                    .append("Error generating file ")
                    .append(file != null ? file.getPath() : "at index " + index)
                    .append(".").toString();
                
                if (log.isDebugEnabled())
                    log.error(msg, e);
                else
                    log.error(new StringBuffer()
                        .append(msg)
                        .append(" - ")
                        .append(e.getMessage()).toString());
            }
            finally {
                
                // Close stream.
                try {
                    // Close failures are swallowed so they cannot replace the stored first
                    // exception.
                    if (fos != null) fos.close();
                    if (input != null) input.close();
                } catch (IOException e) {}
            }
        }
	    
	}

	/* ***************************************************************************************/
	interface Operation {
	    /**
	     * Takes the current content stream and returns the stream for the next operation; encoding
	     * is the step encoding, used only by the text-based operations.
	     */
	    public InputStream execute(InputStream is, String encoding) throws IOException;
	}
	
	/* ***************************************************************************************/
	static class DecodeBase64 implements Operation {
	    public InputStream execute(InputStream is, String encoding) throws IOException {
            byte[] bytes =  IOUtils.toByteArray(is);

	        // Reads the whole stream into memory before decoding.
	        return new ByteArrayInputStream(Base64.decodeBase64(bytes));
	    }
	}
	
	/* ***************************************************************************************/
	static class Gunzip implements Operation {
	    public InputStream execute(InputStream is, String encoding) throws IOException {
	        // The gzip header is read as the stream is built, but the body is decompressed lazily
	        // by whoever reads the returned stream.
	        return new GZIPInputStream(is);
	    }
	}
	
	/* ***************************************************************************************/
    static class HtmlToPdf implements Operation {
        /**
         * Chains three steps: characters not allowed in XML are removed, Tidy rewrites the HTML as
         * well-formed XHTML, and that result is parsed and rendered to PDF.
         */
        public InputStream execute(InputStream is, String encoding) throws IOException {
            Operation op;

            op = new StripInvalidXML();
            is = op.execute(is, encoding);

            op = new HtmlToXhtml();
            is = op.execute(is, encoding);
            
            op = new XhtmlToPdf();
            is = op.execute(is, encoding);

            return is;
        }
    }
    
    /* ***************************************************************************************/
    static class XhtmlToPdf implements Operation {
        public InputStream execute(InputStream is, String encoding) throws IOException {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setValidating(false);
        
                DocumentBuilder builder = factory.newDocumentBuilder();
                builder.setEntityResolver(FSEntityResolver.instance());
                
                org.w3c.dom.Document document = builder.parse(is);
                ITextRenderer renderer = new ITextRenderer();
                renderer.setDocument(document, null);
                // layout must run before createPDF; the whole PDF is built in memory and returned
                // as a new stream.
                renderer.layout();

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                renderer.createPDF(os);

                return new ByteArrayInputStream(os.toByteArray());            
            }
            catch (SAXException e) {
                // Parse and render errors are wrapped unchecked to fit the interface's
                // IOException-only signature; they reach the record's catch block like any other
                // failure.
                throw new RuntimeException(e);
            }
            catch (ParserConfigurationException e) {
                throw new RuntimeException(e);
            }
            catch (DocumentException e) {
                throw new RuntimeException(e);
            }    
        }
    }

    /* ***************************************************************************************/
    static class HtmlToXhtml implements Operation {
        public InputStream execute(InputStream is, String encoding) throws IOException {
            Tidy tidy = new Tidy();
            // Output is XHTML in the same encoding as the input, with Tidy's messages suppressed.
            tidy.setXHTML(true);
            tidy.setQuiet(true);
            tidy.setShowWarnings(false);
            tidy.setInputEncoding(encoding);
            tidy.setOutputEncoding(encoding);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            tidy.parse(is, os);
            
            return new ByteArrayInputStream(os.toByteArray());
        }
    }
    
    /* ***************************************************************************************/
    static class StripInvalidXML implements Operation {
        public InputStream execute(InputStream is, String encoding) throws IOException {
            
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(is, encoding));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops each line terminator and a '\n' is appended instead, so CRLF line
                // ends become LF and a final newline is added even if the input had none.
                while ((line = br.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                
                String xml = XmlUtils.stripInvalidXMLCharacters(sb.toString());
                byte[] bytes = xml.getBytes(encoding);
                return new ByteArrayInputStream(bytes);
            }
            finally {
                br.close();
            }
         }
    }
}
