package com.fentatix.integration.client.customstep.tools.document;

import java.io.File;

/**
 * Document metadata.
 */
public class DefaultDocumentInfo implements DocumentInfo
{
    /**
     * Only the name is derived, from the file name; author, creator, subject and title always
     * return null for files handled here.
     */
    private File file;

    /**
     * Constructor
     * 
     * @param file the file associated to this document.
     */
    public DefaultDocumentInfo( File file )
    {
        this.file = file;
    }

    /**
     * @see DocumentInfo#getAuthor()
     */
    public String getAuthor()
    {
        return null;
    }

    /**
     * @see DocumentInfo#getCreator()
     */
    public String getCreator()
    {
        return null;
    }

    /**
     * @see DocumentInfo#getName()
     */
    public String getName()
    {
        // Last path segment only, e.g. "report.txt" for "/tmp/in/report.txt". A null file passed
        // to the constructor fails here, not at construction.
        return file.getName();
    }

    /**
     * @see DocumentInfo#getSubject()
     */
    public String getSubject()
    {
        return null;
    }

    /**
     * @see DocumentInfo#getTitle()
     */
    public String getTitle()
    {
        return null;
    }
}
