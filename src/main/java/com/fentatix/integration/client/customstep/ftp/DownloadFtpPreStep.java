package com.fentatix.integration.client.customstep.ftp;

import com.fentatix.integration.client.customstep.util.RetryHelper;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

/**
 * <p>
 * A processing step that download the original file from an FTP server before
 * an import request is sent.<br/>
 * <br/>
 * <p/>
 * <p>
 * The parameters to control this processing step are: <br/>
 * <li>host - the host name or IP address of the FTP server</li> </br> <li>port
 * - the port number of the FTP server (use 21 if not sure)</li> </br> <li>
 * username - the name of the account to connect to the FTP server</li> </br>
 * <li>password - the password of the account to connect to the FTP server</li>
 * </br> <li>remoteDirectory - the path of the directory on the FTP server to
 * download the file from</li> <li>nbRetries - the number of times to retry the same
 * operation when errors occur (use 0 to disable) </li><br/>
 * <li>retryInterval - the minimum interval wait time in milliseconds between
 * retries (use 0 to disable)</li> </br> <li>retryFactor - the multiple value of
 * the interval wait time between retries (use 1 to linear the interval)</li>*
 * </br>
 * <li>filename - the name of the file on the FTP server to download for import</li> </br> <li>useFTPS
 * - use FTPS protocol if set to true</li> </br>
 * <p/>
 * <p>
 * <b>Note: </b>It is strongly recommended not to use the plain text mode for
 * that password. It can be encrypted using the AES128 symmetric cryptography.</p>
 */
public class DownloadFtpPreStep
        extends BaseFtpStep {
	private static Logger log = Logger.getLogger(DownloadFtpPreStep.class);
	protected String filename;

	/**
	 * Constructor of the pre processing step
	 * 
	 */
	public DownloadFtpPreStep() {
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
		return "DownloadFtpPreStep";
	}

	/**
	 * @see com.fentatix.ws.integration.client.PipelineStep#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Pre-Processing step to download a file from an FTP server and use it as request data file for import.";
	}

	/**
	 * @see com.fentatix.integration.client.step.ProcessingStep#getName()
	 */
	@Override
	public String getName() {
		return "DownloadFtpPreStep";
	}

	/**
	 * @see com.fentatix.integration.client.step.ProcessingStep#init(com.fentatix.ws.integration.client.GlobalConfig)
	 */
	@Override
	public void init(
			GlobalConfig globalConfig) {
		super.init(globalConfig);
		// if the step is not active, return and allow the pipeline processing to continue
		if (!isActive()) {
			return;
		}

		this.filename = parameters.getProperty("filename");
	}

	/**
	 * @see com.fentatix.integration.client.step.ProcessingStep#getSupportedPipeline()
	 */
	@Override
	public SupportedPipeline getSupportedPipeline() {
		// This is a pre-processing step so it should return the supported
		// pre-processing pipeline
		return getPreProcessSupportPipeline();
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
			// Create a temp file to receive the original
			File localFile = createTempFile();

			// Download the file from the FTP server to the temp file
			download(localFile);

			// Add the original file path to the request message
			Message requestMessage = pipeline.getRequestMessage();
			requestMessage.setOriginalFile(localFile.getAbsolutePath());
		} catch (Exception e) {
			throw new StepException(e);
		}
	}

	public synchronized void download(
			File localFile)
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

				// Getting the specified file
				log.info(new StringBuffer("Getting file: ").append(this.filename).append(" into: ").append(
						localFile.getAbsolutePath()).append(" - Attempt ").append(retry.getCurrentAttempt()).append(".").toString());
				OutputStream os = IOHelper.getOutputStream(new FileOutputStream(localFile), getClass().getName());
				try {
					success = ftp.retrieveFile(this.filename, os);
				} finally {
					// force the close of the stream for safety, also when the transfer throws
					os.close();
				}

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
