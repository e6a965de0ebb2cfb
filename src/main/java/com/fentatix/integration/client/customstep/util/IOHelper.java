package com.fentatix.integration.client.customstep.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Utility class for I/O operations.
 */
public class IOHelper
{
    /**
     * Returns a compressed file from the specified original file. The temporary file is created in the specified temp
     * folder. If the original file is already compressed, it will be used as-is and returned.
     * 
     * @param pOriginalFile Original file.
     * @param pTempFolder Temporary folder where to create the temporary file.
     * @param pEntry Name of the entry to use in the zip.
     * @return Returns a compressed file object.
     * @throws IOException If any error occurs while creating the compressed file.
     */
    public static File getCompressedFile( File pOriginalFile, File pTempFolder, String pEntry ) throws IOException
    {
        // Calls qualified with com.fentatix.integration.client.util name the other IOHelper; this
        // class has the same simple name.
        if ( com.fentatix.integration.client.util.IOHelper.isFileCompressed( pOriginalFile ) )
        {
            // The caller's own file is returned, not a new temporary one, so deleting the result
            // deletes the original.
            return pOriginalFile;
        }
        else
        {
            InputStream is = null;
            OutputStream os = null;

            try
            {
                is = new BufferedInputStream( new FileInputStream( pOriginalFile ) );

                File outFile = com.fentatix.integration.client.util.IOHelper.createTempFile( pTempFolder.getPath() );
                // The wrapping stream gets pEntry as the zip entry name; the buffer sits outside
                // it so writes reach it in blocks.
                os = new BufferedOutputStream( com.fentatix.integration.client.util.IOHelper.getOutputStream( new FileOutputStream( outFile ),
                                                                                                           pEntry ) );
                IOUtils.copy( is, os );
                return outFile;
            }
            finally
            {
                // The input closes first; closing os then flushes the buffer and finishes the
                // compressed output. The finally block runs before outFile reaches the caller, so
                // the file is complete by then.
                if ( is != null )
                {
                    is.close();
                }

                if ( os != null )
                {
                    os.close();
                }
            }
        }
    }

    /**
     * Returns a decompressed file from the specified zip file. The decompressed file will have the name of the original
     * file but without the extension. The contents of the first zip entry will be used. If the specified file is not
     * compressed, it will be returned as-is.
     * 
     * @param pCompressedFile Compressed file.
     * @return Returns a decompressed file object.
     * @throws IOException If any error occurs while decompressing the file.
     */
    public static File getDecompressedFile( File pCompressedFile ) throws IOException
    {
        if ( !com.fentatix.integration.client.util.IOHelper.isFileCompressed( pCompressedFile ) )
        {
            return pCompressedFile;
        }

        String inFile = pCompressedFile.getAbsolutePath();
        // Only the last extension is removed: "/tmp/data.csv.zip" gives "/tmp/data.csv". The name
        // must have an extension, because indexOfExtension returns -1 without one.
        File outFile = new File( inFile.substring( 0, FilenameUtils.indexOfExtension( inFile ) ) );

        // An existing file at that path is overwritten.
        getDecompressedFile( pCompressedFile, outFile );

        return outFile;
    }

    /**
     * Decompresses the specified zip file into the destination file. The contents of the first zip entry will be used.
     * If the specified file is not compressed, it will be copied as-is to the destination file.
     * 
     * @param pCompressedFile Compressed file.
     * @param pDestFile File where to save the decompressed content of the file.
     * @throws IOException If any error occurs while decompressing the file.
     */
    public static void getDecompressedFile( File pCompressedFile, File pDestFile ) throws IOException
    {
        if ( !com.fentatix.integration.client.util.IOHelper.isFileCompressed( pCompressedFile ) )
        {
            // The original is copied, not moved, so both files remain afterwards.
            org.apache.commons.io.FileUtils.copyFile( pCompressedFile, pDestFile );
        }
        else
        {
            ZipInputStream is = null;
            OutputStream os = null;

            try
            {
                String inFile = pCompressedFile.getAbsolutePath();
                is = new ZipInputStream( new BufferedInputStream( new FileInputStream( inFile ) ) );
                // Only the first entry is read, and any others are ignored. An archive with no
                // entries yields an empty output file, because reads then return end of stream.
                is.getNextEntry(); // Go to the first entry

                // Write the uncompressed file
                os = new BufferedOutputStream( new FileOutputStream( pDestFile ) );
                IOUtils.copy( is, os );
            }
            finally
            {
                if ( is != null )
                {
                    // Closing the zip stream first does not affect output already written; os is
                    // flushed when it closes.
                    is.close();
                }

                if ( os != null )
                {
                    os.close();
                }
            }
        }
    }
}
