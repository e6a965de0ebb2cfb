package com.fentatix.integration.client.step;

import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.util.Properties;

/**
 * Stand-in for the integration client's base class of custom steps: it holds what the client hands a step (its
 * parameters, temp folder and product code) and the step's lifecycle.
 */
public abstract class BaseCustomStep
{
    protected Properties parameters = new Properties();
    protected String tempFolder;
    protected String productCode;

    /**
     * Called by the client once the parameters are set, before any execution.
     */
    public void init( GlobalConfig config )
    {
    }

    /**
     * Hands the step its configuration, as the client does before init.
     */
    public void configure( Properties parameters, String tempFolder, String productCode )
    {
        this.parameters = parameters;
        this.tempFolder = tempFolder;
        this.productCode = productCode;
    }

    protected SupportedPipeline getPreProcessSupportPipeline()
    {
        return new SupportedPipeline();
    }

    protected SupportedPipeline getPostProcessSupportPipeline()
    {
        return new SupportedPipeline();
    }

    /**
     * Default: the step accepts any message, in either phase.
     */
    public SupportedPipeline getSupportedPipeline()
    {
        return new SupportedPipeline();
    }

    public abstract void execute( Pipeline pipeline ) throws StepException;

    public abstract String getIdentifier();

    public abstract String getName();

    public abstract String getDescription();
}
