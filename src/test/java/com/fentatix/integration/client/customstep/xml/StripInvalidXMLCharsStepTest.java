package com.fentatix.integration.client.customstep.xml;

import static org.junit.Assert.assertEquals;

import com.fentatix.integration.client.workflow.Workflows;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StripInvalidXMLCharsStepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void stripsTheRequestBeforeAndTheResponseAfter() throws Exception
    {
        File request = dir.newFile( "request.xml" );
        FileUtils.writeStringToFile( request, "<q>\n<a>one\u0001two</a>\n</q>", "UTF-8" );
        File response = dir.newFile( "response.xml" );
        FileUtils.writeStringToFile( response, "<r>\n<a>th\u000Bree\uD834\uDD1E</a>\n<a>\tfour\uFFFE</a>\n</r>", "UTF-8" );
        String step = Workflows.component( StripInvalidXMLCharsStep.class );
        Pipeline pipeline = Workflows.run( Workflows.workflow( dir.getRoot(), request, "XML", response, "XML", step, step ) );

        assertEquals( "<q>\n<a>onetwo</a>\n</q>\n",
                      FileUtils.readFileToString( new File( pipeline.getRequestMessage().getCurrentFile() ), "UTF-8" ) );
        assertEquals( "<r>\n<a>three\uD834\uDD1E</a>\n<a>\tfour</a>\n</r>\n",
                      FileUtils.readFileToString( new File( pipeline.getResponseMessage().getCurrentFile() ), "UTF-8" ) );
    }
}
