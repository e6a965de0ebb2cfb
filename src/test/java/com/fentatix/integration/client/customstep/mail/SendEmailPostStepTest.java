/*
 * Tests SendEmailPostStep by running small workflows, with the step in the post-step stage and no
 * pre-steps, while a GreenMail SMTP server on a dynamic port receives every mail. The properties
 * helper puts the server, a default recipient and a subject first, and each test appends its own
 * pairs. The tests cover the template tools ($file, $math, $string, $date, $logic, $workflow), the
 * triggering rule, naming and compressing the attachment, how failures are handled, and the check
 * for mandatory parameters. One test drives the step directly, so that it can place a
 * RunDateManager in the pipeline.
 */
package com.fentatix.integration.client.customstep.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.customstep.lrd.FixedDateProvider;
import com.fentatix.integration.client.customstep.lrd.RunDateManager;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;
import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;
import com.fentatix.ws.integration.client.Pipeline;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SendEmailPostStepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The port is picked at run time, so the helpers read it back from mail.getSmtp().getPort()
     * rather than using a fixed number.
     */
    @Rule
    public GreenMailRule mail = new GreenMailRule( ServerSetupTest.SMTP.dynamicPort() );

    @Test
    public void mailsTheExportWithItsTemplateToEachRecipient() throws Exception
    {
        // With csvheader true, the header line of the answer is not counted, so the three data
        // rows give $file.recordCount() = 3.
        File query = write( "query.xml", "<query xmlns=\"http://www.fentatix.com/ws/integration/query\" entity=\"Contact\""
            + " csvheader=\"true\"><projection field=\"Id\"/><projection field=\"Name\"/></query>" );
        File answer = write( "answer.csv", "Id,Name\n1,Ann\n2,Bob\n3,Cy\n" );
        // Each piece of the template tests one tool. The division 3 / 2 renders as 1.5, not 1.
        // $file.name() is the response file's own name, answer.csv, not the filename parameter.
        File template = write( "body.vm", "$file.recordCount() records, half $math.div($file.recordCount(), 2),"
            + " $string.toUpperCase($file.name()), $date.format('dd/MM/yyyy', $date.toDate('yyyy-MM-dd', '2024-03-10'))" );

        // Two addresses in to and one in cc. The rule 3 > 2 renders true, so the mail is sent, and
        // filename renames the attachment to contacts.csv.
        run( query, "SQ_XML", answer, "CSV", "to", "ann@example.org, bob@example.org", "cc", "cy@example.org", "filename", "contacts.csv", "messageTemplateFile",
             template.getPath(), "triggeringRule", "$logic.greaterThan($file.recordCount(), 2)" );

        MimeMessage[] messages = mail.getReceivedMessages();
        // GreenMail keeps one copy for each recipient, so a single send to two to addresses and
        // one cc address gives three messages.
        assertEquals( 3, messages.length );
        assertEquals( "Export", messages[0].getSubject() );
        assertEquals( "[ann@example.org, bob@example.org]", Arrays.asList( messages[0].getRecipients( MimeMessage.RecipientType.TO ) ).toString() );
        assertEquals( "cy@example.org", messages[0].getRecipients( MimeMessage.RecipientType.CC )[0].toString() );
        // Body part 0 holds the rendered template and part 1 holds the attachment.
        assertEquals( "3 records, half 1.5, ANSWER.CSV, 10/03/2024", part( messages[0], 0 ).getContent() );
        assertEquals( "contacts.csv", part( messages[0], 1 ).getFileName() );
        // Carriage returns are stripped because line ends may become CRLF on the way through SMTP.
        assertEquals( "Id,Name\n1,Ann\n2,Bob\n3,Cy\n", IOUtils.toString( part( messages[0], 1 ).getInputStream(), "UTF-8" ).replace( "\r", "" ) );
    }

    @Test
    public void fileToolAndTriggeringRuleFollowTheFormats() throws Exception
    {
        // An XML export with two Contact elements gives recordCount 2. With sendAttachment false,
        // the multipart keeps only its text part, which the assertion on getCount checks.
        File query = write( "query.xml", "<query xmlns=\"http://www.fentatix.com/ws/integration/query\" entity=\"Contact\"/>" );
        File export = write( "export.xml", "<ExportXML xmlns=\"http://www.fentatix.com/ws/integration/toolkit/2005/07\">"
            + "<Contact/><Contact/></ExportXML>" );
        run( query, "SQ_XML", export, "XML", "sendAttachment", "false", "messageTemplate", "$file.recordCount() records" );

        File data = write( "data.xml", "<data/>" );
        // With the header on, Ann's row counts as a success and a create, and Bob's row counts as
        // an error, which renders "1 created 1, 1 error".
        File results = write( "results.csv", "Id,Name,Status,Type\n1,Ann,success,x.create\n2,Bob,error,x.update\n" );
        run( data, "XML", results, "CSV", "csvHeaderPresent", "true", "messageTemplate",
             "$file.successCount() created $file.createCount(), $file.errorCount() error" );
        // The rule renders false: no mail
        run( data, "XML", results, "CSV", "triggeringRule", "$logic.equals($file.errorCount(), 0)" );

        MimeMessage[] messages = mail.getReceivedMessages();
        // Only the first two runs sent mail, each to the single default recipient.
        assertEquals( 2, messages.length );
        assertEquals( "2 records", part( messages[0], 0 ).getContent() );
        assertEquals( 1, ( (Multipart) messages[0].getContent() ).getCount() );
        assertEquals( "1 created 1, 1 error", part( messages[1], 0 ).getContent() );
    }

    @Test
    public void aCompressedFileGetsZipAddedToItsName() throws Exception
    {
        File data = write( "data.xml", "<data/>" );
        // The response file has no extension and is a ZIP archive with one empty entry. The step
        // appends .zip to the filename parameter, so contacts.csv becomes contacts.csv.zip.
        File answer = new File( dir.getRoot(), "answer" );
        ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( answer ) );
        zip.putNextEntry( new ZipEntry( "answer.csv" ) );
        zip.close();

        run( data, "XML", answer, "OTHER", "filename", "contacts.csv" );

        assertEquals( "contacts.csv.zip", part( mail.getReceivedMessages()[0], 1 ).getFileName() );
    }

    @Test
    public void onlySendFailuresHonourFailOnError() throws Exception
    {
        File data = write( "data.xml", "<data/>" );
        // Opening port 0 gets a free port number. Closing the socket straight away leaves nothing
        // listening there, so the SMTP connection fails.
        ServerSocket socket = new ServerSocket( 0 );
        String closedPort = Integer.toString( socket.getLocalPort() );
        socket.close();

        // A send failure with failOnError false ends the run normally. Without that flag, the same
        // failure throws a StepException.
        run( data, "XML", data, "XML", "port", closedPort, "failOnError", "false" );
        assertFails( data, "port", closedPort );
        // An unclosed #if( is a template error rather than a send failure, so it still throws even
        // though failOnError is false.
        assertFails( data, "failOnError", "false", "messageTemplate", "#if(" );
        assertEquals( 0, mail.getReceivedMessages().length );
    }

    @Test
    public void mandatoryParametersAreChecked() throws Exception
    {
        File data = write( "data.xml", "<data/>" );
        try
        {
            // The workflow is built without the properties helper, so no to is given. The
            // IllegalArgumentException comes out of Workflows.run as it is and is not wrapped in a
            // StepException.
            Workflows.run( Workflows.workflow( dir.getRoot(), data, "XML", data, "XML", "", Workflows.component(
                SendEmailPostStep.class, "SMTPHost", "127.0.0.1", "subject", "Export" ) ) );
            fail();
        }
        catch ( IllegalArgumentException e )
        {
            assertEquals( "The 'to' parameter is mandatory.", e.getMessage() );
        }
    }

    @Test
    public void workflowToolReadsTheRunDatesInThePipeline() throws Exception
    {
        File answer = write( "answer.txt", "x" );
        // The step is driven by hand, in the order configure, init, execute, so the test can put a
        // RunDateManager into the pipeline's document properties before the step runs.
        Properties parameters = new Properties();
        String[] properties = properties( "sendAttachment", "false", "messageTemplate",
            "$date.format('yyyy-MM-dd HH:mm', $workflow.lastRunDate) to $date.format('yyyy-MM-dd HH:mm', $workflow.effectiveRunDate)" );
        for ( int i = 0; i < properties.length; i += 2 )
        {
            parameters.setProperty( properties[i], properties[i + 1] );
        }
        SendEmailPostStep step = new SendEmailPostStep();
        step.configure( parameters, dir.getRoot().getPath(), null );
        step.init( new GlobalConfig( new GlobalConfig.General( new Message( null, MessageFormat.OTHER ),
                                                               new Message( null, MessageFormat.OTHER ), "test", false ) ) );
        Pipeline pipeline = new Pipeline( new Message( null, MessageFormat.OTHER ), new Message( answer.getPath(), MessageFormat.OTHER ) );
        // The step reads the response's current file, so it has to point at the answer file.
        pipeline.getResponseMessage().setCurrentFile( answer.getPath() );
        // As LRDPreStep leaves it: no .lrd file yet, so the last run date is the day before the run date
        pipeline.documentProperties().put( RunDateManager.PIPELINE_KEY, new RunDateManager( new File( dir.getRoot(), "test.lrd" ),
            new FixedDateProvider( new GregorianCalendar( 2024, 2, 10, 12, 0 ).getTime() ) ) );

        step.execute( pipeline );

        assertEquals( "2024-03-09 12:00 to 2024-03-10 12:00", part( mail.getReceivedMessages()[0], 0 ).getContent() );
    }

    /**
     * Passes only when the run throws a StepException. Any other exception propagates and fails
     * the test.
     */
    private void assertFails( File data, String... properties ) throws Exception
    {
        try
        {
            run( data, "XML", data, "XML", properties );
            fail();
        }
        catch ( StepException expected )
        {
        }
    }

    private void run( File request, String requestFormat, File response, String responseFormat, String... properties ) throws Exception
    {
        // The empty string leaves the pre-step stage empty. The step is the only post-step.
        Workflows.run( Workflows.workflow( dir.getRoot(), request, requestFormat, response, responseFormat, "",
            Workflows.component( SendEmailPostStep.class, properties( properties ) ) ) );
    }

    /**
     * The server, the recipients and the subject, then the given name and value pairs, which the later wins.
     */
    private String[] properties( String... more )
    {
        // Pairs given later replace earlier ones. For example, "port" followed by a closed port
        // number overrides the GreenMail port set here. The port is read from the running rule, so
        // this only works inside a test.
        List all = new ArrayList( Arrays.asList( new String[] { "SMTPHost", "127.0.0.1", "port",
            Integer.toString( mail.getSmtp().getPort() ), "to", "ann@example.org", "subject", "Export" } ) );
        all.addAll( Arrays.asList( more ) );
        return (String[]) all.toArray( new String[0] );
    }

    private static BodyPart part( MimeMessage message, int index ) throws Exception
    {
        // Every message in these tests is multipart, even with sendAttachment false, so the cast
        // holds.
        return ( (Multipart) message.getContent() ).getBodyPart( index );
    }

    private File write( String name, String content ) throws Exception
    {
        return Workflows.write( dir.getRoot(), name, content );
    }
}
