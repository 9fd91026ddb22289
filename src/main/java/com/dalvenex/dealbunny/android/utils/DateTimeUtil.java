package com.dalvenex.dealbunny.android.utils;

import android.content.res.Resources;

import com.dalvenex.dealbunny.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Provides some util functions for date/time processing.
 */
public class DateTimeUtil {
    private static SimpleDateFormat simpleDateFormat;

    /**
     * Parses given dateTimeString to DateTime object.
     * dateTimeString must use following format: yyyy-MM-dd HH:mm:ss
     */
    public static DateTime getDateTime(String dateTimeString) {
        // Null in gives null out; a string that does not match the pattern makes Joda throw
        // instead of returning null.
        if (dateTimeString == null) {
            return null;
        }
        // Parsed in the device's default zone, unlike parseDateWithGermanTimeZone below.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        return fmt.parseDateTime(dateTimeString);
    }

    public static String formatGermanDate(DateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        return dateTime.toString("dd.MM.yyyy");
    }

    /**
     * Gets a relative "time ago" text for given millis data.
     *
     * @param resources
     *         needed to get the translated strings.
     * @param dateMillis
     *         the date to check in millis.
     * @return a minutes/hours ago text, or the formatted date if it is at least a day ago
     */
    public static String getTimeAgoText(Resources resources, long dateMillis) {
        DateTime dateTime = new DateTime(dateMillis);

        // Future timestamps yield an empty string rather than a negative count.
        if (dateTime.isAfterNow()) {
            return "";
        }

        DateTime now = DateTime.now();

        Interval interval = new Interval(dateTime, now);
        Period period = interval.toPeriod();

        // Interval.toPeriod splits into years, months, weeks, days, hours and minutes, so all
        // larger fields being zero means under one day. Example: 90 minutes ago gives hours 1 and
        // minutes 30, shown as the text for 1 hour.
        if (period.getDays() < 1 && period.getWeeks() < 1 && period.getMonths() < 1 && period.getYears() < 1) {

            if (period.getHours() < 1) {
                // minutes
                if (period.getMinutes() < 1) {
                    return resources.getString(R.string.minutes_ago_zero);
                } else {
                    return resources.getQuantityString(R.plurals.minutes_ago,
                            period.getMinutes(),
                            period.getMinutes());
                }

            } else {
                // hours
                return resources.getQuantityString(R.plurals.hours_ago, period.getHours(), period
                        .getHours());
            }

        } else {
            // date ago
            return formatGermanDate(dateTime);
        }
    }

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized SimpleDateFormat getGermanDateFormat() {
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        }
        return simpleDateFormat;
    }

    /**
     * Parses the date in the German timezone instead of the device timezone.
     *
     * @param timeStamp
     *         The date time string to parse
     * @return the parsed date
     */
    public static Date parseDateWithGermanTimeZone(String timeStamp) {
        // The same wall-clock text maps to different instants by zone: 12:00:00 here is 11:00 UTC
        // in winter and 10:00 UTC in summer.
        long dateTimeInMillis = DateTimeFormat
                .forPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Berlin")))
                .parseMillis(timeStamp);
        return new Date(dateTimeInMillis);
    }

    /**
     * Parse the date in the UTC timezone
     *
     * @param timeStamp
     *         The date time string to parse
     * @return the parsed date
     */
    public static Date parseUtcDateWithMillis(String timeStamp) {
        // 'Z' is a literal, so the string must end in Z; numeric offsets are rejected.
        long dateTimeInMillis = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZoneUTC()
                .parseMillis(timeStamp);
        return new Date(dateTimeInMillis);
    }
}
