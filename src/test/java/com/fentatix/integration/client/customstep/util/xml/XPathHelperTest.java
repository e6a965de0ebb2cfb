/*
 * Checks that prefixes are stripped from XPath steps, and that the helper resolves the document's
 * own prefixes, a named default namespace and variables.
 */
package com.fentatix.integration.client.customstep.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import javax.xml.xpath.XPathConstants;

import org.junit.Test;

public class XPathHelperTest
{
    @Test
    public void stripsThePrefixesOfSteps()
    {
        // Every step loses its prefix, inside a predicate and after '|' too, together with the
        // space before "ghi:x".
        assertEquals( "/root/id[x]|/other", XPathHelper.stripNamespacePrefixes( "/abc:root/def:id[ ghi:x]|/jk:other" ) );
    }

    @Test
    public void mapsTheDocumentsPrefixesAndTheDefaultOneAndReadsVariables() throws Exception
    {
        ByteArrayInputStream xml = new ByteArrayInputStream(
            "<a:r xmlns:a=\"urn:a\" xmlns=\"urn:d\"><v>2</v></a:r>".getBytes( "UTF-8" ) );
        XPathHelper helper = new XPathHelper( new SimpleNamespaceContext( xml, "d" ) );
        helper.setVariable( "n", "40" );
        // The namespace context has read the stream, so it is rewound before each evaluation.
        xml.reset();

        // "2" comes from the v element, reached through the name "d" given to the default
        // namespace, and is joined with the variable's "40".
        assertEquals( "240", helper.evaluate( xml, "concat(/a:r/d:v, $n)", XPathConstants.STRING ) );

        xml.reset();
        try
        {
            helper.evaluate( xml, "/x:r", XPathConstants.STRING );
            fail();
        }
        catch ( Exception e )
        {
            assertTrue( e.getMessage(), e.getMessage().contains( "Undefined namespace prefix 'x'." ) );
        }
    }
}
