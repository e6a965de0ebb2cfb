package com.fentatix.integration.client.customstep.ftp;

import com.jcraft.jsch.ChannelSftp;
import com.fentatix.integration.client.customstep.util.RetryHelper;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Pipeline;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * A processing step that deletes a file (without downloading it) from an SFTP
 * server before or after an import/export request is sent.<br/>
 * <br/>
 * </p>
 */
public class DeleteSftpStep
        extends BaseSftpStep {
	private static Logger log = Logger.getLogger(DeleteSftpStep.class);
	protected String filename;

	/**
	 * Constructor
	 * 
	 */
	public DeleteSftpStep() {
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
		return "DeleteSftpStep";
	}

	/**
	 * @see com.fentatix.ws.integration.client.PipelineStep#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Processing step to delete a file from an SFTP server.";
	}

	/**
	 * @see com.fentatix.integration.client.step.ProcessingStep#getName()
	 */
	@Override
	public String getName() {
		return "DeleteSftpStep";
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
		boolean completed = false;
		boolean cwd = false;
		while (!completed) {
			ChannelSftp sftp = getSftpChannel(); // reconnects after the logout of a failed attempt
			try {
				this.remoteDirectory = StringUtils.trimToEmpty(this.remoteDirectory).replace("\\", "/");
				if (StringUtils.isNotBlank(this.remoteDirectory)) {
					// Change to the target remote SFTP directory
					log.info(new StringBuffer().append(
							"Changing to remote dir: ").append(this.remoteDirectory).toString());
					sftp.cd(this.remoteDirectory);
					cwd = true;
				}

				// Deleting the specified file
				log.info(new StringBuffer("Deleting file: ").append(getFilename()).append(" - Attempt ").append(
						retry.getCurrentAttempt()).append(".").toString());
				sftp.rm(getFilename());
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
						sftp.cd("..");
					}
					cwd = false;
				}
				logout();
			}
		}
	}
}
