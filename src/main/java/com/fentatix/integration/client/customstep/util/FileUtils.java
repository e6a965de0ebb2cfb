package com.fentatix.integration.client.customstep.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;

/**
 * Custom step file utilities.
 */
public final class FileUtils
{
    /**
     * Creates an empty temporary file. The filename will be based on the specified name and will contain the
     * extension .zip if compression has been enabled.
     * 
     * @param folder The working folder to use.
     * @param prefix The prefix to use for the filename.
     * @return Returns a valid file handle.
     * @throws IOException if the file cannot be created.
     * @see #createTempFile(String, String, boolean)
     */
    public static File createTempFile( String folder, String prefix ) throws IOException
    {
        return createTempFile( folder, prefix, false );
    }

    /**
     * Creates an empty temporary file. The filename will be based on the specified name and will contain the
     * extension .zip if compression has been enabled.
     * 
     * @param folder The working folder to use (can be null).
     * @param prefix The prefix to use for the filename.
     * @param deleteOnExit Indicates if the file should be deleted once the execution exits.
     * @return Returns a valid file handle.
     * @throws IOException if the file cannot be created.
     */
    public static File createTempFile( String folder, String prefix, boolean deleteOnExit ) throws IOException
    {
        String suffix = null;

        if ( com.fentatix.integration.client.util.IOHelper.isCompressingTemporaryFile() )
        {
            // Use compression on normal use
            suffix = ".zip";
        }

        File file;

        if ( folder != null && folder.length() > 0 )
        {
            File _folder = new File( folder );

            // Make sure the folder exists
            if ( !_folder.exists() && !_folder.mkdirs() )
                throw new IOException( new StringBuffer().append( "Cannot create the specified folder: " ).append( folder ).toString() );

            file = File.createTempFile( prefix, suffix, _folder );
        }
        else
        {
            file = File.createTempFile( prefix, suffix );
        }

        if ( deleteOnExit )
        {
            file.deleteOnExit();
        }

        return file;
    }

    /**
     * Sorts the specified array of files by its name.
     * 
     * @param files The list of files.
     * @param asc Indicates if the sorting is to be done ascendantly.
     */
    public static void sortFilesByName( File[] files, final boolean asc )
    {
        Arrays.sort( files, new Comparator()
        {
            public int compare( Object o1, Object o2 )
            {
                int compare = ( (File) o1 ).getName().compareTo( ( (File) o2 ).getName() );
                return asc ? compare : -compare;
            }
        } );
    }

    /**
     * Sanitizes a filename to be compatible with most systems. The invalid characters [58 ":" ; 47 "/" ; 92 "\" ; 42
     * "*" 63 "?" ; 124 "|" ; 60 "<" ; 62 ">" ] will be replaced by the character "_" and the control characters
     * [0...31] will be removed. In addition, the extension will be left unchanged and the filename length will be
     * truncated to a 180 chars.
     * 
     * @param filename The original filename.
     * @return Returns the sanitized filename.
     */
    public static String sanitizeFilename( String filename )
    {
        int index = filename.lastIndexOf( "." );
        if ( index > 0 )
        {
            filename = new StringBuffer().append( StringUtils.left( filename.substring( 0, index ), 180 ) ).append( "." ).append( filename.substring( index
                                                                                                                                                     + 1 ) ).toString();
        }
        else
        {
            filename = StringUtils.left( filename, 180 );
        }
        filename = filename.replaceAll( "[:\\\\/*?|<>]", "_" );
        filename = filename.replaceAll( "[\\u0000-\\u001F]", "" );

        return filename;
    }

    /**
     * Resolves a folder's path against a base folder and keeps it inside that folder.
     * 
     * @param base The folder the result must stay in.
     * @param path The folder's path, relative to the base or absolute; empty for the base itself.
     * @return Returns the folder, as an absolute path.
     * @throws IOException If the folder lies outside the base.
     */
    public static File getFolderInside( File base, String path ) throws IOException
    {
        Path root = base.getAbsoluteFile().toPath().normalize();
        Path folder = root.resolve( path ).normalize();
        if ( !folder.startsWith( root ) )
            throw new IOException( new StringBuffer().append( "The folder '" ).append( path ).append( "' lies outside " ).append( root ).append( "." ).toString() );

        return folder.toFile();
    }

    /**
     * Gets the number of lines for the specified file.
     * 
     * @param file The file.
     * @return Returns the number of lines.
     */
    public static int getLineCount( File file ) throws IOException
    {
        int lineCount = 0;
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader( new InputStreamReader( com.fentatix.integration.client.util.IOHelper.getInputStream( file ) ) );
            while ( reader.readLine() != null )
                lineCount++;
        }
        finally
        {
            if ( reader != null )
                reader.close();
        }

        return lineCount;
    }

    /**
     * Reads the specified file and outputs its content to a string value. Assumes that the file is a text file.
     * 
     * @param file The file to read.
     * @param encoding The encoding to be assigned to the character stream.
     * @return Returns a string with the content of the file.
     * @throws IOException If any error occurs while reading the file.
     */
    public static String readFileToString( File file, String encoding ) throws IOException
    {
        BufferedReader reader = new BufferedReader( new InputStreamReader( com.fentatix.integration.client.util.IOHelper.getInputStream( file ), encoding ) );
        try
        {
            String line = null;
            StringBuilder stringBuilder = new StringBuilder();
            String ls = System.getProperty( "line.separator" );
            while ( ( line = reader.readLine() ) != null )
            {
                stringBuilder.append( line );
                stringBuilder.append( ls );
            }
            return stringBuilder.toString();
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * Retrieves the files that matches the specified pattern. The path to the directory can be specified and will be
     * used without exception. If the passed path IS NOT a directory, an empty array is returned. If the passed
     * path is null, the current user directory (i.e. System.getProperty("user.dir") is used.
     * 
     * @param pattern The pattern to match (e.g. dir/*.xml, *123*.cvs).
     * @return Returns the list of files matching the specified pattern.
     * @throws IOException Throws an IO exception if anything goes wrong.
     */
    public static File[] getMatchingFiles( File pattern ) throws IOException
    {
        File dir = pattern.getParentFile();

        if ( dir == null )
        {
            // If no path is specified, use the current user directory
            dir = new File( System.getProperty( "user.dir" ) );
        }

        // Make sure the file is a directory before proceeding
        if ( !dir.isDirectory() )
            return new File[0];

        return dir.listFiles( (java.io.FileFilter) new WildcardFileFilter( new String[]
        { pattern.getName() } ) );
    }
}
