package com.fentatix.ws.integration.client;

/**
 * Stand-in for the integration client's message: the request or the response, with its original file, the current
 * file that the next step takes, and its format.
 */
public class Message
{
    private String originalFile;
    private String currentFile;
    private MessageFormat.Enum format;

    public Message( String originalFile, MessageFormat.Enum format )
    {
        this.originalFile = originalFile;
        this.format = format;
    }

    public String getOriginalFile()
    {
        return originalFile;
    }

    public void setOriginalFile( String originalFile )
    {
        this.originalFile = originalFile;
    }

    public String getCurrentFile()
    {
        return currentFile;
    }

    public void setCurrentFile( String currentFile )
    {
        this.currentFile = currentFile;
    }

    public boolean isSetCurrentFile()
    {
        return currentFile != null;
    }

    public MessageFormat.Enum getFormat()
    {
        return format;
    }

    public void setFormat( MessageFormat.Enum format )
    {
        this.format = format;
    }
}
