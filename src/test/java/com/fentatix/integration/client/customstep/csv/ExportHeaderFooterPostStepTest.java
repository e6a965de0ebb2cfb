/*
 * Checks a post step that wraps the answer CSV with a header and a footer rendered from Velocity
 * templates, given inline or as template files, using tool objects such as $file, $date, $string,
 * $math and $system. Each test goes through run, which writes the answer into the temporary
 * folder, builds a one-step workflow, runs it and reads back the response's current file. Every
 * run call rewrites answer.csv and the answer field, so a later call replaces the earlier answer
 * while template files stay in the folder.
 */
package com.fentatix.integration.client.customstep.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportHeaderFooterPostStepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Set by each run call; answer.csv serves as both the query file and the answer file of the
     * workflow.
     */
    private File answer;

    /**
     * Runs the step on an answer with the content, the properties as its parameters.
     * 
     * @return The response's current file content.
     */
    private String run( String content, String... properties ) throws Exception
    {
        answer = new File( dir.getRoot(), "answer.csv" );
        FileUtils.writeStringToFile( answer, content, "UTF-8" );
        // A fixed timestamp makes the header's $date.format of $file.lastModified() predictable;
        // the test checks only its year and month.
        answer.setLastModified( 1592222400000L ); // 2020-06-15
        // The properties are name/value pairs for the step component, which goes in the last
        // argument, the post-step slot; the query is the answer itself with the OTHER format.
        File workflow = Workflows.workflow( dir.getRoot(), answer, "OTHER", answer, "CSV", "",
            Workflows.component( ExportHeaderFooterPostStep.class, properties ) );
        return FileUtils.readFileToString( new File( Workflows.run( workflow ).getResponseMessage().getCurrentFile() ),
                                           "UTF-8" );
    }

    private File template( String name, String content ) throws Exception
    {
        return Workflows.write( dir.getRoot(), name, content );
    }

    @Test
    public void addsAnInlineHeaderAndFooterWithTheTools() throws Exception
    {
        String data = "Id,Name\n1,Ann\n2,\"Bob\nJr\"\n3,Cy\n";
        // Three records but four lines: the quoted "Bob\nJr" field spans two lines yet counts as
        // one record, and the header line is left out of both counts. The footer totals n over the
        // two maps, 2 + 5 = 7, left-pads it to "007", then appends the file.separator property,
        // expected as "/". The header ends with a line end and the footer does not.
        assertEquals( "answer.csv,3,4,2020-06\n" + data + "007,/",
                      run( data, "csvHeaderPresent", "true",
                           "headerTemplate", "$file.name(),$file.recordCount(),$file.lineCount(),"
                               + "$date.format('yyyy-MM',$file.lastModified())",
                           "footerTemplate", "$string.leftPad($math.getTotal([{'n':2},{'n':5}],'n'),3,'0'),"
                               + "$system.getProperty('file.separator')" ) );
    }

    @Test
    public void readsTemplateFilesUnlessAnInlineTemplateIsGiven() throws Exception
    {
        String data = "1,Ann\n2,Bob\n";
        // No csvHeaderPresent, so both data lines count as records; "Size: 12" is the byte length
        // of the 12-character answer.
        String header = template( "header.vm", "Records: $file.recordCount()" ).getPath();
        String footer = template( "footer.vm", "Size: $file.size()" ).getPath();
        assertEquals( "Records: 2\n" + data + "Size: 12",
                      run( data, "headerTemplateFile", header, "footerTemplateFile", footer ) );

        String missing = new File( dir.getRoot(), "missing.vm" ).getPath();
        // An inline template wins over a template file, so the missing file is never read; with no
        // footer set, nothing follows the data.
        assertEquals( "Inline\n" + data, run( data, "headerTemplate", "Inline", "headerTemplateFile", missing ) );
        try
        {
            // A missing footer file fails the run; the Velocity ResourceNotFoundException sits two
            // causes below the StepException.
            run( data, "footerTemplateFile", missing );
            fail();
        }
        catch ( StepException e )
        {
            assertTrue( e.getCause().getCause() instanceof ResourceNotFoundException );
        }
    }

    @Test
    public void withoutTemplatesCopiesTheAnswerWithoutBlankLines() throws Exception
    {
        // Lines that are empty or hold only spaces are dropped, and a line end is added after the
        // last line even though the input had none.
        assertEquals( "1,Ann\n2,Bob\n", run( "1,Ann\n\n  \n2,Bob" ) );
    }
}
