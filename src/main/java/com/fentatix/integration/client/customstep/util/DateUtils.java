package com.fentatix.integration.client.customstep.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilites for date formatting and parsing.
 */
public class DateUtils
{
    /**
     * Z writes and parses offsets as "-0400", without a colon. The two methods below convert to
     * and from the "-04:00" form. A SimpleDateFormat is not thread-safe, so each call makes its own.
     */
    private static final String ISO8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Parses the given ISO8601 formatted date into a date object.
     * 
     * @param date an ISO8601 formatted date to parse.
     * @return the parsed date.
     * @throws ParseException in case of error parsing the input.
     */
    public static Date parseDateFromISO8601( String date ) throws ParseException
    {
        // Java supports ISO8601 when there's *no* ':' between the hours
        // and the minutes of a GMT-modifier, so we need to remove it
        int index = date.lastIndexOf( ':' );
        // Only the last colon is dropped, so the input must end with a colon-separated offset.
        // Example: "2010-05-03T14:30:00-04:00" becomes "2010-05-03T14:30:00-0400".
        date = new StringBuffer().append( date.substring( 0, index ) ).append( date.substring( index
                                                                                              + 1 ) ).toString();
        return new SimpleDateFormat( ISO8601_PATTERN ).parse( date );
    }

    /**
     * Formats a date as a ISO8601 date.
     * 
     * @param date the date to format.
     * @return the date formatted as a string value corresponding to an ISO8601 date value.
     */
    public static String formatDateAsISO8601( Date date )
    {
        // A new formatter takes the current default zone.
        String result = new SimpleDateFormat( ISO8601_PATTERN ).format( date );
        // To be compatible with ISO8601, we need a : at the two last digits
        // of the GMT modifier, so we add it after the formatting
        result = new StringBuffer().append( result.substring( 0, result.length() - 2 ) ).append( ":" ).append( result.substring( result.length()
                                                                                                                                 - 2 ) ).toString();
        // The offset gets a colon two characters from the end. Example: "2010-05-03T14:30:00-0400"
        // becomes "2010-05-03T14:30:00-04:00".
        return result;
    }
}
