/*
 * Stops the whole process before extraction when the day's recorded record total has reached a
 * configured maximum. init reads maximumCount and countFilename. execute builds a CountManager
 * from the count file, which also performs the daily rename, and compares its daily record total
 * with the maximum. When the limit is met, it logs the next reset time and ends the JVM with
 * System.exit, using the exit code from a system property or 1. A maximum of 0 turns the check
 * off.
 */
package com.fentatix.integration.client.customstep.count;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.WorkflowHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedPipeline;
import com.fentatix.ws.integration.client.WorkflowError;
import com.fentatix.ws.integration.client.WorkflowErrorCode;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DailyCountPreStep extends BaseCustomStep {
	private static Logger log = Logger.getLogger(DailyCountPreStep.class);

	private static final String PROP_MAXIMUM_EXIT_CODE = "com.fentatix.client.customstep.DailyCountPreStep.MaximumExitCode";

	private static final int DEFAULT_MAXIMUM_EXIT_CODE = 1;

	/**
	 * 0 means no limit; setMaximumCount rejects negative values.
	 */
	protected int maximumCount = 0;

	private String countFilename;

	public DailyCountPreStep(){
		super();
		registerParameterName("countFilename");
		registerParameterName("maximumCount");
	}
	
	public String getIdentifier() {
		return "DailyCountPreStep";
	}
	
	public String getDescription(){
		return "Pre-processing step for setting a maximum number of records daily.";
	}
	
	public String getName() {
		return "DailyCountPreStep";
	}
	
	public int getMaximumCount() {
		return maximumCount;
	}

	public void setMaximumCount(int maximumCount) {
		if (maximumCount < 0) {
			throw new IllegalArgumentException("The 'maximumCount' parameter must be >= 0");
		}
		this.maximumCount = maximumCount;
	}

	public String getCountFilename() {
		return countFilename;
	}

	public void setCountFilename(String countFilename) {
		this.countFilename = countFilename;
	}

	public SupportedPipeline getSupportedPipeline(){
		return getPreProcessSupportPipeline();
	}
	

	 public void init(GlobalConfig config) {
		super.init(config);
		
		if (!isActive()){
			return;
		}
		
		try {
			// A missing or empty parameter counts as 0; values with spaces or letters fail
			// parseInt and become IllegalArgumentException.
			setMaximumCount(Integer.parseInt(StringUtils.defaultIfEmpty(parameters.getProperty("maximumCount"), "0")));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The maximumCount parameter must be numeric.");
		}
		
		setCountFilename(parameters.getProperty("countFilename"));
	}

	public void execute(Pipeline pipeline) throws StepException {
		if (!isActive()){
			log.info("The step is inactive.");
			return;
		}
		
		try {
			
			if (maximumCount == 0) {
				log.info("No check of daily count since maximumCount is not defined.");
				return;
			}
			
			if (countFilename == null) {
				throw new StepException("Parameter 'countFilename' is mandatory.");
			}
			
			CountManager countManager = null;
			File countFile = new File(countFilename);
			// A bare name such as counts.txt has no parent and is placed in the temp folder; a
			// path such as data/counts.txt is used as given.
			if (countFile.getParent() == null) {
				countManager = new CountManager(new File(getTempFolder(), countFilename));
			}
			else {
				countManager = new CountManager(countFile);
			}
			log.info(new StringBuffer("Using the following count file: '").append(countManager.getFile().getAbsolutePath()).append("'.").toString());
			log.info(new StringBuffer("Daily record count: ").append(countManager.getDailyRecordCount()).append(".").toString());
			// The manager's own current run holds -1, so only earlier runs count. For example,
			// earlier runs of 600 and 400 against a maximum of 1000 stop the run, while a total of
			// 999 lets it proceed.
			if (countManager.getDailyRecordCount() >= maximumCount) {
				int exitCode = DEFAULT_MAXIMUM_EXIT_CODE;
				String prop = System.getProperty(PROP_MAXIMUM_EXIT_CODE);
				if (StringUtils.isNotBlank(prop)) {
					try {
						// An unparseable value is logged, and the default exit code 1 remains.
						exitCode = Integer.parseInt(prop);
					}
					catch (NumberFormatException e) {
						log.warn(new StringBuffer("Invalid value '")
								.append(prop).append("' for system property ").append(PROP_MAXIMUM_EXIT_CODE).toString());
					}
				}
				
				log.info(new StringBuffer("The run was aborted since ")
								.append(countManager.getDailyRecordCount())
								.append(" records were extracted today and the maximum is set to ")
								.append(maximumCount)
								.append(". Next reset of the counter will occur ")
								.append(countManager.getNextResetTime())
								.append(". ")
								.append("Exiting with code: ")
								.append(exitCode)
								.append("\n")
							.toString()
				);
				
				// Ends the JVM here, so no later step runs, and this manager never writes to the
				// count file.
				System.exit(exitCode);
			}

		}catch (IOException e) {
			// I/O failures, such as a failed rename of the previous day's file, are reported with
			// the IO workflow error code.
			WorkflowError error = WorkflowHelper.createWorkflowError(WorkflowErrorCode.IO, e);
			throw new StepException(error);
		} catch (Exception e) {
			throw new StepException(e);
		}
	}
	
}
