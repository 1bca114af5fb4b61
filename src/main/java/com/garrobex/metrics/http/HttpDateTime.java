package com.garrobex.metrics.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of HTTP headers and cookies.
 */
public final class HttpDateTime {

    /**
     * The date part after the weekday of RFC 1123 ("01 Dec 1994 16:00:00 GMT"), of RFC 850 and
     * cookies ("01-Dec-94 ..." or "01-Dec-1994 ...") and of asctime ("Dec  1 16:00:00 1994").
     */
    private static final String[] PATTERNS = {
            "dd MMM yyyy HH:mm:ss", "dd-MMM-yy HH:mm:ss", "MMM d HH:mm:ss yyyy" };

    private HttpDateTime() {
    }

    /**
     * @return The time in milliseconds since the epoch (UTC).
     * @throws IllegalArgumentException if the text is not in one of the known formats.
     */
    public static long parse(String timeString) throws IllegalArgumentException {
        // The weekday is skipped (up to the first space): the date alone gives the time. Month
        // names match in any case.
        String date = timeString.trim();
        date = date.substring(date.indexOf(' ') + 1);
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(false);
            try {
                return format.parse(date).getTime();
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("Unknown date format: " + timeString);
    }
}
