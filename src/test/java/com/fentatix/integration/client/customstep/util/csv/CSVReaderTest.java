/*
 * Tests CSVReader: readLine fills the given list with one row's values and returns false at the
 * end of input. An optional properties section can change the delimiter, the quote and the
 * escapes, and malformed input is reported with row, column and character positions.
 */
package com.fentatix.integration.client.customstep.util.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CSVReaderTest
{
    /**
     * The same list is passed to every readLine call, so each row is copied before it is kept.
     */
    private static List rows( CSVReader reader ) throws Exception
    {
        List rows = new ArrayList();
        List values = new ArrayList();
        while ( reader.readLine( values ) )
        {
            rows.add( new ArrayList( values ) );
        }
        return rows;
    }

    @Test
    public void quotedValuesHoldDelimitersQuotesAndLineBreaks() throws Exception
    {
        // Inside quotes, the delimiter and CRLF are kept and a doubled quote becomes one quote.
        // The row ",x," gives three values, the first and last empty.
        assertEquals( Arrays.asList( Arrays.asList( "a", "b,c", "d\"e", "f\r\ng" ), Arrays.asList( "", "x", "" ) ),
                      rows( new CSVReader( new StringReader( "a,\"b,c\",\"d\"\"e\",\"f\r\ng\"\r\n,x,\n" ), false ) ) );
    }

    @Test
    public void thePropertiesSectionOverridesTheDelimiterAndQuote() throws Exception
    {
        // Spaces around the key are trimmed. With | as delimiter and ~ as quote, ~a|b~ is a single
        // value.
        CSVReader reader = new CSVReader( new StringReader( "#BEGINPROPERTIES\n delimiter = |\nquoteDelimiter=~\n#ENDPROPERTIES\nId|~a|b~\n" ), false );
        assertEquals( "|", reader.getProperties().getProperty( "delimiter" ) );
        assertEquals( Arrays.asList( Arrays.asList( "Id", "a|b" ) ), rows( reader ) );
    }

    @Test
    public void withTheThreeEscapesRowsEndAtCrLfAndEscapesDecodeInQuotes() throws Exception
    {
        // With all three escapes set, a row ends only at CRLF and a bare LF is dropped, so x LF y
        // reads as "xy". Inside quotes, <LF>, <D> and <CR> decode to a line feed, a comma and a
        // carriage return.
        CSVReader reader = new CSVReader( new StringReader( "#BEGINPROPERTIES\nescapingDelimiter=<D>\nescapingCarriageReturn=<CR>\n"
            + "escapingLineFeed=<LF>\n#ENDPROPERTIES\n1,\"a<LF>b<D>c<CR>\"\r\n2,x\ny\r\n" ), false );
        assertEquals( Arrays.asList( Arrays.asList( "1", "a\nb,c\r" ), Arrays.asList( "2", "xy" ) ), rows( reader ) );
    }

    @Test
    public void aCharacterThatBeginsNoEscapeIsDataAndTheNextOneIsReadAsUsual() throws Exception
    {
        // A < that starts no escape is kept as data. In m<<LF>n, the second < starts <LF>, giving
        // "m<\nn". The final t< has no line end and is still read.
        CSVReader reader = new CSVReader( new StringReader( "#BEGINPROPERTIES\nescapingDelimiter=<D>\nescapingCarriageReturn=<CR>\n"
            + "escapingLineFeed=<LF>\n#ENDPROPERTIES\n1,\"a<b\",\"x<\"\r\n2,\"m<<LF>n\",t<" ), false );
        assertEquals( Arrays.asList( Arrays.asList( "1", "a<b", "x<" ), Arrays.asList( "2", "m<\nn", "t<" ) ), rows( reader ) );
    }

    @Test
    public void aPropertyValueKeepsTheSpacesBetweenItsWords() throws Exception
    {
        // A value keeps the spaces inside it, and the one-argument constructor still reads the
        // properties section.
        assertEquals( "<new line>", new CSVReader( new StringReader( "#BEGINPROPERTIES\nescapingLineFeed = <new line>\n#ENDPROPERTIES\na\n" ) )
            .getProperties().getProperty( "escapingLineFeed" ) );
    }

    @Test
    public void reportsMalformedFiles() throws Exception
    {
        // A quote left open runs to the end of input and is reported against line #1.
        assertTrue( assertThrows( InvalidCSVFileFormat.class, () -> rows( new CSVReader( new StringReader( "a,\"b\nc\n" ), false ) ) )
            .getMessage().contains( "missing a (double) quote at the end of the line #1" ) );
        assertTrue( assertThrows( InvalidCSVFileFormat.class, () -> rows( new CSVReader( new StringReader( "a\n\"b\"c\n" ), false ) ) )
            .getMessage().contains( "The data in row #2, column #1 is invalid. The character #4 was a (double) quote." ) );
        // With escapes set, <D> in an unquoted value decodes to a delimiter and is rejected.
        assertTrue( assertThrows( InvalidCSVFileFormat.class, () -> rows( new CSVReader( new StringReader(
            "#BEGINPROPERTIES\nescapingDelimiter=<D>\nescapingCarriageReturn=<CR>\nescapingLineFeed=<LF>\n#ENDPROPERTIES\na<D>b\r\n" ), false ) ) )
            .getMessage().contains( "The character #2 was a delimiter." ) );
        // A leading space raises IllegalStateException, not InvalidCSVFileFormat.
        assertThrows( IllegalStateException.class, () -> rows( new CSVReader( new StringReader( " a,b\n" ), false ) ) );
        // A property line without = fails in the constructor, before any readLine call.
        assertTrue( assertThrows( RuntimeException.class, () -> new CSVReader( new StringReader( "#BEGINPROPERTIES\ndelimiter\n#ENDPROPERTIES\n" ) ) )
            .getMessage().contains( "Property is not well formed: delimiter" ) );
        // Empty input gives false on the first call.
        assertFalse( new CSVReader( new StringReader( "" ), false ).readLine( new ArrayList() ) );
    }
}
