/*
 * Checks FtpUtil.getMatchingFiles. It returns three parallel arrays, which hold local paths,
 * remote directories and remote file names. The pipeline's current file comes first, followed by
 * the files that match a pattern.
 */
package com.fentatix.integration.client.customstep.ftp;

import static org.junit.Assert.assertArrayEquals;

import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FtpUtilTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void theCurrentFileTakesTheOriginalNameAndMatchesTheirOwnInNameOrder() throws Exception
    {
        File current = dir.newFile( "IntegrationClient1.tmp" );
        File b = dir.newFile( "b.txt" );
        File a = dir.newFile( "a.txt" );
        // The response's original file name gives the current file its remote name, while the
        // temporary file holds its content.
        Message response = new Message( dir.newFile( "export.csv" ).getPath(), null );
        response.setCurrentFile( current.getPath() );

        String[][] files = FtpUtil.getMatchingFiles( new Pipeline( new Message( null, null ), response ), " ",
                                                     ".|" + dir.getRoot() + "/*.txt", "out" );

        // b.txt was created before a.txt, yet a.txt comes first, so the matches are sorted by name
        // and not by creation order.
        assertArrayEquals( new String[] { current.getPath(), a.getPath(), b.getPath() }, files[0] );
        // Only the current file gets the "out" directory, and the matched files get an empty one.
        assertArrayEquals( new String[] { "out", "", "" }, files[1] );
        assertArrayEquals( new String[] { "export.csv", "a.txt", "b.txt" }, files[2] );
    }

    @Test( expected = IllegalArgumentException.class )
    public void theCurrentFileNeedsAName() throws Exception
    {
        Message request = new Message( null, null );
        request.setCurrentFile( dir.newFile( "data.csv" ).getPath() );

        // The request's current file has no original name to send it under, so the call must throw
        // IllegalArgumentException.
        FtpUtil.getMatchingFiles( new Pipeline( request, new Message( null, null ) ), null, null, "" );
    }
}
