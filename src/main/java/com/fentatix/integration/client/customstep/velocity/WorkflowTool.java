/*
 * Exposes the run dates of the current pipeline to Velocity templates. The constructor copies them
 * from the RunDateManager stored under the "RunDateManager" document property; with no pipeline or
 * no manager all three dates stay null.
 */
package com.fentatix.integration.client.customstep.velocity;

import com.fentatix.integration.client.customstep.lrd.RunDateManager;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Pipeline;

import java.util.Date;

/**
 * Provides access to workflow variables from within velocity templates.
 */
public class WorkflowTool {

    private Date runDate;
    private Date lastRunDate;
    private Date effectiveRunDate;

    public WorkflowTool(Pipeline pipeline, GlobalConfig config) {
        if (pipeline != null) {
            // The dates are fetched once here; the getters return these references without
            // consulting the manager again.
            RunDateManager runDateManager = (RunDateManager) pipeline.documentProperties().get("RunDateManager");
            if (runDateManager != null) {
                runDate = runDateManager.getRunDate();
                lastRunDate = runDateManager.getLastRunDate();
                effectiveRunDate = runDateManager.getEffectiveRunDate();
            }
        }
    }


    public Date getRunDate() {
        return runDate;
    }

    public Date getLastRunDate() {
        return lastRunDate;
    }

    public Date getEffectiveRunDate() {
        return effectiveRunDate;
    }

}
