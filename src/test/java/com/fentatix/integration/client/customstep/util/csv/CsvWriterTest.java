/*
 * Checks the CSV writer with ';' as separator and '\'' as quote. A value holding the separator,
 * the quote, a newline or a carriage return is quoted, with the quote doubled. Null becomes an
 * empty field, and forcing quotes wraps every value, even an empty one.
 */
package com.fentatix.integration.client.customstep.util.csv;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class CsvWriterTest
{
    @Test
    public void quotesOnlyTheValuesThatNeedItUnlessForced() throws Exception
    {
        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter( out, ';', '\'' );
        writer.setLineSeparator( "\n" );
        writer.writeLine( new String[] { "a", "b;c", "it's", "x\ny", "z\r", null, "d,\"e\"" } );
        writer.setForceQuoteCharacter( true );
        writer.writeLine( new String[] { "a", "" } );
        assertEquals( "a;'b;c';'it''s';'x\ny';'z\r';;d,\"e\"\n'a';''\n", out.toString() );
    }
}
