/*
 * Sorts a five-row CSV file with a header on its first column and writes the result over the
 * input. It checks the plain, deduplicated and fully deduplicated results; the keys b and B tie,
 * as do the two a rows.
 */
package com.fentatix.integration.client.customstep.util.csv;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeSortTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Sorts on the first column with one row a chunk, so that the chunk files are merged, and deleted.
     */
    private String sort( boolean removeDuplicates, boolean removeAllDuplicates ) throws Exception
    {
        File csv = dir.newFile();
        FileUtils.writeStringToFile( csv, "Key,Row\nb,1\na,2\nB,3\nc,4\na,5\n", "UTF-8" );
        MergeSort sort = new MergeSort();
        sort.setChunkSize( 0 );
        sort.setCsvHeaderPresent( true );
        sort.setRemoveDuplicates( removeDuplicates );
        sort.setRemoveAllDuplicates( removeAllDuplicates );
        sort.setWorkingFolder( dir.getRoot().getPath() );
        sort.sort( csv, new RowComparator( new SortCriterion[] { new SortCriterion( 0 ) } ), csv );
        // Only the CSV file may remain in the working folder, so the chunk files must be gone once
        // merged.
        assertEquals( "the chunk files are deleted", 1, dir.getRoot().list().length );
        // Line separators become '|' so that the expected strings do not depend on the platform.
        return FileUtils.readFileToString( csv, "UTF-8" ).replace( System.getProperty( "line.separator" ), "|" );
    }

    @Test
    public void mergesTheSortedChunksInAStableOrder() throws Exception
    {
        // Rows with tied keys keep their input order: a,2 before a,5 and b,1 before B,3.
        assertEquals( "Key,Row|a,2|a,5|b,1|B,3|c,4|", sort( false, false ) );
    }

    @Test
    public void keepsTheLastRowOfEachSeriesOfDuplicates() throws Exception
    {
        assertEquals( "Key,Row|a,5|B,3|c,4|", sort( true, false ) );
    }

    @Test
    public void keepsOnlyTheUniqueRowsWhenRemovingAllDuplicates() throws Exception
    {
        // Every key that occurs more than once is dropped, so of a, b/B and c only c,4 is left.
        assertEquals( "Key,Row|c,4|", sort( false, true ) );
    }
}
