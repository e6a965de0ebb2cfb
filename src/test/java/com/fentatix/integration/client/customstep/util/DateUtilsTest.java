/*
 * Checks that DateUtils writes ISO 8601 offsets with a colon and reads them back, and that
 * formatting and parsing give the same instant when many threads run at once.
 */
package com.fentatix.integration.client.customstep.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DateUtilsTest
{
    @Test
    public void writesAndReadsTheOffsetWithAColon() throws Exception
    {
        Date date = DateUtils.parseDateFromISO8601( "2026-12-01T13:30:00+00:00" );
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is changed inside try and restored in finally.
        // December in New York is at -05:00, so 13:30 UTC prints as 08:30-05:00.
        TimeZone.setDefault( TimeZone.getTimeZone( "America/New_York" ) );
        try
        {
            assertEquals( "2026-12-01T08:30:00-05:00", DateUtils.formatDateAsISO8601( date ) );
        }
        finally
        {
            TimeZone.setDefault( zone );
        }
        // Parsing the local form with its offset returns the same instant as the UTC form.
        assertEquals( date, DateUtils.parseDateFromISO8601( "2026-12-01T08:30:00-05:00" ) );
    }

    @Test
    public void threadsFormatAndParseAtOnce() throws Exception
    {
        final AtomicInteger wrong = new AtomicInteger();
        Thread[] threads = new Thread[4];
        for ( int t = 0; t < threads.length; t++ )
        {
            // Each thread starts 400 days after the previous one. The start and the 3607000 ms
            // step are both whole seconds, which the round trip needs because the format carries
            // no milliseconds.
            final long start = 1000000000000L + t * 86400000L * 400;
            threads[t] = new Thread( () -> {
                for ( int i = 0; i < 2000; i++ )
                {
                    Date date = new Date( start + i * 3607000L );
                    try
                    {
                        // Any mismatch or exception counts as wrong, and the test expects none.
                        if ( !date.equals( DateUtils.parseDateFromISO8601( DateUtils.formatDateAsISO8601( date ) ) ) )
                        {
                            wrong.incrementAndGet();
                        }
                    }
                    catch ( Exception e )
                    {
                        wrong.incrementAndGet();
                    }
                }
            } );
            threads[t].start();
        }
        for ( int t = 0; t < threads.length; t++ )
        {
            threads[t].join();
        }
        assertEquals( 0, wrong.get() );
    }
}
