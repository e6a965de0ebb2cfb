package com.fentatix.integration.client.customstep.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.util.Arrays;
import java.util.function.IntSupplier;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The FTP steps through the runner, against an embedded FTP server on a free local port.
 */
public class FtpStepsTest extends ServerStepsTestBase
{
    /** "secret", encrypted for the stand-in PasswordUtils. */
    private static final String ENCRYPTED_SECRET = "B/BopW6iLd+n1RNyuYZXWV==";

    private static DefaultFtpServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // home is the base class's class rule, and JUnit creates it before any @BeforeClass method
        // runs, so the folder already exists here.
        server = start( home.getRoot() );
    }

    /**
     * @return An FTP server started on a free local port, which logs "bob" in with "secret" and keeps its files in the
     *         folder.
     */
    public static DefaultFtpServer start( File root ) throws Exception
    {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress( "127.0.0.1" );
        // Port 0 lets the system pick a free port. port() reads the port that was actually bound
        // back from the listener.
        listener.setPort( 0 );
        // The name "default" is the key that port() later uses to find this listener.
        factory.addListener( "default", listener.createListener() );
        BaseUser user = new BaseUser();
        user.setName( "bob" );
        user.setPassword( "secret" );
        user.setHomeDirectory( root.getPath() );
        // With WritePermission the user can upload and delete files. Without it the server would
        // refuse the upload and delete tests.
        user.setAuthorities( Arrays.asList( new Authority[] { new WritePermission() } ) );
        // The user must be in the factory's user manager before createServer, or the server has no
        // account that accepts "bob".
        factory.getUserManager().save( user );
        // The cast gives access to getListener and getServerContext, which port() and the
        // statistics tests rely on.
        DefaultFtpServer ftpServer = (DefaultFtpServer) factory.createServer();
        ftpServer.start();
        return ftpServer;
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    protected int port()
    {
        return server.getListener( "default" ).getPort();
    }

    protected File remoteRoot()
    {
        // The FTP user's home directory is the root of home itself, so remote paths resolve
        // straight under it.
        return home.getRoot();
    }

    @Test
    public void uploadFtpSendsTheCurrentFileAndTheMatchingFiles() throws Exception
    {
        assertUploads( UploadFtpStep.class );
    }

    @Test
    public void downloadFtpMakesTheRemoteFileTheRequestFile() throws Exception
    {
        write( remote( "down/cities.csv" ), "Id,City\n1,Oslo\n2,Rome\n" );

        // Runs as a pre-step, with the password in encrypted form, active transfer mode and ASCII
        // transfer type, and takes cities.csv from the down folder.
        Pipeline pipeline = run( DownloadFtpPreStep.class, true, "password", ENCRYPTED_SECRET, "transferMode", "active",
                                 "transferType", "ascii", "remoteDirectory", "down", "filename", "cities.csv" );

        // The downloaded copy becomes the request message's original file, so reading it must give
        // back the remote content unchanged.
        assertEquals( "Id,City\n1,Oslo\n2,Rome\n", read( new File( pipeline.getRequestMessage().getOriginalFile() ) ) );
    }

    @Test
    public void deleteFtpRemovesTheRemoteFile() throws Exception
    {
        assertDeletes( DeleteFtpStep.class );
    }

    @Test
    public void aRefusedDeleteFailsTheStepAfterItsRetries() throws Exception
    {
        // nbRetries 1 means the delete is tried twice. The remote file does not exist, so the run
        // must end with the server's 450 reply text.
        String message = error( DeleteFtpStep.class, false, "nbRetries", "1", "remoteDirectory", "", "filename",
                                "missing.csv" );

        assertTrue( message, message.contains( "450 Can't delete file" ) );
    }

    @Test
    public void aRefusedLoginIsTriedNbRetriesMoreTimes() throws Exception
    {
        FtpStatistics statistics = server.getServerContext().getFtpStatistics();
        int failed = statistics.getTotalFailedLoginNumber();

        // A wrong password with nbRetries 2 gives one first try plus two retries.
        String message = error( DeleteFtpStep.class, false, "password", "wrong", "nbRetries", "2", "remoteDirectory", "",
                                "filename", "a.csv" );

        assertTrue( message, message.contains( "530" ) );
        // The failed-login count must rise by exactly 3: one first try plus 2 retries.
        assertCount( failed + 3, statistics::getTotalFailedLoginNumber );
    }

    @Test
    public void aFailedDownloadIsRetriedOnANewConnection() throws Exception
    {
        FtpStatistics statistics = server.getServerContext().getFtpStatistics();
        int logins = statistics.getTotalLoginNumber();

        // The pre-step downloads a file that does not exist, and nbRetries 1 gives one retry.
        String message = error( DownloadFtpPreStep.class, true, "nbRetries", "1", "remoteDirectory", "", "filename",
                                "missing.csv" );

        assertTrue( message, message.contains( "550" ) );
        // Two new logins, one for the first try and one for the retry, show that each try opens a
        // new connection rather than reusing the first one.
        assertCount( logins + 2, statistics::getTotalLoginNumber );
    }

    @Test
    public void initRejectsWrongConnectionParameters() throws Exception
    {
        // assertRejected tries each name and value pair on its own, for example port "21a", which
        // is not a number, or transferMode "sideways". It checks that each error message names the
        // parameter.
        assertRejected( DeleteFtpStep.class, "host", " ", "port", "21a", "retryInterval", "x", "transferType", "",
                        "transferMode", "sideways", "proxyType", "http" );
    }

    /**
     * The server may count a login just after it answered it, so the count is awaited a moment.
     */
    private static void assertCount( int expected, IntSupplier count ) throws InterruptedException
    {
        // Polls at most 100 times, 20 ms apart, so it waits about 2 seconds at most, and it stops
        // as soon as the count reaches the expected value.
        for ( int i = 0; i < 100 && count.getAsInt() < expected; i++ )
        {
            Thread.sleep( 20 );
        }
        // The check is for exact equality, so a count that passes the expected value fails too.
        assertEquals( expected, count.getAsInt() );
    }
}
