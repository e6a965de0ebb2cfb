package com.fentatix.integration.client.customstep.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.workflow.Workflows;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * What the FTP and SFTP steps' tests share: one step run through the runner against the subclass's server, which
 * logs "bob" in with "secret" and keeps its files in remoteRoot().
 */
public abstract class ServerStepsTestBase
{
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    protected abstract int port();

    protected abstract File remoteRoot();

    /** Runs the step as a pre- or post-step, with the server's host, port and user before the given properties. */
    protected Pipeline run( Class stepClass, boolean pre, String... properties ) throws Exception
    {
        String step = Workflows.component( stepClass, (String[]) ArrayUtils.addAll( new String[] { "host", "127.0.0.1",
            "port", "" + port(), "username", "bob", "password", "secret" }, properties ) );
        File answer = write( dir.newFile(), "Id,Name\n1,Ann\n2,Bob\n" );
        return Workflows.run( Workflows.workflow( dir.getRoot(), answer, "OTHER", answer, "CSV", pre ? step : "", pre ? "" : step ) );
    }

    /** @return The message of the exception that the run ends with. */
    protected String error( Class stepClass, boolean pre, String... properties ) throws Exception
    {
        try
        {
            run( stepClass, pre, properties );
        }
        catch ( Exception e )
        {
            return e.getMessage();
        }
        fail( "no error" );
        return null;
    }

    protected static File write( File file, String content ) throws Exception
    {
        FileUtils.writeStringToFile( file, content, "UTF-8" );
        return file;
    }

    protected File remote( String path )
    {
        return new File( remoteRoot(), path );
    }

    protected static String read( File file ) throws Exception
    {
        return FileUtils.readFileToString( file, "UTF-8" );
    }

    /** Uploads the response as contacts.csv into up, and the *.csv files of a folder into up/extra. */
    protected void assertUploads( Class uploadStepClass ) throws Exception
    {
        File extra = dir.newFolder( "extra" );
        write( new File( extra, "b.csv" ), "Id\n3\n4\n" );
        write( new File( extra, "a.csv" ), "Id\n1\n2\n" );
        write( new File( extra, "c.txt" ), "not sent\n" );
        remote( "up/extra" ).mkdirs();

        run( uploadStepClass, false, "filename", "contacts.csv", "filePattern", ".|" + extra + "/*.csv",
             "remoteDirectory", "up|up/extra" );

        assertEquals( "Id,Name\n1,Ann\n2,Bob\n", read( remote( "up/contacts.csv" ) ) );
        assertEquals( "Id\n1\n2\n", read( remote( "up/extra/a.csv" ) ) );
        assertEquals( "Id\n3\n4\n", read( remote( "up/extra/b.csv" ) ) );
        assertEquals( 2, remote( "up/extra" ).list().length );
    }

    protected void assertDeletes( Class deleteStepClass ) throws Exception
    {
        File gone = write( remote( "del/a.csv" ), "Id\n1\n2\n" );
        File kept = write( remote( "del/b.csv" ), "Id\n3\n4\n" );

        run( deleteStepClass, false, "remoteDirectory", "del", "filename", "a.csv" );

        assertFalse( gone.exists() );
        assertTrue( kept.exists() );
    }

    /** Checks that init rejects each name and value pair, naming the parameter. */
    protected void assertRejected( Class stepClass, String... wrong ) throws Exception
    {
        for ( int i = 0; i < wrong.length; i += 2 )
        {
            String message = error( stepClass, false, wrong[i], wrong[i + 1] );
            assertTrue( message, message.contains( wrong[i] ) );
        }
    }
}
