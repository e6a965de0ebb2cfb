/*
 * Runs after the paged work and records how many records the page just processed. It takes the
 * PagingManager that the pre-step left in the pipeline document properties, copies the record
 * count from the CountManager into it, and saves the state to the paging file so the next run can
 * tell whether paging is complete. Without a PagingManager the step does nothing; without a
 * CountManager it fails.
 */
package com.fentatix.integration.client.customstep.paging;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.count.CountManager;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.WorkflowHelper;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.WorkflowError;
import com.fentatix.ws.integration.client.WorkflowErrorCode;

import java.io.IOException;

import org.apache.log4j.Logger;

public class PagingPostStep extends BaseCustomStep {

	private static Logger log = Logger.getLogger(PagingPostStep.class);

	public String getIdentifier() {
		return "PagingPostStep";
	}

	public String getDescription() {
		return "Post-processing step for paging";
	}

	public String getName() {
		return "PagingPostStep";
	}

	public void execute(Pipeline pipeline) throws StepException {
		if (!isActive()) {
			log.info("The step is inactive.");
			return;
		}
		PagingManager pagingManager = (PagingManager) pipeline.documentProperties().get(PagingManager.PIPELINE_KEY);
		if (pagingManager == null) {
			log.info("The step is skipped because the PagingPreStep was either inactive or skipped.");
			return;
		}
		CountManager countManager = (CountManager) pipeline.documentProperties().get(CountManager.PIPELINE_KEY);
		if (countManager == null) {
			throw new StepException("No CountManager was found in the pipeline.");
		}
		// The pre-step calls addNewPage before the run continues, so the page index here is at
		// least 1. A negative count from the CountManager is rejected and ends up wrapped in a
		// StepException.
		try {
	
			// Set the paging manager's current record count to that of the last file
			pagingManager.setCurrentRecordCount(countManager.getCurrentRecordCount());

			log.info("Iteration " + pagingManager.getCurrentPageIndex() + " " +
				"contains " + pagingManager.getCurrentRecordCount() + " records.");			
			
			// Save changes done to the paging manager
			pagingManager.save();
			
		} catch (IOException e) {
			WorkflowError workflowError = WorkflowHelper.createWorkflowError(WorkflowErrorCode.IO, e);
			throw new StepException(workflowError);
		} catch (Exception e) {
			throw new StepException(e);
		}
	}
}
