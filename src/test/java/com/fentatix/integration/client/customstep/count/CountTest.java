package com.fentatix.integration.client.customstep.count;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
    private static final String HEADER = "extractId|entity|date|recordCount\n";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File query() throws Exception
    {
        File query = new File( dir.getRoot(), "query.xml" );
        FileUtils.writeStringToFile( query, "<query xmlns=\"http://www.fentatix.com/ws/integration/query\" entity=\"Contact\" "
            + "csvdelimiter=\",\"><projection field=\"Id\"><key/></projection><projection field=\"Name\"/>"
            + "<filter type=\"lastRunDate\" field=\"ModifiedDate\"/></query>", "UTF-8" );
        return query;
    }

    @Test
    public void convertToCountPreStepTurnsTheQueryIntoACountQuery() throws Exception
    {
        File workflow = Workflows.workflow( dir.getRoot(), query(), "SQ_XML", null, null, Workflows.component(
            ConvertToCountPreStep.class, "csvDelimiter", ";", "csvHeaderPresent", "true", "entityName", "Contact" ), "" );

        Pipeline pipeline = Workflows.run( workflow );

        String query = FileUtils.readFileToString( new File( pipeline.getRequestMessage().getCurrentFile() ), "UTF-8" )
            .replaceAll( "\\s+", " " );
        assertTrue( query, query.contains( "<query xmlns=\"http://www.fentatix.com/ws/integration/query\" entity=\"Contact\" "
            + "csvdelimiter=\";\" csvheader=\"true\"> <projection field=\"Contact\" function=\"count\"/> "
            + "<filter type=\"lastRunDate\" field=\"ModifiedDate\"/> </query>" ) );

        Workflows.workflow( dir.getRoot(), query(), "SQ_XML", null, null,
                            Workflows.component( ConvertToCountPreStep.class, "csvDelimiter", ";;" ), "" );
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
        FileUtils.writeStringToFile( new File( dir.getRoot(), "tmp/test.cnt" ), HEADER + "X1|Contact|" + today + "|3\n"
            + "X1|Contact|today|7\nX1|Contact|" + today + "|2\n", "UTF-8" );
        File workflow = Workflows.workflow( dir.getRoot(), query(), "SQ_XML", null, null, Workflows.component(
            DailyCountPreStep.class, "countFilename", "test.cnt", "maximumCount", "6" ), "" );
        Workflows.run( workflow );

        Workflows.workflow( dir.getRoot(), query(), "SQ_XML", null, null, Workflows.component(
            DailyCountPreStep.class, "countFilename", "test.cnt", "maximumCount", "5" ), "" );
        assertEquals( 1, Workflows.runInNewJvm( workflow ) );
    }

    @Test
    public void exportCountPostStepNeedsTheCountOfTheAnswer() throws Exception
    {
        File answer = new File( dir.getRoot(), "answer.xml" );
        FileUtils.writeStringToFile( answer, "<Envelope><Body><getDocumentByKeyResponse><Document><Attributes>"
            + "<Attribute name=\"entity\">Contact</Attribute></Attributes></Document></getDocumentByKeyResponse></Body>"
            + "</Envelope>", "UTF-8" );
        File workflow = Workflows.workflow( dir.getRoot(), query(), "SQ_XML", answer, "T_SOAP", "",
                                            Workflows.component( ExportCountPostStep.class, "countFilename", "test.cnt" ) );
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
        file.setLastModified( twoDaysAgo );

        assertEquals( 0, new CountManager( file ).getDailyRecordCount() );
        assertFalse( file.exists() );
        assertTrue( new File( file.getPath() + "." + new SimpleDateFormat( "yyyy-MM-dd" ).format( new Date( twoDaysAgo ) ) ).exists() );
    }
}
