/*
 * Static helpers that turn yyyy/MM/dd strings into dates and measure the minutes between two
 * dates.
 */
package tw.org.pribeno.www.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ItriDateTimeUtil {

    /**
     * Parses to midnight in the default time zone; the parser is lenient by default, so a month of
     * 13 rolls into the next year, and text after the date is ignored.
     */
    public static Date convertFrom(String strDateTime) throws ParseException {

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Date date = format.parse(strDateTime);

        return  date;
    }

    /**
     * Returns B minus A truncated toward zero: 90 seconds gives 1, minus 90 seconds gives -1.
     */
    public static Long diffMinutes(Date pointA, Date pointB) {
        Calendar calA = Calendar.getInstance();
        calA.setTime(pointA);

        Calendar calB = Calendar.getInstance();
        calB.setTime(pointB);

        Long timeInMillisA = calA.getTimeInMillis();
        Long timeInMillisB = calB.getTimeInMillis();
        Long diffInMinutes = (timeInMillisB - timeInMillisA) / (1000 * 60);

        return diffInMinutes;
    }
}
