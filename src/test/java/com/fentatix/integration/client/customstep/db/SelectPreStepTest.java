/*
 * Checks a pre step that runs an SQL select through JDBC and writes the rows as a CSV request
 * file. Each test gets an in-memory H2 table of three customers, created before it and released
 * after it. select adds the driver, URL and credentials to the test's name/value pairs, runs a
 * workflow holding only this pre step and returns the request message. Named parameters in the
 * query, such as :skip, take their values from properties of the same name.
 */
package com.fentatix.integration.client.customstep.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fentatix.integration.client.workflow.Workflows;
import com.fentatix.ws.integration.client.Message;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelectPreStepTest
{
    /**
     * Every connection to this URL in the same JVM reaches the same in-memory database, which is
     * how the step sees the table created here.
     */
    private static final String URL = "jdbc:h2:mem:shop";

    /** "sh0p" encrypted with the stand-in's key. */
    private static final String PASSWORD = "huZU7R2l3ksCeTW0bj0Afm==";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Keeps the in-memory database alive until the test ends. */
    private Connection db;

    @Before
    public void createTable() throws Exception
    {
        // The values hold a doubled single quote, double quotes, a comma and a null city, to test
        // quoting on both sides.
        db = DriverManager.getConnection( URL, "shop", "sh0p" );
        Statement statement = db.createStatement();
        statement.execute( "create table customer (id int, name varchar(40), city varchar(40))" );
        statement.execute( "insert into customer values (1, 'Ann O''Neil', 'Paris'), (2, 'Bob \"B\" Smith', 'Lyon, FR'), (3, 'Cy', null)" );
    }

    @After
    public void dropDatabase() throws Exception
    {
        // Once the last connection closes, H2 drops the in-memory database, so the next test's
        // create table does not meet an old one.
        db.close();
    }

    private Message select( String[] properties ) throws Exception
    {
        String[] all = (String[]) ArrayUtils.addAll( new String[] { "driverClassName", "org.h2.Driver", "url", URL,
            "username", "shop", "password", PASSWORD }, properties );
        // No query or answer files; the step sits in the pre-step slot and the post-step slot is
        // empty.
        File workflow = Workflows.workflow( dir.getRoot(), null, null, null, null,
                                            Workflows.component( SelectPreStep.class, all ), "" );
        return Workflows.run( workflow ).getRequestMessage();
    }

    @Test
    public void writesTheRowsOfAQueryWhoseParameterHoldsAQuote() throws Exception
    {
        Message request = select( new String[] { "query", "select id, name, city from customer where name <> :skip order by id;",
            "skip", "Ann O'Neil", "csvHeaderPresent", "true" } );

        // The written CSV becomes both the original and the current request file.
        assertEquals( request.getOriginalFile(), request.getCurrentFile() );
        // Column headers come out as the database reports them, in upper case; Bob's name is
        // quoted with its inner quotes doubled, "Lyon, FR" is quoted for its comma, and the null
        // city becomes an empty last field.
        assertEquals( "ID,NAME,CITY\n2,\"Bob \"\"B\"\" Smith\",\"Lyon, FR\"\n3,Cy,\n",
                      FileUtils.readFileToString( new File( request.getCurrentFile() ), "UTF-8" ) );
    }

    @Test
    public void readsTheQueryFileAndWritesWithTheGivenDelimiterAndQuote() throws Exception
    {
        File queryFile = dir.newFile( "customers.sql" );
        FileUtils.writeStringToFile( queryFile, "select name, city from customer\n where city = :city or name = :who\n order by id;\n", "UTF-8" );

        // The query file spans several lines and binds two parameters.
        Message request = select( new String[] { "queryFile", queryFile.getPath(), "city", "Paris", "who", "Bob \"B\" Smith",
            "csvDelimiter", ";", "csvQuoteCharacter", "'" } );

        // With ';' and "'" the quoting flips: Ann's name is quoted with its apostrophe doubled,
        // while Bob's double quotes and the comma in "Lyon, FR" need no quoting. No header line is
        // written without csvHeaderPresent.
        assertEquals( "'Ann O''Neil';Paris\nBob \"B\" Smith;Lyon, FR\n",
                      FileUtils.readFileToString( new File( request.getCurrentFile() ), "UTF-8" ) );
    }

    @Test
    public void refusesAStepWithoutQueryOrWithAWideDelimiter() throws Exception
    {
        String[][] cases = { { "csvHeaderPresent", "true" }, { "query", "select 1", "csvDelimiter", ";;" } };
        String[] messages = { "Either 'query' or 'queryFile' parameter must be provided.",
            "The 'csvDelimiter' parameter must be a single character." };
        // The first case has neither query nor queryFile; the second has a two-character
        // delimiter. Both must surface from the run as IllegalArgumentException with exactly the
        // paired message.
        for ( int i = 0; i < cases.length; i++ )
        {
            try
            {
                select( cases[i] );
                fail( messages[i] );
            }
            catch ( IllegalArgumentException e )
            {
                assertEquals( messages[i], e.getMessage() );
            }
        }
    }
}
