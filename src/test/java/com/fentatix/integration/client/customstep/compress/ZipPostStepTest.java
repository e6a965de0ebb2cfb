/*
 * Runs ZipPostStep as the only post-step of workflows built in a temporary folder, then checks the
 * archives it writes by listing their entries. Without a file pattern, the step zips the
 * response's current file and the zip becomes the response. With filePattern and outputFile, it
 * zips the matching files into that file and leaves the response as it was. answer() and data()
 * write the inputs, and entries() turns any zip into one sorted string, so each test compares a
 * single value.
 */
package com.fentatix.integration.client.customstep.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.customstep.file.WriteFileStep;
import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;

import java.io.File;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipPostStepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File answer() throws Exception
    {
        // Written again on each call; workflow() calls it twice, so the same file serves as both
        // request and response.
        File answer = new File( dir.getRoot(), "answer.csv" );
        FileUtils.writeStringToFile( answer, "Id\n1\n2\n", "UTF-8" );
        return answer;
    }

    private File workflow( String... properties ) throws Exception
    {
        return Workflows.workflow( dir.getRoot(), answer(), "CSV", answer(), "CSV", "",
                                   Workflows.component( ZipPostStep.class, properties ) );
    }

    /**
     * Each file holds its own relative name, so an entry line such as 'c.txt 0 c.txt' also shows
     * that name and content stayed together.
     */
    private File data( String name ) throws Exception
    {
        File file = new File( dir.getRoot(), "data/" + name );
        FileUtils.writeStringToFile( file, name, "UTF-8" );
        return file;
    }

    /**
     * @return The entries, as "name method content", sorted.
     */
    private String entries( File file ) throws Exception
    {
        // The TreeSet sorts the lines, so the result does not depend on the order of entries in
        // the archive. Method 8 is ZipEntry.DEFLATED and 0 is ZipEntry.STORED.
        TreeSet entries = new TreeSet();
        ZipFile zip = new ZipFile( file );
        for ( Enumeration e = zip.entries(); e.hasMoreElements(); )
        {
            ZipEntry entry = (ZipEntry) e.nextElement();
            entries.add( entry.getName() + " " + entry.getMethod() + " " + IOUtils.toString( zip.getInputStream( entry ), "UTF-8" ) );
        }
        zip.close();
        return entries.toString();
    }

    @Test
    public void zipsTheResponseIntoTheNewResponse() throws Exception
    {
        Message response = Workflows.run( workflow() ).getResponseMessage();

        // The zip replaces the CSV answer, so the response format becomes OTHER, and its single
        // entry keeps the answer's file name and is deflated.
        assertEquals( MessageFormat.OTHER, response.getFormat() );
        assertEquals( "[answer.csv 8 Id\n1\n2\n]", entries( new File( response.getCurrentFile() ) ) );
    }

    @Test
    public void aLaterStepHandsTheZipOnAsItIs() throws Exception
    {
        File zip = new File( dir.getRoot(), "out.zip" );

        Workflows.run( Workflows.workflow( dir.getRoot(), answer(), "CSV", answer(), "CSV", "",
                                           Workflows.component( ZipPostStep.class )
                                               + Workflows.component( WriteFileStep.class, "filename", zip.getPath() ) ) );

        // WriteFileStep, running after the zip step, writes the archive out unchanged, so the file
        // still reads as a zip with the same entry.
        assertEquals( "[answer.csv 8 Id\n1\n2\n]", entries( zip ) );
    }

    @Test
    public void zipsTheMatchingFilesStoredIntoOutputFileAndDeletesThem() throws Exception
    {
        data( "a.csv" );
        data( "sub/b.csv" );
        data( "c.txt" );
        File zip = new File( dir.getRoot(), "out.zip" );

        Message response = Workflows.run( workflow( "filePattern", dir.getRoot() + "/data/*", "outputFile", zip.getPath(),
                                                    "method", "stored" ) ).getResponseMessage();

        // With outputFile set, the response's current file stays the answer. The empty listing
        // shows the emptied sub folder is gone as well.
        assertEquals( answer().getPath(), response.getCurrentFile() );
        assertEquals( "[a.csv 0 a.csv, c.txt 0 c.txt, sub/b.csv 0 sub/b.csv]", entries( zip ) );
        assertEquals( 0, new File( dir.getRoot(), "data" ).list().length );
    }

    @Test
    public void keepsTheOriginalsWhenTheZipCannotBeCompleted() throws Exception
    {
        // Every write to /dev/full fails with 'No space left on device'; where that device is
        // missing, the test is skipped rather than failed.
        Assume.assumeTrue( new File( "/dev/full" ).exists() );
        data( "a.csv" );
        try
        {
            Workflows.run( workflow( "filePattern", dir.getRoot() + "/data/*", "outputFile", "/dev/full" ) );
            fail( "no failure" );
        }
        catch ( StepException e )
        {
            assertEquals( "java.io.IOException: No space left on device", e.getMessage() );
        }
        // The failed zip must leave a.csv where it was.
        assertEquals( 1, new File( dir.getRoot(), "data" ).list().length );
    }

    @Test
    public void aBarePatternMatchesInTheWorkingDirectory() throws Exception
    {
        File kept = data( "a.csv" );
        data( "b.txt" );
        File zip = new File( dir.getRoot(), "out.zip" );

        // The child JVM's user.dir is the data folder, so the bare '*.txt' matches only b.txt
        // there. deleteOriginal false keeps both files, and 0 is the result expected from a run
        // that ends normally.
        assertEquals( 0, Workflows.runInNewJvm( workflow( "filePattern", "*.txt", "outputFile", zip.getPath(),
                                                          "deleteOriginal", "false" ), "user.dir=" + kept.getParent() ) );

        assertEquals( "[b.txt 8 b.txt]", entries( zip ) );
        assertEquals( 2, kept.getParentFile().list().length );
    }

    @Test
    public void rejectsAnUnknownMethod() throws Exception
    {
        try
        {
            // Bzip2 is refused with a message naming the only two accepted methods.
            Workflows.run( workflow( "method", "Bzip2" ) );
            fail( "no failure" );
        }
        catch ( IllegalArgumentException e )
        {
            assertEquals( "The 'method' parameter must be Deflated or Stored.", e.getMessage() );
        }
    }
}
