package com.fentatix.integration.client.customstep.http;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.util.FileUtils;
import com.fentatix.integration.client.customstep.util.HttpUtils;
import com.fentatix.integration.client.customstep.util.RetryHelper;
import com.fentatix.integration.client.customstep.util.xml.XmlUtils;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.integration.client.util.PasswordUtils;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Post-processing step to HTTP Post the workflow document or other files corresponding to a pattern.
 *
 */
public class HttpPostPostStep extends BaseCustomStep {

    private static Logger log = Logger.getLogger(HttpPostPostStep.class);

    private HttpClient httpClient;

    private String url;

    private String username;

    private String password;

    private String filePattern;

    private String moveFolder;

    private int nbRetries = 0;

    private int retryInterval = 0;

    private int retryFactor = 1;

    /**
     * The HTTP headers. The header name must be the key of the property, and the header value must be the value of the property.
     */
    private Properties headers = new Properties();

    /**
     * Constructor.
     */
    public HttpPostPostStep() {
        super();
        // One client per step instance, shared by every post it makes.
        this.httpClient = HttpUtils.getHttpClient();
        registerParameterName("url");
        registerParameterName("username");
        registerParameterName("password");
        registerParameterName("filePattern");
        registerParameterName("moveFolder");
        registerParameterName("nbRetries");
        registerParameterName("retryInterval");
        registerParameterName("retryFactor");
    }

    protected void validateParameterNames() {
        for (Enumeration keys = this.parameters.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            // Parameters outside the registered names are rejected, except those prefixed
            // "Header:", which init turns into HTTP headers.
            if (!this.parameterNames.contains(key) && !key.startsWith("Header:")) {
                throw new IllegalArgumentException("Unknown parameter " + key + ".");
            }
        }
    }

    /**
     * Get the url.
     *
     * @return The url.
     */
    public String getURL() {
        return url;
    }

    /**
     * Set the url.
     *
     * @param url The url.
     */
    public void setURL(String url) {
        this.url = url;
    }

    /**
     * Get the password.
     *
     * @return The password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Set the password.
     *
     * @param password The password.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Get the file pattern.
     *
     * @return The file pattern.
     */
    public String getFilePattern() {
        return filePattern;
    }

    /**
     * Set the file pattern.
     *
     * @param filePattern The file pattern.
     */
    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
    }

    /**
     * Get the move folder.
     *
     * @return The move folder.
     */
    public String getMoveFolder() {
        return moveFolder;
    }

    /**
     * Set the move folder.
     *
     * @param moveFolder The move folder.
     */
    public void setMoveFolder(String moveFolder) {
        this.moveFolder = moveFolder;
    }

    /**
     * Get the username.
     *
     * @return The username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Set the username.
     *
     * @param username The username.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return Returns the nbRetries.
     */
    public int getNbRetries() {
        return nbRetries;
    }

    /**
     * @param nbRetries Number of retries if the call fails.
     */
    public void setNbRetries(int nbRetries) {
        this.nbRetries = nbRetries;
    }

    /**
     * @return Time between retries.
     */
    public int getRetryInterval() {
        return retryInterval;
    }

    /**
     * @param retryInterval Time between retries.
     */
    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    /**
     * @return Retry factor to apply the retry interval to.
     */
    public int getRetryFactor() {
        return retryFactor;
    }

    /**
     * @param retryFactor Retry factor to apply the retry interval to.
     */
    public void setRetryFactor(int retryFactor) {
        this.retryFactor = retryFactor;
    }


    /**
     * Gets a header.
     *
     * @param name The name of the header to get.
     * @return The value of the header.
     */
    public String getHeader(String name) {
        return headers.getProperty(name);
    }

    /**
     * Sets a header.
     *
     * @param name The name of the header to set.
     * @param value The value of the header.
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * @see com.fentatix.integration.client.customstep.BaseCustomStep#getIdentifier()
     */
    @Override
    public String getIdentifier() {
        return "HttpPostPostStep";
    }

    /**
     * @see com.fentatix.integration.client.customstep.CustomStep#getDescription()
     */
    @Override
    public String getDescription() {
        return "Post-processing step to HTTP Post the workflow document or other files corresponding to a pattern.";
    }

    /**
     * @see com.fentatix.integration.client.customstep.CustomStep#getName()
     */
    @Override
    public String getName() {
        return "HttpPostPostStep";
    }

    @Override
    public SupportedPipeline getSupportedPipeline() {
        return this.getPostProcessSupportPipeline();
    }

    @Override
    public void init(GlobalConfig config) {
        super.init(config);

        // An inactive step skips all parameter checks, so a missing url only fails on an active
        // step.
        if (!this.isActive()) {
            return;
        }

        // url
        url = this.parameters.getProperty("url");
        if (url == null || url.trim().length() == 0) {
            throw new IllegalArgumentException("The 'url' parameter is mandatory.");
        }

        username = this.parameters.getProperty("username");

        password = this.parameters.getProperty("password");

        filePattern = this.parameters.getProperty("filePattern");

        moveFolder = this.parameters.getProperty("moveFolder");

        try {
            // An absent or empty value keeps the field default: 0 retries, 0 interval, factor 1. A
            // non-numeric value fails init.
            nbRetries = Integer.parseInt(StringUtils.defaultIfEmpty(this.parameters.getProperty("nbRetries"), Integer.toString(nbRetries)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The 'nbRetries' parameter must have a numeric value.");
        }

        try {
            retryInterval =
                    Integer.parseInt(StringUtils.defaultIfEmpty(this.parameters.getProperty("retryInterval"), Integer.toString(retryInterval)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The 'retryInterval' parameter must have a numeric value.");
        }

        try {
            retryFactor =
                    Integer.parseInt(StringUtils.defaultIfEmpty(this.parameters.getProperty("retryFactor"), Integer.toString(retryFactor)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The 'retryFactor' parameter must have a numeric value.");
        }

        for (Enumeration keys = this.parameters.keys(); keys.hasMoreElements();) {
            final String key = (String) keys.nextElement();
            if (!this.parameterNames.contains(key) && key.startsWith("Header:")) {
                // Strips the seven-character "Header:" prefix, so a parameter "Header:SOAPAction"
                // becomes the request header "SOAPAction".
                setHeader(key.substring(7), this.parameters.get(key).toString());
            }
        }
    }

    @Override
    public void execute(Pipeline pipeline) throws StepException {
        if (!this.isActive()) {
            log.info("The step is inactive.");
            return;
        }
        // Local copy, so the fallback below never overwrites the configured pattern between runs.
        String filePattern = this.filePattern;

        Message responseMessage = pipeline.getResponseMessage();

        // With no pattern, the response message's current file is posted, or its original file
        // when no current file is set.
        if (filePattern == null || filePattern.trim().length() == 0) {
            if (responseMessage.isSetCurrentFile()) {
                filePattern = responseMessage.getCurrentFile();
            } else {
                filePattern = responseMessage.getOriginalFile();
            }
        }

        try {
            Document document = httpPost(new File(filePattern));

            // The combined response becomes the current file, so later steps read the HTTPPosts
            // document instead of the posted data.
            final File outFile = this.createTempFile();
            OutputStream os = IOHelper.getOutputStream(new FileOutputStream(outFile), this.getClass().getName());
            try {
                XmlUtils.writeXml(document, os);
            } finally {
                os.close();
            }

            responseMessage.setCurrentFile(outFile.getAbsolutePath());
        } catch (Exception e) {
            throw new StepException(e);
        }
    }


    /**
     * Finds all the files corresponding to the filePattern, and HTTP Post them.
     * 
     * @param pattern The pattern of files to post.
     * @return The response of the server.
     * @throws IOException If an error occurs while posting or moving a file.
     */
    public Document httpPost(File pattern) throws IOException {
        File[] files = FileUtils.getMatchingFiles(pattern);

        // Sort the files by name so they are sent in a predictable order.
        FileUtils.sortFilesByName(files, true);

        log.info(files.length + " file(s) match the pattern.");
        // With no matching files, the result is an empty HTTPPosts element.
        Document document = XmlUtils.createDomDocument();
        Element httpPosts = document.createElement("HTTPPosts");
        document.appendChild(httpPosts);

        // Files are posted one at a time. If a post still fails after its retries, the IOException
        // ends the loop: files before it are already moved or deleted, and the rest stay
        // untouched.
        for (int i = 0; i < files.length; i++) {
            final File file = files[i];
            final Document httpPost = doHttpPost(file, getURL());

            // adoptNode moves the HTTPPost element into the combined document; appending a node
            // owned by another document would fail.
            Node importedPost = document.adoptNode(httpPost.getDocumentElement());
            httpPosts.appendChild(importedPost);

            // A null moveFolder deletes each file once it is posted. An empty moveFolder, or one
            // equal to the file's own folder, leaves the file where it is.
            if (moveFolder != null) {
                if (!new File(moveFolder).equals(file.getParentFile()) && moveFolder.trim().length() > 0) {
                    File moveFile = new File(moveFolder, file.getName());
                    // An existing file of the same name is removed first, because commons-io
                    // moveFileToDirectory refuses to overwrite a destination file. The true
                    // argument creates the folder when it is missing.
                    if (moveFile.exists()) {
                        moveFile.delete();
                    }
                    org.apache.commons.io.FileUtils.moveFileToDirectory(file, new File(moveFolder), true);
                }
            } else {
                file.delete();
            }
        }

        return document;
    }

    /**
     * Executes the HTTP POST.
     *
     * @param file The file to post.
     * @param url The post URL.
     * @return The response of the server.
     * @throws IOException If an error occurs while doing HTTP POST.
     */
    protected Document doHttpPost(final File file, final String url) throws IOException {
        // One PostMethod serves every attempt, so headers and the file entity are set only once.
        PostMethod post = new PostMethod(url);

        // Get the password to use once instead of at every retry.
        String password = this.password;
        // If it's base64 encrypted
        if (password != null && password.endsWith("=")) {
            try {
                // Decrypt
                password = PasswordUtils.decryptAES128(password);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }

        if (username != null) {
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);

            // The Authorization header is built up front, so the credentials go with the first
            // request instead of waiting for a challenge. The password is passed on even when
            // null.
            Header authorizationHeader = new Header("authorization", BasicScheme.authenticate(creds, "ISO-8859-1"));
            post.setRequestHeader(authorizationHeader);
        }

        // A configured "Header:Content-Type" overrides the default, which takes the step encoding,
        // e.g. "text/xml; charset=UTF-8" when the encoding is UTF-8.
        String contentType = getHeader("Content-Type");
        if (contentType == null) {
            contentType = "text/xml; charset=" + this.getEncoding();
        }

        post.setRequestEntity(new FileRequestEntity(file, contentType));
        for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            post.addRequestHeader((String) entry.getKey(), (String) entry.getValue());
        }

        Document document = XmlUtils.createDomDocument();
        Element httpPost = document.createElement("HTTPPost");
        document.appendChild(httpPost);
        httpPost.setAttribute("filename", file.getName());
        httpPost.setAttribute("url", url);

        Element request = document.createElement("Request");
        httpPost.appendChild(request);

        Element response = document.createElement("Response");
        httpPost.appendChild(response);

        // Request Headers
        Element requestHeaders = document.createElement("Headers");
        request.appendChild(requestHeaders);

        // Read before executeMethod, so this lists only the headers set above.
        for (int i = 0; i < post.getRequestHeaders().length; i++) {
            Header header = post.getRequestHeaders()[i];
            Element element = document.createElement("Header");
            requestHeaders.appendChild(element);

            element.setAttribute("name", header.getName());
            // The credentials of an Authorization header stay out of the document that later steps read.
            element.setAttribute("value", "authorization".equalsIgnoreCase(header.getName()) ? "*****" : header.getValue());
        }

        // Request Body
        String body = null;
        if (post.getRequestEntity() != null) {
            OutputStream baos = new ByteArrayOutputStream();
            // Writing the entity reads the whole file into memory. toString decodes it with the
            // platform default charset, not the charset named in Content-Type.
            post.getRequestEntity().writeRequest(baos);
            body = baos.toString();
        }

        if (body != null) {
            Element requestBody = document.createElement("Body");
            request.appendChild(requestBody);

            // A well-formed body is embedded as XML elements; anything else is stored as text.
            if (XmlUtils.isWellFormed(body)) {
                Document bodyDocument;
                try {
                    bodyDocument = XmlUtils.createDomDocument(body);
                } catch (SAXException e) {
                    // The body was checked to be well-formed, so this should never happen.
                    throw new RuntimeException(e);
                }
                Node importedBody = document.adoptNode(bodyDocument.getDocumentElement());
                requestBody.appendChild(importedBody);
            } else {
                requestBody.setTextContent(body);
            }
        }
        RetryHelper retry = new RetryHelper(nbRetries, retryFactor, retryInterval);
        boolean completed = false;
        // Ends only when an attempt completes or the last failure is rethrown.
        while (!completed) {
            try {
                log.info("HTTP posting file: '" + file.getName() + "'.");
                log.info("Opening connection on " + url + " - Attempt " + retry.getCurrentAttempt() + ".");


                // Execute and get the result
                int statusCode = httpClient.executeMethod(post);

                // Response Headers
                Element responseHeaders = document.createElement("Headers");
                // Added on each attempt that gets a status. If reading the response then fails and
                // a retry follows, the Response element holds more than one Headers and Body pair.
                response.appendChild(responseHeaders);

                response.setAttribute("status", Integer.toString(statusCode));
                for (int i = 0; i < post.getResponseHeaders().length; i++) {
                    Header header = post.getResponseHeaders()[i];
                    Element element = document.createElement("Header");
                    responseHeaders.appendChild(element);

                    element.setAttribute("name", header.getName());
                    element.setAttribute("value", header.getValue());
                }

                // Response Body
                Element responseBody = document.createElement("Body");
                response.appendChild(responseBody);

                String responseString = post.getResponseBodyAsString();

                if (XmlUtils.isWellFormed(responseString)) {
                    Document bodyDocument;
                    try {
                        bodyDocument = XmlUtils.createDomDocument(responseString);
                    } catch (SAXException e) {
                        // This exception should never happen. Cannot continue as the response of the server might be important.
                        throw new RuntimeException(e);
                    }
                    Node importedResponseBody = document.adoptNode(bodyDocument.getDocumentElement());
                    responseBody.appendChild(importedResponseBody);
                } else {
                    responseBody.setTextContent(responseString);
                }
                log.info("Complete");
                completed = true;
            } catch (IOException e) {
                // Only IOException is retried, and only while attempts remain. Any other exception
                // leaves the loop at once.
                if (retry.getCurrentAttempt() < retry.getMaxAttempts()) {
                    retry.waitForNextRetry();
                } else {
                    // Rethrow the exception when the last retry failed.
                    throw e;
                }
            } finally {
                // Runs after every attempt, successful or not, so the connection is released
                // before the next retry or before the exception propagates.
                post.releaseConnection();
            }
        }
        return document;
    }
}
