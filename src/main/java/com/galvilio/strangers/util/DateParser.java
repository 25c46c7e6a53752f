/*
 * Each call builds a fresh formatter pinned to UTC and the US locale, so parse and format share
 * one pattern without sharing a SimpleDateFormat, which is not thread-safe.
 */
package com.galvilio.strangers.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the server's dates: ISO-8601 in UTC with milliseconds, e.g.
 * "2017-05-01T12:30:00.000Z".
 */
public final class DateParser {

    private static SimpleDateFormat serverFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Text that does not match the pattern from its start throws ParseException.
     */
    public static Date parse(String value) throws ParseException {
        return serverFormat().parse(value);
    }

    public static String format(Date date) {
        return serverFormat().format(date);
    }
}
