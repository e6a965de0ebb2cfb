package com.fentatix.integration.client.customstep.ftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.util.RetryHelper;
import com.fentatix.integration.client.util.PasswordUtils;
import com.fentatix.ws.integration.client.GlobalConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * A base class that provides an API for SFTP processing steps.<br/>
 * <br/>
 * The parameters to control this processing step are: <br/>
 * <br/>
 * <li>host - the host name of the sftp server</li> <br/>
 * <li>port - the port number of the sftp server (use 22 if not sure)</li> <br/>
 * <li>username - the name of the account to connect to the sftp server</li> <br/>
 * <li>password - the password of the account to connect to the sftp server</li> <br/>
 * <li>remoteDirectory - the path of the remote directory on the sftp server to download files from</li> <br/>
 * <li>nbRetries -
 * the number of times to retry the same operation when errors occur (use 0 to disable)</li> <br/>
 * <li>retryInterval - the minimum interval wait time in milliseconds between retries (use 0 to disable)</li> <br/>
 * <li>retryFactor -
 * the multiple value of the interval wait time between retries (use 1 to linear the interval)</li> <br/>
 * <li>privateKey - used for passwordless authentication (absolute path on the java integration client system)</li> <br/>
 * <li>passphrase - used for passwordless authentication</li> <br/>
 * <li>proxyHost - the hostname of an HTTP proxy server</li> <br/>
 * <li>proxyPort - the port number of an HTTP proxy server</li> <br/>
 * <br/>
 * <p/>
 * <p>
 * <b>Note: </b>It is strongly recommended not to use the plain text mode for
 * that password. It can be encrypted using the AES128 symmetric cryptography.</p>
 */
public abstract class BaseSftpStep
        extends BaseCustomStep {
	private static Logger log = Logger.getLogger(BaseSftpStep.class);
	private final int DEFAULT_PORT = 22;
	protected String host;
	protected int port = DEFAULT_PORT;
	protected String username;
	protected String password;
	protected String remoteDirectory;
	protected int nbRetries = 0;
	protected int retryInterval = 0;
	protected int retryFactor = 1;

	private String privateKey;
	private String passphrase;

	protected String proxyHost;
	protected int proxyPort = 80;

	private ChannelSftp sftp = null;

	/**
	 * Default Constructor
	 * 
	 */
	public BaseSftpStep() {
		super();
		registerParameterName("host");
		registerParameterName("port");
		registerParameterName("username");
		registerParameterName("password");
		registerParameterName("remoteDirectory");
		registerParameterName("nbRetries");
		registerParameterName("retryInterval");
		registerParameterName("retryFactor");
		registerParameterName("privateKey");
		registerParameterName("passphrase");
		registerParameterName("proxyHost");
		registerParameterName("proxyPort");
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

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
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

	/**
	 * @see com.fentatix.integration.client.step.ProcessingStep#init(com
	 *      .fentatix.ws.integration.client.GlobalConfig)
	 */
	@Override
	public void init(
			GlobalConfig globalConfig) {
		super.init(globalConfig);
		if (!isActive()) {
			return;
		}

		this.host = parameters.getProperty("host");
		if ((this.host == null) || (this.host.trim().length() == 0)) {
			throw new IllegalArgumentException("The 'host' parameter is mandatory.");
		}
		try {
			this.port = Integer.parseInt(
					StringUtils.defaultIfEmpty(
							parameters.getProperty("port"),
							Integer.toString(this.port)));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The 'port' parameter must have a numeric value.");
		}

		this.username = parameters.getProperty("username");
		this.password = parameters.getProperty("password");
		this.remoteDirectory = parameters.getProperty("remoteDirectory");

		try {
			this.nbRetries = Integer.parseInt(
					StringUtils.defaultIfEmpty(
							parameters.getProperty("nbRetries"),
							Integer.toString(this.nbRetries)));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The 'nbRetries' parameter must have a numeric value.");
		}

		try {
			this.retryInterval = Integer.parseInt(
					StringUtils.defaultIfEmpty(
							parameters.getProperty("retryInterval"),
							Integer.toString(this.retryInterval)));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The 'retryInterval' parameter must have a numeric value.");
		}

		try {
			this.retryFactor = Integer.parseInt(
					StringUtils.defaultIfEmpty(
							parameters.getProperty("retryFactor"),
							Integer.toString(this.retryFactor)));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The 'retryFactor' parameter must have a numeric value.");
		}

		this.privateKey = parameters.getProperty("privateKey");
		this.passphrase = parameters.getProperty("passphrase");

		this.proxyHost = parameters.getProperty("proxyHost");
		try {
			this.proxyPort = Integer.parseInt(
					StringUtils.defaultIfEmpty(
							parameters.getProperty("proxyPort"),
							Integer.toString(this.proxyPort)));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The 'proxyPort' parameter must have a numeric value.");
		}
	}

	protected ChannelSftp getSftpChannel()
			throws JSchException,
				IOException {
		if ((this.sftp != null) && this.sftp.isConnected()) {
			// there is an existing channel open that was not disconnected
			// for some reason, so just reuse it
			return this.sftp;
		}

		// decrypt the password if necessary; the locals shadow the fields, which keep the stored
		// form, so the reconnection of a retry does not decrypt a decrypted value again
		String password = this.password;
		if ((password != null) && password.endsWith("=")) {
			try {
				password = PasswordUtils.decryptAES128(password);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}
		// decrypt the passphrase if necessary
		String passphrase = this.passphrase;
		if ((passphrase != null) && passphrase.endsWith("=")) {
			try {
				passphrase = PasswordUtils.decryptAES128(passphrase);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}

		RetryHelper retry = new RetryHelper(this.nbRetries, this.retryFactor, this.retryInterval);
		boolean completed = false;
		while (!completed) {
			Session session = null;
			try {
				JSch jsch = new JSch();
				// use a private key if provided
				if (StringUtils.isNotBlank(this.privateKey)) {
					jsch.addIdentity(this.privateKey, passphrase);
				}

				session = jsch.getSession(this.username, this.host, this.port);
				if (StringUtils.isNotBlank(password)) {
					session.setPassword(password);
				}
				Properties config = new Properties();
				config.put("StrictHostKeyChecking", "no");
				session.setConfig(config);

				// use a HTTP proxy if provided
				if (StringUtils.isNotBlank(this.proxyHost)) {
					log.info(new StringBuffer("Using HTTP proxy server: ").append(this.proxyHost).toString());
					session.setProxy(new ProxyHTTP(this.proxyHost, this.proxyPort));
				}

				log.info(new StringBuffer("Opening SFTP channel on ").append(this.host).append(" - Attempt ").append(
						retry.getCurrentAttempt()).append(".").toString());

				session.connect();
				this.sftp = (ChannelSftp) session.openChannel("sftp");
				this.sftp.connect();
				// success
				completed = true;
			} catch (JSchException e) {
				// failed; a session that connected before its channel failed is closed
				if (session != null) {
					session.disconnect();
				}
				if (retry.getCurrentAttempt() < retry.getMaxAttempts()) {
					retry.waitForNextRetry();
				} else {
					throw e;
				}
			}
		}

		return this.sftp;
	}

	protected void logout() {
		// the session is closed even when the server already closed the channel
		if (this.sftp != null) {
			this.sftp.disconnect();
			try {
				this.sftp.getSession().disconnect();
			} catch (JSchException e) {
				log.warn("Could not close the SFTP session.", e);
			}
		}
	}
}
