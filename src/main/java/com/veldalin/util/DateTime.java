package com.veldalin.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns the dates the services send into milliseconds since the epoch.
 */
public final class DateTime {

    private static final String[] FORMATS = {
            // 0: Twitter, "Wed Aug 27 13:08:45 2008": UTC, the callers cut the " +0000" out first
            "EEE MMM dd HH:mm:ss yyyy",
            // 1: Facebook, "2008-08-27T13:08:45+0000"
            "yyyy-MM-dd'T'HH:mm:ssZ"
    };

    private DateTime() {}

    /**
     * Throws IllegalArgumentException when the whole value does not match the format.
     */
    public static long parse(String date, int format) {
        final SimpleDateFormat sdf = new SimpleDateFormat(FORMATS[format], Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf.setLenient(false);
        final ParsePosition pos = new ParsePosition(0);
        final Date parsed = sdf.parse(date, pos);
        if (parsed == null || pos.getIndex() != date.length()) {
            throw new IllegalArgumentException("Unparseable date: " + date);
        }
        return parsed.getTime();
    }
}
