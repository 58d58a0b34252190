/*
 * Converts between server time text, Unix seconds and shorter display texts. formatTime and format
 * both go through reformat, which parses with parseTime and reprints with a narrower pattern, so
 * the three text methods share one parsing rule.
 */
package com.fendefen.smartmetro.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Server times are local times written "yyyy-MM-dd HH:mm:ss"; numbers are Unix seconds. A new
 * formatter is made on every call because SimpleDateFormat is not thread-safe.
 */
public class TimeUtils {

    /**
     * Parsed and formatted in the JVM's default time zone, which is what "local" means for both
     * directions.
     */
    private static final String SERVER = "yyyy-MM-dd HH:mm:ss";

    /**
     * The current time in seconds.
     */
    public static long now() {
        // Integer division truncates, so 1700000000999 ms gives 1700000000.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * A server time in seconds; "2020-01-02 03:04:05" gives the seconds of that local time.
     */
    public static long parseTime(String time) throws ParseException {
        if (time == null) {
            // Throwing here rather than returning lets reformat's catch hand a null back
            // unchanged.
            throw new ParseException("null", 0);
        }
        // SimpleDateFormat.parse reads from the start of the text and ignores anything left after
        // the pattern, so only text whose beginning does not match fails.
        return new SimpleDateFormat(SERVER, Locale.CHINA).parse(time).getTime() / 1000L;
    }

    /**
     * A server time shown to the minute ("2020-01-02 03:04"); text that does not parse is shown
     * as it is.
     */
    public static String formatTime(String time) {
        return reformat(time, "yyyy-MM-dd HH:mm");
    }

    /**
     * The day of a server time ("2020-01-02"); text that does not parse is shown as it is.
     */
    public static String format(String time) {
        return reformat(time, "yyyy-MM-dd");
    }

    /**
     * The current time shown as formatTime shows a server time.
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

    private static String reformat(String time, String pattern) {
        try {
            // Seconds go back to milliseconds. The dropped sub-second part never shows, because
            // neither pattern prints seconds.
            return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(parseTime(time) * 1000L));
        } catch (ParseException e) {
            // This also covers null, which comes back as null.
            return time;
        }
    }
}
