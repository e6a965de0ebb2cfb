/*
 * Runs LRDPreStep and LRDPostStep around an SQ_XML query through the workflow runner. The checks
 * read the between filter that the pre-step writes in place of the lastRunDate filter. Each test
 * points the lrdFolder system property at a temporary folder beforehand and clears it afterwards,
 * so the stored last run date lives in lrd/test.lrd. between() pulls the begin and end out of the
 * query that was sent. The tests cover a second run starting where the first ended, a backlog cut
 * into maxExtractDuration slices up to a stored current run date, and the rejection of a current
 * run date in the wrong format.
 */
package com.fentatix.integration.client.customstep.lrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.customstep.util.DateUtils;
import com.fentatix.integration.client.workflow.Workflows;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LRDPreStepTest
{
    /**
     * Captures the begin and end attribute values of the between filter on ModifiedDate.
     */
    private static final Pattern BETWEEN = Pattern.compile(
        "<filter type=\"between\" field=\"ModifiedDate\" begin=\"([^\"]+)\" end=\"([^\"]+)\"/>" );

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File lrdFile;

    @Before
    public void setLrdFolder()
    {
        // The property is a system-wide setting and is cleared in clearLrdFolder, so other tests
        // do not see this folder.
        System.setProperty( "com.fentatix.integration.client.lrdFolder", new File( dir.getRoot(), "lrd" ).getPath() );
        lrdFile = new File( dir.getRoot(), "lrd/test.lrd" );
    }

    @After
    public void clearLrdFolder()
    {
        System.clearProperty( "com.fentatix.integration.client.lrdFolder" );
    }

    private File workflow( String createdOnlyFilter, String... preParameters ) throws Exception
    {
        File query = dir.newFile();
        FileUtils.writeStringToFile( query, "<query xmlns=\"http://www.fentatix.com/ws/integration/query\" entity=\"Contact\">"
            + "<projection field=\"Id\"><key/></projection><projection field=\"Name\"/>"
            + "<filter type=\"lastRunDate\" field=\"ModifiedDate\"/>" + createdOnlyFilter + "</query>", "UTF-8" );
        // Both steps are attached: the pre-step rewrites the query and the post-step stores the
        // end date in the lrd file.
        return Workflows.workflow( dir.getRoot(), query, "SQ_XML", null, null,
                                   Workflows.component( LRDPreStep.class, preParameters ),
                                   Workflows.component( LRDPostStep.class ) );
    }

    /**
     * @return The begin and end of the between filter in the query that the run sent.
     */
    private static String[] between( Pipeline pipeline ) throws Exception
    {
        // The request's current file is the query as rewritten by the pre-step.
        String query = FileUtils.readFileToString( new File( pipeline.getRequestMessage().getCurrentFile() ), "UTF-8" );
        Matcher matcher = BETWEEN.matcher( query );
        assertTrue( query, matcher.find() );
        // The lastRunDate filter must be fully replaced by the between filter.
        assertFalse( query, query.contains( "lastRunDate" ) );
        // The whole query is returned as the third element so that tests can check the other
        // filters.
        return new String[] { matcher.group( 1 ), matcher.group( 2 ), query };
    }

    @Test
    public void secondRunStartsWhereTheFirstEnded() throws Exception
    {
        // createOnly true has to switch the query's createdOnly filter from false to true.
        File workflow = workflow( "<filter type=\"createdOnly\" value=\"false\"/>", "createOnly", "true" );

        Pipeline pipeline = Workflows.run( workflow );
        String[] first = between( pipeline );
        assertTrue( first[2], first[2].contains( "<filter type=\"createdOnly\" value=\"true\"/>" ) );
        // The pre-step leaves its RunDateManager in the pipeline's document properties, and its
        // effective run date has to match the filter's end.
        RunDateManager runDateManager = (RunDateManager) pipeline.documentProperties().get( RunDateManager.PIPELINE_KEY );
        assertEquals( DateUtils.formatDateAsISO8601( runDateManager.getEffectiveRunDate() ), first[1] );
        // After the run, the lrd file holds the first run's end.
        assertEquals( first[1], FileUtils.readFileToString( lrdFile, "UTF-8" ) );

        String[] second = between( Workflows.run( workflow ) );
        // The second run begins exactly where the first one ended, so no interval is skipped or
        // read twice.
        assertEquals( first[1], second[0] );
        assertEquals( second[1], FileUtils.readFileToString( lrdFile, "UTF-8" ) );
    }

    @Test
    public void slicesTheBacklogByMaxExtractDurationUpToTheStoredCurrentRunDate() throws Exception
    {
        SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm" );
        // Stores a last run date B. currentRunDate is B plus one day and 3.5 hours.
        FileUtils.writeStringToFile( lrdFile, DateUtils.formatDateAsISO8601( format.parse( "2026-12-01 08:30" ) ), "UTF-8" );
        File workflow = workflow( "", "createOnly", "true", "currentRunDate", "2026-12-02 12:00:00",
                                  "maxExtractDuration", "P1D", "crdFilename", "test" );

        // With maxExtractDuration P1D, the first run covers B to B plus one day instead of
        // reaching currentRunDate.
        String[] first = between( Workflows.run( workflow ) );
        // This query has no createdOnly filter, so createOnly true does not add one.
        assertFalse( first[2], first[2].contains( "createdOnly" ) );
        assertEquals( DateUtils.formatDateAsISO8601( format.parse( "2026-12-01 08:30" ) ), first[0] );
        assertEquals( DateUtils.formatDateAsISO8601( format.parse( "2026-12-02 08:30" ) ), first[1] );

        // The second run starts at B plus one day. The remaining 3.5 hours are less than a day, so
        // it ends at currentRunDate.
        String[] second = between( Workflows.run( workflow ) );
        String crd = DateUtils.formatDateAsISO8601( format.parse( "2026-12-02 12:00" ) );
        assertEquals( first[1], second[0] );
        assertEquals( crd, second[1] );
        // crdFilename "test" means the current run date is kept in tmp/test.crd under the workflow
        // folder.
        assertEquals( crd, FileUtils.readFileToString( new File( dir.getRoot(), "tmp/test.crd" ), "UTF-8" ) );
    }

    @Test
    public void refusesACurrentRunDateInAnotherForm() throws Exception
    {
        try
        {
            // A date written with slashes does not match the expected format, so the run must stop
            // with IllegalArgumentException.
            Workflows.run( workflow( "", "currentRunDate", "2026/12/02" ) );
            fail();
        }
        catch ( IllegalArgumentException e )
        {
            assertTrue( e.getMessage(), e.getMessage().startsWith( "The currentRunDate (2026/12/02) must match" ) );
        }
    }
}
