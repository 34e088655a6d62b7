package net.java.dalvinix.communicator.plugin.wispa.util;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Converts dates to the form the Electron front end reads.
 */
public class DateConverter
{
    /**
     * ISO 8601 in UTC with milliseconds, e.g. 2024-05-01T09:30:00.000Z.
     */
    private static final DateTimeFormatter ISO_FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /**
     * @param date the date to convert
     * @return the date as an ISO 8601 string in UTC
     */
    public static String convertToISO(Date date)
    {
        // The 'Z' in the pattern is a literal, so it is correct only because the formatter's zone
        // is UTC. A null date throws NullPointerException.
        return ISO_FORMATTER.format(date.toInstant());
    }
}
