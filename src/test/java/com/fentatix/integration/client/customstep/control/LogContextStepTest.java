/*
 * Runs LogContextStep as a pre-step and reads log4j's MDC afterwards. Each parameter other than
 * csvDelimiter becomes a logging-context entry under its own name.
 */
package com.fentatix.integration.client.customstep.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fentatix.integration.client.workflow.Workflows;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.MDC;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogContextStepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * MDC values belong to the thread, so these keys are removed to keep them from leaking into
     * later tests on the same thread.
     */
    @After
    public void clearContext()
    {
        MDC.remove( "job" );
        MDC.remove( "client" );
    }

    @Test
    public void putsTheOtherParametersInTheLoggingContext() throws Exception
    {
        File answer = dir.newFile( "answer.csv" );
        FileUtils.writeStringToFile( answer, "Id\n1\n2\n", "UTF-8" );

        Workflows.run( Workflows.workflow( dir.getRoot(), answer, "CSV", answer, "CSV",
            Workflows.component( LogContextStep.class, "job", "nightly", "client", "acme", "csvDelimiter", ";" ), "" ) );

        assertEquals( "nightly", MDC.get( "job" ) );
        assertEquals( "acme", MDC.get( "client" ) );
        assertNull( MDC.get( "csvDelimiter" ) );
    }
}
