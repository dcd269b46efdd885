/*
 * Turns Dates into text in the China locale, as a fixed full form or as a relative label for chat
 * messages. A fresh SimpleDateFormat is built on every call, so no formatter state is shared.
 */
package com.oblato.zozo.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts: a full date with hour and minute, and the time hints between chat messages.
 */
public class DateUtil {

    /**
     * Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so index 0 here is Sunday.
     */
    private static final String[] WEEKDAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * e.g. "2016-05-04 09:30".
     */
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
    }

    /**
     * Today "09:30", yesterday "昨天 09:30", within the last week "星期三 09:30", this year
     * "5月4日 09:30", earlier "2015年5月4日 09:30".
     */
    public static String getTimeDiffDesc(Date date) {
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar today = Calendar.getInstance();
        // today is cut back to local midnight, and every bucket below is measured from it.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        String hm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        long dayMillis = 24L * 3600 * 1000;
        long startOfToday = today.getTimeInMillis();
        long t = date.getTime();
        // Any time at or after midnight today gives only HH:mm, later days included.
        if (t >= startOfToday) {
            return hm;
        }
        if (t >= startOfToday - dayMillis) {
            return "昨天 " + hm;
        }
        // Example: with today a Friday, this reaches back to last Saturday's midnight. Saturday
        // through Wednesday get a weekday name, Thursday was caught as yesterday, and last Friday
        // falls through to the date forms.
        if (t >= startOfToday - 6 * dayMillis) {
            return WEEKDAYS[then.get(Calendar.DAY_OF_WEEK) - 1] + " " + hm;
        }
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(date);
        }
        return new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(date);
    }
}
