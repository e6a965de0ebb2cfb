/*
 * Checks the date providers used by the last-run-date steps. LocalDateProvider lags the clock by a
 * number of minutes, 10 by default or the value of a system property. FixedDateProvider returns
 * its date but, when its second argument is false, caps a future date to the lagged local time.
 * FileDateProvider returns a saved date, or its fallback's date when the file is missing or a
 * reset is asked for.
 */
package com.fentatix.integration.client.customstep.lrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DateProvidersTest
{
    private static final long MINUTE = 60 * 1000;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void localTimeLagsByTheAdjustmentAndAFutureFixedDateIsCapped() throws Exception
    {
        long now = System.currentTimeMillis();
        // The delta of one MINUTE absorbs the time that passes between reading now and building
        // the provider.
        assertEquals( now - 10 * MINUTE, new LocalDateProvider().getDate().getTime(), MINUTE );
        // A value of 60 changes the lag to an hour. The finally block clears the property so other
        // tests see the default of 10 again.
        System.setProperty( DateProvider.PROP_MINUTE_ADJUSTEMENT, "60" );
        try
        {
            assertEquals( now - 60 * MINUTE, new LocalDateProvider().getDate().getTime(), MINUTE );
        }
        finally
        {
            System.clearProperty( DateProvider.PROP_MINUTE_ADJUSTEMENT );
        }

        Date future = new Date( now + 60 * MINUTE );
        assertEquals( future, new FixedDateProvider( future, true ).getDate() );
        // A date an hour ahead with false is replaced by the local lagged time, now minus 10
        // minutes.
        assertEquals( now - 10 * MINUTE, new FixedDateProvider( future, false ).getDate().getTime(), MINUTE );
        Date past = new Date( now - 60 * MINUTE );
        assertEquals( past, new FixedDateProvider( past, false ).getDate() );
    }

    @Test
    public void fileKeepsItsDateAndFallsBackWhenMissingEmptyOrReset() throws Exception
    {
        Date stored = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).parse( "2026-12-01 08:30:00" );
        DateProvider fallback = new FixedDateProvider( new Date( 0 ) );
        File file = new File( dir.getRoot(), "run/test.crd" );
        // The file does not exist yet, so the fallback's epoch date comes back.
        assertEquals( new Date( 0 ), new FileDateProvider( file, fallback ).getDate() );

        // saveDate writes the fixed provider's date into the file, including the run folder that
        // did not exist before.
        new FileDateProvider( file, new FixedDateProvider( stored ) ).saveDate();
        assertEquals( stored, new FileDateProvider( file, fallback ).getDate() );
        // The third argument true skips the stored date and gives the fallback's date.
        assertEquals( new Date( 0 ), new FileDateProvider( file, fallback, true ).getDate() );

        // Saving with a null provider and reset true still creates the file, but the next read
        // gets the fallback's date and not a stored one.
        new FileDateProvider( file, null, true ).saveDate();
        assertTrue( file.exists() );
        assertEquals( new Date( 0 ), new FileDateProvider( file, fallback ).getDate() );
    }
}
