package com.fentatix.ws.integration.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the integration client's description of the messages that a step supports.
 */
public class SupportedPipeline
{
    private final List supportedRequestMessages = new ArrayList();
    private final List supportedResponseMessages = new ArrayList();

    public SupportedMessage addNewSupportedRequestMessage()
    {
        SupportedMessage message = new SupportedMessage();
        supportedRequestMessages.add( message );
        return message;
    }

    public SupportedMessage addNewSupportedResponseMessage()
    {
        SupportedMessage message = new SupportedMessage();
        supportedResponseMessages.add( message );
        return message;
    }
}
