package com.zendarel.utility;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.lanleto.R;

/**
 * The current date and time in the text forms the screens and services store, and the age of a
 * server time as short relative text.
 */
public class GetDateTimeUtil {

    private final Calendar now = Calendar.getInstance();

    /**
     * The current local time as "yyyy/MM/dd HH:mm". Callers append ":" + getSecond() when they
     * need seconds.
     */
    public static String getDateTime() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
    }

    /**
     * This instance's time as "yyyy-MM-dd HH:mm:ss".
     */
    public String getDateTime2() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now.getTime());
    }

    /**
     * Two digits, "00" to "59".
     */
    public String getSecond() {
        return String.format(Locale.US, "%02d", now.get(Calendar.SECOND));
    }

    /**
     * Three digits, "000" to "999".
     */
    public String getMilliSecond() {
        return String.format(Locale.US, "%03d", now.get(Calendar.MILLISECOND));
    }

    /**
     * Today as "yyyy/MM/dd".
     */
    public String getToDayWithoutHHmm() {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(now.getTime());
    }

    /**
     * True when the date ("yyyy/MM/dd", or "yyyy-MM-dd"; any time after it is ignored) is today.
     */
    public boolean isToday(String date) {
        if (date == null || date.length() < 10) {
            return false;
        }
        return date.substring(0, 10).replace("-", "/").equals(getToDayWithoutHHmm());
    }

    private static final Pattern SERVER_TIME = Pattern.compile(
            "(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})[T ](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?(?:\\.\\d+)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

    /**
     * How long ago createDate was, e.g. "5 minutes ago". createDate is a server time such as
     * "yyyy-MM-ddTHH:mm:ss", optionally followed by its zone ("+08:00"); without a zone it is
     * taken as local time. Times from over 30 days ago, and text that is not a time, come back
     * as the date itself.
     */
    public String compareCurrentTime(String createDate, Context context) {
        if (createDate == null) {
            return "";
        }
        Matcher m = SERVER_TIME.matcher(createDate.trim());
        if (!m.lookingAt()) {
            return createDate;
        }
        TimeZone zone = TimeZone.getDefault();
        if (m.group(7) != null) {
            String z = m.group(7);
            zone = TimeZone.getTimeZone("Z".equals(z) ? "UTC" : "GMT" + (z.contains(":") ? z : z.substring(0, 3) + ":" + z.substring(3)));
        }
        Calendar created = Calendar.getInstance(zone);
        created.clear();
        created.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);

        long minutes = (System.currentTimeMillis() - created.getTimeInMillis()) / 60000L;
        if (minutes < 1) {
            return context.getString(R.string.time_just_now);
        } else if (minutes < 60) {
            return context.getString(R.string.time_minutes_ago, (int) minutes);
        } else if (minutes < 24 * 60) {
            return context.getString(R.string.time_hours_ago, (int) (minutes / 60));
        } else if (minutes < 30L * 24 * 60) {
            return context.getString(R.string.time_days_ago, (int) (minutes / (24 * 60)));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        return format.format(created.getTime());
    }
}
