package com.fentatix.integration.client.customstep.lrd;

import com.fentatix.integration.client.customstep.BaseCustomStep;
import com.fentatix.integration.client.customstep.paging.PagingManager;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.ws.integration.client.Pipeline;

import org.apache.log4j.Logger;

/**
 * Post-processing step for LRD filter.
 */
public class LRDPostStep extends BaseCustomStep {

	private static Logger log = Logger.getLogger(LRDPostStep.class);

	/**
	 * {@inheritDoc}
	 */
	public String getIdentifier() {

		return "LRDPostStep";
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription() {
		return "Post-processing step for LRD filter";
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return "LRDPostStep";
	}

	/**
	 * {@inheritDoc}
	 */
	public void execute(Pipeline pPipeline) throws StepException {

		if (!isActive()) {
			log.info("The step is inactive.");
			return;
		}

		try {
			/*
			 * Save the last run date.
			 */
			RunDateManager runDateManager = (RunDateManager) pPipeline
					.documentProperties().get("RunDateManager");
			// This key matches what LRDPreStep stores, and without it there is no run date to
			// save.
			if (runDateManager == null) {
				return;
			}
			PagingManager pagingManager = (PagingManager) pPipeline
					.documentProperties().get("PagingManager");
			// With no PagingManager the date is saved on every run. With paging it is saved only
			// once the last page is done, not once per page.
			if (pagingManager != null && !pagingManager.isComplete()) {
				/*
				 * Only save the last run date if the execution is over meaning
				 * that the step is processing the last page.
				 */
				return;
			}
			runDateManager.saveLastRunDate();

		} catch (Exception e) {
			// Any failure, including one from saving, is reported as a StepException.
			throw new StepException(e);
		}
	}
}
