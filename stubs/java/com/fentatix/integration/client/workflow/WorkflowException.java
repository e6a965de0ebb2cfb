package com.fentatix.integration.client.workflow;

/**
 * Stand-in for the integration client's workflow failure.
 */
public class WorkflowException extends Exception
{
    public WorkflowException( String message )
    {
        super( message );
    }
}
