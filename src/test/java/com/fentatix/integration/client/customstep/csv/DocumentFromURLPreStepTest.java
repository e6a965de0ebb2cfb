/*
 * Runs DocumentFromURLPreStep on CSV requests whose cells point at a local HTTP server or a local
 * FTP server. The step replaces each URL cell with the fetched document, gzipped and Base64
 * encoded; gunzip() reverses both. A cell whose fetch fails is emptied, unless failOnError is
 * true, in which case the step fails instead.
 */
package com.fentatix.integration.client.customstep.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.customstep.ftp.FtpStepsTest;
import com.fentatix.integration.client.customstep.http.LocalHttpServer;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentFromURLPreStepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Rule
    public LocalHttpServer server = new LocalHttpServer();

    /**
     * Runs the step on the CSV request and returns its rows, each split on commas.
     */
    private String[][] fetch( String csv, String... properties ) throws Exception
    {
        File request = dir.newFile();
        FileUtils.writeStringToFile( request, csv, "UTF-8" );
        File workflow = Workflows.workflow( dir.getRoot(), request, "CSV", null, null,
                                            Workflows.component( DocumentFromURLPreStep.class, properties ), "" );
        String[] lines = FileUtils.readFileToString( new File( Workflows.run( workflow ).getRequestMessage().getCurrentFile() ),
                                                     "UTF-8" ).split( "\n" );
        String[][] rows = new String[lines.length][];
        for ( int i = 0; i < lines.length; i++ )
        {
            // The -1 limit keeps trailing empty cells, so '3,' still gives two cells.
            rows[i] = lines[i].split( ",", -1 );
        }
        return rows;
    }

    private static String gunzip( String base64 ) throws IOException
    {
        // Decodes the Base64 first, then unzips the gzip stream and reads the bytes as UTF-8.
        return IOUtils.toString( new GZIPInputStream( new ByteArrayInputStream( Base64.decodeBase64( base64 ) ) ),
                                 StandardCharsets.UTF_8 );
    }

    @Test
    public void replacesEachUrlByItsGzippedDocument() throws Exception
    {
        // The prefix is put before each cell value, so a.xml becomes a request for /docs/a.xml on
        // the local server.
        String[][] rows = fetch( "Id,Doc\n1,a.xml\n2,b.txt\n3,\n", "column", "Doc", "csvHeaderPresent", "true",
                                 "prefix", server.url( "/docs/" ), "username", "bob", "password", "secret" );

        assertEquals( "Id,Doc", rows[0][0] + "," + rows[0][1] );
        assertEquals( "<doc path=\"/docs/a.xml\"/>", gunzip( rows[1][1] ) );
        assertEquals( "text of /docs/b.txt", gunzip( rows[2][1] ) );
        assertEquals( "3,", rows[3][0] + "," + rows[3][1] );
        // "bob:secret", a password without '=' is taken as it is
        assertEquals( "GET /docs/b.txt Basic Ym9iOnNlY3JldA== null null ", server.requests.get( 1 ) );
        // Only two requests reached the server, so row 3's empty cell was neither fetched nor
        // filled.
        assertEquals( 2, server.requests.size() );
    }

    @Test
    public void emptiesAFailedCellOrFailsTheStep() throws Exception
    {
        String csv = "1," + server.url( "/a.xml" ) + "\n2," + server.url( "/missing.pdf" ) + "\n";
        // The column is given by index and there is no header, so both lines are data. The 404 for
        // missing.pdf empties its cell.
        String[][] rows = fetch( csv, "column", "1" );
        assertEquals( "<doc path=\"/a.xml\"/>", gunzip( rows[0][1] ) );
        assertEquals( "", rows[1][1] );

        // Each entry is a request, then a parameter name and value. failOnError true turns the 404
        // into a failure, and the file: URL fails even with failOnError false.
        String[][] failing = { { csv, "failOnError", "true" }, { "1,file:/etc/hosts\n", "failOnError", "false" } };
        String[] messages = { "404", "Unsupported protocol: file." };
        for ( int i = 0; i < failing.length; i++ )
        {
            try
            {
                fetch( failing[i][0], "column", "1", failing[i][1], failing[i][2] );
                fail( messages[i] );
            }
            catch ( StepException e )
            {
                assertTrue( e.getMessage(), e.getMessage().contains( messages[i] ) );
            }
        }
    }

    @Test
    public void aMissingFtpDocumentEmptiesItsCellOrFailsTheStepWithTheServersReply() throws Exception
    {
        File root = dir.newFolder( "ftp" );
        FileUtils.writeStringToFile( new File( root, "docs/a.txt" ), "text of a", "UTF-8" );
        DefaultFtpServer ftp = FtpStepsTest.start( root );
        try
        {
            // The port is read from the server's 'default' listener.
            String prefix = "ftp://127.0.0.1:" + ftp.getListener( "default" ).getPort() + "/docs/";
            String csv = "1," + prefix + "a.txt\n2," + prefix + "missing.txt\n";
            String[][] rows = fetch( csv, "column", "1", "username", "bob", "password", "secret" );
            assertEquals( "text of a", gunzip( rows[0][1] ) );
            // By default, the missing FTP file empties its cell just as an HTTP failure does.
            assertEquals( "", rows[1][1] );
            try
            {
                fetch( csv, "column", "1", "username", "bob", "password", "secret", "failOnError", "true" );
                fail( "no failure" );
            }
            catch ( StepException e )
            {
                // 550 is the FTP reply for a file that is not available, and it appears in the
                // step's message.
                assertTrue( e.getMessage(), e.getMessage().contains( "FTP Error: 550" ) );
            }
        }
        finally
        {
            // Stopping the server in finally frees it even when an assertion fails.
            ftp.stop();
        }
    }
}
