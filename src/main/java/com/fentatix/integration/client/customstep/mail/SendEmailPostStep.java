package com.fentatix.integration.client.customstep.mail;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.velocity.CsvExportFileTool;
import com.fentatix.integration.client.customstep.velocity.CsvImportFileTool;
import com.fentatix.integration.client.customstep.velocity.LogicTool;
import com.fentatix.integration.client.customstep.velocity.StringTool;
import com.fentatix.integration.client.customstep.velocity.WorkflowTool;
import com.fentatix.integration.client.customstep.velocity.XmlExportFileTool;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.integration.client.util.QueryRuntimeHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.query.QueryDocument;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.FileResourceLoader;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.MathTool;

/**
 * Post step to send an email containing a CSV or XML file.
 */
public class SendEmailPostStep extends BaseCustomStep {
    // Private Fields
    private static Logger log = Logger.getLogger(SendEmailPostStep.class);
    private static final String DEFAULT_SENDER = "Fentatix Connect Client <donotreply@invalidemail.com>";
    private GlobalConfig config;
    private final int DEFAULT_PORT = 25;
    private String smtpHost;
    private int port = DEFAULT_PORT;
    private String from = DEFAULT_SENDER;
    private String to = "";
    private String cc = "";
    private String subject = ""; // Can't be null, but can be empty.
    private boolean sendAttachment = true;
    private String filename;
    private String messageTemplateFile;
    private String messageTemplate;
    private String mimeType = "text/plain";
    private boolean csvHeaderPresent = false;
    private char csvDelimiter = ',';
    private char csvQuoteCharacter = '"';
    private boolean failOnError = true;
    private String triggeringRule = "true";

    private VelocityEngine velocity = null;

    /**
     * Constructor. Initializes the list of parameters that this class gets from the
     * user and retrieves from the configuration file.
     */
    public SendEmailPostStep() {
        registerParameterName("SMTPHost");
        registerParameterName("port");
        registerParameterName("from");
        registerParameterName("to");
        registerParameterName("cc");
        registerParameterName("subject");
        registerParameterName("sendAttachment");
        registerParameterName("filename");
        registerParameterName("messageTemplateFile");
        registerParameterName("messageTemplate");
        registerParameterName("mimeType");
        registerParameterName("csvHeaderPresent");
        registerParameterName("csvDelimiter");
        registerParameterName("csvQuoteCharacter");
        registerParameterName("failOnError");
        registerParameterName("triggeringRule");

        // Create a velocity engine with null logging and an uncached file resource loader
        velocity = new VelocityEngine();
        Properties props = new Properties();
        // No engine log output is produced, so template errors surface only through the exceptions
        // wrapped below.
        props.put("runtime.log.logsystem.class", NullLogChute.class.getName());
        props.put("resource.loader", "file");
        props.put("file.resource.loader.class", FileResourceLoader.class.getName());
        // With an empty loader path, prepareMessage must pass an absolute template path. Caching
        // is off, so an edited template file is reread on every run.
        props.put("file.resource.loader.path", "");
        props.put("file.resource.loader.cache", "false");
        try {
            velocity.init(props);
        } catch (Exception e) {
            // An engine that cannot start makes the constructor itself fail.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a unique identifier for this class.
     * 
     * @return the unique identifier.
     * 
     * @see com.fentatix.integration.client.step.AbstractStep#getIdentifier()
     */
    public String getIdentifier() {
        return "SendEmailPostStep";
    }

    /**
     * Returns the description for this class.
     * 
     * @return the description.
     * 
     * @see com.fentatix.integration.client.step.AbstractStep#getDescription()
     */
    public String getDescription() {
        return "Post-processing step to send an email with the results of a TCC export or import.";
    }

    /**
     * Returns the name of this step.
     * 
     * @return the name of the step.
     * 
     * @see com.fentatix.integration.client.step.ReferenciableStep#getName()
     */
    public String getName() {
        return "SendEmailPostStep";
    }

    /**
     * Get the email cc.
     * 
     * @return the comma-separated list of emails.
     */
    public String getCc() {
        return cc;
    }

    /**
     * Set the email cc.
     * 
     * @param cc
     *            the comma-separated list of email addresses.
     */
    public void setCc(String cc) {
        if (cc == null) {
            this.cc = "";
        } else {
            this.cc = cc;
        }
    }

    /**
     * Get the sender email.
     * 
     * @return the email.
     */
    public String getFrom() {
        return from;
    }

    /**
     * Set the sender email.
     * 
     * @param from
     *            the email.
     */
    public void setFrom(String from) {
        if (from == null) {
            this.from = "";
        } else {
            this.from = from;
        }
    }

    /**
     * Get the port.
     * 
     * @return the port.
     */
    public int getPort() {
        return port;
    }

    /**
     * Set the port.
     * 
     * @param port
     *            the port.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Will an attachment be sent with the email?
     * 
     * @return true if an attachement will be sent.
     */
    public boolean isSendAttachment() {
        return sendAttachment;
    }

    /**
     * Choose if an attachment will be sent with the email.
     * 
     * @param sendAttachment
     *            true if an attachment will be sent.
     */
    public void setSendAttachment(boolean sendAttachment) {
        this.sendAttachment = sendAttachment;
    }

    /**
     * Get the name of the file to send.
     * 
     * @return the name of the file name, or null.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Set a file name for the attachment. Only meaningful if sendAttachment is true.
     * 
     * @param filename
     *            the new file name, or null.
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Get the SMTP host.
     * 
     * @return the SMTP host, or null.
     */
    public String getSmtpHost() {
        return smtpHost;
    }

    /**
     * Set the SMTP host.
     * 
     * @param smtpHost
     *            the FQDN of the host.
     */
    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    /**
     * Get the subject of the email.
     * 
     * @return the subject.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Set the subject of the email.
     * 
     * @param subject
     *            the subject
     */
    public void setSubject(String subject) {
        if (subject == null) {
            this.subject = "";
        } else {
            this.subject = subject;
        }
    }

    /**
     * Get the message template file name.
     * 
     * @return the template file path and name.
     */
    public String getMessageTemplateFile() {
        return messageTemplateFile;
    }

    /**
     * Set the message template file name.
     * 
     * 
     * @param messageTemplateFile
     *            the template file name.
     */
    public void setMessageTemplateFile(String messageTemplateFile) {
        this.messageTemplateFile = messageTemplateFile;
    }

    /**
     * Get the message template.
     * 
     * @return the template text.
     */
    public String getMessageTemplate() {
        return messageTemplate;
    }

    /**
     * Set the message template.
     * 
     * @param messageTemplate
     *            the template text.
     */
    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    /**
     * Get the mime type that will be used to send the email.
     * 
     * @return the MIME type.
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Set the mime type to use when sending the email.
     * 
     * @param mimeType
     *            the MIME type.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Get the recipients of the email.
     * 
     * @return the comma-separated list of email addresses.
     */
    public String getTo() {
        return to;
    }

    /**
     * Set the recipients of the email.
     * 
     * @param to
     *            the comma-separated list of email addresses.
     */
    public void setTo(String to) {
        if (to == null) {
            this.to = "";
        } else {
            this.to = to;
        }
    }

    /**
     * Is there an header line in the file when the format is CSV?
     * 
     * @return true if there is an header line in the file when the format is
     *         CSV.
     */
    public boolean isCsvHeaderPresent() {
        return csvHeaderPresent;
    }

    /**
     * Set if there is an header line in the file when the format is CSV.
     * 
     * @param csvHeaderPresent
     *            true if there is an header line in the file when the format is
     *            CSV.
     */
    public void setCsvHeaderPresent(boolean csvHeaderPresent) {
        this.csvHeaderPresent = csvHeaderPresent;
    }

    /**
     * The CSV field delimiter to use when invoking Velocity applications or tools
     * in a template. The field delimiter to use when writing the CSV exchange file
     * on the file system may be different.
     * 
     * @return the field delimiter to use when invoking Velocity applications or
     *         tools in a template.
     */
    public char getCsvDelimiter() {
        return csvDelimiter;
    }

    /**
     * The CSV field delimiter to use when invoking Velocity applications or tools
     * in a template. The field delimiter to use when writing the CSV exchange file
     * on the file system may be different.
     * 
     * @param csvDelimiter
     *            the CSV field separator to use when invoking Velocity
     *            applications or tools in a template.
     */
    public void setCsvDelimiter(char csvDelimiter) {
        this.csvDelimiter = csvDelimiter;
    }

    /**
     * The CSV quote character to use when invoking Velocity applications or tools
     * in a template. The quote character to use when writing the CSV exchange file
     * on the file system may be different.
     * 
     * @return the CSV quote character to use when invoking Velocity applications or
     *         tools in a template.
     */
    public char getCsvQuoteCharacter() {
        return csvQuoteCharacter;
    }

    /**
     * The CSV quote character to use when invoking Velocity applications or tools
     * in a template. The quote character to use when writing the CSV exchange file
     * on the file system may be different.
     * 
     * @param csvQuoteCharacter
     *            the CSV quote character to use when invoking Velocity
     *            applications or tools in a template.
     */
    public void setCsvQuoteCharacter(char csvQuoteCharacter) {
        this.csvQuoteCharacter = csvQuoteCharacter;
    }

    /**
     * Should the step fail when the email can't be sent?
     * 
     * @return true if the step should fail when the email can't be sent.
     */
    public boolean isFailOnError() {
        return failOnError;
    }

    /**
     * Should the step fail when the email can't be sent?
     * 
     * @param failOnError
     *            true if the step should fail when the email can't be sent.
     */
    public void setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
    }

    /**
     * Get the triggering rule.
     * 
     * @return the triggering rule.
     */
    public String getTriggeringRule() {
        return triggeringRule;
    }

    /**
     * Set the triggering rule.
     * 
     * @param triggeringRule
     *            the triggering rule.
     */
    public void setTriggeringRule(String triggeringRule) {
        // trim() is called unconditionally, so null must not be passed. init supplies "true" when
        // the parameter is absent.
        this.triggeringRule = triggeringRule.trim();
    }

    /**
     * Initializes the step. It prepares the email settings using the parameters
     * given by the user and the configuration file.
     * 
     * @param config
     *            the GlobalConfig instance containing all the parameters.
     * 
     * @see com.fentatix.integration.client.step.AbstractStep#init(com.fentatix.ws.integration.client.GlobalConfig)
     */
    public void init(GlobalConfig config) {
        // The config is kept even for an inactive step. Inactive steps skip all parameter
        // validation, and execute also returns early for them.
        super.init(config);
        this.config = config;

        // If the step is not active return immediately.
        if (!isActive()) {
            return;
        }

        setSmtpHost(parameters.getProperty("SMTPHost"));
        if (StringUtils.isBlank(smtpHost)) {
            throw new IllegalArgumentException("The 'SmtpHost' parameter is mandatory.");
        }

        // Set the port or use the default value (25)
        try {
            // A missing or empty value keeps the current port (25 unless set). "587" gives 587. A
            // value such as " 25" or "abc" fails parseInt and is reported as an illegal argument.
            port = Integer.parseInt(StringUtils.defaultIfEmpty(parameters.getProperty("port"), Integer.toString(port)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The 'port' parameter must have a numeric value.");
        }

        // A blank value keeps DEFAULT_SENDER. This local variable shadows the field.
        String from = parameters.getProperty("from");
        if (!StringUtils.isBlank(from)) {
            // Use the provided value or the default value
            setFrom(from);
        }

        setTo(parameters.getProperty("to"));
        // setTo maps null to "", so a missing parameter is caught here as blank.
        if (StringUtils.isBlank(to)) {
            throw new IllegalArgumentException("The 'to' parameter is mandatory.");
        }

        setCc(parameters.getProperty("cc")); // can be empty

        setSubject(parameters.getProperty("subject"));
        if (StringUtils.isBlank(subject)) {
            throw new IllegalArgumentException("The 'subject' parameter is mandatory.");
        }

        // Boolean.valueOf accepts only "true", in any case. A value like "yes" turns attachments
        // off. The same rule applies to csvHeaderPresent and failOnError.
        setSendAttachment(Boolean.valueOf(parameters.getProperty("sendAttachment", "true")));

        // Assigned directly. A blank value is replaced at execute time by the response's original
        // file name.
        filename = parameters.getProperty("filename"); // may be blank; resolved
                                                       // when the step executes

        setMessageTemplateFile(parameters.getProperty("messageTemplateFile"));
        setMessageTemplate(parameters.getProperty("messageTemplate"));

        // Applies only to the body text part, for example "text/html". The attachment part takes
        // its type from the file data source.
        setMimeType(parameters.getProperty("mimeType", mimeType));

        setCsvHeaderPresent(Boolean.valueOf(parameters.getProperty("csvHeaderPresent", "false")));

        // If there is a delimiter it must be a single character
        String csvDelimiter = parameters.getProperty("csvDelimiter");
        if (StringUtils.isNotBlank(csvDelimiter)) {
            char[] chars = csvDelimiter.toCharArray();
            // isNotBlank guarantees at least one character, so chars[0] below always exists. A
            // blank value keeps the default ','.
            if (chars.length > 1) {
                throw new IllegalArgumentException("The 'csvDelimiter' parameter must be a single character.");
            }
            setCsvDelimiter(chars[0]);
        }

        // If there is a quote character it must be a single character
        String csvQuoteCharacter = parameters.getProperty("csvQuoteCharacter");
        if (StringUtils.isNotBlank(csvQuoteCharacter)) {
            char[] chars = csvQuoteCharacter.toCharArray();
            // As with the delimiter, a blank value keeps the default '"'.
            if (chars.length > 1) {
                throw new IllegalArgumentException("The 'csvQuoteCharacter' parameter must be a single character.");
            }
            setCsvQuoteCharacter(chars[0]);
        }

        setFailOnError(Boolean.valueOf(parameters.getProperty("failOnError", "true")));

        setTriggeringRule(parameters.getProperty("triggeringRule", "true"));
    }

    /**
     * Sends the file to the recipients.
     * 
     * @see com.fentatix.integration.client.step.PostStep#execute(com.fentatix.ws.integration.client.Pipeline)
     */
    public void execute(Pipeline pipeline) throws StepException {
        // If the step is not active return immediately.
        if (!isActive()) {
            log.info("The step is inactive.");
            return;
        }

        try {
            // Formats come from the global configuration, not from the pipeline messages.
            MessageFormat.Enum requestFormat = config.getGeneral().getRequestMessage().getFormat();
            MessageFormat.Enum responseFormat = config.getGeneral().getResponseMessage().getFormat();

            // The file to send is the current file of the response message.
            Message responseMessage = pipeline.getResponseMessage();
            // The attachment content is the response's current file, while a default attachment
            // name comes from the original file. The two can differ.
            File file = new File(responseMessage.getCurrentFile());

            // Find the filename to use
            String filename = this.filename;
            // If (sendAttachment = yes) && (filename is not set or blank)
            if (sendAttachment & StringUtils.isBlank(filename)) {
                // Use the name of the original file of the response message.
                if (responseMessage.getOriginalFile() == null) {
                    // Reached only when an attachment is wanted, no filename parameter is set and
                    // the response has no original file.
                    throw new StepException("A value must be provided for the filename parameter.");
                }
                // Keeps only the last path element. For example, "/out/export.csv" gives the
                // attachment name "export.csv".
                filename = new File(responseMessage.getOriginalFile()).getName();
            }

            if (requestFormat.equals(MessageFormat.SQ_XML) && responseFormat.equals(MessageFormat.CSV)) {
                // Get the Csv header parameter for the exported file in the
                // query
                File requestFile = new File(pipeline.getRequestMessage().getOriginalFile());
                QueryDocument.Query query = QueryRuntimeHelper.loadQueryInStep(requestFile, productCode);
                // The query's own csvheader flag overrides the csvHeaderPresent parameter for
                // SQL-query exports to CSV. This must run before buildVelocityContext, because the
                // CSV file tool reads the flag only when it is constructed. The field stays
                // changed for later runs of this instance.
                setCsvHeaderPresent(query.getCsvheader());
            }

            // Built before the triggering rule so that the rule can use the same tools ($file,
            // $workflow and so on) as the message template.
            VelocityContext velocityContext = buildVelocityContext(requestFormat, responseFormat, file, pipeline, config);

            // Evaluate the triggering rule
            if (!evaluateTriggeringRule(velocityContext)) {
                log.info("No email sent because triggering rule returned 'false'.");
                return;
            }

            // Only MessagingException from building or sending the email honours failOnError.
            // Template or triggering-rule failures arrive as RuntimeException and reach the outer
            // catch, which always fails the step.
            try {
                // Generate the message to send from the template
                String message = prepareMessage(velocityContext);
                execute(message, file, filename);
            } catch (MessagingException e) {
                if (failOnError) {
                    throw new StepException(e);
                } else {
                    log.error("Error while sending file by email.", e);
                }
            }
        } catch (Exception e) {
            // Any failure outside the send, including a missing filename or a bad template, fails
            // the step whatever failOnError says.
            throw new StepException(e);
        }
    }

    /**
     * Execute the email sending with the prepared message.
     * 
     * @param message
     *            the message to send.
     * @param file
     *            the file to append.
     * @param filename
     *            the filename in the attachment. Can be null if sendAttachment
     *            is false.
     * @throws MessagingException
     *             when fails to send the message.
     */
    public void execute(String message, File file, String filename) throws MessagingException {
        // Configure SMTP
        Properties props = new Properties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", Integer.toString(port));
        // A fresh session is built from these properties on each send, so host and port changes
        // take effect immediately.
        Session session = Session.getInstance(props);

        MimeMessage mimeMessage = new MimeMessage(session);
        // Accepts the "Display Name <address>" form used by DEFAULT_SENDER.
        mimeMessage.setFrom(new InternetAddress(from));
        // to and cc are comma-separated lists, parsed non-strictly.
        mimeMessage.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(to, false));
        mimeMessage.setRecipients(MimeMessage.RecipientType.CC, InternetAddress.parse(cc, false));
        mimeMessage.setSubject(subject);

        // Make a mime part for the message text
        Multipart multipart = new MimeMultipart();
        BodyPart messageBodyPart = null;

        messageBodyPart = new MimeBodyPart();
        messageBodyPart.setContent(message, mimeType);
        multipart.addBodyPart(messageBodyPart);

        // The attachment is the second body part, after the message text.
        if (sendAttachment) {
            // Make the second part for the file
            messageBodyPart = new MimeBodyPart();
            // Add the file
            DataSource source = new FileDataSource(file);
            messageBodyPart.setDataHandler(new DataHandler(source));

            // Add the .zip extension to the attachment filename if the
            // file is compressed but the name doesn't have the extension.
            try {
                // For example, a compressed file named "export.csv" is attached as
                // "export.csv.zip". The filename must not be null here, which is why callers may
                // pass null only when sendAttachment is false.
                if (IOHelper.isFileCompressed(file) && !filename.endsWith(".zip")) {
                    filename = new StringBuffer().append(filename).append(".zip").toString();
                }
            } catch (IOException ignored) {
                // Keep the filename as is when the file can't be checked.
            }
            messageBodyPart.setFileName(filename);
            multipart.addBodyPart(messageBodyPart);
        }

        mimeMessage.setContent(multipart);

        // Send the email
        Transport.send(mimeMessage);
    }

    /**
     * Evaluate the triggering rule. The rule evaluates to true only when its
     * trimmed output is "true" (case-insensitive).
     * 
     * @return the outcome of the evaluation.
     */
    protected boolean evaluateTriggeringRule(VelocityContext context) {
        // A local copy, so the #parse rewrite never alters the configured field.
        String triggeringRule = this.triggeringRule;
        try {
            // If the parameter is blank, return true
            if (!StringUtils.isNotBlank(triggeringRule)) {
                return true;
            }
            // Fix the path of the #parse directive, which replaces backslashes
            // (\) with forward slashes (/).
            Pattern pattern = Pattern.compile("^(.*#parse\\s*\\()(.*)(\\).*)$");
            Matcher matcher = pattern.matcher(triggeringRule);
            if (matcher.matches()) {
                triggeringRule = new StringBuffer().append(matcher.group(1)).append(matcher.group(2).replaceAll("\\\\",
                        "/")).append(matcher.group(3)).toString();
            }
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("triggeringRule: '").append(triggeringRule).append("'").toString());
            }
            StringWriter writer = new StringWriter();
            velocity.evaluate(context, writer, "", new StringReader(triggeringRule));
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("triggeringRule evaluates to '").append(writer.toString().trim())
                        .append("'").toString());
            }
            // Return the result as boolean
            return (new Boolean(writer.toString().trim())).booleanValue();
        } catch (Exception e) {
            // Wrapped unchecked so that execute turns it into a StepException regardless of
            // failOnError.
            throw new RuntimeException(e);
        }
    }

    /**
     * Prepare the message to send (generate if from a template).
     * 
     * @return the message.
     */
    protected String prepareMessage(VelocityContext context) {
        try {
            // Generate the message from the template
            if (StringUtils.isNotBlank(messageTemplate)) {
                StringWriter writer = new StringWriter();
                velocity.evaluate(context, writer, "", new StringReader(messageTemplate));
                return writer.toString();
            } else if (StringUtils.isNotBlank(messageTemplateFile)) {
                StringWriter writer = new StringWriter();
                File template = new File(messageTemplateFile);
                // Uses the absolute path because the file loader was configured with an empty
                // path. The file is read with the step's encoding.
                velocity.mergeTemplate(template.getAbsolutePath(), getEncoding(), context, writer);
                return writer.toString();
            } else {
                return "";
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Generate a VelocityContext
     */
    protected VelocityContext buildVelocityContext(MessageFormat.Enum requestFormat, MessageFormat.Enum responseFormat, File file, Pipeline pipeline, GlobalConfig config) {
        // Make a context object and populate with the data. This is where the
        // Velocity values (like $file) get resolved.
        VelocityContext context = new VelocityContext();
        context.put("date", new DateTool());
        context.put("workflow", new WorkflowTool(pipeline, config));
        context.put("math", new MathTool());
        context.put("string", new StringTool());
        context.put("logic", new LogicTool());
        // An SQL-query request is an export: CSV responses get the CSV export tool, anything else
        // the XML tool. Other requests get a CSV import tool only for CSV responses. Otherwise
        // $file is undefined and Velocity leaves such references as literal text.
        if (requestFormat.equals(MessageFormat.SQ_XML)) {
            if (responseFormat.equals(MessageFormat.CSV)) {
                // Add the XML or CSV specific file tool.
                context.put("file", new CsvExportFileTool(file, isCsvHeaderPresent(), getCsvDelimiter(), getCsvQuoteCharacter(), getEncoding()));
            } else {
                context.put("file", new XmlExportFileTool(file));
            }
        } else {
            if (responseFormat.equals(MessageFormat.CSV)) {
                context.put("file", new CsvImportFileTool(file, isCsvHeaderPresent(), getCsvDelimiter(), getCsvQuoteCharacter(), getEncoding()));
            }
        }
        return context;
    }
}
