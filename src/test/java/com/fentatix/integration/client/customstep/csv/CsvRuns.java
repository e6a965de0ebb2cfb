package com.fentatix.integration.client.customstep.csv;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fentatix.integration.client.workflow.Workflows;
import com.fentatix.ws.integration.client.Message;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.function.ThrowingRunnable;

/**
 * Runs CSV steps from the runner on files written in a folder.
 */
class CsvRuns
{
    /**
     * A query whose answer has a header and is ';' delimited and "'" quoted; Id is its key, ParentId its parent key.
     */
    static final String QUERY = "<query xmlns=\"http://www.fentatix.com/ws/integration/query\" entity=\"Contact\""
        + " csvheader=\"true\" csvdelimiter=\";\" csvquote=\"'\"><projection field=\"Id\"><key/></projection>"
        + "<projection field=\"ParentId\"><parentKey/></projection><projection field=\"Name\"/></query>";

    /**
     * Runs the post-steps on the answer to QUERY.
     * 
     * @return The response's current file's content.
     */
    static String post( File dir, String answer, String components ) throws Exception
    {
        File workflow = Workflows.workflow( dir, Workflows.write( dir, "query.xml", QUERY ), "SQ_XML", Workflows.write( dir, "answer.csv", answer ), "CSV", "", components );
        return current( Workflows.run( workflow ).getResponseMessage() );
    }

    /**
     * Runs the pre-steps on a CSV request.
     * 
     * @return The request's current file's content, null when it has none.
     */
    static String pre( File dir, String request, String components ) throws Exception
    {
        File workflow = Workflows.workflow( dir, Workflows.write( dir, "request.csv", request ), "CSV", null, null, components, "" );
        return current( Workflows.run( workflow ).getRequestMessage() );
    }

    private static String current( Message message ) throws IOException
    {
        return message.isSetCurrentFile() ? FileUtils.readFileToString( new File( message.getCurrentFile() ), "UTF-8" ) : null;
    }

    static void assertFails( String message, ThrowingRunnable run )
    {
        String actual = assertThrows( Exception.class, run ).getMessage();
        assertTrue( actual, actual.contains( message ) );
    }
}
