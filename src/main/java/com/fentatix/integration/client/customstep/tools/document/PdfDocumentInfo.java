package com.fentatix.integration.client.customstep.tools.document;

import de.intarsys.pdf.parser.COSLoadException;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.tools.locator.FileLocator;

import java.io.File;
import java.io.IOException;

/**
 * PDF Document metadata.
 */
public class PdfDocumentInfo implements DocumentInfo
{
    /**
     * The name of the entity who created the document.
     */
    private String author;

    /**
     * The name of the creator of the document.
     */
    private String creator;

    /**
     * The name of the document.
     */
    private String name;

    /**
     * The subject of the document.
     */
    private String subject;

    /**
     * The title of the document.
     */
    private String title;

    /**
     * Constructor. Fetches the metadata from a PDF file.
     * 
     * @param file PDF file
     * @throws IOException Throws an I/O Exception is any read error has occured.
     * @throws COSLoadException Throws a load error if any problem occurs with the decoding of the file.
     */
    public PdfDocumentInfo( File file ) throws IOException, COSLoadException
    {
        // Every value is copied into fields before the document is closed, so the getters never
        // touch the PDF again.
        FileLocator locator = new FileLocator( file );
        PDDocument pdf = PDDocument.createFromLocator( locator );
        try
        {
            this.author = pdf.getAuthor();
            this.creator = pdf.getCreator();
            // This is the name stored in the PDF, not the file name that DefaultDocumentInfo returns.
            this.name = pdf.getName();
            this.subject = pdf.getSubject();
            this.title = pdf.getTitle();
        }
        finally
        {
            // Closed after all five fields are read, or after a failed read; reading metadata after
            // this point would need the document reopened.
            pdf.close();
        }
    }

    /**
     * Get the name of the entity who created the document.
     * 
     * @return the name of the entity who created the document
     */
    public String getAuthor()
    {
        return this.author;
    }

    /**
     * Get the name of the creator of the document.
     * 
     * @return the name of the creator of the document
     */
    public String getCreator()
    {
        return this.creator;
    }

    /**
     * Get the name of the document.
     * 
     * @return the name of the document
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Get the subject of the document.
     * 
     * @return the subject of the document
     */
    public String getSubject()
    {
        return this.subject;
    }

    /**
     * Get the title of the document.
     * 
     * @return the title of the document
     */
    public String getTitle()
    {
        return this.title;
    }
}
