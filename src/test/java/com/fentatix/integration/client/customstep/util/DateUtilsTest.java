package com.fentatix.integration.client.customstep.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DateUtilsTest
{
    @Test
    public void writesAndReadsTheOffsetWithAColon() throws Exception
    {
        Date date = DateUtils.parseDateFromISO8601( "2026-12-01T13:30:00+00:00" );
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault( TimeZone.getTimeZone( "America/New_York" ) );
        try
        {
            assertEquals( "2026-12-01T08:30:00-05:00", DateUtils.formatDateAsISO8601( date ) );
        }
        finally
        {
            TimeZone.setDefault( zone );
        }
        assertEquals( date, DateUtils.parseDateFromISO8601( "2026-12-01T08:30:00-05:00" ) );
    }
}
