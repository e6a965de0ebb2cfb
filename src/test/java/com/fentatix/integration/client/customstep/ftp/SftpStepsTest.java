package com.fentatix.integration.client.customstep.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentatix.ws.integration.client.Pipeline;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SFTP steps through the runner, against an embedded SFTP server on a free local port.
 */
public class SftpStepsTest extends ServerStepsTestBase
{
    /** "keypass", the private key's passphrase, encrypted for the stand-in PasswordUtils. */
    private static final String ENCRYPTED_PASSPHRASE = "KdapuVn7v4iaHRuk6Ur/Dd==";

    private static SshServer server;

    private static File key;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The old BouncyCastle that iText brings lacks the curves sshd would take from it
        System.setProperty( "org.apache.sshd.security.provider.BC.enabled", "false" );
        // Makes a fresh 2048-bit RSA pair on every class run, so no key is kept between runs.
        KeyPair pair = KeyPair.genKeyPair( new JSch(), KeyPair.RSA, 2048 );
        key = home.newFile( "id_rsa" );
        // The private key is written encrypted under a passphrase, so the download step can only
        // open it when it is given that passphrase.
        pair.writePrivateKey( key.getPath(), "keypass".getBytes() );
        File authorizedKeys = home.newFile( "authorized_keys" );
        pair.writePublicKey( authorizedKeys.getPath(), "test" );

        server = SshServer.setUpDefaultServer();
        server.setHost( "127.0.0.1" );
        server.setPort( 0 );
        server.setKeyPairProvider( new SimpleGeneratorHostKeyProvider() );
        // The second password the authenticator accepts is the one the retry test logs in with.
        server.setPasswordAuthenticator( ( user, password, session ) -> "bob".equals( user )
            && ( "secret".equals( password ) || "pa=".equals( password ) ) );
        // Public-key logins succeed only for keys listed in the authorized_keys file written
        // above.
        server.setPublickeyAuthenticator( new AuthorizedKeysAuthenticator( authorizedKeys.toPath() ) );
        server.setSubsystemFactories( Collections.singletonList( new SftpSubsystemFactory() ) );
        // Each session's file system is rooted at home/root, so remote paths such as
        // "down/cities.csv" resolve under that folder.
        server.setFileSystemFactory( new VirtualFileSystemFactory( home.newFolder( "root" ).toPath() ) );
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }

    protected int port()
    {
        // Port 0 was requested, so this is read after start to get the port that was actually
        // bound.
        return server.getPort();
    }

    protected File remoteRoot()
    {
        // Must be the same folder that was given to VirtualFileSystemFactory, or the helpers would
        // look in the wrong place.
        return new File( home.getRoot(), "root" );
    }

    @Test
    public void uploadSftpSendsTheCurrentFileAndTheMatchingFiles() throws Exception
    {
        assertUploads( UploadSftpStep.class );
    }

    @Test
    public void downloadSftpWithAPrivateKeyMakesTheRemoteFileTheRequestFile() throws Exception
    {
        write( remote( "down/cities.csv" ), "Id,City\n1,Oslo\n2,Rome\n" );

        // The password is empty, so the login has to use the private key, and the passphrase is
        // passed in encrypted form.
        Pipeline pipeline = run( DownloadSftpPreStep.class, true, "password", "", "privateKey", key.getPath(),
                                 "passphrase", ENCRYPTED_PASSPHRASE, "remoteDirectory", "down", "filename", "cities.csv" );

        assertEquals( "Id,City\n1,Oslo\n2,Rome\n", read( new File( pipeline.getRequestMessage().getOriginalFile() ) ) );
    }

    @Test
    public void deleteSftpRemovesTheRemoteFile() throws Exception
    {
        assertDeletes( DeleteSftpStep.class );
    }

    @Test
    public void aFailedDownloadIsRetriedOnANewSession() throws Exception
    {
        // "pa=", encrypted: the retry logs in with it again
        String message = error( DownloadSftpPreStep.class, true, "password", "Bwmd9skCZYEuzeGjlnIp/T==", "nbRetries", "1",
                                "remoteDirectory", "", "filename", "missing.csv" );

        // SSH_FX_NO_SUCH_FILE is the SFTP status for a missing path, reported after the one retry.
        assertTrue( message, message.contains( "SSH_FX_NO_SUCH_FILE" ) );
    }

    @Test
    public void aDeadPortFailsAfterWaitingForTheRetry() throws Exception
    {
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so
        // connecting to it is refused.
        ServerSocket socket = new ServerSocket( 0 );
        String deadPort = "" + socket.getLocalPort();
        socket.close();
        long start = System.currentTimeMillis();

        // nbRetries 1 with retryInterval 1 means one wait between the two tries.
        String message = error( DeleteSftpStep.class, false, "port", deadPort, "nbRetries", "1", "retryInterval", "1",
                                "filename", "a.csv" );

        assertTrue( message, message.contains( "Connection refused" ) );
        // At least 1000 ms must pass, which holds only if the retry interval of 1 counts as one
        // second.
        assertTrue( System.currentTimeMillis() - start >= 1000 );
    }

    @Test
    public void initRejectsWrongConnectionParameters() throws Exception
    {
        // Each pair is tried on its own, for example an empty host or port "22a". The error
        // message must name the parameter.
        assertRejected( DeleteSftpStep.class, "host", "", "port", "22a", "nbRetries", "x", "retryFactor", "2.5" );
    }
}
