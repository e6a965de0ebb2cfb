package com.fentatix.integration.client.customstep.ftp;

import com.fentatix.integration.client.customstep.util.RetryHelper;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

/**
 * This processing step uploads a file to an FTP server. 
 * By default, the name of the file sent is the name of the original data file.
 */
public class UploadFtpStep extends BaseFtpStep
{
    private static Logger log = Logger.getLogger(UploadFtpStep.class);

    protected String filename;
    protected String filePattern;

    public UploadFtpStep()
    {
        registerParameterName("filename");
        registerParameterName("filePattern");
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public String getFilePattern()
    {
        return filePattern;
    }

    public void setFilePattern(String filePattern)
    {
        this.filePattern = filePattern;
    }

    public String getIdentifier()
    {
        return "UploadFtpStep";
    }

    public String getDescription()
    {
        return "Processing step to upload the current file to an FTP server.";
    }

    public String getName()
    {
        return "UploadFtpStep";
    }

    public void init(GlobalConfig config)
    {
        super.init(config);
        if (!isActive())
            return;

        // Parameters are read only when the step is active. An inactive step keeps null values,
        // and execute returns before using them.
        filename = parameters.getProperty("filename");
        filePattern = parameters.getProperty("filePattern");
    }

    /**
     * Processing step that uploads the current file and the matching files to
     * the FTP server.
     * 
     * @param pipeline
     *            Pipeline
     * @throws StepException
     *             Step exception
     */
    public void execute(Pipeline pipeline) throws StepException
    {
        if (!isActive())
        {
            log.info("The step is inactive.");
            return;
        }

        try
        {
            // Get matching files
            String[][] files = FtpUtil.getMatchingFiles(pipeline, filename, filePattern, remoteDirectory);

            // Connect to server
            FTPClient ftp = getFtpClient();

            // Upload all files
            for (int i = 0; i < files[0].length; i++)
                doUpload(ftp, new File(files[0][i]), files[1][i], files[2][i]);
        }
        catch (Exception e)
        {
            throw new StepException(e);
        }
        finally
        {
            logout();
        }
    }

    /**
     * Single-file entry point that opens and closes its own connection.
     */
    public void upload(File file, String remoteDirectory, String remoteFilename) throws Exception {
        // Connect to server
        FTPClient ftp = getFtpClient();
        try {
            doUpload(ftp, file, remoteDirectory, remoteFilename);
        }
        finally {
            logout();
        }
    }

    /**
     * Uploads a file using a connected FTP client.
     * 
     * @param ftp FTP Client
     * @param file File to upload
     * @param remoteDirectory Remote "change" directory to use
     * @param remoteFilename Remote filename to use
     * @throws Exception
     */
    protected synchronized void doUpload(FTPClient ftp, File file, String remoteDirectory, String remoteFilename) throws Exception
    {
        // A new RetryHelper per file gives each file its own attempt budget.
        RetryHelper retry = new RetryHelper(nbRetries, retryFactor, retryInterval);
        InputStream is = null;
        boolean completed = false;
        boolean success = false;
        boolean cwd = false;
        String startDirectory = null;

        while (!completed)
        {
            try
            {
                // Only the local parameter is normalized. It must be non-null; getMatchingFiles
                // supplies "" when no directory applies.
                remoteDirectory = remoteDirectory.trim().replace("\\", "/");
                if (StringUtils.isNotBlank(remoteDirectory))
                {
                    log.info(new StringBuffer("Changing to remote directory: ").append(remoteDirectory).toString());
                    // changeWorkingDirectory reports failure through its return value, so it is
                    // turned into an IOException carrying the server reply. The retry loop then
                    // handles it.
                    startDirectory = ftp.printWorkingDirectory();
                    success = ftp.changeWorkingDirectory(remoteDirectory);
                    if (!success)
                        throw new IOException(new StringBuffer("FTP Error: ").append(ftp.getReplyString()).toString());
                    // Set only after a successful change, so the finally block returns only
                    // from a directory that was entered.
                    cwd = true;
                }

                if (file.getName().equals(remoteFilename))
                {
                    log.info(new StringBuffer("Sending file: ").append(file.getName()).append(" - Attempt ").append(retry.getCurrentAttempt()).append(".").toString());
                }
                else
                {
                    log.info(new StringBuffer("Sending file: ").append(file.getName()).append(" with remote name ").append(remoteFilename).append(" - Attempt ").append(retry.getCurrentAttempt()).append(".").toString());
                }

                is = IOHelper.getInputStream(file);
                // storeFile also reports failure by returning false. The remote name is trimmed
                // and must be non-null.
                success = ftp.storeFile(remoteFilename.trim(), is);
                if (!success)
                    throw new IOException(new StringBuffer("FTP Error: ").append(ftp.getReplyString()).toString());

                log.info("Complete");
                completed = true;
            }
            catch (Exception e)
            {
                if (retry.getCurrentAttempt() < retry.getMaxAttempts())
                    retry.waitForNextRetry();
                else
                    throw e;
            }
            finally
            {
                // Change to top of directory
                if (cwd)
                {
                    // Back to the directory the change started from, also after an absolute
                    // directory or one with dot segments. The next file's relative directory then
                    // resolves from the same starting point.
                    ftp.changeWorkingDirectory(startDirectory);
                    cwd = false;
                }

                // The stream is closed after every attempt. A retry opens a fresh one from the
                // start of the file.
                if (is != null)
                    is.close();
            }
        }
    }
}
