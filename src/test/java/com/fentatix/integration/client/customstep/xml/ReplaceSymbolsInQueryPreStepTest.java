/*
 * Runs the symbol replacement pre-step on a query file. Symbols come from a configuration board
 * file named by a system property, and from prefixed system properties. The board's value wins
 * over a property, and a property whose value names another symbol gets that symbol's value.
 * Values are inserted literally, and a missing board fails the step.
 */
package com.fentatix.integration.client.customstep.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.step.StepException;
import com.fentatix.integration.client.workflow.Workflows;
import com.fentatix.ws.integration.client.Pipeline;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplaceSymbolsInQueryPreStepTest
{
    private static final String BOARD = "com.fentatix.integration.client.configBoardFile";

    private static final String[] SYMBOLS = { "Start", "Since", "Entity", "Field" };

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * System properties are shared by the whole JVM, so every one a test may set is removed
     * afterwards.
     */
    @After
    public void clearProperties()
    {
        System.clearProperty( BOARD );
        for ( int i = 0; i < SYMBOLS.length; i++ )
        {
            System.clearProperty( ReplaceSymbolsInQueryPreStep.PREFIX_SYMBOL_SYSTEM_PROPERTY + SYMBOLS[i] );
        }
    }

    /**
     * When board is null no file is written, but the property still points at its path.
     */
    private String run( String board ) throws Exception
    {
        File boardFile = new File( dir.getRoot(), "board.xml" );
        if ( board != null )
        {
            FileUtils.writeStringToFile( boardFile, board, "UTF-8" );
        }
        System.setProperty( BOARD, boardFile.getPath() );
        File query = new File( dir.getRoot(), "query.xml" );
        // [Entity] appears in an attribute, a comment and text, while [Until] gets a value only
        // from the board.
        FileUtils.writeStringToFile( query, "<query xmlns=\"http://www.fentatix.com/ws/integration/query\" entity=\"[Entity]\">"
            + "<projection field=\"[Field]\"/><filter type=\"between\" field=\"Modified\" begin=\"[Start]\" end=\"[Until]\"/>"
            + "<!--[Entity]-->[Entity]</query>", "UTF-8" );
        Pipeline pipeline = Workflows.run( Workflows.workflow( dir.getRoot(), query, "SQ_XML", query, "CSV",
            Workflows.component( ReplaceSymbolsInQueryPreStep.class ), "" ) );
        return FileUtils.readFileToString( new File( pipeline.getRequestMessage().getCurrentFile() ), "UTF-8" );
    }

    private static void setSymbol( String name, String value )
    {
        System.setProperty( ReplaceSymbolsInQueryPreStep.PREFIX_SYMBOL_SYSTEM_PROPERTY + name, value );
    }

    @Test
    public void replacesTheBoardsSymbolsThenThePropertiesResolvingReferences() throws Exception
    {
        // Start's value is itself a symbol, so it ends up as Since's date.
        setSymbol( "Start", "[Since]" );
        setSymbol( "Since", "2024-01-01" );
        // The board also defines Entity, and its "Contact" is the value used.
        setSymbol( "Entity", "Ignored" );
        String query = run( "<configurationBoard><symbol name=\"Entity\">Contact</symbol>"
            + "<symbol name=\"Until\">2024-12-31</symbol></configurationBoard>" );

        // [Field] has no value and stays as written, and the comment keeps its [Entity] while the
        // text is replaced. endsWith leaves room for whatever comes before the root element.
        assertTrue( query, query.endsWith( "<query xmlns=\"http://www.fentatix.com/ws/integration/query\" entity=\"Contact\">"
            + "<projection field=\"[Field]\"/><filter type=\"between\" field=\"Modified\" begin=\"2024-01-01\" end=\"2024-12-31\"/>"
            + "<!--[Entity]-->Contact</query>" ) );
    }

    @Test
    public void anEmptyBoardStillTakesThePropertiesLiterally() throws Exception
    {
        // "$1" and the backslash would be special in a regex replacement string, yet they must
        // appear unchanged.
        setSymbol( "Field", "$1\\[x]" );
        assertTrue( run( "<configurationBoard/>" ).contains( "<projection field=\"$1\\[x]\"/>" ) );
    }

    @Test
    public void aMissingBoardFailsTheStep() throws Exception
    {
        try
        {
            run( null );
            fail();
        }
        catch ( StepException e )
        {
            // The message carries the board's path and the platform's reason for the missing file.
            assertTrue( e.getMessage(), e.getMessage().contains( "board.xml (No such file or directory)" ) );
        }
    }
}
