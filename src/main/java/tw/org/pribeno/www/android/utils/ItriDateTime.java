/*
 * Wraps a java.util.Date with helpers that read calendar fields and shift by days or months in the
 * default time zone. Each helper builds a fresh Calendar from the stored date, and the shifting
 * methods return new instances, leaving the receiver unchanged.
 */
package tw.org.pribeno.www.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ItriDateTime {

    private final Date javaDate;

    /**
     * Stores the given Date reference as is, so later changes to that Date show through.
     */
    public ItriDateTime(Date jDate) {
        javaDate = jDate;
    }

    public ItriDateTime() {
        javaDate = Calendar.getInstance().getTime();
    }

    public Date getJavaDate() {
        return javaDate;
    }

    public String toString(final String format) {
        return new SimpleDateFormat(format, Locale.US).format(javaDate);
    }

    /**
     * Zero-based, as Calendar.MONTH is: January is 0.
     */
    public int getMonth() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(javaDate);
        return cal.get(Calendar.MONTH);
    }

    /**
     * Sunday is 1 and Saturday is 7, as Calendar numbers them.
     */
    public int getDayOfWeek() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(javaDate);
        return cal.get(Calendar.DAY_OF_WEEK);
    }


    public int getDayOfMonth() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(javaDate);
        return cal.get(Calendar.DATE);
    }


    public ItriDateTime addDays(final int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(javaDate);
        cal.add(Calendar.DATE, days);
        return new ItriDateTime(cal.getTime());
    }


    /**
     * A day past the end of the target month clamps to that month's last day.
     */
    public ItriDateTime addMonths(final int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(javaDate);
        cal.add(Calendar.MONTH, months);
        return new ItriDateTime(cal.getTime());
    }

}
