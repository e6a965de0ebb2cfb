/*
 * Checks a step that writes the current response file to a chosen path or, by default, to the
 * response's original file. writeExport builds a SOAP export answer whose count attribute may
 * differ from the number of Contact elements, optionally runs ExportCountPostStep before
 * WriteFileStep with skipIfNoRecords, and asserts that the file exists exactly when the count is
 * positive and then has the answer's text. The last test drives one step instance by hand over two
 * pipelines to check that its target is taken from each pipeline.
 */
package com.fentatix.integration.client.customstep.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.customstep.count.ExportCountPostStep;
import com.fentatix.integration.client.customstep.csv.ReplacePostStep;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriteFileStepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Runs an export answer of count records through ExportCountPostStep (when counted) and WriteFileStep with
     * skipIfNoRecords.
     */
    private File writeExport( int count, boolean counted ) throws Exception
    {
        File answer = new File( dir.getRoot(), "answer.xml" );
        // The count attribute is set from the argument while two Contact elements are always
        // present, so the skip decision can be seen to follow the count rather than the elements.
        FileUtils.writeStringToFile( answer, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soap:Body><getDocumentByKeyResponse><Document><Attributes><Attribute name=\"entity\">Contact</Attribute>"
            + "<Attribute name=\"count\">" + count + "</Attribute></Attributes><Contact Id=\"1\"/><Contact Id=\"2\"/>"
            + "</Document></getDocumentByKeyResponse></soap:Body></soap:Envelope>", "UTF-8" );
        File out = new File( dir.getRoot(), "out.xml" );
        Workflows.run( Workflows.workflow( dir.getRoot(), answer, "T_SOAP", answer, "T_SOAP", "",
            ( counted ? Workflows.component( ExportCountPostStep.class ) : "" )
                + Workflows.component( WriteFileStep.class, "filename", out.getPath(), "skipIfNoRecords", "true" ) ) );
        assertEquals( count > 0, out.exists() );
        if ( out.exists() )
        {
            assertEquals( FileUtils.readFileToString( answer, "UTF-8" ), FileUtils.readFileToString( out, "UTF-8" ) );
        }
        return out;
    }

    @Test
    public void writesTheCountedExport() throws Exception
    {
        writeExport( 2, true );
    }

    @Test
    public void skipIfNoRecordsSkipsACountOfZeroAndNeedsACount() throws Exception
    {
        // A count of 0 writes no file, although the answer holds two Contact elements.
        writeExport( 0, true );
        try
        {
            // Without ExportCountPostStep, skipIfNoRecords finds no count and the run fails before
            // writeExport's own checks are reached; the message is on the cause of the
            // StepException.
            writeExport( 2, false );
            fail( "no CountManager" );
        }
        catch ( StepException e )
        {
            assertEquals( "No CountManager was found in the pipeline.", e.getCause().getMessage() );
        }
    }

    @Test
    public void writesTheCurrentFileToTheResponseOriginalFileByDefault() throws Exception
    {
        File answer = dir.newFile( "answer.csv" );
        FileUtils.writeStringToFile( answer, "Id,Phone\n1,555-0101\n2,555-0102\n", "UTF-8" );

        // ReplacePostStep removes "-" from the Phone column; WriteFileStep without a filename then
        // writes the changed current file over the response's original file, here answer.csv
        // itself.
        Workflows.run( Workflows.workflow( dir.getRoot(), answer, "CSV", answer, "CSV", "",
            Workflows.component( ReplacePostStep.class, "column", "Phone", "pattern", "-", "csvHeaderPresent", "true" )
                + Workflows.component( WriteFileStep.class ) ) );

        assertEquals( "Id,Phone\n1,5550101\n2,5550102\n", FileUtils.readFileToString( answer, "UTF-8" ) );
    }

    @Test
    public void eachRunOfTheStepWritesToItsOwnResponseOriginalFile() throws Exception
    {
        WriteFileStep step = new WriteFileStep();
        // Configured with empty properties, so no filename is set, and initialised once with empty
        // CSV request and response messages.
        step.configure( new Properties(), dir.getRoot().getPath(), null );
        step.init( new GlobalConfig( new GlobalConfig.General( new Message( null, MessageFormat.CSV ),
                                                               new Message( null, MessageFormat.CSV ), "test", false ) ) );
        for ( int i = 1; i <= 2; i++ )
        {
            File answer = Workflows.write( dir.getRoot(), "answer" + i + ".csv", "Id\n" + i + "\n" );
            // A fresh pipeline per run: each response points its original file at out1.csv or
            // out2.csv and its current file at the answer written for that run.
            Pipeline pipeline = new Pipeline( new Message( answer.getPath(), MessageFormat.CSV ), new Message( null, MessageFormat.CSV ) );
            pipeline.getResponseMessage().setOriginalFile( new File( dir.getRoot(), "out" + i + ".csv" ).getPath() );
            pipeline.getResponseMessage().setCurrentFile( answer.getPath() );
            step.execute( pipeline );
        }

        // Each output holds its own run's answer, so the target is read from every pipeline rather
        // than kept from the first run.
        assertEquals( "Id\n1\n", FileUtils.readFileToString( new File( dir.getRoot(), "out1.csv" ), "UTF-8" ) );
        assertEquals( "Id\n2\n", FileUtils.readFileToString( new File( dir.getRoot(), "out2.csv" ), "UTF-8" ) );
    }
}
