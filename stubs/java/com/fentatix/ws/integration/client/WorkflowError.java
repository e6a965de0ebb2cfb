package com.fentatix.ws.integration.client;

/**
 * Stand-in for the integration client's workflow error: a code and its cause.
 */
public class WorkflowError
{
    private final WorkflowErrorCode code;
    private final Throwable cause;

    public WorkflowError( WorkflowErrorCode code, Throwable cause )
    {
        this.code = code;
        this.cause = cause;
    }

    public WorkflowErrorCode getCode()
    {
        return code;
    }

    public Throwable getCause()
    {
        return cause;
    }
}
