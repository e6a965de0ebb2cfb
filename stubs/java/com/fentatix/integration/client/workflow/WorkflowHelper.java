package com.fentatix.integration.client.workflow;

import com.fentatix.ws.integration.client.WorkflowError;
import com.fentatix.ws.integration.client.WorkflowErrorCode;

/**
 * Stand-in for the integration client's workflow helper.
 */
public class WorkflowHelper
{
    public static WorkflowError createWorkflowError( WorkflowErrorCode code, Throwable cause )
    {
        return new WorkflowError( code, cause );
    }
}
