/*
 * Runs HttpPostPostStep as the only post-step of a workflow against LocalHttpServer. The server
 * records each request as one line and answers according to the path. post() builds and runs the
 * workflow and returns the response's current file, which the step has turned into an XML log of
 * the exchanges. The tests read that log with XPath. The cases cover posting every file that
 * matches a pattern and moving the sent files, logging a 404 and deleting the posted response,
 * keeping the file when every try fails, and rejecting bad parameters.
 */
package com.fentatix.integration.client.customstep.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class HttpPostPostStepTest
{
    /**
     * TemporaryFolder holds the answer files, the folder of files to post and the folder they are
     * moved to.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Rule
    public LocalHttpServer server = new LocalHttpServer();

    /**
     * Posts with the component's properties and returns the response's current file.
     */
    private File post( File answer, String... properties ) throws Exception
    {
        // There is no request file or type and no pre-step, and answer, which may be null, becomes
        // the CSV response.
        File workflow = Workflows.workflow( dir.getRoot(), null, null, answer, "CSV", "",
                                            Workflows.component( HttpPostPostStep.class, properties ) );
        return new File( Workflows.run( workflow ).getResponseMessage().getCurrentFile() );
    }

    private static String xpath( File file, String expression ) throws Exception
    {
        // evaluate returns a string, so XPath counts come back as text such as "2".
        return XPathFactory.newInstance().newXPath().evaluate( expression, new InputSource( file.toURI().toString() ) );
    }

    @Test
    public void postsEachMatchingFileAndLogsTheExchanges() throws Exception
    {
        File out = dir.newFolder( "out" );
        FileUtils.writeStringToFile( new File( out, "a-order.xml" ), "<order id=\"1\"/>", "UTF-8" );
        FileUtils.writeStringToFile( new File( out, "b-note.txt" ), "just text", "UTF-8" );
        File sent = new File( dir.getRoot(), "sent" );

        File log = post( null, "url", server.url( "/post" ), "filePattern", out + "/*", "moveFolder", sent.getPath(),
                         "username", "bob", "password", "FUquVjvhWZFAxoDyyLgvqQ==", "Header:X-Batch", "42" );

        // "bob:pa ss": the password is decrypted
        assertEquals( Arrays.asList( new String[] {
            "POST /post Basic Ym9iOnBhIHNz 42 text/xml; charset=UTF-8 <order id=\"1\"/>",
            "POST /post Basic Ym9iOnBhIHNz 42 text/xml; charset=UTF-8 just text" } ), server.requests );
        // Two matching files give two HTTPPost entries, with a-order.xml logged first.
        assertEquals( "2", xpath( log, "count(/HTTPPosts/HTTPPost)" ) );
        assertEquals( "a-order.xml " + server.url( "/post" ), xpath( log, "concat(//HTTPPost[1]/@filename, ' ', //HTTPPost[1]/@url)" ) );
        // The log masks the authorization header's value, while the custom header keeps its value
        // of 42.
        assertEquals( "***** 42", xpath( log, "concat(//HTTPPost[1]//Header[@name='authorization']/@value, ' ', //HTTPPost[1]//Header[@name='X-Batch']/@value)" ) );
        // The XML request body is embedded as elements, so the order's id attribute can be reached
        // by a path.
        assertEquals( "1", xpath( log, "//HTTPPost[1]/Request/Body/order/@id" ) );
        assertEquals( "just text", xpath( log, "//HTTPPost[2]/Request/Body" ) );
        // The server gives an XML body to paths that do not end in ".txt", so the logged response
        // holds a doc element with the path.
        assertEquals( "200 /post", xpath( log, "concat(//HTTPPost[2]/Response/@status, ' ', //HTTPPost[2]/Response/Body/doc/@path)" ) );
        // Once posted, both files leave out and end up in sent.
        assertEquals( 0, out.list().length );
        assertEquals( 2, sent.list().length );
    }

    @Test
    public void logsAnErrorStatusAndDeletesThePostedResponse() throws Exception
    {
        File answer = dir.newFile( "answer.csv" );
        FileUtils.writeStringToFile( answer, "Id,Name\n1,Ann\n2,Bob\n", "UTF-8" );

        // Only the url and a Content-Type header are set, so the posted answer goes out as
        // text/csv.
        File log = post( answer, "url", server.url( "/missing" ), "Header:Content-Type", "text/csv" );

        // No credentials and no X-Batch header were set, so both fields are recorded as null.
        assertEquals( "POST /missing null null text/csv Id,Name\n1,Ann\n2,Bob\n", server.requests.get( 0 ) );
        // A path containing "missing" gets a 404 with a "not found" text body, and the log records
        // both.
        assertEquals( "404 not found", xpath( log, "concat(//Response/@status, ' ', //Response/Body)" ) );
        assertEquals( "Id,Name\n1,Ann\n2,Bob\n", xpath( log, "//Request/Body" ) );
        // The posted response file is deleted even though the server answered with an error
        // status.
        assertFalse( answer.exists() );
    }

    @Test
    public void failsAfterItsRetriesAndKeepsTheFile() throws Exception
    {
        File answer = dir.newFile( "answer.csv" );
        // Closing the socket right away leaves a port that refuses connections.
        ServerSocket closed = new ServerSocket( 0 );
        closed.close();
        try
        {
            post( answer, "url", "http://127.0.0.1:" + closed.getLocalPort() + "/post", "nbRetries", "1" );
            fail();
        }
        catch ( StepException e )
        {
            // The StepException carries the IOException from the failed connection as its cause.
            assertTrue( e.getCause() instanceof IOException );
        }
        // When posting fails the file is kept, unlike the 404 case where a reply did arrive.
        assertTrue( answer.exists() );
    }

    @Test
    public void refusesAMissingUrlANonNumericRetryCountAndAnUnknownParameter() throws Exception
    {
        // The third case passes "URL" next to "url", so parameter names are matched with case
        // counting.
        String[][] cases = { { "username", "bob" }, { "url", "http://127.0.0.1/", "nbRetries", "two" },
            { "url", "http://127.0.0.1/", "URL", "http://127.0.0.1/" } };
        String[] messages = { "The 'url' parameter is mandatory.", "The 'nbRetries' parameter must have a numeric value.",
            "Unknown parameter URL." };
        for ( int i = 0; i < cases.length; i++ )
        {
            try
            {
                post( null, cases[i] );
                fail( messages[i] );
            }
            catch ( IllegalArgumentException e )
            {
                // The messages are compared whole, so any change to their wording fails this test.
                assertEquals( messages[i], e.getMessage() );
            }
        }
    }
}
