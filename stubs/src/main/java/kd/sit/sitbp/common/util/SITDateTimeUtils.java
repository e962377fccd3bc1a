// Stand-in for the shared tax library's date helpers.
package kd.sit.sitbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SITDateTimeUtils {

    public static Date addSecond(Date date, long seconds) {
        return new Date(date.getTime() + TimeUnit.SECONDS.toMillis(seconds));
    }

    /** Whole days from the first date to the second (negative when the second is earlier). */
    public static long dateDiff(Date from, Date to) {
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }

    /** Today at midnight. */
    public static Date getTodayDateWithoutTime() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The date written with the pattern and read back, which drops what the pattern leaves out. */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.parse(format.format(date));
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The date moved by whole months (a day past the month's end becomes its last day); keepTime false drops the time of day. */
    public static Date addMonth(Date date, int months, boolean keepTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(keepTime ? date : getDayDate(date));
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /** The day of the date, at midnight. */
    public static Date getDayDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
