/*
 * Checks RunDateManager in three ways: through its command line, which stores a last run date in
 * an .lrd file and prints it back; through its constructor, which masks the run date and falls
 * back to the day before when no date is stored; and with many managers masking at once on a
 * thread pool. Each test gets a fresh temporary folder, so a file such as none.lrd never exists
 * and the no-stored-date case is always the one taken.
 */
package com.fentatix.integration.client.customstep.lrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunDateManagerTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Builds the expected Date values. It is only called on the test's own thread, never inside
     * the pooled tasks.
     */
    private final SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

    @Test
    public void commandLineSetsThenPrintsTheLastRunDate() throws Exception
    {
        String lrd = new File( dir.getRoot(), "sync.lrd" ).getPath();
        // The first call passes -lastRunDate, which writes the date into the file. The second call
        // passes only the path and must print what was stored.
        RunDateManager.main( new String[] { lrd, "-lastRunDate", "2026-12-01 08:30:00" } );

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output, with autoflush on. The finally block puts the real stream back
        // even if main throws, so later tests still print normally.
        System.setOut( new PrintStream( printed, true ) );
        try
        {
            RunDateManager.main( new String[] { lrd } );
        }
        finally
        {
            System.setOut( out );
        }
        // trim drops the line separator that follows the printed date.
        assertEquals( "2026-12-01 08:30:00", printed.toString().trim() );
    }

    @Test
    public void masksTheRunDateAndTakesTheDayBeforeWithoutAStoredDate() throws Exception
    {
        // The mask keeps the date and zeroes the time, so a run date of 14:22:05 becomes
        // 2026-03-01 00:00:00. With no stored date, the last run date is one day earlier at the
        // unmasked time, 2026-02-28 14:22:05, because 2026 is not a leap year.
        RunDateManager manager = new RunDateManager( new File( dir.getRoot(), "none.lrd" ),
                                                     new FixedDateProvider( format.parse( "2026-03-01 14:22:05" ) ), 0,
                                                     "yyyy-MM-dd 00:00:00" );

        assertEquals( format.parse( "2026-03-01 00:00:00" ), manager.getEffectiveRunDate() );
        assertEquals( format.parse( "2026-02-28 14:22:05" ), manager.getLastRunDate() );
        try
        {
            // A mask that does not have the yyyy-MM-dd HH:mm:ss shape fails in the constructor, so
            // the provider passed here can be null.
            new RunDateManager( manager.getFile(), null, 0, "dd/MM/yyyy" );
            fail();
        }
        catch ( IllegalArgumentException e )
        {
            assertEquals( "The 'dateTimeMask' parameter must match the following pattern: 'yyyy-MM-dd HH:mm:ss'", e.getMessage() );
        }
    }

    @Test
    public void managersMaskTheRunDateOnSeveralThreadsAtOnce() throws Exception
    {
        final Date runDate = format.parse( "2026-03-01 14:22:05" );
        final File file = new File( dir.getRoot(), "none.lrd" );
        // Four threads build 4000 managers from the same run date. If any formatting state were
        // shared between managers, some results would differ from midnight.
        ExecutorService threads = Executors.newFixedThreadPool( 4 );
        Future[] masked = new Future[4000];
        for ( int i = 0; i < masked.length; i++ )
        {
            masked[i] = threads.submit( () -> new RunDateManager( file, new FixedDateProvider( runDate ), 0,
                                                                  "yyyy-MM-dd 00:00:00" ).getEffectiveRunDate() );
        }
        // shutdown still lets the queued tasks finish, and each get below blocks until its own
        // task is done.
        threads.shutdown();
        for ( int i = 0; i < masked.length; i++ )
        {
            assertEquals( format.parse( "2026-03-01 00:00:00" ), masked[i].get() );
        }
    }
}
