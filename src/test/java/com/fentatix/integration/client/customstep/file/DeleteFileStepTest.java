/*
 * Checks a pre step that deletes every file and folder matching a wildcard pattern. The folder
 * old1 holding x.csv and the file old2.csv both match data/old*, and only new.csv must remain, so
 * a matching folder is removed with its contents. The answer file only gives the workflow a query
 * and an answer.
 */
package com.fentatix.integration.client.customstep.file;

import static org.junit.Assert.assertEquals;

import com.fentatix.integration.client.workflow.Workflows;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeleteFileStepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void deletesTheMatchingFilesAndFolders() throws Exception
    {
        File answer = dir.newFile( "answer.csv" );
        FileUtils.writeStringToFile( answer, "Id\n1\n2\n", "UTF-8" );
        File folder = dir.newFolder( "data" );
        FileUtils.writeStringToFile( new File( folder, "old1/x.csv" ), "1", "UTF-8" );
        FileUtils.writeStringToFile( new File( folder, "old2.csv" ), "2", "UTF-8" );
        FileUtils.writeStringToFile( new File( folder, "new.csv" ), "3", "UTF-8" );

        Workflows.run( Workflows.workflow( dir.getRoot(), answer, "CSV", answer, "CSV",
            Workflows.component( DeleteFileStep.class, "filePattern", folder + "/old*" ), "" ) );

        // The exact list shows nothing else was created or left in the folder.
        assertEquals( Arrays.asList( new String[] { "new.csv" } ), Arrays.asList( folder.list() ) );
    }
}
