package com.fentatix.integration.client.customstep.tools.document;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil;
import eu.medsea.mimeutil.detector.MagicMimeMimeDetector;

import java.io.File;

import org.apache.commons.lang.ArrayUtils;

/**
 * Document info builder class. Used to initialize the correct DocumentInfo implementation based on the file MIME type.
 */
public class DocumentInfoBuilder
{
    public static final String PDF_MIME_TYPE = "application/pdf";

    static
    {
        // The files are temporary files without a .pdf name, so their type is read from their content.
        MimeUtil.registerMimeDetector( MagicMimeMimeDetector.class.getName() );
    }

    /**
     * Creates a DocumentInfo object out of a File object.
     * 
     * @param file the file object.
     * @return Returns a DocumentInfo instance.
     * @throws Exception if any exception occurs.
     */
    public DocumentInfo createDocumentInfo( File file ) throws Exception
    {
        // Detection may report several types for one file, so PDF handling applies when any of
        // them matches; MimeType equality decides the match.
        if ( ArrayUtils.contains( getMimeTypes( file ), new MimeType( PDF_MIME_TYPE ) ) )
        {
            // Parsing happens in the constructor, so a damaged PDF throws from here instead of
            // falling back to the default info.
            return new PdfDocumentInfo( file );
        }
        else
        {
            return new DefaultDocumentInfo( file );
        }
    }

    /**
     * Tests if the file format is supported or not. Here, only PDF formatted files are supported for fetching the
     * document properties.
     * 
     * @param file The file to process.
     * @return <code>true</code> if the file specified is supported.
     */
    public boolean isSupported( File file )
    {
        // Must stay the same test as in createDocumentInfo, so that a supported file is always the
        // one given PDF metadata.
        return ArrayUtils.contains( getMimeTypes( file ), new MimeType( PDF_MIME_TYPE ) );
    }

    /**
     * Returns all the mime types of a file.
     * 
     * @param file The file you want the mime types of.
     * @return All the mime types representing the file specified.
     */
    private MimeType[] getMimeTypes( File file )
    {
        // The raw collection is copied into a typed array so ArrayUtils.contains can compare
        // MimeType objects.
        return (MimeType[]) MimeUtil.getMimeTypes( file ).toArray( new MimeType[0] );
    }
}
