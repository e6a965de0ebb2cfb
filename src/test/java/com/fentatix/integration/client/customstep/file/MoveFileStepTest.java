package com.fentatix.integration.client.customstep.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MoveFileStepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private void write( String name, String content ) throws Exception
    {
        FileUtils.writeStringToFile( new File( dir.getRoot(), name ), content, "UTF-8" );
    }

    private String read( String name ) throws Exception
    {
        return FileUtils.readFileToString( new File( dir.getRoot(), name ), "UTF-8" );
    }

    private void move( String overwrite ) throws Exception
    {
        File answer = new File( dir.getRoot(), "answer.csv" );
        write( "answer.csv", "Id\n1\n2\n" );
        Workflows.run( Workflows.workflow( dir.getRoot(), answer, "CSV", answer, "CSV", "",
            Workflows.component( MoveFileStep.class, "filePattern", dir.getRoot() + "/in/*.csv",
                                 "moveDirectory", dir.getRoot() + "/out", "overwrite", overwrite ) ) );
    }

    private String list( String folder )
    {
        String[] names = new File( dir.getRoot(), folder ).list();
        Arrays.sort( names );
        return Arrays.asList( names ).toString();
    }

    @Test
    public void movesTheMatchingFilesIntoANewFolder() throws Exception
    {
        write( "in/a.csv", "Id\n1\n2\n" );
        write( "in/b.csv", "Id\n3\n4\n" );
        write( "in/c.txt", "c" );

        // An empty overwrite leaves the default; out does not exist yet and is created, and c.txt
        // stays since it does not match *.csv.
        move( "" );

        assertEquals( "[c.txt]", list( "in" ) );
        assertEquals( "[a.csv, b.csv]", list( "out" ) );
        assertEquals( "Id\n3\n4\n", read( "out/b.csv" ) );
    }

    @Test
    public void skipsAFileAlreadyThereUnlessOverwrite() throws Exception
    {
        write( "in/a.csv", "Id\n1\n2\n" );
        write( "out/a.csv", "old" );

        // With overwrite false the file already in out is kept and the source stays in place.
        move( "false" );
        assertEquals( "old", read( "out/a.csv" ) );
        assertEquals( "[a.csv]", list( "in" ) );

        // With overwrite true the existing copy is replaced and the source removed.
        move( "true" );
        assertEquals( "Id\n1\n2\n", read( "out/a.csv" ) );
        assertEquals( "[]", list( "in" ) );
    }

    @Test
    public void failsWhenTheSourceCannotBeDeleted() throws Exception
    {
        write( "in/a.csv", "Id\n1\n2\n" );
        write( "in/probe", "" );
        File in = new File( dir.getRoot(), "in" );
        // A folder without write permission normally stops deleting its entries; the probe file
        // checks this, and the test is skipped where the delete still succeeds, such as under
        // rights that ignore permissions.
        in.setWritable( false );
        try
        {
            Assume.assumeFalse( "the folder's rights do not stop a delete here", new File( in, "probe" ).delete() );
            try
            {
                move( "" );
                fail( "no failure" );
            }
            catch ( StepException e )
            {
                assertTrue( e.getMessage(), e.getMessage().contains( "Cannot delete file" ) );
            }
            // The file still reaches out even though the source could not be deleted.
            assertEquals( "[a.csv]", list( "out" ) );
        }
        finally
        {
            // Restoring write permission lets the temporary folder be cleaned up.
            in.setWritable( true );
        }
    }
}
