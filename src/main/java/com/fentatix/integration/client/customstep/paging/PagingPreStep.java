/*
 * Prepares each run of a paged query. It reads the query file, picks the paging size, and builds a
 * PagingManager from the paging file and the run dates found under the RunDateManager key. If the
 * saved state shows paging is complete, it deletes the paging file and ends the JVM; otherwise it
 * moves to the next page and writes a copy of the query with the adjusted paging size and a
 * pageindex attribute, pointing the request message at that copy. The manager is left in the
 * pipeline document properties for PagingPostStep, which records the page's record count and saves
 * the state.
 */
package com.fentatix.integration.client.customstep.paging;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.lrd.RunDateManager;
import com.fentatix.integration.client.customstep.util.IOHelper;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.QueryRuntimeHelper;
import com.fentatix.integration.client.workflow.WorkflowHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.WorkflowError;
import com.fentatix.ws.integration.client.WorkflowErrorCode;
import com.fentatix.ws.integration.query.QueryDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;

import javax.xml.namespace.QName;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;

public class PagingPreStep extends BaseCustomStep {

	private static Logger log = Logger.getLogger(PagingPreStep.class);

	private static final String PAGE_INDEX_ATTRIBUTE = "pageindex";

	/**
	 * System property that overrides the exit code used when paging is complete; a blank or
	 * non-numeric value leaves DEFAULT_COMPLETE_EXIT_CODE in place.
	 */
	private static final String PROP_COMPLETE_EXIT_CODE = "com.fentatix.client.customstep.PagingPreStep.CompleteExitCode";

	private static final int DEFAULT_COMPLETE_EXIT_CODE = 0;

	private GlobalConfig globalConfig;

	protected int pagingSize = 0;

	protected int decreaseFactor = 0;

	private String pagingFilename;

	public PagingPreStep() {
		registerParameterName("pagingSize");
		registerParameterName("decreaseFactor");
		registerParameterName("pagingFilename");
	}

	public String getIdentifier() {
		return "PagingPreStep";
	}

	public String getDescription() {
		return "Pre-processing step for paging";
	}

	public String getName() {
		return "PagingPreStep";
	}

	public int getPagingSize() {
		return pagingSize;
	}

	public void setPagingSize(int pagingSize) {
		// Validate the parameter
		if (pagingSize < 0) {
			throw new IllegalArgumentException("The 'pagingSize' parameter must be >= 0");
		}
		this.pagingSize = pagingSize;
	}

	public int getDecreaseFactor() {
		return decreaseFactor;
	}

	public void setDecreaseFactor(int decreaseFactor) {
		// Validate the parameter
		if (decreaseFactor < 0) {
			throw new IllegalArgumentException("The 'decreaseFactor' parameter must be >= 0");
		}
		if (decreaseFactor >= 100) {
			throw new IllegalArgumentException("The 'decreaseFactor' parameter must be < 100");
		}
		this.decreaseFactor = decreaseFactor;
	}

	public String getPagingFilename() {
		return pagingFilename;
	}

	public void setPagingFilename(String pagingFilename) {
		this.pagingFilename = pagingFilename;
	}

	public void init(GlobalConfig globalConfig) {
		super.init(globalConfig);

		this.globalConfig = globalConfig;

		if (!isActive()) {
			return;
		}

		// Missing or empty parameters default to 0, which for pagingSize defers to the query's own
		// paging size in execute. Parse failures become IllegalArgumentException, while range
		// checks come from the setters.
		try {
			setPagingSize(Integer.parseInt(StringUtils.defaultIfEmpty(parameters.getProperty("pagingSize"), "0")));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The pagingSize parameter must be numeric.");
		}
		try {
			setDecreaseFactor(Integer.parseInt(StringUtils.defaultIfEmpty(parameters.getProperty("decreaseFactor"), "0")));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The decreaseFactor parameter must be numeric.");
		}
		setPagingFilename(parameters.getProperty("pagingFilename"));
	}

	public void execute(Pipeline pipeline) throws StepException {
		if (!isActive()) {
			log.info("The step is inactive.");
			return;
		}

		try {
			Message requestInfo = pipeline.getRequestMessage();

			String queryFilename = requestInfo.getCurrentFile();
			if (queryFilename == null) {
				queryFilename = requestInfo.getOriginalFile();
			}
			File queryFile = new File(queryFilename);
			queryFile = IOHelper.getDecompressedFile(queryFile);

			QueryDocument.Query query = QueryRuntimeHelper.loadQueryInStep(queryFile, this.productCode);

			// If the paging size specified as a parameter of PagingPreStep is non-zero, it
			// takes precedence over the one provided with the query
			BigInteger pagingSize = query.getPagingsize();
			if (this.pagingSize > 0) {
				pagingSize = BigInteger.valueOf(this.pagingSize);
			}
			// A size of 0 gives a single page: on the next run isComplete holds because the
			// adjusted size is 0.
			if (pagingSize == null) {
				pagingSize = BigInteger.valueOf(0);
			}
			
			// Determine the paging file
			String pgnFilename;
			if (this.pagingFilename != null) {
				pgnFilename = this.pagingFilename;
			} else {
				pgnFilename = this.globalConfig.getGeneral().getConfigurationIdentifier();
			}
			if (! PagingManager.PAGING_EXTENSION.equals(FilenameUtils.getExtension(pgnFilename))) {
				pgnFilename = pgnFilename + "." + PagingManager.PAGING_EXTENSION;
			}
			File pgnFile = null;
			// For example, with no pagingFilename and a configuration identifier abc, the file is
			// abc.pgn in the temp folder. A name with a directory part, such as dir/x.pgn, is used
			// as given, relative to the working directory.
			if (StringUtils.isBlank(FilenameUtils.getPath(pgnFilename))) {
				pgnFile = new File(getTempFolder(), pgnFilename);
			} else {
				pgnFile = new File(pgnFilename);
			}
			log.info("Using the following paging file: '" + pgnFile.getAbsolutePath() + "'.");

			RunDateManager runDateManager = (RunDateManager)pipeline.documentProperties().get("RunDateManager");
			Date lastRunDate = null;
			Date currentRunDate = null;
			if (runDateManager != null) {
				lastRunDate = runDateManager.getLastRunDate();
				currentRunDate = runDateManager.getRunDate();
			}
			// The constructor restores the page index and record count from an existing file and
			// throws if the decrease factor or run dates differ from the saved ones. The paging
			// size may be rescaled or kept at the saved value.
			PagingManager pagingManager = new PagingManager(pgnFile, pagingSize.intValue(), this.decreaseFactor, lastRunDate, currentRunDate);
			
			// Stored before the completion check so PagingPostStep can find it; when this step is
			// inactive nothing is stored and the post-step skips.
			pipeline.documentProperties().put(PagingManager.PIPELINE_KEY, pagingManager);

			// If paging is complete, delete the paging file and exit
			if (pagingManager.isComplete()) {				

				pagingManager.delete();
				
					// Determine the exit code to use (may be overridden by a system property)
					int exitCode = DEFAULT_COMPLETE_EXIT_CODE;
					String prop = System.getProperty(PROP_COMPLETE_EXIT_CODE);
					if (StringUtils.isNotBlank(prop)) {
						try {
							exitCode = Integer.parseInt(prop);
						} catch (NumberFormatException e) {
							// Ignore here, the default exit code will be used
							log.warn("Invalid value '" + prop + "' for system property " + PROP_COMPLETE_EXIT_CODE);
						}
					}

				log.info("The run was aborted since the paging is complete. Exiting with code: " + exitCode + "\n");
				
				// This ends the whole JVM, so no later step, including the post-step, runs once
				// paging is complete.
				System.exit(exitCode);
			} else {
				// Moves to the next page, resets the record count to -1, and shrinks the adjusted
				// size by decreaseFactor percent for each page beyond the first. For example, size
				// 100 and factor 10 give 100, 90 and 81 for pages 1 to 3.
				pagingManager.addNewPage();
			}
			
			log.info("Using pagingSize = " + pagingManager.getAdjustedPagingSize() + " and pageIndex = " + 
				pagingManager.getCurrentPageIndex() + ".");
			
			// Save the updated query
			File outFile = createTempFile();
			setPagingSizeAndPageIndex(query, outFile, pagingManager.getAdjustedPagingSize(), pagingManager.getCurrentPageIndex());
			
			// Update the current input file in the request message info
			requestInfo.setCurrentFile(outFile.getAbsolutePath());

		} catch (IOException e) {
			WorkflowError workflowError = WorkflowHelper.createWorkflowError(WorkflowErrorCode.IO, e);
			throw new StepException(workflowError);
		} catch (Exception e) {
			throw new StepException(e);
		}
	}

	/**
	 * Rebuilds the comma-separated attributes with pageindex first and any earlier pageindex
	 * dropped, then saves the query under a synthetic query root element. For example,
	 * a=1,pageindex=2 with page 3 becomes pageindex=3,a=1.
	 */
	protected void setPagingSizeAndPageIndex(QueryDocument.Query query, File outFile, int pagingSize, int pageIndex) throws StepException, IOException {

		query.setPagingsize(BigInteger.valueOf(pagingSize));

		String[] keyVals = new String[0];
		if (query.getAttributes() != null) {
			keyVals = query.getAttributes().split(",");
		}

		// Put the pageindex first
		String newAttrs = PAGE_INDEX_ATTRIBUTE + "=" + pageIndex;

		for (int i = 0; i < keyVals.length; i++) {
			// skip it since we added it in front
			String thisKey = keyVals[i].split("=")[0];
			if (!thisKey.equals(PAGE_INDEX_ATTRIBUTE)) {
				newAttrs += ",";
				newAttrs += keyVals[i];
			}
		}
		query.setAttributes(newAttrs);

		XmlOptions opts = new XmlOptions();
		opts.setSaveSyntheticDocumentElement(new QName(query.getDomNode().getNamespaceURI(), "query", "quer"));
		OutputStream os = com.fentatix.integration.client.util.IOHelper.getOutputStream(new FileOutputStream(outFile), this.getClass().getName());
		try {
			query.save(os, opts);
			// Closing explicitly lets a close failure surface as an IOException, while
			// closeQuietly in finally handles a failure in save without hiding its exception.
			os.close();
		} finally {
			IOUtils.closeQuietly(os);
		}
	}
}
