package com.fentatix.ws.integration.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the integration client's pipeline: the request and response messages of one run, and the properties
 * that its steps share.
 */
public class Pipeline
{
    private final Message requestMessage;
    private final Message responseMessage;
    private final Map documentProperties = new HashMap();

    public Pipeline( Message requestMessage, Message responseMessage )
    {
        this.requestMessage = requestMessage;
        this.responseMessage = responseMessage;
    }

    public Message getRequestMessage()
    {
        return requestMessage;
    }

    public Message getResponseMessage()
    {
        return responseMessage;
    }

    public Map documentProperties()
    {
        return documentProperties;
    }
}
