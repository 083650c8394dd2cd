// Replacement of the vendor's base library (kd.occ.ocbase): date formatting, parsing and day arithmetic.
package kd.occ.ocbase.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Objects;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Dates as the plug-ins pass them around: "yyyy-MM-dd" texts and whole days in the default time
 * zone.
 */
public final class DateUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private DateUtil() {
    }

    /** The date as "yyyy-MM-dd", or null for null. */
    public static String getDateFormat(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /**
     * Parses a text starting with "yyyy-MM-dd" (anything after the date, such as a time, is
     * ignored) to that day at 00:00. Null for a blank text or one that is not such a date.
     */
    public static Date getDateFormat(String text) {
        if (!StringUtils.isNotNull(text)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text.trim(), position);
        if (position.getErrorIndex() >= 0) {
            return null;
        }
        return date;
    }

    /** Today (by the host's clock) at 00:00. */
    public static Date getNowDate() {
        LocalDate today = toLocalDate(TimeServiceHelper.now());
        return Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Whole calendar days from {@code b} to {@code a}, that is a minus b: positive when a is later.
     * Times of day are ignored. Both dates are required.
     */
    public static int dayDiff(Date a, Date b) {
        Objects.requireNonNull(a, "dayDiff: first date is null");
        Objects.requireNonNull(b, "dayDiff: second date is null");
        return (int) ChronoUnit.DAYS.between(toLocalDate(b), toLocalDate(a));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
