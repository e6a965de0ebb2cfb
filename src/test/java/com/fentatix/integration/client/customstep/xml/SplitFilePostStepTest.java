/*
 * Runs the file splitting post-step in a test workflow. Without parameters it writes each file
 * element's unescaped text to the path in its attribute. With a record XPath, a stylesheet and a
 * filename XPath, it transforms each record and names the file from the record, a running index
 * and a formatted date. Records with empty output are not written, and blank XPath parameters are
 * rejected.
 */
package com.fentatix.integration.client.customstep.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.workflow.Workflows;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SplitFilePostStepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File file( String name, String content ) throws Exception
    {
        return Workflows.write( dir.getRoot(), name, content );
    }

    private String read( String name ) throws Exception
    {
        return FileUtils.readFileToString( new File( dir.getRoot(), name ), "UTF-8" );
    }

    @Test
    public void writesEachFileRecordToItsPath() throws Exception
    {
        // The second path uses backslashes, yet it still leads to the b folder; the escaped
        // content is written as plain XML.
        File response = file( "response.xml", "<files><file path=\"" + dir.getRoot() + "/a/one.xml\">&lt;v&gt;1&lt;/v&gt;</file>"
            + "<file path=\"" + dir.getRoot() + "\\b\\two.xml\">&lt;v&gt;2&lt;/v&gt;</file></files>" );
        Workflows.run( Workflows.workflow( dir.getRoot(), response, "XML", response, "XML", "",
                                           Workflows.component( SplitFilePostStep.class ) ) );

        assertEquals( "<v>1</v>", read( "a/one.xml" ) );
        assertEquals( "<v>2</v>", read( "b/two.xml" ) );
    }

    @Test
    public void transformsEachRecordAndNamesItByXPathAndIndexDroppingEmptyOutputs() throws Exception
    {
        // The second contact has an empty Name.
        File response = file( "response.xml", "<Export xmlns=\"urn:x\"><Contact><Id>7</Id><Name>Ann</Name></Contact>"
            + "<Contact><Id>8</Id><Name/></Contact><Contact><Id>9</Id><Name>Bob</Name></Contact></Export>" );
        // The stylesheet prints the prefix and the name, or nothing when the name is empty.
        File xsl = file( "s.xsl", "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
            + " xpath-default-namespace=\"urn:x\"><xsl:output method=\"text\"/><xsl:param name=\"prefix\"/>"
            + "<xsl:template match=\"/\"><xsl:if test=\"string(//Name)\"><xsl:value-of select=\"$prefix, //Name\"/>"
            + "</xsl:if></xsl:template></xsl:stylesheet>" );
        // The filename XPath reaches the record's namespace through "default". $date is formatted
        // with "yyyy", so its length is 4 and Ann's file is 7-1-4.txt. "prefix" is passed to the
        // stylesheet as "Dear".
        Workflows.run( Workflows.workflow( dir.getRoot(), response, "XML", response, "XML", "",
            Workflows.component( SplitFilePostStep.class, "recordXPath", "/x:Export/x:Contact", "outputDirectory",
                                 dir.getRoot() + "/out", "filenameXPath",
                                 "concat(/default:Contact/default:Id, '-', $index, '-', string-length($date), '.txt')",
                                 "dateFormat", "yyyy", "xslFile", xsl.getPath(), "prefix", "Dear" ) ) );

        assertEquals( "Dear Ann", read( "out/7-1-4.txt" ) );
        assertFalse( new File( dir.getRoot(), "out/8-2-4.txt" ).exists() );
        // The index of an empty output is taken again by the next record.
        assertEquals( "Dear Bob", read( "out/9-2-4.txt" ) );
    }

    @Test
    public void requiresTheXPaths() throws Exception
    {
        File response = file( "response.xml", "<files/>" );
        // A single space counts as blank, just like the empty string.
        String[][] blanks = { { "filenameXPath", " " }, { "recordXPath", "" }, { "outputDirectoryXPath", "" } };
        for ( int i = 0; i < blanks.length; i++ )
        {
            try
            {
                Workflows.run( Workflows.workflow( dir.getRoot(), response, "XML", response, "XML", "",
                                                   Workflows.component( SplitFilePostStep.class, blanks[i] ) ) );
                fail();
            }
            catch ( IllegalArgumentException e )
            {
                // The message names the blank parameter.
                assertEquals( "The '" + blanks[i][0] + "' parameter is mandatory.", e.getMessage() );
            }
        }
    }
}
