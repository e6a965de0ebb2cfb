package com.fentatix.integration.client.customstep.ftp;

import com.jcraft.jsch.ChannelSftp;
import com.fentatix.integration.client.customstep.util.RetryHelper;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.util.IOHelper;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;
import com.fentatix.ws.integration.client.SupportedPipeline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This processing step downloads a file from an SFTP server and stores it locally.
 * The downloaded file is used as the request data file.
 */
public class DownloadSftpPreStep extends BaseSftpStep
{
    /**
     * Logger shared by all instances of this step.
     */
    private static Logger log = Logger.getLogger(DownloadSftpPreStep.class);

    protected String filename;

    public DownloadSftpPreStep()
    {
        registerParameterName("filename");
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public String getIdentifier()
    {
        return "DownloadSftpPreStep";
    }

    public String getDescription()
    {
        return "Pre-Processing step to download a file from an SFTP server and use it as request data file for import.";
    }

    public String getName()
    {
        return "DownloadSftpPreStep";
    }

    public void init(GlobalConfig config)
    {
        super.init(config);
        if (!isActive())
            return;

        // The filename is read only when the step is active. An inactive step keeps a null
        // filename, which is harmless because execute returns before using it.
        filename = parameters.getProperty("filename");
    }

    public SupportedPipeline getSupportedPipeline()
    {
        return getPreProcessSupportPipeline();
    }

    /**
     * Pre process step to download a file from an SFTP server. The downloaded
     * file is set as the original file of the request message.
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
            // The download goes to a temporary local file. Its absolute path then becomes the
            // request message's original file, so later steps read the downloaded data.
            File localFile = createTempFile();
            download(localFile);

            Message requestMessage = pipeline.getRequestMessage();
            requestMessage.setOriginalFile(localFile.getAbsolutePath());
        }
        catch (Exception e)
        {
            // Any failure, including the last failed retry of the download, reaches the pipeline
            // as a StepException.
            throw new StepException(e);
        }
    }

    /**
     * Downloads a file from the SFTP server.
     * 
     * @param localFile
     *            Local file to download to
     * @throws Exception
     */
    public synchronized void download(File localFile) throws Exception
    {
        RetryHelper retry = new RetryHelper(nbRetries, retryFactor, retryInterval);
        boolean completed = false;
        boolean cwd = false;
        while (!completed)
        {
            ChannelSftp sftp = getSftpChannel(); // reconnects after the logout of a failed attempt
            try
            {
                // remoteDirectory must be non-null here. Backslashes become slashes so the finally
                // block can count levels by splitting on "/". For example, " in\daily " becomes
                // "in/daily".
                remoteDirectory = remoteDirectory.trim().replace("\\", "/");
                if (StringUtils.isNotBlank(remoteDirectory))
                {
                    log.info(new StringBuffer("Changing to remote dir: ").append(remoteDirectory).toString());
                    sftp.cd(remoteDirectory);
                    // Set only after cd succeeds, so the finally block climbs back only from a
                    // directory that was actually entered.
                    cwd = true;
                }
                log.info(new StringBuffer("Getting file: ").append(filename).append(" into: ").append(localFile.getAbsolutePath()).append(" - Attempt ").append(retry.getCurrentAttempt()).append(".").toString());
                // A new FileOutputStream truncates the local file, so each attempt starts from an
                // empty file.
                OutputStream os = IOHelper.getOutputStream(new FileOutputStream(localFile), getClass().getName());
                try
                {
                    sftp.get(filename, os);
                }
                finally
                {
                    // closed also when the transfer throws
                    os.close();
                }
                log.info("Complete");
                completed = true;
            }
            catch (Exception e)
            {
                // Retries until getCurrentAttempt reaches getMaxAttempts. After that, the
                // exception from the last attempt is rethrown.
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
                    // One ".." per path segment. For example, "in/daily" gives two cd("..") calls
                    // back to the starting directory.
                    for (int i = 0; i < remoteDirectory.split("/").length; i++)
                        sftp.cd("..");
                    cwd = false;
                }

                logout();
            }
        }
    }
}
