package com.fentatix.integration.client.customstep.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractFilesPostStepTest
{
    /** Inside the working directory, which holds the folders that the step writes. */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder( new File( "target" ) );

    /** @return The bytes gzipped, then Base64 encoded. */
    static String base64Gzip( byte[] bytes ) throws Exception
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream( os );
        gzip.write( bytes );
        gzip.close();
        return new String( Base64.encodeBase64( os.toByteArray() ), "US-ASCII" );
    }

    private File response( String[] pathsAndContents ) throws Exception
    {
        StringBuffer xml = new StringBuffer( "<files>" );
        for ( int i = 0; i < pathsAndContents.length; i += 2 )
        {
            xml.append( "<file path=\"" ).append( dir.getRoot() ).append( pathsAndContents[i] ).append( "\"><content>" )
               .append( pathsAndContents[i + 1] ).append( "</content></file>" );
        }
        File response = new File( dir.getRoot(), "response.xml" );
        FileUtils.writeStringToFile( response, xml.append( "</files>" ).toString(), "UTF-8" );
        return response;
    }

    private void run( File response, String... properties ) throws Exception
    {
        Workflows.run( Workflows.workflow( dir.getRoot(), response, "XML", response, "XML", "",
                                           Workflows.component( ExtractFilesPostStep.class, properties ) ) );
    }

    private String read( String name ) throws Exception
    {
        return FileUtils.readFileToString( new File( dir.getRoot(), name ), "UTF-8" );
    }

    @Test
    public void decodesAndGunzipsEachFileSkippingEmptyContent() throws Exception
    {
        run( response( new String[] { "/a/one.txt", base64Gzip( "first".getBytes( "UTF-8" ) ), "/b/two.txt",
                                      base64Gzip( "second".getBytes( "UTF-8" ) ), "/b/empty.txt", "" } ),
             "operations", "DecodeBase64,Gunzip" );

        assertEquals( "first", read( "a/one.txt" ) );
        assertEquals( "second", read( "b/two.txt" ) );
        assertFalse( new File( dir.getRoot(), "b/empty.txt" ).exists() );
    }

    @Test
    public void writesTheContentAsItIsWithoutOperations() throws Exception
    {
        run( response( new String[] { "/plain.txt", "just text" } ) );
        assertEquals( "just text", read( "plain.txt" ) );
    }

    @Test
    public void refusesAFolderOutsideTheWorkingDirectory() throws Exception
    {
        File outside = new File( System.getProperty( "java.io.tmpdir" ), dir.getRoot().getName() + "/x.txt" );
        File response = Workflows.write( dir.getRoot(), "response.xml",
                                         "<files><file path=\"" + outside + "\"><content>eA==</content></file></files>" );
        try
        {
            run( response, "operations", "DecodeBase64", "failOnError", "true" );
            fail();
        }
        catch ( StepException e )
        {
            assertTrue( e.getMessage(), e.getMessage().contains( "lies outside" ) );
        }
        assertFalse( outside.getParentFile().exists() );
    }

    @Test
    public void leavesExternalEntitiesUnresolved() throws Exception
    {
        File part = Workflows.write( dir.getRoot(), "part.txt", "eA==" );
        run( Workflows.write( dir.getRoot(), "response.xml", "<!DOCTYPE files [<!ENTITY part SYSTEM \"" + part.toURI()
            + "\">]><files><file path=\"" + dir.getRoot() + "/e.txt\"><content>&part;</content></file></files>" ),
             "operations", "DecodeBase64" );
        assertFalse( new File( dir.getRoot(), "e.txt" ).exists() );
    }

    @Test
    public void rendersHtmlAndXhtmlAsPdf() throws Exception
    {
        run( response( new String[] {
            "/h.pdf", base64Gzip( "<html><body><p>Hello\u0001 one<br>two</body></html>".getBytes( "UTF-8" ) ),
            "/g.pdf", base64Gzip( "<html><body><h1>Second</h1></body></html>".getBytes( "UTF-8" ) ) } ),
             "operations", "DecodeBase64,Gunzip,HtmlToPdf" );
        assertEquals( "[Hello one, two]", pageText( "h.pdf" ) );
        assertEquals( "[Second]", pageText( "g.pdf" ) );

        run( response( new String[] { "/x.pdf", "&lt;html xmlns=\"http://www.w3.org/1999/xhtml\"&gt;&lt;body&gt;"
            + "&lt;p&gt;Strict&lt;/p&gt;&lt;/body&gt;&lt;/html&gt;" } ), "operations", "XhtmlToPdf" );
        assertEquals( "[Strict]", pageText( "x.pdf" ) );
    }

    @Test
    public void htmlToPdfKeepsLineBreaksAndReadsInTheStepsEncoding() throws Exception
    {
        File response = response( new String[] { "/s.pdf", base64Gzip(
            "<html><body><p>Sales went\nup in spring, Caf\u00e9</p></body></html>".getBytes( "UTF-8" ) ) } );

        assertEquals( 0, Workflows.runInNewJvm( Workflows.workflow( dir.getRoot(), response, "XML", response, "XML", "",
            Workflows.component( ExtractFilesPostStep.class, "operations", "DecodeBase64,Gunzip,HtmlToPdf" ) ),
                                                "file.encoding=ISO-8859-1" ) );
        assertEquals( "[Sales went up in spring, Caf\u00e9]", pageText( "s.pdf" ) );
    }

    /** @return The strings shown on the PDF's first page. */
    private String pageText( String name ) throws Exception
    {
        Matcher matcher = Pattern.compile( "\\((.*?)\\)Tj" ).matcher(
            new String( new PdfReader( new File( dir.getRoot(), name ).getPath() ).getPageContent( 1 ), "ISO-8859-1" ) );
        List strings = new ArrayList();
        while ( matcher.find() )
        {
            strings.add( matcher.group( 1 ) );
        }
        return strings.toString();
    }

    @Test
    public void rejectsAnUnknownOperation() throws Exception
    {
        try
        {
            run( response( new String[0] ), "operations", "DecodeBase64,Unzip" );
            fail();
        }
        catch ( IllegalArgumentException e )
        {
            assertEquals( "Unzip is not a valid operation.", e.getMessage() );
        }
    }

    @Test
    public void aBadRecordFailsTheStepOnlyWithFailOnError() throws Exception
    {
        File response = response( new String[] { "/bad.txt", "bm90IGd6aXA=", "/good.txt", base64Gzip( "ok".getBytes( "UTF-8" ) ) } );
        run( response, "operations", "DecodeBase64,Gunzip" );
        assertEquals( "ok", read( "good.txt" ) );

        try
        {
            run( response, "operations", "DecodeBase64,Gunzip", "failOnError", "true" );
            fail();
        }
        catch ( StepException e )
        {
            assertTrue( e.getMessage(), e.getMessage().contains( "GZIP" ) );
        }
    }
}
