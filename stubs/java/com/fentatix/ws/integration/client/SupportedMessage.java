package com.fentatix.ws.integration.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the integration client's description of a supported message: its formats.
 */
public class SupportedMessage
{
    private SupportedFormats supportedFormats;

    public SupportedFormats addNewSupportedFormats()
    {
        supportedFormats = new SupportedFormats();
        return supportedFormats;
    }

    public SupportedFormats getSupportedFormats()
    {
        return supportedFormats;
    }

    /**
     * A list of formats.
     */
    public static class SupportedFormats
    {
        private final List formats = new ArrayList();

        public void addFormat( MessageFormat.Enum format )
        {
            formats.add( format );
        }
    }
}
