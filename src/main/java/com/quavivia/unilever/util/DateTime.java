/*
 * Static helpers that parse timestamps of the form "yyyy-MM-dd'T'HH:mm:ss" and format dates into
 * display strings, all using the default locale and time zone. The two formatted... methods parse
 * first and return a fixed placeholder when parsing fails.
 */
package com.quavivia.unilever.util;

import com.google.android.exoplayer2.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTime {

    public static final String TAG = "DateTime";

    public static Date parseDate(String text) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // pattern has no zone field, so the text is read in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        try {
            return format.parse(text);
        } catch (ParseException e) {
            Log.e(TAG, "An error occurred while parsing date:", e);

            // Callers must handle null for text that does not match the pattern.
            return null;
        }
    }

    public static String formatDate(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(date);
    }

    public static String formattedDateTimeSeconds(String date) {
        Date d = parseDate(date);
        if (d != null) {
            return formatDate(d, "yyyy-MM-dd HH:mm:ss");
        }

        // The fallback contains only a time, while a successful result contains both date and
        // time.
        return "00:00:00";
    }

    public static String formattedDateTimeMinutes(String date) {
        Date d = parseDate(date);
        if (d != null) {
            return formatDate(d, "yyyy-MM-dd HH:mm");
        }

        // Same fallback shape as above, at minute precision.
        return "00:00";
    }

    public static String date(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(calendar.getTime());
    }

    public static String today() {
        return date(Calendar.getInstance());
    }

    /**
     * dt is epoch milliseconds. It is shown in the default time zone and cut to whole minutes.
     */
    public static String readableDatetime(long dt) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dt);

        return formatDate(calendar.getTime(), "yyyy-MM-dd HH:mm");
    }
}
