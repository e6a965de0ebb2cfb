package com.fentatix.ws.integration.client;

/**
 * Stand-in for the integration client's global configuration: its general settings.
 */
public class GlobalConfig
{
    private final General general;

    public GlobalConfig( General general )
    {
        this.general = general;
    }

    public General getGeneral()
    {
        return general;
    }

    /**
     * The general settings: the formats of the request and the response, the configuration's identifier, and whether
     * temporary files are deleted at exit.
     */
    public static class General
    {
        private final Message requestMessage;
        private final Message responseMessage;
        private final String configurationIdentifier;
        private final boolean deleteTemporaryFiles;

        public General( Message requestMessage, Message responseMessage, String configurationIdentifier,
                        boolean deleteTemporaryFiles )
        {
            this.requestMessage = requestMessage;
            this.responseMessage = responseMessage;
            this.configurationIdentifier = configurationIdentifier;
            this.deleteTemporaryFiles = deleteTemporaryFiles;
        }

        public Message getRequestMessage()
        {
            return requestMessage;
        }

        public Message getResponseMessage()
        {
            return responseMessage;
        }

        public String getConfigurationIdentifier()
        {
            return configurationIdentifier;
        }

        public boolean getDeleteTemporaryFiles()
        {
            return deleteTemporaryFiles;
        }
    }
}
