package com.fentatix.integration.client.customstep.ftp;

import com.fentatix.integration.client.customstep.util.FileUtils;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds the file-matching logic shared by the FTP and SFTP upload steps.
 */
abstract class FtpUtil
{
    /**
     * Returns a matrix array of the matching original file, the remote directory and the remote filename.
     * <ul>
     * 	<li>[0]: String[] Array of matching file pattern for original file</li>
     * 	<li>[1]: String[] Array of remote directories to upload to</li>
     * 	<li>[2]: String[] Array of remote filenames to use for the upload</li>
     * </ul>
     * 
     * 
     * @param pipeline Pipeline
     * @param filename Filename to use for the current file
     * @param filePattern File pattern to use for matching additional files
     * @param remoteDirectory Remote directories, separated by "|", one per pattern
     * @return Array of arrays
     * @throws IOException I/O Error
     */
    public static String[][] getMatchingFiles(Pipeline pipeline, String filename, String filePattern, String remoteDirectory) throws IOException
    {
        File currentFile = null;
        String remoteFilename = null;

        // Get current file
        Message responseMessage = pipeline.getResponseMessage();
        Message requestMessage = pipeline.getRequestMessage();

        // The response message's current file takes precedence over the request's. The default
        // remote name comes from the matching message's original file name.
        if (responseMessage.isSetCurrentFile())
        {
            currentFile = new File(responseMessage.getCurrentFile());

            if (responseMessage.getOriginalFile() != null)
                remoteFilename = new File(responseMessage.getOriginalFile()).getName();
        }
        else
        {
            if (requestMessage.isSetCurrentFile())
                currentFile = new File(requestMessage.getCurrentFile());
            else
                currentFile = new File(requestMessage.getOriginalFile());

            if (requestMessage.getOriginalFile() != null)
                remoteFilename = new File(requestMessage.getOriginalFile()).getName();
        }

        // A blank filename falls back to the original file's name.
        if (StringUtils.isBlank(filename))
            filename = remoteFilename;

        // A blank pattern means that only the current file is uploaded.
        if (StringUtils.isBlank(filePattern))
            filePattern = ".";

        // A "." pattern stands for the current file
        boolean filenameRequired = false;
        String[] patterns = StringUtils.split(filePattern, "|");
        for (int i = 0; i < patterns.length; i++)
        {
            // A "." entry is replaced by the current file's path. That file is uploaded under the
            // filename, so a name must exist.
            if (patterns[i].trim().equals("."))
            {
                patterns[i] = currentFile.getPath();
                filenameRequired = true;
            }
        }

        filePattern = StringUtils.join(patterns, "|");

        // The current file is included but no name could be given or derived.
        if (StringUtils.isBlank(filename) && filenameRequired)
            throw new IllegalArgumentException("A value must be provided for the filename parameter.");

        // Array to receive the results
        String[][] files = new String[3][0];

        // Array of remote directories
        String directories[] = StringUtils.splitPreserveAllTokens(remoteDirectory, "|");

        // Loop on all patterns and add them to the list of files
        for (int i = 0; i < patterns.length; i++)
        {
            File[] tempFiles = FileUtils.getMatchingFiles(new File(patterns[i]));
            // Sorting by name makes the upload order within each pattern predictable.
            FileUtils.sortFilesByName(tempFiles, true);

            for (int j = 0; j < tempFiles.length; j++)
                files[0] = (String[])ArrayUtils.add(files[0], tempFiles[j].getPath());

            // Add remote directory locations
            String directory = "";
            // Patterns beyond the listed directories get "", which means no directory change.
            if (i < directories.length)
                directory = directories[i];

            for (int j = 0; j < tempFiles.length; j++)
                files[1] = (String[])ArrayUtils.add(files[1], directory);
        }

        // Set remote filename for each file (the current file gets the given filename)
        files[2] = new String[files[0].length];
        String updatedFilename = null;
        for (int i = 0; i < files[2].length; i++)
        {
            // The file whose path equals the current file's path takes the given filename. Every
            // other file keeps its own name, e.g. "/tmp/x.csv" with filename "out.csv" is sent as
            // "out.csv".
            if (files[0][i].equals(currentFile.getPath()))
            {
                updatedFilename = filename;
            }
            else
            {
                updatedFilename = new File(files[0][i]).getName();
            }

            files[2][i] = updatedFilename;
        }

        return files;
    }

}
