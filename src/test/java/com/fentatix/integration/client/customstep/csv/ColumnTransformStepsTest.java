/*
 * Checks the one-column steps end to end. CsvRuns writes the CSV and, for post-steps, a query
 * whose ';' delimiter, "'" quote and header the steps use unless their own csv parameters override
 * them. Each test compares the step's output file with the expected text, and one test drives
 * ReplacePostStep through configure, init and execute directly. The last test collects the error
 * messages for wrong column, csv and step parameters.
 */
package com.fentatix.integration.client.customstep.csv;

import static com.fentatix.integration.client.customstep.csv.CsvRuns.assertFails;
import static com.fentatix.integration.client.customstep.csv.CsvRuns.post;
import static com.fentatix.integration.client.customstep.csv.CsvRuns.pre;
import static com.fentatix.integration.client.workflow.Workflows.write;
import static com.fentatix.integration.client.workflow.Workflows.component;
import static org.junit.Assert.assertEquals;

import com.fentatix.ws.integration.client.GlobalConfig;
import com.fentatix.ws.integration.client.Message;
import com.fentatix.ws.integration.client.MessageFormat;

import java.io.File;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The steps that transform one column (ReplacePostStep runs in WorkflowRunnerTest), on the CSV settings of the query.
 */
public class ColumnTransformStepsTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void removeHtmlUnescapesAndStripsTagsInTheQuerysCsvForm() throws Exception
    {
        // The Name 'Ada & co; ltd' stays quoted because it holds the delimiter. Entities are
        // unescaped, tags are dropped, the comment is removed whole even with '>' inside it, and
        // leading spaces are trimmed.
        assertEquals( "Id;ParentId;Name\n1;;'Ada & co; ltd'\n2;1;Alan\n",
                      post( dir.getRoot(), "Id;ParentId;Name\n1;;'<b>Ada</b> &amp; co; ltd'\n2;1;  <i>Alan</i><!-- a > b -->\n",
                            component( RemoveHTMLPostStep.class, "column", "Name" ) ) );
    }

    @Test
    public void decodeMapsValuesThroughTheMappingFile() throws Exception
    {
        // Properties trims the spaces around 'ALAN = Turing' and splits '1=a=b' at its first '=',
        // giving key 1 the value 'a=b'.
        String mapping = write( dir.getRoot(), "map.properties", "ada=Countess\nALAN = Turing\n1=a=b\n" ).getPath();
        // The first step matches Name ignoring case and empties the unmapped Grace. The second
        // step is case-sensitive with isDefaultEmpty false, so it maps Id 1 to 'a=b' and keeps 2
        // and 3.
        assertEquals( "Id;ParentId;Name\na=b;;Countess\n2;;Turing\n3;;\n",
                      post( dir.getRoot(), "Id;ParentId;Name\n1;;Ada\n2;;alan\n3;;Grace\n",
                            component( DecodePostStep.class, "column", "Name", "mappingFile", mapping )
                                + component( DecodePostStep.class, "column", "Id", "mappingFile", mapping, "isDefaultEmpty", "false",
                                             "caseSensitive", "true" ) ) );
    }

    @Test
    public void digestHashesAColumnAndTheStepsCsvParametersOverrideTheQuery() throws Exception
    {
        // Name is hashed with MD5 when no algorithm is given, and column 0 with SHA-1. The '"'
        // quote makes 'Ada; L' a single value, which is hashed without its quotes.
        assertEquals( "Id,Name\n" + DigestUtils.sha1Hex( "1" ) + "," + DigestUtils.md5Hex( "Ada; L" ) + "\n" + DigestUtils.sha1Hex( "2" )
            + "," + DigestUtils.md5Hex( "Alan" ) + "\n",
                      post( dir.getRoot(), "Id,Name\n1,\"Ada; L\"\n2,Alan\n",
                            component( DigestPostStep.class, "column", "Name", "csvDelimiter", ",", "csvQuoteCharacter", "\"" )
                                + component( DigestPostStep.class, "column", "0", "algorithm", "SHA-1", "csvDelimiter", "," ) ) );
    }

    @Test
    public void replacePreStepRewritesAColumnOfTheRequest() throws Exception
    {
        // With no query, the request's header has to be declared. The groups pick out the three
        // digit runs whatever separates them, so both phone formats come out as 555-010-1234 and
        // 555-010-5678.
        assertEquals( "Id,Phone\n1,555-010-1234\n2,555-010-5678\n",
                      pre( dir.getRoot(), "Id,Phone\n1,(555) 010-1234\n2,555.010.5678\n",
                           component( ReplacePreStep.class, "column", "Phone", "pattern", "\\D*(\\d{3})\\D*(\\d{3})\\D*(\\d{4})",
                                      "replace", "$1-$2-$3", "csvHeaderPresent", "true" ) ) );
    }

    @Test
    public void aTargetColumnGetsTheNewValueAndKeepsTheOldOneAfterIt() throws Exception
    {
        // Column 2 is Name. targetIndex 0 inserts Clean first with the replaced value, and
        // overwrite false keeps Name, so every old column moves one place to the right.
        assertEquals( "Clean;Id;ParentId;Name\nada;1;;Ada\nalan;2;1;Alan\n",
                      post( dir.getRoot(), "Id;ParentId;Name\n1;;Ada\n2;1;Alan\n",
                            component( ReplacePostStep.class, "column", "2", "pattern", "A", "replace", "a", "targetIndex", "0",
                                       "targetName", "Clean", "overwrite", "false" ) ) );
    }

    @Test
    public void aStepFindsItsColumnAgainInEachFile() throws Exception
    {
        Properties parameters = new Properties();
        parameters.setProperty( "column", "Name" );
        parameters.setProperty( "pattern", "a" );
        parameters.setProperty( "replace", "4" );
        parameters.setProperty( "csvHeaderPresent", "true" );
        ReplacePostStep step = new ReplacePostStep();
        step.configure( parameters, dir.getRoot().getPath(), null );
        step.init( new GlobalConfig( new GlobalConfig.General( new Message( null, MessageFormat.CSV ), new Message( null, MessageFormat.CSV ),
                                                               "test", false ) ) );
        File out = new File( dir.getRoot(), "out.csv" );
        // The second file has Name at index 0 instead of 1. 'Gr4ce' shows the column was looked up
        // again, and out holds only the second file's output.
        step.execute( write( dir.getRoot(), "first.csv", "Id,Name\n1,Ada\n" ), out );
        step.execute( write( dir.getRoot(), "second.csv", "Name,City\nGrace,Paris\n" ), out );
        assertEquals( "Name,City\nGr4ce,Paris\n", FileUtils.readFileToString( out, "UTF-8" ) );
    }

    @Test
    public void reportsMistakesInTheColumnAndCsvParameters() throws Exception
    {
        final File root = dir.getRoot();
        final String answer = "Id;ParentId;Name\n1;;Ada\n";
        assertFails( "The 'column' parameter is mandatory.", () -> post( root, answer, component( RemoveHTMLPostStep.class ) ) );
        assertFails( "The 'targetIndex' parameter must have a numeric value.",
                     () -> post( root, answer, component( RemoveHTMLPostStep.class, "column", "0", "targetIndex", "x" ) ) );
        assertFails( "Column not found: Email", () -> post( root, answer, component( RemoveHTMLPostStep.class, "column", "Email" ) ) );
        // csvHeaderPresent false overrides the query's header, so a column can no longer be found
        // by its name.
        assertFails( "must be numeric if the file has no header",
                     () -> post( root, answer, component( RemoveHTMLPostStep.class, "column", "Name", "csvHeaderPresent", "false" ) ) );
        assertFails( "The 'csvDelimiter' parameter must be a single character.",
                     () -> post( root, answer, component( RemoveHTMLPostStep.class, "column", "0", "csvDelimiter", ";;" ) ) );
        // A misspelt parameter name is rejected, not ignored.
        assertFails( "Unknown parameter colum.", () -> post( root, answer, component( RemoveHTMLPostStep.class, "colum", "0" ) ) );
        // 'SHA1' is refused, while 'SHA-1' is accepted in the digest test.
        assertFails( "Unsupported digest algorithm: SHA1.",
                     () -> post( root, answer, component( DigestPostStep.class, "column", "0", "algorithm", "SHA1" ) ) );
        assertFails( "The 'mappingFile' parameter is mandatory.", () -> post( root, answer, component( DecodePostStep.class, "column", "0" ) ) );
        // The expected text comes from compiling the unbalanced pattern '(a'.
        assertFails( "Unclosed group", () -> pre( root, answer, component( ReplacePreStep.class, "column", "0", "pattern", "(a" ) ) );
    }
}
