/*
 * Runs BreakStep ahead of a WriteFileStep in a separate JVM and checks three things: the run's
 * exit code, the copy the step writes, and that after.csv is never written, which shows the later
 * step does not run. A system property supplies the default exit code when the step has no
 * exitCode parameter.
 */
package com.fentatix.integration.client.customstep.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fentatix.integration.client.customstep.file.WriteFileStep;
import com.fentatix.integration.client.workflow.Workflows;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BreakStepTest
{
    /**
     * Passed to the child JVM as a system property. 7 differs from both 3 and 1, so each assertion
     * can tell where its code came from.
     */
    private static final String EXIT_CODE_PROPERTY = "com.fentatix.client.customstep.BreakStep.ExitCode=7";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File workflow( String... properties ) throws Exception
    {
        File answer = dir.newFile();
        FileUtils.writeStringToFile( answer, "Id,Name\n1,Ann\n2,Bob\n", "UTF-8" );
        return Workflows.workflow( dir.getRoot(), answer, "CSV", answer, "CSV", "",
            Workflows.component( BreakStep.class, properties )
                + Workflows.component( WriteFileStep.class, "filename", dir.getRoot() + "/after.csv" ) );
    }

    @Test
    public void copiesTheCurrentFileAndEndsTheRun() throws Exception
    {
        File copy = new File( dir.getRoot(), "copy.csv" );

        assertEquals( 3, Workflows.runInNewJvm( workflow( "filename", copy.getPath(), "exitCode", "3" ) ) );

        assertEquals( "Id,Name\n1,Ann\n2,Bob\n", FileUtils.readFileToString( copy, "UTF-8" ) );
        assertFalse( new File( dir.getRoot(), "after.csv" ).exists() );
    }

    @Test
    public void theSystemPropertySetsTheDefaultCodeAndABadExitCodeFailsInit() throws Exception
    {
        // No exitCode parameter is given, so the property's 7 becomes the code.
        assertEquals( 7, Workflows.runInNewJvm( workflow(), EXIT_CODE_PROPERTY ) );
        // A failed init ends the runner with 1
        assertEquals( 1, Workflows.runInNewJvm( workflow( "exitCode", "three" ), EXIT_CODE_PROPERTY ) );
    }
}
