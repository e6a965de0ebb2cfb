package com.fentatix.integration.client.customstep.mail;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.util.FileUtils;
import com.fentatix.integration.client.customstep.velocity.StringTool;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.MathTool;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Sends emails to recipients specified in the xml file.
 * 
 * 
 * Parameters:
 * 
 * XML file :
 * 
 * <?xml version="1.0" encoding="UTF-8"?>
 * <job type="mail">
 * 		<!-- Sender --> 
 * 		<from>some@email</from>
 *
 *      <!-- Recipients -->
 *      <to>some@email;some@email</to>
 *      <cc>some@email;some@email</cc>
 *      <bcc>some@email;some@email</bcc>
 *      
 *      <!-- Subject of the email -->
 *      <subject>...</subject>
 *      
 *      <!-- Body of the email -->
 *      <content mimeType="text/plain">...</content>
 *	   
 *      <!-- Optional tokens to be used in subject and/or content -->
 *      <tokens>
 *      	<token name="userName" value="name"/>
 *      	<token name="userPassword" value="password"/>
 *      </tokens>
 *
 *      <!-- Status: success|error, each with a date -->
 * 		<status>
 * 			<success date="..." />
 * 			... or ... 
 * 			<error date="...">...</error>
 * 		</status>
 * </job> 
 * 
 * 
 * Content element:
 * - mimeType is "text/plain" (default value); optional
 * - the document is rendered with Velocity; if a tokens element is specified inside the job element,
 *   the token values are available as the $tokens map
 * 
 * Status element:
 * - added by the step once the file has been processed
 * - when "success", indicates the emails has been correctly sent
 * - when "error", indicates an error occurred which prevent sending the file
 *   (see the element content for details)
 * 
 * -smtpHost (mandatory) - the SMTP host of the email server
 * -smtpPort (optional, default value is 25) - the SMTP port of the email server
 * 
 * -filePattern (mandatory) - wildcard pattern to find xml files
 * 
 * -archiveFolder (optional) - the folder where xml files must be moved once processed; if not specified
 * the xml files are deleted
 * 
 * -errorFolder (optional) - the folder where xml files must be moved if an error occurred during
 * processing; if not specified the xml files are deleted
 * 
 * -onHold (optional): if "true", no email is sent and successfully processed xml files are
 * 							neither moved nor deleted
 * 
 */
public class SendEmailsPostStep extends BaseCustomStep { 

	private static Logger log = Logger.getLogger(SendEmailsPostStep.class);
	
	// A SimpleDateFormat is not thread-safe, so each status date is formatted with its own.
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DEFAULT_MIME_TYPE = "text/plain";

	private VelocityEngine velocity = null;
	private final int DEFAULT_PORT = 25;
	
	private String smtpHost;
	private int smtpPort = DEFAULT_PORT;
	private String filePattern;
	private String archiveFolder;
	private String errorFolder;
	private boolean onHold = false;
	
	/**
	 * Constructor. Registers the parameter names. 
	 */
	public SendEmailsPostStep() {
		registerParameterName("SMTPHost");
		registerParameterName("SMTPPort");
		registerParameterName("filePattern");
		registerParameterName("archiveFolder");
		registerParameterName("errorFolder");
		registerParameterName("onHold");
		
		velocity = new VelocityEngine();
    	Properties props = new Properties();
    	props.put("runtime.log.logsystem.class", org.apache.velocity.runtime.log.NullLogChute.class.getName());
    	props.put("resource.loader", "file");
    	props.put("file.resource.loader.class", org.apache.velocity.runtime.resource.loader.FileResourceLoader.class.getName());
		props.put("file.resource.loader.path", "");
		props.put("file.resource.loader.cache", "false");
		
    	try {
    		velocity.init(props);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fentatix.integration.client.customstep.BaseCustomStep#getIdentifier()
	 */
	public String getIdentifier() {
		return "SendEmailsPostStep";
	}

	/* (non-Javadoc)
	 * @see com.fentatix.integration.client.customstep.BaseCustomStep#getDescription()
	 */
	public String getDescription() {
		return "Post-processing step to send individual emails from the results of an export.";
	}

	/* (non-Javadoc)
	 * @see com.fentatix.integration.client.customstep.BaseCustomStep#getName()
	 */
	public String getName() {
		return "SendEmailsPostStep";
	}
	
	/**
	 * @return the smtpHost
	 */
	public String getSmtpHost() {
		return smtpHost;
	}

	/**
	 * @param smtpHost the smtpHost to set
	 */
	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	/**
	 * @return the smtpPort
	 */
	public int getSmtpPort() {
		return smtpPort;
	}

	/**
	 * @param smtpPort the smtpPort to set
	 */
	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	/**
	 * @return the filePattern
	 */
	public String getFilePattern() {
		return filePattern;
	}

	/**
	 * @param filePattern the filePattern to set
	 */
	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}
	
	/**
	 * @return the archiveFolder
	 */
	public String getArchiveFolder() {
		return archiveFolder;
	}

	/**
	 * @param archiveFolder the archiveFolder to set
	 */
	public void setArchiveFolder(String archiveFolder) {
		this.archiveFolder = archiveFolder;
	}

	/**
	 * @return the errorFolder
	 */
	public String getErrorFolder() {
		return errorFolder;
	}

	/**
	 * @param errorFolder the errorFolder to set
	 */
	public void setErrorFolder(String errorFolder) {
		this.errorFolder = errorFolder;
	}

	/**
	 * @return the onHold
	 */
	public boolean isOnHold() {
		return onHold;
	}

	/**
	 * @param onHold the onHold to set
	 */
	public void setOnHold(boolean onHold) {
		this.onHold = onHold;
	}

	/* (non-Javadoc)
	 * @see com.fentatix.integration.client.customstep.BaseCustomStep#getSupportedPipeline()
	 */
	public SupportedPipeline getSupportedPipeline() {
		return this.getPostProcessSupportPipeline();
	}	

	/* (non-Javadoc)
	 * @see com.fentatix.integration.client.customstep.BaseCustomStep#init(com.fentatix.ws.integration.client.GlobalConfig)
	 */
	public void init(GlobalConfig config) {
		super.init(config);
		if (!isActive())
		{
			return;
		}
		
		setSmtpHost(parameters.getProperty("SMTPHost"));
		if (StringUtils.isBlank(smtpHost)) {
			throw new IllegalArgumentException("The 'SmtpHost' parameter is mandatory.");
		}
		try {
			setSmtpPort(Integer.parseInt(StringUtils.defaultIfEmpty(parameters.getProperty("SMTPPort"), Integer.toString(smtpPort))));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The 'SMTPPort' parameter must have a numeric value.");
		}
		filePattern = parameters.getProperty("filePattern");
		
		archiveFolder = parameters.getProperty("archiveFolder");
		errorFolder = parameters.getProperty("errorFolder");
		onHold = Boolean.valueOf(StringUtils.defaultIfEmpty(parameters.getProperty("onHold"), "false"));

	}

	/* (non-Javadoc)
	 * @see com.fentatix.integration.client.customstep.BaseCustomStep#execute(com.fentatix.ws.integration.client.Pipeline)
	 */
	public void execute(Pipeline pipeline) throws StepException {
		if (!isActive())
		{
			log.info("The step is inactive.");
			return;
		}
		
		try {
			execute();
		} catch (Exception e) {
			throw new StepException(e);
		}
	}

	/**
	 * Processes the files selected using the filePattern.
	 * 
	 * @throws Exception
	 */
	protected void execute() throws Exception {
		
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpHost);
		props.put("mail.smtp.port", Integer.toString(smtpPort));
        Session session = Session.getInstance(props);
		
		File[] files = new File[0];
		files = FileUtils.getMatchingFiles(new File(filePattern));
		
		// sort files by name ascending
		FileUtils.sortFilesByName(files, true);
		
		log.info(files.length + " file(s) match the pattern.");
		
		for (int i = 0; i < files.length; i++) {
			execute(session, files[i]);
		}
	}

	/**
	 * Processes the provided file.
	 * 
	 * @param session the email session
	 * @param file the file to process
	 * @throws Exception
	 */
	protected void execute(Session session, File file) throws Exception {
		// log 
		log.info("Processing file " + file.getPath());
		
		Document document = null;
		String originalXML = null;
		String error = null;
		String targetFolder = null;
		
		if (!onHold) {
			targetFolder = archiveFolder;
		}
		
		try {
			SAXReader reader = new SAXReader();
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputStreamReader in = new InputStreamReader(new FileInputStream(file), getEncoding());
			try {
				document = reader.read(in);
			} finally {
				IOUtils.closeQuietly(in);
			}
			
			VelocityContext context = buildVelocityContext(document);
			
			// backup the original XML to know if it was modified later
			originalXML = document.asXML();
			document = render(document, context);
			
			if (log.isDebugEnabled()) {
				log.debug("Processing: " + document.asXML());
			}
			
			sendEmail(session, document);
		} catch (IllegalArgumentException e) {
			targetFolder = errorFolder;
			error = e.getMessage();
		} catch (DocumentException e) {
			targetFolder = errorFolder;
			error = e.getMessage();
		} catch (MessagingException e) {
			targetFolder = errorFolder;
			error = e.getMessage();
		} catch (VelocityException e) {
			// a template that Velocity cannot parse or render fails this file alone
			targetFolder = errorFolder;
			error = e.getMessage();
		}
		
		if (document != null) {
			Element status = document.getRootElement().element("status");
			if (status == null) {
				status = document.getRootElement().addElement("status");
			}
			
			if (error == null) {
				if (!onHold) {
					status.addElement("success").addAttribute("date", new SimpleDateFormat(DATE_FORMAT).format(new Date())); //$NON-NLS-1$
				}
			} else {
				status.addElement("error").addAttribute("date", new SimpleDateFormat(DATE_FORMAT).format(new Date())).addText(error); //$NON-NLS-1$ //$NON-NLS-2$
				log.warn("Error while processing file " + file.getPath() + ": " + error);
			}
			
			if (!document.asXML().equals(originalXML)) {
				// file has been modified (rendered and/or status added)
				// therefore it must be written again
			
				OutputFormat format = OutputFormat.createPrettyPrint();
				format.setNewLineAfterDeclaration(false);
				XMLWriter writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(file), getEncoding()), format);
				writer.write(document);
				writer.close();
			}
		} else {
			log.error("Error while processing file " + file.getPath() + ": " + error);
		}
		
		if (StringUtils.isNotBlank(targetFolder)) {
			// archive/backup the file
			File dest = new File(targetFolder, file.getName());
			if (!dest.equals(file)) {
				log.info("Moving file " + file.getName() + " to " + dest.getPath());
				dest.delete();
				org.apache.commons.io.FileUtils.moveFile(file, dest);
			}
		} else if (!onHold) {
			log.info("Deleting file " + file);
			file.delete();
		}
	}

	/**
	 * Creates and sends the email.
	 * 
	 * @param session the email session
	 * @param document the document which contains the email parts (from, to, etc)
	 */
	protected void sendEmail(Session session, Document document) 
					throws IllegalArgumentException, MessagingException, IOException, 
							VelocityException, DocumentException {
		Element root = document.getRootElement();
		Element from = root.element("from");
		Element to = root.element("to");
		Element cc = root.element("cc");
		Element bcc = root.element("bcc");
		Element subject = root.element("subject");
		Element content = root.element("content");
		
		if (from == null || !from.hasContent()) {
			throw new IllegalArgumentException("The 'from' element is mandatory.");
		}
		if (to == null || !to.hasContent()) {
			throw new IllegalArgumentException("The 'to' element is mandatory.");
		}
		if (subject == null || !subject.hasContent()) {
			throw new IllegalArgumentException("The 'subject' element is mandatory.");
		}
		if (content == null || !content.hasContent()) {
			throw new IllegalArgumentException("The 'content' element is mandatory.");
		}

		String mimeType = content.attributeValue("mimeType");
		if (StringUtils.isEmpty(mimeType)) {
			mimeType = DEFAULT_MIME_TYPE;
		}

		if (onHold) {
			log.info("No message was sent because step is on hold.");
		} else {
	        // construct the message
	        MimeMessage message = new MimeMessage(session);
	        
	        try {
		        message.setFrom(new InternetAddress(from.getText()));
		        // addresses are separated by semicolons, as shown in the class documentation, or by commas
		        message.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(to.getText().replace(';', ','), false));
		        if (cc != null) {
		        	message.setRecipients(MimeMessage.RecipientType.CC, InternetAddress.parse(cc.getText().replace(';', ','), false));
		        }
		        if (bcc != null) {
		        	message.setRecipients(MimeMessage.RecipientType.BCC, InternetAddress.parse(bcc.getText().replace(';', ','), false));
		        }
		        message.setSubject(subject.getText(), getEncoding());
		        message.setContent(content.getText(), mimeType);
	        } catch (AddressException e) {
	        	throw new IllegalArgumentException(e);
	        }
	        
	        // send the message
	    	Transport.send(message);
		}
	}

	/**
	 * Builds the Velocity context.
	 * 
	 * @param document the document
	 * @return the context
	 * @throws DocumentException
	 * @throws FileNotFoundException 
	 */
	protected VelocityContext buildVelocityContext(Document document) throws DocumentException, FileNotFoundException {
		VelocityContext context = new VelocityContext();

		context.put("date", new DateTool());
		context.put("math", new MathTool());
		context.put("string", new StringTool());		
		
		// tokens - build a name/value map
		Element tokens = document.getRootElement().element("tokens");
		if (tokens != null) {
			Map map = new HashMap();
			for (Iterator iterator = tokens.elementIterator("token"); iterator.hasNext();) {
				Element token = (Element) iterator.next();
				map.put(token.attributeValue("name"), token.attributeValue("value"));
			}
			context.put("tokens", map);
		}
		
		return context;
	}	
	
	/**
	 * Renders the content of the document.
	 * 
	 * @param document the document
	 * @param context the Velocity context
	 * @return the document that has been rendered
	 * @throws IOException
	 * @throws DocumentException
	 */
	protected Document render(Document document, VelocityContext context)
			throws IOException, DocumentException {
		
		StringWriter writer = new StringWriter();
		velocity.evaluate(context, writer, "", new StringReader(document.asXML()));	
				
		return DocumentHelper.parseText(writer.toString());
	}
	
}
