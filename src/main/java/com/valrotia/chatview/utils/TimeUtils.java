/*
 * Formats a Calendar's instant with a SimpleDateFormat pattern, using 24-hour "HH:mm" when the
 * pattern is null, so 9:05 PM gives "21:05".
 */
package com.valrotia.chatview.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeUtils {

    public static String calendarToString(Calendar calendar, String timeFormat) {
        String format;
        if (timeFormat == null) {
            format = "HH:mm";
        } else {
            format = timeFormat;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(calendar.getTime());
    }
}
