/*
 * Checks a post step that frames an import result CSV, one row per record with a Status, a Type
 * and a Message, with a header and a footer drawn from counts and rows of that result. The
 * workflow uses result.csv as both query and answer, and the test compares the response's current
 * file.
 */
package com.fentatix.integration.client.customstep.csv;

import static org.junit.Assert.assertEquals;

import com.fentatix.integration.client.workflow.Workflows;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportHeaderFooterPostStepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void addsAHeaderAndFooterFromTheImportResult() throws Exception
    {
        String data = "Id,Key,Status,Type,Message\n1,K1,success,Contact.create,\n2,K2,success,Contact.update,\n"
            + "3,K3,error,Contact.create,Email a@b duplicate\n4,K4,success,delete,\n5,K5,error,update,\"Name, required\"\n";
        File result = dir.newFile( "result.csv" );
        FileUtils.writeStringToFile( result, data, "UTF-8" );
        File workflow = Workflows.workflow( dir.getRoot(), result, "CSV", result, "CSV", "",
            Workflows.component( ImportHeaderFooterPostStep.class, "csvHeaderPresent", "true",
                                 "headerTemplate", "$file.name(),$file.recordCount(),$file.successCount(),"
                                     + "$file.createCount(),$file.updateCount(),$file.deleteCount(),"
                                     + "$file.errorCount(),$file.errorCount('Email .* duplicate')",
                                 "footerTemplate", "$file.errorContent('duplicate')" ) );

        // Expected counts: 5 records; 3 successes; 1 each for create, update and delete, since
        // only successful rows count and both Contact.create and plain delete match their kind; 2
        // errors, 1 of them matching 'Email .* duplicate'. The footer repeats the header line and
        // then lists error row 5 only, leaving out error row 3 whose message contains "duplicate".
        assertEquals( "result.csv,5,3,1,1,1,2,1\n" + data
            + "Id,Key,Status,Type,Message\n5,K5,error,update,\"Name, required\"\n",
                      FileUtils.readFileToString( new File( Workflows.run( workflow ).getResponseMessage().getCurrentFile() ),
                                                  "UTF-8" ) );
    }
}
