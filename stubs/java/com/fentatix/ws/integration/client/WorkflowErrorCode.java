package com.fentatix.ws.integration.client;

/**
 * Stand-in for the integration client's workflow error codes.
 */
public final class WorkflowErrorCode
{
    public static final WorkflowErrorCode IO = new WorkflowErrorCode( "IO" );

    private final String name;

    private WorkflowErrorCode( String name )
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
