package com.fentatix.integration.client.customstep.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.customstep.count.ExportCountPostStep;
import com.fentatix.integration.client.customstep.csv.ReplacePostStep;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;

import java.io.File;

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
        writeExport( 0, true );
        try
        {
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

        Workflows.run( Workflows.workflow( dir.getRoot(), answer, "CSV", answer, "CSV", "",
            Workflows.component( ReplacePostStep.class, "column", "Phone", "pattern", "-", "csvHeaderPresent", "true" )
                + Workflows.component( WriteFileStep.class ) ) );

        assertEquals( "Id,Phone\n1,5550101\n2,5550102\n", FileUtils.readFileToString( answer, "UTF-8" ) );
    }
}
