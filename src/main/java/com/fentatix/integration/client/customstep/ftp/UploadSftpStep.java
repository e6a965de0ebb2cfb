package com.fentatix.integration.client.customstep.ftp;

import com.jcraft.jsch.ChannelSftp;
import com.fentatix.integration.client.customstep.util.RetryHelper;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This processing step uploads a file to an SFTP server. By default, the name
 * of the file sent is the name of the original data file.
 */
public class UploadSftpStep extends BaseSftpStep
{
    private static Logger log = Logger.getLogger(UploadSftpStep.class);

    protected String filename;

    protected String filePattern;

    public UploadSftpStep()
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
        return "UploadSftpStep";
    }

    public String getDescription()
    {
        return "Processing step to upload the current file to an SFTP server.";
    }

    public String getName()
    {
        return "UploadSftpStep";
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
     * the SFTP server.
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
            // Returns three parallel arrays: local paths, remote directories and remote names, all
            // the same length.
            String[][] files = FtpUtil.getMatchingFiles(pipeline, filename, filePattern, remoteDirectory);
            // One channel serves every file. It is logged out once, in the finally block, after
            // all uploads or on the first failure.
            ChannelSftp sftp = getSftpChannel();

            // Files are sent in array order. A file that still fails after its retries stops the
            // rest.
            for (int i = 0; i < files[0].length; i++)
                doUpload(sftp, new File(files[0][i]), files[1][i], files[2][i]);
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
     * Single-file entry point that opens and closes its own channel.
     */
    public void upload(File file, String remoteDirectory, String remoteFilename) throws Exception {
        ChannelSftp sftp = getSftpChannel();
        try {
            doUpload(sftp, file, remoteDirectory, remoteFilename);
        }
        finally {
            logout();
        }
    }

    /**
     * Uploads a file using a connected SFTP channel.
     * 
     * @param sftp
     *            SFTP Channel
     * @param file
     *            File to upload
     * @param remoteDirectory
     *            Remote "change" directory to use
     * @param remoteFilename
     *            Remote filename to use
     * @throws Exception
     */
    protected synchronized void doUpload(ChannelSftp sftp, File file, String remoteDirectory, String remoteFilename) throws Exception
    {
        // A new RetryHelper per file gives each file its own attempt budget.
        RetryHelper retry = new RetryHelper(nbRetries, retryFactor, retryInterval);
        InputStream is = null;
        boolean completed = false;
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
                    log.info(new StringBuffer("Changing to remote dir: ").append(remoteDirectory).toString());
                    // cd throws on failure, so no return value needs checking. The retry loop
                    // catches the exception.
                    startDirectory = sftp.pwd();
                    sftp.cd(remoteDirectory);
                    // Set only after cd succeeds, so the finally block returns only from a
                    // directory that was entered.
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
                // The remote name is trimmed and must be non-null.
                sftp.put(is, remoteFilename.trim());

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
                // Change to top of the directory
                if (cwd)
                {
                    // Back to the directory the cd started from, also after an absolute
                    // directory or one with dot segments. The next file then starts from the same
                    // directory.
                    sftp.cd(startDirectory);
                    cwd = false;
                }

                // The stream is closed after every attempt. A retry reopens the file from the
                // start.
                if (is != null)
                    is.close();
            }
        }
    }
}
