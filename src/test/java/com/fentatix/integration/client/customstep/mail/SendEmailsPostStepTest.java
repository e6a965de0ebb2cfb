/*
 * Tests SendEmailsPostStep, which sends one mail for each job XML file that filePattern matches.
 * It renders the subject and content with the job's tokens, then moves the file to archiveFolder
 * with a success status or to errorFolder with the error message, or deletes it when no folders
 * are given. The run helper prepends the SMTP host, SMTPPort and filePattern, and runs a workflow
 * over a small CSV answer. The step works from the job files rather than from the pipeline's
 * messages.
 */
package com.fentatix.integration.client.customstep.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentatix.integration.client.workflow.Workflows;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SendEmailsPostStepTest
{
    /**
     * The sender has a display name, escaped as XML entities, and the HTML content is escaped so
     * it stays text inside the job. The template renders $tokens.user as ann and $math.add(2, 2)
     * as 4.
     */
    private static final String WELCOME = "<job><from>Accounts &lt;accounts@example.org&gt;</from><to>ann@example.org</to>"
        + "<cc>boss@example.org</cc><bcc>audit@example.org</bcc><subject>Welcome $tokens.user</subject>"
        + "<content mimeType=\"text/html\">&lt;p&gt;Hi $string.toUpperCase($tokens.user), $math.add(2, 2) new&lt;/p&gt;</content>"
        + "<tokens><token name=\"user\" value=\"ann\"/></tokens></job>";

    /**
     * Has no to element, so the step fails this job with "The 'to' element is mandatory."
     */
    private static final String NO_TO = "<job><from>accounts@example.org</from><subject>Hi</subject><content>Hi</content></job>";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Rule
    public GreenMailRule mail = new GreenMailRule( ServerSetupTest.SMTP.dynamicPort() );

    @Test
    public void sendsEachJobFileAndArchivesItWithItsStatus() throws Exception
    {
        write( "jobs/a.xml", WELCOME );
        // Replacing "ann" changes both the to address and the token value. Removing cc and bcc
        // leaves bob as the only recipient.
        write( "jobs/b.xml", WELCOME.replace( "ann", "bob" ).replace( "<cc>boss@example.org</cc><bcc>audit@example.org</bcc>", "" ) );
        write( "jobs/c.xml", NO_TO );

        run( "archiveFolder", path( "archive" ), "errorFolder", path( "error" ) );

        // ann, boss, audit (bcc) and bob
        assertEquals( 4, mail.getReceivedMessages().length );
        MimeMessage ann = mail.getReceivedMessagesForDomain( "ann@example.org" )[0];
        assertEquals( "Welcome ann", ann.getSubject() );
        assertEquals( "<p>Hi ANN, 4 new</p>", ann.getContent() );
        assertTrue( ann.getContentType().startsWith( "text/html" ) );
        assertEquals( "Welcome bob", mail.getReceivedMessagesForDomain( "bob@example.org" )[0].getSubject() );
        // The archived file holds the rendered subject, not the template.
        assertTrue( read( "archive/a.xml" ).contains( "<subject>Welcome ann</subject>" ) );
        assertTrue( read( "archive/b.xml" ).matches( "(?s).*<status>\\s*<success date=\"[-0-9: ]+\"/>.*" ) );
        // The error copy carries the failure text inside an error element.
        assertTrue( read( "error/c.xml" ).contains( "\">The 'to' element is mandatory.</error>" ) );
        // The jobs folder is left empty, so every job file, sent or failed, was moved out of it.
        assertEquals( 0, new File( dir.getRoot(), "jobs" ).list().length );
    }

    @Test
    public void semicolonsSeparateRecipientsAndABadTemplateFailsItsFileAlone() throws Exception
    {
        // Swapping "new" for "#end" makes a.xml an invalid template. The test checks that only
        // that file fails and that b.xml is still sent.
        write( "jobs/a.xml", WELCOME.replace( "new", "#end" ) );
        // A semicolon separates two to addresses, so b.xml reaches ann and bob as well as boss and
        // audit.
        write( "jobs/b.xml", WELCOME.replace( "<to>ann@example.org</to>", "<to>ann@example.org;bob@example.org</to>" ) );

        run( "archiveFolder", path( "archive" ), "errorFolder", path( "error" ) );

        // ann, bob, boss and audit (bcc)
        assertEquals( 4, mail.getReceivedMessages().length );
        assertTrue( read( "archive/b.xml" ).contains( "<success" ) );
        // The first argument is the error file's content, shown if the check fails.
        assertTrue( read( "error/a.xml" ), read( "error/a.xml" ).contains( "\">Encountered \"#end\"" ) );
    }

    @Test
    public void onHoldSendsNothingAndKeepsTheFiles() throws Exception
    {
        write( "jobs/a.xml", WELCOME );

        // With onHold true nothing is sent, and the job stays in jobs without a success status.
        run( "archiveFolder", path( "archive" ), "onHold", "true" );

        assertEquals( 0, mail.getReceivedMessages().length );
        assertFalse( read( "jobs/a.xml" ).contains( "success" ) );
    }

    @Test
    public void withoutFoldersTheFilesAreDeleted() throws Exception
    {
        // a.xml goes to ann, boss and audit, which makes three messages. c.xml fails, and without
        // folders both files are deleted.
        write( "jobs/a.xml", WELCOME );
        write( "jobs/c.xml", NO_TO );

        run();

        assertEquals( 3, mail.getReceivedMessages().length );
        assertEquals( 0, new File( dir.getRoot(), "jobs" ).list().length );
    }

    private void run( String... properties ) throws Exception
    {
        // The six fixed entries come first. Note that this step takes its port as SMTPPort, not
        // port.
        String[] all = new String[properties.length + 6];
        System.arraycopy( new String[] { "SMTPHost", "127.0.0.1", "SMTPPort", Integer.toString( mail.getSmtp().getPort() ),
            "filePattern", path( "jobs/*.xml" ) }, 0, all, 0, 6 );
        System.arraycopy( properties, 0, all, 6, properties.length );
        // The same CSV serves as both request and response. It is rewritten on every run.
        File answer = write( "answer.csv", "Id\n1\n" );
        Workflows.run( Workflows.workflow( dir.getRoot(), answer, "CSV", answer, "CSV", "",
                                           Workflows.component( SendEmailsPostStep.class, all ) ) );
    }

    private String path( String name )
    {
        return new File( dir.getRoot(), name ).getPath();
    }

    private File write( String name, String content ) throws Exception
    {
        return Workflows.write( dir.getRoot(), name, content );
    }

    private String read( String name ) throws Exception
    {
        return FileUtils.readFileToString( new File( dir.getRoot(), name ), "UTF-8" );
    }
}
