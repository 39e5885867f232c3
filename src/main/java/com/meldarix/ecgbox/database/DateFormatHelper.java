/*
 * Keeps shared date patterns for record times and converts server timestamps into the stored
 * pattern. The formatters are public static instances, so a time zone set on one by any caller
 * stays in effect for every later user of that instance.
 */
package com.meldarix.ecgbox.database;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatHelper {
    public static SimpleDateFormat FORMAT = new SimpleDateFormat(
            "yyyy.MM.dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat FORMAT_FOR_LAST = new SimpleDateFormat(
            "yyyy.MM.dd HH:mm", Locale.US);
    public static SimpleDateFormat FORMAT_BY_MIN = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm", Locale.US);
    public static SimpleDateFormat FORMAT_SERVER = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat FORMAT_DATE = new SimpleDateFormat(
            "yyyy.MM.dd", Locale.US);
    
    /**
     * Turns yyyy-MM-dd HH:mm:ss into yyyy.MM.dd HH:mm:ss. Returns null when the input does not
     * parse, because the exception is only printed.
     */
    public static String convertDateFromServer(String date) {
        try {
            Date dateServer = FORMAT_SERVER.parse(date);
            if (dateServer != null)
                return FORMAT.format(dateServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
