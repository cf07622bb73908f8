package com.dorvira.android.Utility;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server keeps every time as "yyyy-MM-dd HH:mm:ss" in UTC; the screens show local time.
 */
public class TimeUtility {
    public static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static SimpleDateFormat serverFormat() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getCurrentTimeString() {
        return serverFormat().format(new Date());
    }

    /** The epoch for a missing or malformed time, so callers can always read getTime(). */
    public static Date string2Time(String time) {
        try {
            return serverFormat().parse(time);
        } catch (ParseException | NullPointerException e) {
            return new Date(0);
        }
    }

    private static String local(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** "14:05" for today, "Dec 17, 14:05" before. */
    public static String getLocalTimeStringForChat(String time) {
        if (time == null || time.length() == 0) return "";
        Date date = string2Time(time);
        return local(date, DateUtils.isToday(date.getTime()) ? "HH:mm" : "MMM d, HH:mm");
    }

    /** "14:05" for today, "2026-12-17" before; "" when the friend has no message yet. */
    public static String getTimeForMember(String time) {
        if (time == null || time.length() == 0) return "";
        Date date = string2Time(time);
        return local(date, DateUtils.isToday(date.getTime()) ? "HH:mm" : "yyyy-MM-dd");
    }

    public static String getStringForCallLog(Date date) {
        return local(date, "MMM d, HH:mm");
    }

    /** 45 → "45 Sec", 90 → "1 Min 30 Sec". */
    public static String getDurationString(long seconds) {
        if (seconds < 60) return seconds + " Sec";
        return (seconds / 60) + " Min " + (seconds % 60) + " Sec";
    }
}
