package com.fentatix.integration.client.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the integration client's I/O helper. Temporary files are zip-compressed when the system property
 * com.fentatix.integration.client.compressTemporaryFiles is "true" (off by default).
 */
public class IOHelper
{
    public static final String COMPRESS_PROPERTY = "com.fentatix.integration.client.compressTemporaryFiles";

    public static boolean isCompressingTemporaryFile()
    {
        return Boolean.getBoolean( COMPRESS_PROPERTY );
    }

    /**
     * @return True when the file's content is a zip archive.
     */
    public static boolean isFileCompressed( File file ) throws IOException
    {
        InputStream is = new FileInputStream( file );
        try
        {
            byte[] magic = new byte[4];
            return IOUtils.read( is, magic ) == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
        }
        finally
        {
            is.close();
        }
    }

    /**
     * @return The plain content of the file: the first entry of a compressed file while temporary files are
     *         compressed, else the file as it is.
     */
    public static InputStream getInputStream( File file ) throws IOException
    {
        InputStream is = new BufferedInputStream( new FileInputStream( file ) );
        if ( !isCompressingTemporaryFile() || !isFileCompressed( file ) )
        {
            return is;
        }
        ZipInputStream zis = new ZipInputStream( is );
        zis.getNextEntry();
        return zis;
    }

    /**
     * @return The stream, wrapped in a zip stream with one entry of that name when temporary files are compressed;
     *         closing it finishes the file.
     */
    public static OutputStream getOutputStream( OutputStream os, String entryName ) throws IOException
    {
        if ( !isCompressingTemporaryFile() )
        {
            return os;
        }
        ZipOutputStream zos = new ZipOutputStream( os );
        zos.putNextEntry( new ZipEntry( entryName ) );
        return zos;
    }

    public static File createTempFile( String folder ) throws IOException
    {
        File dir = new File( folder );
        dir.mkdirs();
        return File.createTempFile( "IntegrationClient", isCompressingTemporaryFile() ? ".zip" : null, dir );
    }

    public static void transferStreamToFile( InputStream is, File file ) throws IOException
    {
        OutputStream os = new FileOutputStream( file );
        try
        {
            IOUtils.copy( is, os );
        }
        finally
        {
            os.close();
        }
    }
}
