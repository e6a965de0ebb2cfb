/*
 * Runs FilterExportErrorPostStep on the export-error answer in exportErrors.xml and checks when it
 * ends the run. The run ends with exitCode when a reason matches the 'pattern' regular expression,
 * or on any reason when the pattern is blank, so those cases run in a separate JVM. Reasons that
 * do not match let the run go on, and a pattern that does not compile fails the step.
 */
package com.fentatix.integration.client.customstep.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;

import java.io.File;
import java.util.regex.PatternSyntaxException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilterExportErrorPostStepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File filter( String... properties ) throws Exception
    {
        File answer = new File( getClass().getResource( "exportErrors.xml" ).toURI() );
        return Workflows.workflow( dir.getRoot(), answer, "XML", answer, "XML", "",
                                   Workflows.component( FilterExportErrorPostStep.class, properties ) );
    }

    @Test
    public void endsTheRunWhenAReasonMatches() throws Exception
    {
        assertEquals( 4, Workflows.runInNewJvm( filter( "pattern", "timeout.after", "exitCode", "4" ) ) );
    }

    @Test
    public void aBlankPatternMatchesAnyReason() throws Exception
    {
        assertEquals( 5, Workflows.runInNewJvm( filter( "pattern", " ", "exitCode", "5" ) ) );
    }

    @Test
    public void goesOnWhenNoReasonMatchesAndFailsOnABadPattern() throws Exception
    {
        // Run in the test's own JVM: no exception is expected, because no reason matches 'disk
        // full'.
        Workflows.run( filter( "pattern", "disk full", "exitCode", "4" ) );
        try
        {
            Workflows.run( filter( "pattern", "([" ) );
            fail( "no failure" );
        }
        catch ( StepException e )
        {
            // The unparsable '([' surfaces as the StepException's cause.
            assertEquals( PatternSyntaxException.class, e.getCause().getClass() );
        }
    }
}
