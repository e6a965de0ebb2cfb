/*
 * Checks tools that report on CSV files. For an export file without a header it checks the name
 * and counts. For an import file it checks counts, error rows and the header, and that a row
 * lacking a column fails.
 */
package com.fentatix.integration.client.customstep.velocity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvFileToolTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File file( String content ) throws Exception
    {
        File file = dir.newFile();
        FileUtils.writeStringToFile( file, content, "UTF-8" );
        return file;
    }

    @Test
    public void exportToolWithoutTargetNorHeaderReportsTheFileAndAllRows() throws Exception
    {
        // The quoted value spans a newline, yet both counts report 2.
        File file = file( "1;'a\nb'\n2;c\n" );
        CsvExportFileTool tool = new CsvExportFileTool( file, false, ';', '\'', "UTF-8", null );
        assertEquals( file.getName(), tool.name() );
        assertEquals( 2, tool.lineCount() );
        assertEquals( 2, tool.recordCount() );
    }

    @Test
    public void importToolWithoutHeaderMatchesExclusionsAcrossLines() throws Exception
    {
        // The third column holds a status, and the quoted last one holds a message that spans two
        // lines.
        CsvImportFileTool tool = new CsvImportFileTool( file( "1;K;error;create;'Email\nduplicate'\n2;K;warning;create;\n" ),
                                                        false, ';', '\'', "UTF-8" );
        assertEquals( 2, tool.recordCount() );
        // Neither row has the status "success".
        assertEquals( 0, tool.successCount() );
        // The pattern reaches across the newline in the message, so the only error row is excluded
        // and the count is 0.
        assertEquals( 0, tool.errorCount( "Email.*duplicate" ) );
        // The error row comes back exactly as it stands in the file, quotes and line break
        // included.
        assertEquals( "1;K;error;create;'Email\nduplicate'\n", tool.errorContent() );
        assertNull( tool.headerRow() );
    }

    @Test
    public void importToolRejectsARowWithoutTheType() throws Exception
    {
        try
        {
            // The row has only three columns, so reading the type fails with
            // IndexOutOfBoundsException.
            new CsvImportFileTool( file( "1,K,success\n" ), false, ',', '"', "UTF-8" ).successCount();
            fail();
        }
        catch ( IndexOutOfBoundsException e )
        {
        }
    }
}
