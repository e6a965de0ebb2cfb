/*
 * Checks the steps that read a whole CSV request or answer and write it back changed: forcing
 * quotes, replacing strings, dropping blank or framing lines, padding to fixed widths and
 * converting to XML. CsvRuns.pre runs a step on request content and CsvRuns.post on answer
 * content, and both hand back the resulting text for comparison. component builds the step entry
 * from a class and name/value pairs. reportsMistakes pins the exact messages each step gives for
 * bad parameters or data.
 */
package com.fentatix.integration.client.customstep.csv;

import static com.fentatix.integration.client.customstep.csv.CsvRuns.assertFails;
import static com.fentatix.integration.client.customstep.csv.CsvRuns.post;
import static com.fentatix.integration.client.customstep.csv.CsvRuns.pre;
import static com.fentatix.integration.client.workflow.Workflows.write;
import static com.fentatix.integration.client.workflow.Workflows.component;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fentatix.integration.client.workflow.Workflows;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The steps that rewrite a whole CSV file.
 */
public class FileRewriteStepsTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void forceQuotationQuotesEveryFieldWithTheQuerysCharacters() throws Exception
    {
        // The step's csvDelimiter "," has no effect here: the delimiter ';' and quote "'" come
        // from the query that post supplies. Every field gets quoted, the empty ParentId becomes
        // '', and the inner quote of it's stays doubled.
        assertEquals( "'Id';'ParentId';'Name'\n'1';'';'a;b'\n'2';'1';'it''s'\n",
                      post( dir.getRoot(), "Id;ParentId;Name\n1;;'a;b'\n2;1;'it''s'\n",
                            component( ForceQuotationPostStep.class, "csvDelimiter", "," ) ) );
    }

    @Test
    public void replaceAllPostStepReplacesInOrderAndDeletesStringsWithoutCounterpart() throws Exception
    {
        // strings and replaceStrings pair up by position on the "|" delimiter: aa→a, a→A, ;→",",
        // and the tab, written as \t, has no counterpart and is deleted. The pairs apply in order
        // to each field, not to the raw line: "aa; L." becomes "a; L.", then "A; L.", then "A,
        // L.", while the ';' between fields stays and "Name" turns into "NAme".
        assertEquals( "Id;NAme\n1;A, L.\n2;xy\n",
                      post( dir.getRoot(), "Id;Name\n1;'aa; L.'\n2;'x\ty'\n",
                            component( ReplaceAllPostStep.class, "strings", "aa|a|;|\\t", "replaceStrings", "a|A|,", "stringsDelimiter", "|" ) ) );
    }

    @Test
    public void replaceAllPreStepRewritesTheRequest() throws Exception
    {
        // No replaceStrings and the list uses the default ',' delimiter, so "(", ")", "-", " " and
        // "." are all deleted: "(555) 010-1234" becomes "5550101234".
        assertEquals( "Id,Phone\n1,5550101234\n2,5550105678\n",
                      pre( dir.getRoot(), "Id,Phone\n1,(555) 010-1234\n2,555.010.5678\n",
                           component( ReplaceAllPreStep.class, "strings", "(,),-, ,." ) ) );
    }

    @Test
    public void removeEmptyLinesDropsBlankLinesAndTheLastLineEnd() throws Exception
    {
        // Blank and whitespace-only lines go, leading spaces of a kept line stay, and the output
        // ends without a line end.
        assertEquals( "a,b\n1,2\n  3,4", post( dir.getRoot(), "a,b\n\n1,2\n \t\n  3,4\n\n", component( RemoveEmptyLinesPostStep.class ) ) );
    }

    @Test
    public void stripHeaderFooterDropsTheFirstAndLastLinesAndBlankLines() throws Exception
    {
        // One header row and one footer row are cut and the blank line in between dropped; unlike
        // RemoveEmptyLinesPostStep, the result keeps its final line end.
        assertEquals( "Id,Name\n1,A\n2,B\n", pre( dir.getRoot(), "HDR 2024\nId,Name\n1,A\n\n2,B\nTRL 2\n",
                                                 component( StripHeaderFooterPreStep.class, "headerRows", "1", "footerRows", "1" ) ) );
    }

    @Test
    public void fixedLengthPadsAndTruncatesEachColumn() throws Exception
    {
        // Patterns are keyed by zero-based column. "1" is left-padded with zeros to "00001",
        // "Lovelace" is cut to the six characters "Lovela", and "x" is right-padded with dots to
        // "x..."; the delimiters vanish from the output.
        String columns = write( dir.getRoot(), "columns.properties", "0=leftPad(5, \"0\")\n1=rightPad(6)\n2=rightPad(4,\".\")\n" ).getPath();
        assertEquals( "00001Ada   x...\n00022Lovelayz..\n",
                      post( dir.getRoot(), "1;Ada;x\n22;Lovelace;yz\n", component( FixedLengthPostStep.class, "columnsFile", columns ) ) );
    }

    @Test
    public void csvToXmlWritesTheChosenFieldsOfEachRecord() throws Exception
    {
        String csv = "Id,Name,Note\n1,Ada,a<b\n2,\"Alan, T.\",\n";
        // fields picks Name, column 0 and column 2 in that order; xmlFields renames only the first
        // to FullName, and the others take their header names. The "<" in a<b is escaped, an empty
        // Note gives an empty element, and the quoted "Alan, T." stays one field.
        assertEquals( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XML><RECORD><FullName>Ada</FullName><Id>1</Id><Note>a&lt;b</Note></RECORD>"
            + "<RECORD><FullName>Alan, T.</FullName><Id>2</Id><Note></Note></RECORD></XML>",
                      pre( dir.getRoot(), csv, component( CsvToXmlPreStep.class, "fields", "Name,0,2", "xmlFields", "FullName",
                                                           "csvHeaderPresent", "true" ) ) );

        File output = new File( dir.getRoot(), "out/records.xml" );
        // With outputFile the XML goes to that path, whose out folder did not exist before, and
        // pre returns null; without a header, elements are named FIELD_ plus the column index.
        assertNull( pre( dir.getRoot(), "1,Ada\n2,Alan\n", component( CsvToXmlPreStep.class, "outputFile", output.getPath() ) ) );
        assertEquals( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XML><RECORD><FIELD_0>1</FIELD_0><FIELD_1>Ada</FIELD_1></RECORD>"
            + "<RECORD><FIELD_0>2</FIELD_0><FIELD_1>Alan</FIELD_1></RECORD></XML>", FileUtils.readFileToString( output, "UTF-8" ) );
    }

    @Test
    public void csvToXmlNamesAHeaderThatIsNoXmlNameByItsIndex() throws Exception
    {
        // "First Name" holds a space and "2nd" starts with a digit, so neither can be an XML
        // element name and both fall back to FIELD_ with their index, while "Id" is kept.
        assertEquals( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XML><RECORD><Id>1</Id><FIELD_1>Ada</FIELD_1><FIELD_2>x</FIELD_2></RECORD></XML>",
                      pre( dir.getRoot(), "Id,First Name,2nd\n1,Ada,x\n", component( CsvToXmlPreStep.class, "csvHeaderPresent", "true" ) ) );
    }

    @Test
    public void reportsMistakes() throws Exception
    {
        final File root = dir.getRoot();
        final String csv = "Id,Name,Note\n1,Lovelace,x\n";
        final String columns = write( root, "columns.properties", "0=rightPad(2)\n1=rightPad(4)\n" ).getPath();
        // The query here is an XML file with a bare data element, which the quotation step rejects
        // as not a query.
        assertFails( "is not a query", () -> Workflows.run( Workflows.workflow( root, write( root, "r.xml", "<data/>" ), "XML",
                                                                                write( root, "a.csv", csv ), "CSV", "",
                                                                                component( ForceQuotationPostStep.class ) ) ) );
        // Entries are counted from zero, so the empty entry between "a" and "b" is strings[1].
        assertFails( "Argument strings[1] cannot be empty or null.", () -> pre( root, csv, component( ReplaceAllPreStep.class, "strings", "a,,b" ) ) );
        assertFails( "The 'stringsDelimiter' parameter must be a single character.",
                     () -> pre( root, csv, component( ReplaceAllPreStep.class, "stringsDelimiter", "||" ) ) );
        assertFails( "The 'headerRows' value must be positive.", () -> pre( root, csv, component( StripHeaderFooterPreStep.class, "headerRows", "-1" ) ) );
        assertFails( "The 'footerRows' parameter must have a numeric value.",
                     () -> pre( root, csv, component( StripHeaderFooterPreStep.class, "footerRows", "one" ) ) );
        assertFails( "The 'columnsFile' parameter is mandatory.", () -> post( root, csv, component( FixedLengthPostStep.class ) ) );
        // With truncate off, an 8-character value in a width-4 column fails; the message counts
        // rows from one and columns from zero.
        assertFails( "'Lovelace' found in row 1 at column 1 is too large to fit in the specified width: 4.",
                     () -> post( root, "1,Lovelace\n", component( FixedLengthPostStep.class, "columnsFile", columns, "csvDelimiter", ",", "truncate", "false" ) ) );
        // The columns file defines only columns 0 and 1, so the third field of "1,Ada,x" has no
        // pattern.
        assertFails( "No pattern was specified for column 2.",
                     () -> post( root, "1,Ada,x\n", component( FixedLengthPostStep.class, "columnsFile", columns, "csvDelimiter", "," ) ) );
        assertFails( "Field 'Email' is not found in the CSV file.",
                     () -> pre( root, csv, component( CsvToXmlPreStep.class, "fields", "Id,Email", "csvHeaderPresent", "true" ) ) );
        // Without csvHeaderPresent there are no names to look up, so each entry of fields must be
        // a column index.
        assertFails( "Argument fields[0] must be numeric if there is no CSV header.",
                     () -> pre( root, csv, component( CsvToXmlPreStep.class, "fields", "Name" ) ) );
    }
}
