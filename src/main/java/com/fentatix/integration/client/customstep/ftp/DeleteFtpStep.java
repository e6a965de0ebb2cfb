package com.fentatix.integration.client.customstep.ftp;

import com.fentatix.integration.client.customstep.util.RetryHelper;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

/**
 * <p>
 * A processing step that deletes a file (without downloading it) from an FTP
 * server before or after an import/export request is sent.<br/>
 * <br/>
 * <p/>
 * <p>
 * The parameters to control this processing step are: <br/>
 * <li>host - the host name or IP address of the FTP server</li> </br> <li>port
 * - the port number of the FTP server (use 21 if not sure)</li> </br> <li>
 * username - the name of the account to connect to the FTP server</li> </br>
 * <li>password - the password of the account to connect to the FTP server</li>
 * </br> <li>remoteDirectory - the path of the directory on the FTP server
 * containing the file to delete</li> <li>nbRetries - the number of times to retry the same
 * operation when errors occur (use 0 to disable) </li><br/>
 * <li>retryInterval - the minimum interval wait time in milliseconds between
 * retries (use 0 to disable)</li> </br> <li>retryFactor - the multiple value of
 * the interval wait time between retries (use 1 to linear the interval)</li>*
 * </br>
 * <li>filename - the name of the file on the FTP server to delete</li> </br> <li>useFTPS - use FTPS protocol if set
 * to true</li> </br>
 * <p/>
 * <p>
 * <b>Note: </b>It is strongly recommended not to use the plain text mode for
 * that password. It can be encrypted using the AES128 symmetric cryptography.</p>
 */
public class DeleteFtpStep
        extends BaseFtpStep {
	private static Logger log = Logger.getLogger(DeleteFtpStep.class);
	protected String filename;

	/**
	 * Constructor
	 * 
	 */
	public DeleteFtpStep() {
		super();
		registerParameterName("filename");
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(
			String filename) {
		this.filename = filename;
	}

	/**
	 * @see com.fentatix.ws.integration.client.PipelineStep#getIdentifier()
	 */
	@Override
	public String getIdentifier() {
		return "DeleteFtpStep";
	}

	/**
	 * @see com.fentatix.ws.integration.client.PipelineStep#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Processing step to delete a file from an FTP server.";
	}

	/**
	 * @see com.fentatix.integration.client.step.ProcessingStep#getName()
	 */
	@Override
	public String getName() {
		return "DeleteFtpStep";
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

		this.filename = parameters.getProperty("filename");
	}

	/**
	 * @see com.fentatix.integration.client.step.ProcessingStep#execute(com.fentatix.ws.integration.client.Pipeline)
	 */
	@Override
	public void execute(
			Pipeline pipeline)
			throws StepException {
		// if the step is not active, allow the pipeline processing to continue
		if (!isActive()) {
			log.info("The step is inactive.");
			return;
		}

		try {
			delete();
		} catch (Exception e) {
			throw new StepException(e);
		}
	}

	public synchronized void delete()
			throws Exception {
		RetryHelper retry = new RetryHelper(nbRetries, retryFactor, retryInterval);
		boolean completed = false, success = false;
		boolean cwd = false;
		while (!completed) {
			FTPClient ftp = getFtpClient(); // reconnects after the logout of a failed attempt
			try {
				this.remoteDirectory = this.remoteDirectory.trim().replace("\\", "/");
				if (StringUtils.isNotBlank(this.remoteDirectory)) {
					// Change to the target remote FTP directory
					log.info(new StringBuffer().append(
							"Changing to remote directory: ").append(this.remoteDirectory).toString());
					success = ftp.changeWorkingDirectory(this.remoteDirectory);
					if (!success) {
						throw new IOException(new StringBuffer().append("FTP Error: ").append(
								ftp.getReplyString()).toString());
					}
					cwd = true;
				}

				// Deleting the specified file
				log.info(new StringBuffer("Deleting file: ").append(getFilename()).append(" - Attempt ").append(
						retry.getCurrentAttempt()).append(".").toString());
				success = ftp.deleteFile(getFilename());
				if (!success) {
					throw new IOException(new StringBuffer().append("FTP Error: ").append(
							ftp.getReplyString()).toString());
				}
				log.info("Complete");
				completed = true;
			} catch (Exception e) {
				// failed
				if (retry.getCurrentAttempt() < retry.getMaxAttempts()) {
					retry.waitForNextRetry();
				} else {
					throw e;
				}
			} finally {
				if (cwd) {
					int dirDepth = this.remoteDirectory.split("/").length;
					for (int c = 0; c < dirDepth; c++) {
						// return to the parent directory
						ftp.changeToParentDirectory();
					}
					cwd = false;
				}
				logout();
			}
		}
	}
}
