/*
 * Runs the XSL pre-step and post-step inside a test workflow on a two-contact export. The pre-step
 * transforms the whole request into a named output file. The post-step transforms each record
 * picked by an XPath and places the results in a template at its [RECORD_OUTPUT] token. A template
 * without that token, or a missing stylesheet, must fail the step.
 */
package com.fentatix.integration.client.customstep.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractXslStepTest
{
    /**
     * Both contacts are in the default namespace urn:x, which the stylesheet reaches through
     * xpath-default-namespace.
     */
    private static final String CONTACTS = "<Export xmlns=\"urn:x\"><Contact><Id>1</Id><Name>Ann</Name></Contact>"
        + "<Contact><Id>2</Id><Name>Bob</Name></Contact></Export>";

    /** Greets each record, the whole document or one record at a time. */
    private static final String XSL = "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
        + " xpath-default-namespace=\"urn:x\"><xsl:param name=\"greeting\"/><xsl:output omit-xml-declaration=\"yes\"/>"
        + "<xsl:template match=\"/\"><xsl:for-each select=\"//Contact\"><c id=\"{Id}\">"
        + "<xsl:value-of select=\"$greeting, Name\"/></c></xsl:for-each></xsl:template></xsl:stylesheet>";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File file( String name, String content ) throws Exception
    {
        return Workflows.write( dir.getRoot(), name, content );
    }

    @Test
    public void preStepTransformsTheWholeRequestIntoTheOutputFile() throws Exception
    {
        File request = file( "request.xml", CONTACTS );
        File output = new File( dir.getRoot(), "out/request.xml" );
        // The step fills the pre-step slot, the post-step slot is left empty, and "greeting" is
        // passed to the stylesheet as its parameter.
        Pipeline pipeline = Workflows.run( Workflows.workflow( dir.getRoot(), request, "XML", request, "XML",
            Workflows.component( XslPreStep.class, "xslFile", file( "t.xsl", XSL ).getPath(), "greeting", "Hi",
                                 "outputFile", output.getPath() ), "" ) );

        // value-of on the sequence ($greeting, Name) joins the items with a space, giving "Hi
        // Ann".
        assertEquals( "<c id=\"1\">Hi Ann</c><c id=\"2\">Hi Bob</c>", FileUtils.readFileToString( output, "UTF-8" ) );
        // Once the result is written to outputFile, the request message has no current file.
        assertNull( pipeline.getRequestMessage().getCurrentFile() );
    }

    @Test
    public void postStepTransformsEachRecordInsideTheTemplate() throws Exception
    {
        File response = file( "response.xml", CONTACTS );
        // Each Contact is transformed on its own, so //Contact matches one element per run and
        // yields one c element.
        Pipeline pipeline = Workflows.run( Workflows.workflow( dir.getRoot(), response, "XML", response, "XML", "",
            Workflows.component( XslPostStep.class, "xslFile", file( "t.xsl", XSL ).getPath(), "greeting", "Hello",
                                 "recordXPath", "/x:Export/x:Contact", "outputFormat", "T_XML",
                                 "templateFile", file( "template.txt", "<List>\n[RECORD_OUTPUT]\n</List>" ).getPath() ) ) );

        // Each record's output fills the token on its own line; the platform line separator is
        // turned into "\n" before comparing.
        assertEquals( "<List>\n<c id=\"1\">Hello Ann</c>\n<c id=\"2\">Hello Bob</c>\n</List>",
                      FileUtils.readFileToString( new File( pipeline.getResponseMessage().getCurrentFile() ), "UTF-8" )
                               .replace( System.getProperty( "line.separator" ), "\n" ) );
        // The outputFormat parameter becomes the format of the response message.
        assertEquals( MessageFormat.T_XML, pipeline.getResponseMessage().getFormat() );
    }

    @Test
    public void aTemplateWithoutTheRecordTokenOrAMissingXslFails() throws Exception
    {
        File response = file( "response.xml", CONTACTS );
        String xsl = file( "t.xsl", XSL ).getPath();
        // The first set names a template without [RECORD_OUTPUT], and the second points at a
        // stylesheet that does not exist.
        String[][] mistakes = { { "xslFile", xsl, "recordXPath", "/Export/Contact", "templateFile",
                                  file( "template.txt", "<List/>" ).getPath() },
                                { "xslFile", xsl + ".missing" } };
        for ( int i = 0; i < mistakes.length; i++ )
        {
            try
            {
                Workflows.run( Workflows.workflow( dir.getRoot(), response, "XML", response, "XML", "",
                                                   Workflows.component( XslPostStep.class, mistakes[i] ) ) );
                fail();
            }
            catch ( StepException e )
            {
                // Each message must name its own mistake: the token for the first set and "File
                // not found" for the second.
                assertTrue( e.getMessage(), e.getMessage().contains( i == 0 ? "[RECORD_OUTPUT]" : "File not found" ) );
            }
        }
    }
}
