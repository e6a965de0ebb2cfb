package com.fentatix.integration.client.step;

import com.fentatix.ws.integration.client.WorkflowError;

/**
 * Stand-in for the integration client's step failure: it ends the run.
 */
public class StepException extends Exception
{
    public StepException( String message )
    {
        super( message );
    }

    public StepException( Throwable cause )
    {
        super( cause );
    }

    public StepException( WorkflowError error )
    {
        super( error.getCode() + ": " + error.getCause(), error.getCause() );
    }
}
