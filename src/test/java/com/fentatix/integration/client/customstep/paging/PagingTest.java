/*
 * Tests paging: PagingPreStep and PagingPostStep running with the last-run-date and export-count
 * steps across repeated workflow runs, and PagingManager's page-size arithmetic on a .pgn file.
 * The query and answer helpers write a paged Contact query and a SOAP export answer that carries a
 * record count. The folder for the .lrd file comes from a system property, which is set and
 * cleared around the runs.
 */
package com.fentatix.integration.client.customstep.paging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.customstep.count.CountManager;
import com.fentatix.integration.client.customstep.count.ExportCountPostStep;
import com.fentatix.integration.client.customstep.lrd.LRDPostStep;
import com.fentatix.integration.client.customstep.lrd.LRDPreStep;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PagingTest
{
    private static final String LRD_FOLDER = "com.fentatix.integration.client.lrdFolder";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * @return A query of Contact's Id and Name changed since the last run, two records a page.
     */
    public static File query( File dir ) throws Exception
    {
        File query = new File( dir, "query.xml" );
        // Two records a page, one extra attribute a=1, Id as the key, and a lastRunDate filter on
        // ModifiedDate. The runs check that PagingPreStep rewrites the attributes to start with
        // the page index and turns the filter into a between filter.
        FileUtils.writeStringToFile( query, "<query xmlns=\"http://www.fentatix.com/ws/integration/query\" entity=\"Contact\" "
            + "csvdelimiter=\",\" pagingsize=\"2\" attributes=\"a=1\"><projection field=\"Id\"><key/></projection>"
            + "<projection field=\"Name\"/><filter type=\"lastRunDate\" field=\"ModifiedDate\"/></query>", "UTF-8" );
        return query;
    }

    /**
     * @return An export's answer of count records, as the web service sends it.
     */
    public static File answer( File dir, String count ) throws Exception
    {
        File answer = new File( dir, "answer.xml" );
        // The count text is inserted as raw XML inside Attributes, so an empty string gives an
        // answer with no count attribute.
        FileUtils.writeStringToFile( answer, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
            + "<getDocumentByKeyResponse><Document><Attributes><Attribute name=\"entity\">Contact</Attribute>" + count
            + "</Attributes></Document></getDocumentByKeyResponse></s:Body></s:Envelope>", "UTF-8" );
        return answer;
    }

    @Test
    public void pagedExportRunsOnePageARunUntilTheLastPage() throws Exception
    {
        File lrd = new File( dir.getRoot(), "lrd" );
        // Pre-steps run LRDPreStep then PagingPreStep; post-steps run ExportCountPostStep,
        // PagingPostStep and LRDPostStep. PagingPostStep needs the CountManager that
        // ExportCountPostStep leaves in the pipeline, as pagingPostStepNeedsTheCountOfThePage
        // shows when it is missing.
        File workflow = Workflows.workflow( dir.getRoot(), query( dir.getRoot() ), "SQ_XML", answer( dir.getRoot(), "" ),
            "T_SOAP",
            Workflows.component( LRDPreStep.class, "crdFilename", "test", "abortOnRerun", "true" )
                + Workflows.component( PagingPreStep.class ),
            Workflows.component( ExportCountPostStep.class, "countFilename", "test.cnt", "extractId", "X1" )
                + Workflows.component( PagingPostStep.class ) + Workflows.component( LRDPostStep.class ) );
        // The first two pages are full at two records. The third holds one record, so it is the
        // last page.
        String[] counts = { "2", "2", "1" };
        Pipeline pipeline = null;
        System.setProperty( LRD_FOLDER, lrd.getPath() );
        try
        {
            for ( int i = 0; i < counts.length; i++ )
            {
                answer( dir.getRoot(), "<Attribute name=\"count\">" + counts[i] + "</Attribute>" );
                pipeline = Workflows.run( workflow );
                String query = FileUtils.readFileToString( new File( pipeline.getRequestMessage().getCurrentFile() ), "UTF-8" );
                // The page index is one-based: run 0 sends pageindex=1, and a=1 follows it.
                assertTrue( query, query.contains( "pagingsize=\"2\" attributes=\"pageindex=" + ( i + 1 ) + ",a=1\"" ) );
                assertTrue( query, query.contains( "type=\"between\"" ) );
                // The .lrd file appears only after the third run, the last page.
                assertEquals( i == 2, new File( lrd, "test.lrd" ).exists() );
            }
        }
        finally
        {
            System.clearProperty( LRD_FOLDER );
        }
        CountManager countManager = (CountManager) pipeline.documentProperties().get( CountManager.PIPELINE_KEY );
        // The daily count sums the three pages: 2 + 2 + 1 = 5.
        assertEquals( 5, countManager.getDailyRecordCount() );
        // The .pgn file under tmp still exists after the last page has run.
        assertTrue( FileUtils.readFileToString( new File( dir.getRoot(), "tmp/test.pgn" ), "UTF-8" ).contains( "\n3|1|2|0|" ) );

        // The run after the last page is a rerun of its dates
        assertEquals( 3, Workflows.runInNewJvm( workflow, LRD_FOLDER + "=" + lrd,
                                                "com.fentatix.client.customstep.LRDPreStep.RerunExitCode=3" ) );
    }

    @Test
    public void pagingPreStepEndsTheRunOnceTheLastPageIsCounted() throws Exception
    {
        File pgn = new File( dir.getRoot(), "tmp/test.pgn" );
        // A header line, then one page record, written before the run so that the last page is
        // already counted.
        FileUtils.writeStringToFile( pgn, "header\n2|1|2|0||\n", "UTF-8" );
        File workflow = Workflows.workflow( dir.getRoot(), query( dir.getRoot() ), "SQ_XML", null, null,
                                            Workflows.component( PagingPreStep.class ), "" );

        // The exit code is set to 4, and the .pgn file must then be gone.
        assertEquals( 4, Workflows.runInNewJvm( workflow, "com.fentatix.client.customstep.PagingPreStep.CompleteExitCode=4" ) );
        assertFalse( pgn.exists() );
    }

    @Test
    public void pagingPostStepNeedsTheCountOfThePage() throws Exception
    {
        File workflow = Workflows.workflow( dir.getRoot(), query( dir.getRoot() ), "SQ_XML", null, null,
                                            Workflows.component( PagingPreStep.class ),
                                            Workflows.component( PagingPostStep.class ) );
        try
        {
            // With no ExportCountPostStep there is no CountManager in the pipeline, so
            // PagingPostStep throws.
            Workflows.run( workflow );
            fail();
        }
        catch ( StepException e )
        {
            assertEquals( "No CountManager was found in the pipeline.", e.getMessage() );
        }
    }

    @Test
    public void pagesShrinkByTheDecreaseFactor() throws Exception
    {
        // A size of 100 and a factor of 10 make each new page 10 percent smaller than the one
        // before: 100, then 100 × 0.9 = 90, then 90 × 0.9 = 81.
        PagingManager manager = new PagingManager( new File( dir.getRoot(), "test.pgn" ), 100, 10, null, null );
        int[] sizes = { 100, 90, 81 };
        for ( int i = 0; i < sizes.length; i++ )
        {
            manager.addNewPage();
            assertEquals( sizes[i], manager.getAdjustedPagingSize() );
        }
    }

    @Test
    public void aNewPagingSizeKeepsTheRecordsAlreadyPaged() throws Exception
    {
        File pgn = new File( dir.getRoot(), "test.pgn" );
        // The stored record is the same for every manager built below.
        FileUtils.writeStringToFile( pgn, "header\n6|100|100|0||\n", "UTF-8" );

        // The asserted indexes keep the same total: 12 × 50 = 2 × 300 = 6 × 100 = 600 records.
        assertEquals( 12, new PagingManager( pgn, 50, 0, null, null ).getCurrentPageIndex() );
        assertEquals( 2, new PagingManager( pgn, 300, 0, null, null ).getCurrentPageIndex() );
        // A size of 400 is not applied: the manager keeps 100 and index 6.
        PagingManager postponed = new PagingManager( pgn, 400, 0, null, null );
        assertEquals( 100, postponed.getPagingSize() );
        assertEquals( 6, postponed.getCurrentPageIndex() );
        // 0 is no paging: the page counted last ends it
        assertTrue( new PagingManager( pgn, 0, 0, null, null ).isComplete() );
        try
        {
            // A size of 70 is refused, and the message suggests 50.
            new PagingManager( pgn, 70, 0, null, null );
            fail();
        }
        catch ( IllegalStateException e )
        {
            assertTrue( e.getMessage(), e.getMessage().endsWith( "for example try 50." ) );
        }
        try
        {
            // Changing the decrease factor from 0 to 5 while paging is under way is refused.
            new PagingManager( pgn, 100, 5, null, null );
            fail();
        }
        catch ( IllegalStateException e )
        {
            assertTrue( e.getMessage(), e.getMessage().startsWith( "Paging parameters have changed" ) );
        }
    }
}
