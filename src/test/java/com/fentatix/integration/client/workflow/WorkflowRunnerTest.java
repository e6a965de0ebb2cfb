/*
 * Checks that a post-process component named in a workflow rewrites the response: answer.csv
 * serves as both request and response, ReplacePostStep runs with no pre-process steps, and the
 * response message's current file is compared.
 */
package com.fentatix.integration.client.workflow;

import static org.junit.Assert.assertEquals;

import com.fentatix.integration.client.customstep.csv.ReplacePostStep;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkflowRunnerTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void runsAPostStepOnTheAnswer() throws Exception
    {
        File answer = dir.newFile( "answer.csv" );
        FileUtils.writeStringToFile( answer, "Id,Phone\n1,(555) 010-1234\n2,555.010.5678\n", "UTF-8" );
        File workflow = Workflows.workflow( dir.getRoot(), answer, "OTHER", answer, "CSV", "",
            Workflows.component( ReplacePostStep.class, "column", "Phone", "pattern", "[^0-9]", "csvHeaderPresent", "true" ) );

        Pipeline pipeline = Workflows.run( workflow );

        // Both phone styles, "(555) 010-1234" and "555.010.5678", must come down to their ten
        // digits, while the header row and the Id column stay as written.
        assertEquals( "Id,Phone\n1,5550101234\n2,5550105678\n",
                      FileUtils.readFileToString( new File( pipeline.getResponseMessage().getCurrentFile() ), "UTF-8" ) );
    }
}
