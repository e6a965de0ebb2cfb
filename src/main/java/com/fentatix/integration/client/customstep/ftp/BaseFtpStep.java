/*
 * Holds FTP connection settings for subclasses and opens, caches and closes one FTP client for
 * them. init reads each setting from the registered parameters, falls back to the field defaults
 * when a value is empty or missing, and throws IllegalArgumentException for non-numeric or unknown
 * values. getFtpClient reuses the cached client while it is still connected. Otherwise it builds a
 * new client, connects directly, through an HTTP proxy, or through an FTP proxy followed by a
 * user@host login, and retries failed attempts through RetryHelper. After login it sets the file
 * type and the passive or active mode, and logout closes the cached client.
 */
package com.fentatix.integration.client.customstep.ftp;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.util.RetryHelper;
import com.fentatix.integration.client.util.PasswordUtils;
import com.fentatix.ws.integration.client.GlobalConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

/**
 * Base class for all classes that need to handle FTP connection.
 */
public abstract class BaseFtpStep extends BaseCustomStep {
    private static Logger log = Logger.getLogger(BaseFtpStep.class);
    
    /**
     * Serves both as the starting port and, through Integer.toString(port), as the fallback when
     * the 'port' parameter is empty or missing.
     */
    private final int DEFAULT_PORT = 21;
    /**
     * These values go straight to FTPClient.setFileType and equal the Commons Net binary (2) and
     * ASCII (0) file-type constants.
     */
    public final int TRANSFER_TYPE_BINARY = 2;
    public final int TRANSFER_TYPE_ASCII = 0;
    /**
     * Mode and proxy-type values are compared with equals, so the stored value must be one of
     * these exact upper-case strings.
     */
    public final String TRANSFER_MODE_ACTIVE = "ACTIVE";
    public final String TRANSFER_MODE_PASSIVE = "PASSIVE";
    public final String PROXY_TYPE_NONE = "NONE";
    public final String PROXY_TYPE_FTP = "FTP";
    public final String PROXY_TYPE_HTTP = "HTTP";

    /** Remote server host (required). */
    protected String host;
    
    /** Port to be used when connecting to remote server (optional, default: 21). */
    protected int port = DEFAULT_PORT;
    
    /** Remote server userID (required). */
    protected String username;
    
    /** Remote server password (required). */
    protected String password;

    /** Remote server path (optional). */
    protected String remoteDirectory;
    
    /** Number of retries to connect to remote server (optional). Default is no retrying. */
    protected int nbRetries = 0;
    
    /** Time between retries (optional). Default is no retrying. */
    protected int retryInterval = 0;
    
    /** Retry factor (optional). */
    protected int retryFactor = 1;
    
    /** Transfer type: Binary (default), ASCII */
    protected int transferType = TRANSFER_TYPE_BINARY;
    
    /** Transfer mode: ACTIVE, PASSIVE (default) */
    protected String transferMode = TRANSFER_MODE_PASSIVE;
    
    /** Proxy type: NONE (default), HTTP, FTP */
    protected String proxyType = PROXY_TYPE_NONE;
    
    /** Proxy host name (required if proxyType is HTTP or FTP). */
    protected String proxyHost;
    
    /** Proxy port (optional). */
    protected int proxyPort = 80;
    
    /** Proxy username (required if proxyType is HTTP or FTP). */
    protected String proxyUsername;
    
    /** Proxy password. */
    protected String proxyPassword;
    
    /**
     * Shared by getFtpClient and logout. It is replaced on every connection attempt and reused
     * only while isConnected reports true.
     */
    private FTPClient ftp = null;

    public BaseFtpStep() {
        registerParameterName("host");
        registerParameterName("port");
        registerParameterName("username");
        registerParameterName("password");
        registerParameterName("remoteDirectory");
        registerParameterName("nbRetries");
        registerParameterName("retryInterval");
        registerParameterName("retryFactor");
        registerParameterName("transferType");
        registerParameterName("transferMode");
        registerParameterName("proxyType");
        registerParameterName("proxyHost");
        registerParameterName("proxyPort");
        registerParameterName("proxyUsername");
        registerParameterName("proxyPassword");
    }
    
    public String getHost() {
        return host;
    }
    
    public void setHost(String host) {
        this.host = host;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }

    public int getPort() {
        return port;
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    public String getRemoteDirectory() {
        return remoteDirectory;
    }
    
    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public int getNbRetries() {
        return nbRetries;
    }
    
    public void setNbRetries(int nbRetries) {
        this.nbRetries = nbRetries;
    }
    
    public int getRetryInterval() {
        return retryInterval;
    }
    
    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }
    
    public int getRetryFactor() {
        return retryFactor;
    }

    public void setRetryFactor(int retryFactor) {
        this.retryFactor = retryFactor;
    }  

    public int getTransferType() {
        return transferType;
    }

    public void setTransferType(int transferType) {
        // Only the two constants are accepted; for example, 1 throws IllegalArgumentException and
        // leaves the previous type in place.
        if (transferType == TRANSFER_TYPE_BINARY || transferType == TRANSFER_TYPE_ASCII) {
            this.transferType = transferType;
        }
        else {
            throw new IllegalArgumentException("Invalid transfer type.");
        }
    }

    public String getTransferMode() {
        return transferMode;
    }

    public void setTransferMode(String transferMode) {
        // The match is case-sensitive, so "passive" is rejected here, although init accepts it and
        // passes the constant instead.
        if (TRANSFER_MODE_ACTIVE.equals(transferMode) || (TRANSFER_MODE_PASSIVE.equals(transferMode))) {
            this.transferMode = transferMode;
        }
        else {
            throw new IllegalArgumentException("Invalid transferMode (" + transferMode + ").");
        }
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        // A null value matches none of the constants and is rejected as well.
        if (PROXY_TYPE_NONE.equals(proxyType) || (PROXY_TYPE_FTP.equals(proxyType)) || (PROXY_TYPE_HTTP.equals(proxyType))) {
            this.proxyType = proxyType;
        }
        else {
            throw new IllegalArgumentException("Invalid proxyType (" + proxyType + ").");
        }
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**  {@inheritDoc} */     
    public void init(GlobalConfig config) {
        super.init(config);
        
        // An inactive step skips all parsing and validation, so its fields keep their defaults or
        // the values given by the setters.
        if (!isActive()) {
            return;
        }
        
        host  = parameters.getProperty("host");
        // Only host is checked for presence; username, password and remoteDirectory may remain
        // null.
        if (host == null || host.trim().length() == 0) {
            throw new IllegalArgumentException("The 'host' parameter is mandatory.");
        }
        
        try {
            // An empty or missing value falls back to the current field, for example "" gives 21,
            // while text such as "21a" fails parseInt and is reported under the parameter's name.
            port = Integer.parseInt(StringUtils.defaultIfEmpty(parameters.getProperty("port"), Integer.toString(port)));
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("The 'port' parameter must have a numeric value.");
        }
        
        username = parameters.getProperty("username");
        password = parameters.getProperty("password");
        remoteDirectory = parameters.getProperty("remoteDirectory");
        
        // The same default-then-parse rule applies here; with nbRetries, retryInterval and
        // retryFactor all unset, they stay 0, 0 and 1.
        try {
            nbRetries = Integer.parseInt(StringUtils.defaultIfEmpty(parameters.getProperty("nbRetries"), Integer.toString(nbRetries)));
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("The 'nbRetries' parameter must have a numeric value.");
        }
        
        try {
            retryInterval = Integer.parseInt(StringUtils.defaultIfEmpty(parameters.getProperty("retryInterval"), Integer.toString(retryInterval)));
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("The 'retryInterval' parameter must have a numeric value.");
        }
        
        try {
            retryFactor = Integer.parseInt(StringUtils.defaultIfEmpty(parameters.getProperty("retryFactor"), Integer.toString(retryFactor)));
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("The 'retryFactor' parameter must have a numeric value.");
        }
        
        // The "Binary" default applies only when the property is absent. An empty value matches
        // neither Binary nor ASCII and throws.
        String transferType = parameters.getProperty("transferType", "Binary");
        if ("Binary".equalsIgnoreCase(transferType)) {
            setTransferType(TRANSFER_TYPE_BINARY);
        }
        else if ("ASCII".equalsIgnoreCase(transferType)) {
            setTransferType(TRANSFER_TYPE_ASCII);
        }
        else {
            throw new IllegalArgumentException("The 'transferType' parameter must be Binary or ASCII.");
        }

        // The value is matched ignoring case and then stored as the upper-case constant, so
        // "passive" becomes PASSIVE. The fallback is the current field value, and an empty string
        // throws.
        String transferMode = parameters.getProperty("transferMode", this.transferMode);
        if ("ACTIVE".equalsIgnoreCase(transferMode)) {
            setTransferMode(TRANSFER_MODE_ACTIVE);
        }
        else if ("PASSIVE".equalsIgnoreCase(transferMode)) {
            setTransferMode(TRANSFER_MODE_PASSIVE);
        }
        else {
            throw new IllegalArgumentException("The 'transferMode' parameter must be Active or Passive.");
        }
        
        // Unlike transferMode, proxyType is checked case-sensitively by setProxyType, so "http"
        // throws. An empty or missing value keeps the current type, NONE by default.
        setProxyType(StringUtils.defaultIfEmpty(parameters.getProperty("proxyType"), proxyType));
        
        // proxyHost and proxyUsername are not checked for presence, even when a proxy type is
        // selected.
        proxyHost = parameters.getProperty("proxyHost");
        try {
            // The fallback is the field default of 80 unless a setter changed it.
            proxyPort = Integer.parseInt(StringUtils.defaultIfEmpty(parameters.getProperty("proxyPort"), Integer.toString(proxyPort)));
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("The 'proxyPort' parameter must have a numeric value.");
        }
        proxyUsername = parameters.getProperty("proxyUsername");
        proxyPassword = parameters.getProperty("proxyPassword");
    }
    
    protected FTPClient getFtpClient() throws IOException {
        // A client that has dropped its connection, or was never opened, leads to a full reconnect
        // with a new RetryHelper, so attempt counting restarts for every reconnect.
        if (ftp != null && ftp.isConnected()) {
            return ftp;
        }
        
        // Use the RetryHelper to know if we are able to connect to the FTP server
        RetryHelper retry = new RetryHelper(nbRetries, retryFactor, retryInterval);

        // A password ending in '=' is passed through PasswordUtils.decryptAES128 into a local
        // variable while the field keeps its stored form, so each reconnect decrypts it again. A
        // GeneralSecurityException becomes a RuntimeException, which the IOException-only retry
        // loop does not catch.
        String password = this.password;
        if ((password != null) && (password.endsWith("="))) { // encrypted passwords end with '='
            try {
                password = PasswordUtils.decryptAES128(password);
            }
            catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
            
        // The proxy password gets the same handling; it is also decrypted when proxyType is NONE,
        // where it goes unused.
        String proxyPassword = this.proxyPassword;
        if ((proxyPassword != null) && (proxyPassword.endsWith("="))) { // encrypted passwords end with '='
            try {
                proxyPassword = PasswordUtils.decryptAES128(proxyPassword);
            }
            catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }

        // The loop ends in one of two ways: completed is set after a successful setup, or the last
        // IOException is rethrown once the retries are used up.
        boolean completed = false;
        while (!completed) {
            try {
                // Each attempt starts from a new client, so no state from a failed attempt carries
                // over.
                ftp = new FTPClient();
                log.info("Opening FTP channel on " + host + " - Attempt " + retry.getCurrentAttempt() + ".");
                
                // Values set through setProxyType or init match exactly one of the three branches.
                if (proxyType.equals(PROXY_TYPE_NONE)) {
                    // Connect with no proxy
                    ftp.connect(host, port);
                    log.info("Connected to " + host + ":" + port);
                    ftp.login(username, password);
                    // The boolean returned by login is ignored and the last reply code decides
                    // instead; a reply outside 2xx becomes an IOException and goes down the retry
                    // path.
                    if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                        throw new IOException("FTP Error: " + ftp.getReplyString());
                    }
                    log.info("Logged in as " + username);
                }
                else if (proxyType.equals(PROXY_TYPE_HTTP)) {
                    // Connect with HTTP proxy
                    log.info("Using HTTP proxy server: " + proxyHost);
                    // This client replaces the one created at the start of the attempt and reaches
                    // host:port through the HTTP proxy at proxyHost:proxyPort, using the proxy
                    // credentials.
                    ftp = new FTPHTTPClient(proxyHost, proxyPort, proxyUsername, proxyPassword);
                    
                    ftp.connect(host, port);
                    log.info("Connected to " + host + ":" + port);
                    ftp.login(username, password);
                    
                    if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                        throw new IOException("FTP Error: " + ftp.getReplyString());
                    }
                    log.info("Logged in as " + username);
                }
                else if (proxyType.equals(PROXY_TYPE_FTP)){
                    // Connect with FTP proxy
                    log.info("Using FTP proxy server: " + proxyHost);
                    // LOGIN TO PROXY SERVER

                    ftp.connect(proxyHost, proxyPort);
                    log.info("Connected to " + proxyHost + ":" + proxyPort);
                    // The first login goes to the proxy with the proxy credentials. The second, on
                    // the same control connection, names the target as user@host, so username
                    // "user" and host "server" send "user@server" with the target password.
                    ftp.login(proxyUsername, proxyPassword);
                    
                    if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                        throw new IOException("FTP Error: " + ftp.getReplyString());
                    }
                    log.info("Logged in as " + proxyUsername);
                    
                    // LOGIN TO  SERVER
                    ftp.login(username + "@" + host, password);
                    
                    if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                        throw new IOException("FTP Error: " + ftp.getReplyString());
                    }
                    log.info("Logged in as " + username + "@" + host);
                }
                
                // Set transfer mode
                ftp.setFileType(getTransferType());
                // The file type and mode are set after login on whichever client the branch used;
                // in passive mode the client opens the data connections itself, toward the server.
                if (TRANSFER_MODE_PASSIVE.equals(getTransferMode())) {
                    ftp.enterLocalPassiveMode();
                }
                else {
                    ftp.enterLocalActiveMode();
                }
                
                // Because completed is now true, continue ends the loop.
                completed = true;
                continue;
            }
            catch (IOException e) {
                // A client that connected, e.g. before a refused login, is disconnected: no socket
                // stays open, and a later call does not take it for a usable client.
                if (ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    }
                    catch (IOException ignored) {
                    }
                }
                // The client retries while the helper's current attempt is below its maximum, and
                // RetryHelper decides how long to wait. After the last attempt the IOException
                // propagates and the field holds a disconnected client, which the next call
                // replaces.
                if (retry.getCurrentAttempt() < retry.getMaxAttempts()) {
                    retry.waitForNextRetry();
                    continue;
                }
                throw e;
            }
        }
        
        return ftp;
    }

    protected void logout() {
        // Does nothing when no client exists or it is no longer connected, so a second call after
        // a successful logout does nothing.
        if (ftp != null && ftp.isConnected()) {
            try {
                try {
                    ftp.logout();
                }
                finally {
                    ftp.disconnect();
                }
            }
            catch (Exception e) {
                // Failures from logout or disconnect surface unchecked. If logout throws,
                // disconnect still runs.
                throw new RuntimeException(e);
            }
        }
    }
}
