package com.fentatix.integration.client.customstep.csv;

import com.fentatix.integration.client.customstep.util.HttpUtils;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.PasswordUtils;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedMessage;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

/**
 * This step transform a value that represents a path to a file
 * to a Base64-encoded GZipped String that represents the file content.
 * <p/>
 * The path can be a short name relative to an absolute path specified by
 * the <i>prefix</i> parameter.
 * <p/>
 * HTTP and FTP are supported. Basic HTTP authentication is supported
 * if the  <i>username</i> and <i>password</i> parameters are specified.
 * A password ending with '=' is treated as encrypted and is decrypted before use.
 * <p/>
 * If the <i>failOnError</i> parameter is true (default is false)
 * an exception is thrown if the document cannot be found.
 */
public class DocumentFromURLPreStep extends BaseTransformPostStep {

    /** The logger. */
    private static Logger log = Logger.getLogger(DocumentFromURLPreStep.class);

    /**
     * Created on the first HTTP fetch and then reused for every later value this step instance
     * transforms.
     */
    private HttpClient httpClient = null;

    /** Contains the prefix to apply to the document name.  */
    private String prefix;

    /** Specifies the HTTP username.  */
    private String username;

    /** Specifies the HTTP password.  */
    private String password;

    /** Specifies if the validation should fail when the document is not found. Default is false. */
    private boolean failOnError = false;

    /**
     * Constructs a new instance of DocumentFromURLPreStep.
     */
    public DocumentFromURLPreStep() {

        // These names match the keys that init() reads from the step parameters.
        registerParameterName("prefix");
        registerParameterName("username");
        registerParameterName("password");
        registerParameterName("failOnError");
    }

    /**
     * Returns the prefix to apply to the document name.
     *
     * @return the prefix to apply to the document name.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Sets the prefix to apply to the document name.
     *
     * @param prefix the prefix of the document URL.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Returns the HTTP username of the document.
     *
     * @return the HTTP username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the HTTP username of the document.
     *
     * @param username the HTTP username.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the HTTP password of the document.
     *
     * @return the HTTP password.
     */
    public String getPassword() {
        return password;
    }


    /**
     * Sets the HTTP password of the document.
     *
     * @param password the HTTP password.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns 'true' if the validation should fail when the document is not found. Default is false.
     * 
     * @return true if the validation should fail when the document is not found. Default is false.
     */
    public boolean isFailOnError() {
        return failOnError;
    }

    /**
     * Sets to 'true' if the validation should fail when the document is not found. Default is false.
     * 
     * @param failOnError true if the validation should fail when the document is not found. Default is false.
     */
    public void setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
    }

    /**
     * {@inheritDoc}
     */
    public String getIdentifier() {
        return "DocumentFromURLPreStep";
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return "Pre-processing step to replace a URL to a document into its actual content in Base64GZip format.";
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return "DocumentFromURLPreStep";
    }

    /**
     * Declares this as a pre-processing step on the request message that accepts only the CSV
     * format.
     */
    public SupportedPipeline getSupportedPipeline()
    {
        SupportedPipeline supportedPipeline = getPreProcessSupportPipeline();

        SupportedMessage supportedMessage = supportedPipeline.addNewSupportedRequestMessage();

        supportedMessage.addNewSupportedFormats();

        supportedMessage.getSupportedFormats().addFormat(MessageFormat.CSV);

        return supportedPipeline;
    }

    /**
     * {@inheritDoc}
     */
    public void init(GlobalConfig config) {

        super.init(config);

        if (!isActive()) {
            return;
        }

        // Read only when the step is active, so an inactive step keeps the field defaults, such as
        // failOnError false.
        prefix = parameters.getProperty("prefix");
        username = parameters.getProperty("username");
        password = parameters.getProperty("password");
        // Anything other than "true" (in any letter case), or a missing value, gives false.
        failOnError = Boolean.valueOf(parameters.getProperty("failOnError", "false")).booleanValue();
    }

    /**
     * {@inheritDoc}
     */
    public void execute(Pipeline pipeline) throws StepException {

        if (!isActive()) {
            log.info("The step is inactive.");
            return;
        }

        try {

            Message requestMessage = pipeline.getRequestMessage();
            
            File inFile = null;
            // A current file set by an earlier step takes precedence over the original file, so
            // pre-steps chain on each other's output.
            if (requestMessage.isSetCurrentFile()) {
                inFile = new File(requestMessage.getCurrentFile());
            } else {
                inFile = new File(requestMessage.getOriginalFile());
            }
            File outFile = createTempFile();
            
            execute(inFile, outFile);
            
            // Later steps read the new temp file, and the input file is left unchanged.
            requestMessage.setCurrentFile(outFile.getAbsolutePath());

        } catch (Exception e) {
            // Every failure is wrapped here, including the RuntimeException that transform throws
            // when failOnError is set.
            throw new StepException(e);
        }
    }


    /**
     * {@inheritDoc}
     */
    protected String transform(String value) {

        // Blank cells are returned unchanged, so no fetch is attempted for them.
        if (StringUtils.isBlank(value)) {
            return value;
        }
        String urlString = value;

        // Add prefix if it is specified.
        if (!StringUtils.isBlank(prefix)) {
            // Joined with no separator, so the prefix must end with its own '/': prefix "docs/"
            // and value "a.pdf" give "docs/a.pdf".
            urlString = prefix + urlString;
        }
        
        String content = null;
        
        try {
            
            // MalformedURLException is an IOException, so a badly formed URL is handled like a
            // failed download.
            URL url = new URL(urlString);

            String protocol = url.getProtocol();
            
            if ("http".equals(protocol) || "https".equals(protocol)) {
                content = transformHttp(url);
            } else if ("ftp".equals(protocol)) {
                content = transformFtp(url);
            } else {
                // This is not an IOException, so an unsupported protocol always fails, whatever
                // failOnError says.
                throw new RuntimeException("Unsupported protocol: " + protocol + ".");
            }
           
        } catch (IOException e) {
            log.error("Document '" + urlString + "' cannot be retrieved. " + e.getMessage());
            // When failOnError is false, the error is only logged and the method returns null for
            // this value.
            if (failOnError) {
                // Rethrow exception
                throw new RuntimeException(e);
            }
        }
        return content;
    }
    
    private String transformHttp(URL url) throws IOException {
        
        if (httpClient == null) {
            httpClient = HttpUtils.getHttpClient();
        }
    
        GetMethod get = new GetMethod(url.toString());
        
        // Add the credential, if specified.
        if (username != null) {
            // The Authorization header is set up front, so credentials go out with the first
            // request instead of waiting for a challenge. Non-ASCII characters are encoded as
            // ISO-8859-1.
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username,
                    getUnencryptedPassword(password));
            Header authorizationHeader = new Header("authorization",
                    BasicScheme.authenticate(creds, "ISO-8859-1"));
            get.setRequestHeader(authorizationHeader);
        }
        
        InputStream is = null;
        try {
            
            int status = httpClient.executeMethod(get);
            // Only 200 counts as success. Redirects and other 2xx codes are reported as a failed
            // retrieval.
            if (status != HttpStatus.SC_OK) {
                throw new IOException("Server returned HTTP response code: " + status + " for URL: " + url);
            }
            
            is = get.getResponseBodyAsStream();
            // The whole body is gzipped in memory before Base64 encoding, so memory use grows with
            // the document size.
            return new String(Base64.encodeBase64(gzip(is)));
        } finally {
            if (is != null) {
                is.close();
            }
            // Runs even on failure so the connection goes back to the shared client.
            get.releaseConnection();
        }
        
    }
    
    private  String transformFtp(URL url) throws IOException {
        
        // Each value opens, logs in to and closes its own FTP connection.
        FTPClient ftpClient = getFtpClient(url);
        
        InputStream is = null;
                
        try {
            
            is = ftpClient.retrieveFileStream(url.getPath());
            if (is == null) {
                throw new IOException("FTP Error: " + ftpClient.getReplyString());
            }
            return new String(Base64.encodeBase64(gzip(is)));
        } finally {
            if (is != null) {
                is.close();
            }
            // An exception thrown here is unchecked and replaces any exception already leaving the
            // try block.
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.logout();
                    ftpClient.disconnect();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            
        }
        
    }
    
    protected FTPClient getFtpClient(URL url) throws IOException {
        
        int ftpPort = url.getPort();
        // URL.getPort() returns -1 when the URL has no port, and 21 is the standard FTP control
        // port.
        if (ftpPort == -1) {
            ftpPort = FTP.DEFAULT_PORT;
        }

        FTPClient ftpClient = new FTPClient();
        log.debug("Connected to " + url.getHost() + ":" + ftpPort + " as " + username);
        ftpClient.connect(url.getHost(), ftpPort);

        // The login result is checked through the reply code below, not through the boolean this
        // call returns.
        ftpClient.login(username, getUnencryptedPassword(password));

        // Check the response code.
        int status = ftpClient.getReplyCode();
        // Positive completion means a 2xx reply, such as 230 after a successful login.
        if (!FTPReply.isPositiveCompletion(status)) {
            throw new IOException("FTP Error: " + ftpClient.getReplyString());
        }
        // Documents are read as they are: the FTP default, ASCII, would rewrite their line ends.
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

        return ftpClient;
    }

    /**
     * Retrieves the password in clear text if it is encrypted
     *
     * @param password the string that might be encrypted.
     * @return the password
     * @throws java.io.IOException if something goes wrong.
     */
    private String getUnencryptedPassword(String password) throws IOException {

        // Check if the string is blank.
        if (StringUtils.isBlank(password)) {
            // A null or blank password is passed through unchanged.
            return password;
        }

        try {

            // Decrypt.
            if (!password.endsWith("=")) {
                return password;
            }

            return PasswordUtils.decryptAES128(password);

        } catch (GeneralSecurityException e) {
            // Decryption errors are unchecked, so they are not handled by the failOnError logic in
            // transform.
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts an InputStream to a byte array that contains the GZipped content of the file.
     *
     * @param is the file to convert.
     * @return the GZipped content of the file.
     * @throws IOException if something goes wrong.
     */
    private static byte[] gzip(InputStream is) throws IOException {

        // The stream must be closed before toByteArray() so the GZIP trailer is written. The input
        // stream stays open, and the callers close it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream gzipStream = new GZIPOutputStream(out);

        // Copy the file content to the GZip stream.
        IOUtils.copy(is, gzipStream);

        // Complete gzipping.
        gzipStream.close();

        // Return the byte array representation.
        return out.toByteArray();
    }
}
