/*
 * Runs the count steps in workflows whose request is the paging test's query and whose response,
 * when given, is a paging answer. ConvertToCountPreStep rewrites the query into a count query.
 * DailyCountPreStep ends the run once the counts logged for today reach maximumCount.
 * ExportCountPostStep records the answer's count. The last test calls CountManager directly on an
 * old count file.
 */
package com.fentatix.integration.client.customstep.count;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.customstep.paging.PagingTest;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CountTest
{
    /**
     * Column names of a count file; the rows written below use '|' like this header.
     */
    private static final String HEADER = "extractId|entity|date|recordCount\n";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File workflow( String response, String preComponents, String postComponents ) throws Exception
    {
        return Workflows.workflow( dir.getRoot(), PagingTest.query( dir.getRoot() ), "SQ_XML",
                                   response == null ? null : PagingTest.answer( dir.getRoot(), response ), "T_SOAP",
                                   preComponents, postComponents );
    }

    @Test
    public void convertToCountPreStepTurnsTheQueryIntoACountQuery() throws Exception
    {
        File workflow = workflow( null, Workflows.component( ConvertToCountPreStep.class, "csvDelimiter", ";",
                                                             "csvHeaderPresent", "true", "entityName", "Contact" ), "" );

        Pipeline pipeline = Workflows.run( workflow );

        // Whitespace runs are folded to single spaces, so the check ignores how the query is laid
        // out.
        String query = FileUtils.readFileToString( new File( pipeline.getRequestMessage().getCurrentFile() ), "UTF-8" )
            .replaceAll( "\\s+", " " );
        // csvDelimiter and csvHeaderPresent become attributes of the query, and entityName names
        // both the entity and the field of the count projection.
        assertTrue( query, query.contains( "<query xmlns=\"http://www.fentatix.com/ws/integration/query\" entity=\"Contact\""
            + " csvdelimiter=\";\" pagingsize=\"2\" attributes=\"a=1\" csvheader=\"true\">"
            + " <projection field=\"Contact\" function=\"count\"/> "
            + "<filter type=\"lastRunDate\" field=\"ModifiedDate\"/> </query>" ) );

        // Without entityName the count projection's field is empty
        workflow( null, Workflows.component( ConvertToCountPreStep.class ), "" );
        query = FileUtils.readFileToString( new File( Workflows.run( workflow ).getRequestMessage().getCurrentFile() ), "UTF-8" );
        assertTrue( query, query.contains( "<projection field=\"\" function=\"count\"/>" ) );

        // A two-character delimiter is refused by the run below.
        workflow( null, Workflows.component( ConvertToCountPreStep.class, "csvDelimiter", ";;" ), "" );
        try
        {
            Workflows.run( workflow );
            fail();
        }
        catch ( IllegalArgumentException e )
        {
            assertEquals( "The 'csvDelimiter' parameter must be a single character.", e.getMessage() );
        }
    }

    @Test
    public void dailyCountPreStepEndsTheRunOnceTodaysTotalReachesTheMaximum() throws Exception
    {
        String today = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() );
        // Only the two rows stamped with the current time count for today, giving 3 + 2 = 5. The
        // row whose date is the word 'today' adds nothing, or the first run with maximum 6 would
        // already have ended.
        FileUtils.writeStringToFile( new File( dir.getRoot(), "tmp/test.cnt" ), HEADER + "X1|Contact|" + today + "|3\n"
            + "X1|Contact|today|7\nX1|Contact|" + today + "|2\n", "UTF-8" );
        File workflow = workflow( null, Workflows.component( DailyCountPreStep.class, "countFilename", "test.cnt",
                                                             "maximumCount", "6" ), "" );
        // 5 is under the maximum of 6, so this run goes on in the test's own JVM.
        Workflows.run( workflow );

        workflow( null, Workflows.component( DailyCountPreStep.class, "countFilename", "test.cnt",
                                             "maximumCount", "5" ), "" );
        // With maximum 5, today's total of 5 reaches it, and the separate JVM ends with 1.
        assertEquals( 1, Workflows.runInNewJvm( workflow ) );
    }

    @Test
    public void exportCountPostStepNeedsTheCountOfTheAnswer() throws Exception
    {
        // An empty answer has no count to parse, so the step fails with a NumberFormatException as
        // its cause and writes no count file under tmp.
        File workflow = workflow( "", "", Workflows.component( ExportCountPostStep.class, "countFilename", "test.cnt" ) );
        try
        {
            Workflows.run( workflow );
            fail();
        }
        catch ( StepException e )
        {
            assertTrue( e.getCause() instanceof NumberFormatException );
        }
        assertFalse( new File( dir.getRoot(), "tmp/test.cnt" ).exists() );
    }

    @Test
    public void aCountFileOfAnEarlierDayIsArchived() throws Exception
    {
        File file = new File( dir.getRoot(), "test.cnt" );
        FileUtils.writeStringToFile( file, HEADER + "X1|Contact|2026-12-01 08:30:00|3\n", "UTF-8" );
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        // Moving the modification time two days back makes the file belong to an earlier day.
        file.setLastModified( twoDaysAgo );

        // Today's count starts at 0, and the old file is renamed with its modification day
        // appended.
        assertEquals( 0, new CountManager( file ).getDailyRecordCount() );
        assertFalse( file.exists() );
        String day = new SimpleDateFormat( "yyyy-MM-dd" ).format( new Date( twoDaysAgo ) );
        assertTrue( new File( file.getPath() + "." + day ).exists() );
    }
}
