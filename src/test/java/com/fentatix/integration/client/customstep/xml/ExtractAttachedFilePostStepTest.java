/*
 * Runs the attached-file extraction post-step in a test workflow on a response whose file records
 * hold Base64, gzipped content. It checks file names built from PDF metadata and a running index.
 * A record that fails to gunzip must fail the step, yet the other records are still written. A
 * path outside the working directory is refused without creating its folder, and a blank content
 * XPath is rejected.
 */
package com.fentatix.integration.client.customstep.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractAttachedFilePostStepTest
{
    /** Inside the working directory, which holds the folders that the step writes. */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder( new File( "target" ) );

    /**
     * Builds a one-page PDF whose author and title are given, whose subject is "Subject of " plus
     * the author and whose creator is "Writer", with the title as its text.
     */
    private static byte[] pdf( String author, String title ) throws Exception
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Document document = new Document();
        // The writer is bound to the document before open, so everything added goes to os.
        PdfWriter.getInstance( document, os );
        document.addAuthor( author );
        document.addTitle( title );
        document.addSubject( "Subject of " + author );
        document.addCreator( "Writer" );
        document.open();
        document.add( new Paragraph( title ) );
        document.close();
        return os.toByteArray();
    }

    private File response( String records ) throws Exception
    {
        File response = new File( dir.getRoot(), "response.xml" );
        FileUtils.writeStringToFile( response, "<files>" + records + "</files>", "UTF-8" );
        return response;
    }

    private void run( File response, String... properties ) throws Exception
    {
        Workflows.run( Workflows.workflow( dir.getRoot(), response, "XML", response, "XML", "",
                                           Workflows.component( ExtractAttachedFilePostStep.class, properties ) ) );
    }

    @Test
    public void namesEachFileByThePdfMetadata() throws Exception
    {
        byte[] ann = pdf( "Ann", "Report One" );
        byte[] bob = pdf( "Bob", "Report Two" );
        String out = dir.getRoot() + "/out/";
        // The third record holds its data directly in the file element instead of a content
        // element.
        run( response( "<file path=\"" + out + "a.pdf\"><content>" + ExtractFilesPostStepTest.base64Gzip( ann ) + "</content></file>"
            + "<file path=\"" + out + "b.pdf\"><content>" + ExtractFilesPostStepTest.base64Gzip( bob ) + "</content></file>"
            + "<file path=\"" + out + "c.txt\">" + ExtractFilesPostStepTest.base64Gzip( "text".getBytes( "UTF-8" ) ) + "</file>" ),
             "filenameXPath", "concat($document_author, '-', $document_title, '-', $document_subject, '-', $document_creator,"
                 + " '-', $index, '.', tokenize(/file/@path, '\\.')[last()])" );

        // The written bytes equal the PDF as it was before gzipping and encoding.
        assertArrayEquals( ann, FileUtils.readFileToByteArray( new File( out, "Ann-Report One-Subject of Ann-Writer-1.pdf" ) ) );
        assertArrayEquals( bob, FileUtils.readFileToByteArray( new File( out, "Bob-Report Two-Subject of Bob-Writer-2.pdf" ) ) );
        // Not a PDF: the document variables are empty.
        assertEquals( "text", FileUtils.readFileToString( new File( out, "----3.txt" ), "UTF-8" ) );
    }

    @Test
    public void theFirstBadRecordFailsTheStepAfterTheOthers() throws Exception
    {
        String out = dir.getRoot() + "/out/";
        try
        {
            // The first record's content is Base64 that does not gunzip, and the second is valid.
            run( response( "<file path=\"" + out + "bad.txt\"><content>bm90IGd6aXA=</content></file><file path=\"" + out
                + "good.txt\"><content>" + ExtractFilesPostStepTest.base64Gzip( "ok".getBytes( "UTF-8" ) ) + "</content></file>" ) );
            fail();
        }
        catch ( StepException e )
        {
            assertTrue( e.getMessage(), e.getMessage().contains( "GZIP" ) );
        }
        // The good record is still written, though it comes after the bad one.
        assertEquals( "ok", FileUtils.readFileToString( new File( out, "good.txt" ), "UTF-8" ) );
    }

    @Test
    public void refusesAFolderOutsideTheWorkingDirectory() throws Exception
    {
        // A path in the system temporary directory, while the test folder lies under target,
        // inside the working directory.
        File outside = new File( System.getProperty( "java.io.tmpdir" ), dir.getRoot().getName() + "/x.txt" );
        try
        {
            run( response( "<file path=\"" + outside + "\">" + ExtractFilesPostStepTest.base64Gzip( "x".getBytes( "UTF-8" ) ) + "</file>" ) );
            fail();
        }
        catch ( StepException e )
        {
            assertTrue( e.getMessage(), e.getMessage().contains( "lies outside" ) );
        }
        // The refused record leaves no folder behind.
        assertFalse( outside.getParentFile().exists() );
    }

    @Test
    public void requiresTheContentXPath() throws Exception
    {
        try
        {
            // A contentXPath of one space counts as missing, and the failure is an
            // IllegalArgumentException instead of a StepException.
            run( response( "" ), "contentXPath", " " );
            fail();
        }
        catch ( IllegalArgumentException e )
        {
            assertEquals( "The 'contentXPath' parameter is mandatory.", e.getMessage() );
        }
    }
}
