/*
 * Runs RaiseExportErrorPostStep on export-error answers built from exportErrors.xml. When the
 * answer holds error reasons, the step fails with a WorkflowException whose message joins them. An
 * answer without the ExportErrors element, or one larger than 5000 bytes, passes without failure.
 */
package com.fentatix.integration.client.customstep.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.WorkflowException;
import com.fentatix.integration.client.workflow.Workflows;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RaiseExportErrorPostStepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private void raise( File answer ) throws Exception
    {
        Workflows.run( Workflows.workflow( dir.getRoot(), answer, "XML", answer, "XML", "",
                                           Workflows.component( RaiseExportErrorPostStep.class ) ) );
    }

    @Test
    public void failsWithTheJoinedReasons() throws Exception
    {
        try
        {
            raise( new File( getClass().getResource( "exportErrors.xml" ).toURI() ) );
            fail( "no failure" );
        }
        catch ( StepException e )
        {
            assertEquals( WorkflowException.class, e.getCause().getClass() );
            // Reasons are joined with '; '. An empty reason still leaves its separator, and a
            // newline inside a reason is kept.
            assertEquals( "Record 3 is locked; ; Call timeout\nafter 30s", e.getCause().getMessage() );
        }
    }

    @Test
    public void passesWithoutReasonsOrOver5000Bytes() throws Exception
    {
        File answer = dir.newFile( "answer.xml" );
        String errors = FileUtils.readFileToString( new File( getClass().getResource( "exportErrors.xml" ).toURI() ), "UTF-8" );
        // Renaming the ExportErrors tags leaves an answer the step does not treat as an error
        // report.
        FileUtils.writeStringToFile( answer, errors.replace( "ExportErrors>", "Export>" ), "UTF-8" );
        raise( answer );

        // Each '<Contact/>' is 10 characters, so 500 of them add 5000 bytes and push the file past
        // the limit.
        FileUtils.writeStringToFile( answer, errors.replace( "<Contact Id=\"2\"/>", StringUtils.repeat( "<Contact/>", 500 ) ), "UTF-8" );
        raise( answer );
    }
}
