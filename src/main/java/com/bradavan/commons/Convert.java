package com.bradavan.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date conversions for JSON and the local database. Dates are written as ISO 8601 in UTC with
 * milliseconds, so the stored text sorts in date order and reads back to the same instant.
 */
public class Convert {
    private static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * A fresh formatter per call, because SimpleDateFormat is not thread-safe. Locale.US keeps the
     * digits ASCII whatever the device locale.
     */
    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // UTC makes the literal 'Z' in both patterns true of the text written and read.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Null gives null, which the database stores as NULL. */
    public static String DateToJSONString(Date date) {
        if (date == null) return null;
        return format(JSON_DATE_FORMAT).format(date);
    }

    /** Reads the written form, or a server date without milliseconds; null when it can't be read. */
    public static Date JSONDateToJavaDate(String text) {
        if (text == null || text.isEmpty()) return null;
        // The millisecond form is tried first. Text matching neither pattern falls through to null
        // rather than throwing.
        for (String pattern : new String[]{JSON_DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            try {
                return format(pattern).parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
