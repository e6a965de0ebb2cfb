package com.fentatix.integration.client.customstep.lrd;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Base class for date providers
 */
abstract class AbstractDateProvider implements DateProvider {

    protected Date adjustTime(Date pDate) {
        int lrdMinuteAdjustment = DateProvider.DEFAULT_LRD_MINUTE_ADJUSTMENT;
        // Get the system property, else use the default
        // value of 10 minutes.
        try {
            // An unset property gives null, which parseInt rejects like any non-numeric value, so
            // the default of 10 minutes stays.
            lrdMinuteAdjustment = Integer.parseInt( System.getProperty( DateProvider.PROP_MINUTE_ADJUSTEMENT ) );
        } catch ( NumberFormatException e ) {
            // Do not log an error if the system property has an invalid value.
        }
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime( pDate );
        // Moves the date back. For example, 12:00 with 10 becomes 11:50, and a negative setting
        // moves it forward.
        cal.add( Calendar.MINUTE, lrdMinuteAdjustment * -1 );
        return cal.getTime();
    }
}
